package dcs.mPOS.class_folder;

/**
 * PayMode Object with an amount.
 *
 */
public class PayModeList extends Paymode {

	/**
	 * Fixed serial version for stored payment lines.
	 */
	private static final long serialVersionUID = 1L;
	
	public Double amount;
	public String reason;

	/**
	 * Creates an instance of PayModeList. 
	 *
	 */
	public PayModeList() {
	}

	/**
	 * Creates an instance of PayModeList. 
	 *
	 * @param pm		Paymode whose ID, Name, Type and Card number mask are copied
	 * @param amt		Paymode Amount
	 */
	public PayModeList(Paymode pm, double amt) {

		// Copies only the four Paymode fields. reason stays null and amt is boxed into amount.
		this.name = pm.name;
		this.id = pm.id;
		this.type = pm.type;
		this.mask = pm.mask;
		this.amount = amt;
	}

}
