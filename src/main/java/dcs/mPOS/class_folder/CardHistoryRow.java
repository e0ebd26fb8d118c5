package dcs.mPOS.class_folder;

/**
 * CardHistoryRow object. Used for each row of card history table.
 *
 */

public class CardHistoryRow {
	
	/**
	 * Every column is kept as display text, counter and amount included, so no arithmetic is done
	 * here.
	 */
	public String dateTime;
	public String entity;
	public String description;
	public String counter;
	public String amount;
	
	/**
	 * Creates an instance of CardHistoryRow.
	 * The card information is empty.
	 *
	 */
	public CardHistoryRow(){
	}
	
	/**
	 * Creates an instance of CardHistoryRow. 
	 *
	 * @param dateTime 	DateTime of the entry 
	 * @param entity 	Entity 
	 * @param desc 	Description 
	 * @param counter 	Counter 
	 * @param amount 	Amount
	 */
	public CardHistoryRow(String dateTime, String entity, String desc, String counter, String amount){
		
		// Arguments are stored in the order given; the third one fills description.
		this.dateTime = dateTime;
		this.entity = entity;
		this.description = desc;
		this.counter = counter;
		this.amount = amount;
	}
	
	/**
	 * Set the card history rows DateTime.
	 *
	 * @param dateTime	 DateTime of the entry 
	 */
	public void setDateTime(String dateTime)
	{
		// Setters overwrite without checks. A null is accepted and later returned as is by the
		// matching getter.
		this.dateTime = dateTime;
	}	
	/**
	 * Get the card history rows DateTime.
	 *
	 * @return DateTime 	Of the entry
	 */
	public String getDateTime()
	{
		// Returns the stored value unchanged, which is null after the empty constructor.
		return dateTime;
	}	
	/**
	 * Set the card history rows Entity.
	 *
	 * @param entity	 Entity of the entry 
	 */
	public void setEntity(String entity)
	{
		this.entity = entity;
	}	
	/**
	 * Get the card history rows Entity.
	 *
	 * @return 	Entity of the entry
	 */
	public String getEntity()
	{
		return entity;
	}
	
	/**
	 * Set the card history rows Description.
	 *
	 * @param desc	 Description of the entry 
	 */
	public void setDescription(String desc)
	{
		this.description = desc;
	}	
	/**
	 * Get the card history rows Description.
	 *
	 * @return 	Description 	of the entry
	 */
	public String getDescription()
	{
		return description;
	}	
	
	/**
	 * Set the card history rows Counter.
	 *
	 * @param c	 Counter of the entry 
	 */
	public void setCounter( String c)
	{
		this.counter = c;
	}
	/**
	 * Get the card history rows Counter.
	 *
	 * @return 	Counter 	of the entry
	 */
	public String getCounter()
	{
		return counter;
	}	
	
	/**
	 * Set the card history rows Amount.
	 *
	 * @param amount	 Amount of the entry 
	 */
	public void setAmount(String amount)
	{
		this.amount = amount;
	}	
	/**
	 * Get the card history rows Amount.
	 *
	 * @return 	Amount 	of the entry
	 */
	public String getAmount()
	{
		return amount;
	}

}
