package dcs.mPOS.class_folder;

import java.io.Serializable;

/**
 * Cashier Object.
 *
 */
public class Cashier implements Serializable {


	public String loginName;
	public String firstName;
	public String lastName;
	public String cardNro;
	public Integer id;

	public Cashier(){
	}

	/**
	 * Creates an instance of Cashier.
	 *
	 * @param pID	 Cashier's ID
	 * @param loginName	 Cashier's login name
	 * @param _firstName	 Cashier's first name
	 * @param _lastName	 Cashier's last name
	 * @param _cardNro	 Cashier's card number
	 */
	public Cashier(Integer pID, String loginName, String _firstName, String _lastName, String _cardNro){ 
		// The ID is the first argument but is assigned last. The empty constructor leaves all
		// fields null.
		this.loginName = loginName;
		this.firstName = _firstName;
		this.lastName = _lastName;
		this.cardNro = _cardNro;
		this.id = pID;

	}

}
