package dcs.mPOS.class_folder;

/**
 * Holds the values for one card payment request; nothing here validates or fills them.
 */
public class CCTransaction
{
	public double amount;
	public String transType;
	public int readerType;
	public String encryptedKey;
	public String encryptedBlock;
	public String address;
	public String zip;			//-- BILLING ZIP CODE	
	public String invoiceNro;       //-- ORDER ID FROM OUR SYSTEM
	public String merchantID;
	public String operatorID;	// AGENT USER ID
	public String  laneID;
	public String refNro;
	public String authCode;
	public String recordNo;
	public String cvvData;
	public double gratuity;
	
	//declare enumeration
	public enum transTypeNames
	{
	    /**
	     * getName returns the label, for example credit gives "Credit".
	     */
	    credit("Credit"),
	    debit("Debit");
	 
	    String transType;
	 
	    transTypeNames(String transType)
	    {
	    	this.transType = transType;
	    }
	    public String getName() { return transType; }
	}	
	
} //CLASS END
