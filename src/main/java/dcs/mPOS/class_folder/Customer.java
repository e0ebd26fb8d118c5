/*
 * Serializable customer name and login; the fixed serialVersionUID stops Java deriving the stream
 * identifier from the class shape.
 */
package dcs.mPOS.class_folder;

import java.io.Serializable;

public class Customer implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	
	public String firstname;
	public String lastName; 
	public String loginName;
	
	
	
	public Customer()
	{
		
	}
	
	
	public Customer (String fName,String lName, String login)
	{
		firstname = fName;
		lastName = lName;
		loginName = login;
		
	}
	
	
}
