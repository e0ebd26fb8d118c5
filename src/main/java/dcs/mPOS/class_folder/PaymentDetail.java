package dcs.mPOS.class_folder;

import java.io.Serializable;

/** 
 * Object used for Payment Details
 *
 */
public class PaymentDetail implements Serializable
{
	public Integer paymodeTypeId;
	public Integer paymentId;
	public Double  amount;
	public Double  gratuity;
	public Double  tendered;
	public String  voucherId;
	public String  playcardNumber;
	public String  creditCardNumber;
	public String  creditCardType;
	public String  creditCardAuthorizationReference;
	public String  creditCardDebugInfo;
	public String  paymodeName;
	public String invoiceNro;
	

	/**
	 * Leaves every field null, including gratuity.
	 */
	public  PaymentDetail()
	{	
	}

	/**
	 * Constructor used when payment used was Playcard
	 *
	 */
	public  PaymentDetail(Integer _paymentId, Double _amount, String _playcardNumber, Double _gratuity)
	{
		// Unlike the other two payment constructors, gratuity is copied as given and may stay
		// null.
		paymentId = _paymentId;
		amount = _amount;
		tendered = _amount;  //tendered = amount used on playcard
		playcardNumber = _playcardNumber;
		// Fields of other payment kinds get "" rather than null. paymodeTypeId, voucherId,
		// paymodeName and invoiceNro are never set by any constructor.
		creditCardNumber = ""; 
		creditCardType = ""; 
		creditCardAuthorizationReference = ""; 
		creditCardDebugInfo = "";
		gratuity = _gratuity;
	}

	/**
	 * Constructor used when payment used was Credit Card
	 *
	 */
	public  PaymentDetail(Integer _paymentId, Double _amount,String _creditCardNumber,String _creditCardType,String _creditCardAuthorizationReference,String _creditCardDebugInfo, Double _gratuity)
	{
		paymentId = _paymentId;
		amount = _amount;
		tendered = _amount;  //tendered = credit card total
		playcardNumber = ""; 
		creditCardNumber = _creditCardNumber;
		creditCardType = _creditCardType;
		creditCardAuthorizationReference = _creditCardAuthorizationReference; 
		creditCardDebugInfo = _creditCardDebugInfo;

		//set gratuity
		if(_gratuity == null)
		{
			gratuity = 0.0;
		}
		else
		{
			gratuity = _gratuity;
		}
	}	

	/**
	 * The constructor is used when payment was Cash 
	 *
	 */
	public  PaymentDetail(Integer _paymentId, Double _amount,Double _tendered, Double _gratuity) 
	{
		paymentId = _paymentId;
		amount = _amount;
		// tendered may exceed amount, e.g. 20.0 handed over for 15.5 gives 4.5 change.
		tendered = _tendered;  //tendered = amount handed over
		playcardNumber = "";
		creditCardNumber = ""; 
		creditCardType = ""; 
		creditCardAuthorizationReference = ""; 
		creditCardDebugInfo = "";

		//set gratuity
		if(_gratuity == null)
		{
			gratuity = 0.0;
		}
		else
		{
			gratuity = _gratuity;
		}

	}
}
