/*
 * Holds a card's status and balances as boxed fields, plus its passport list; all start null.
 */
package dcs.mPOS.class_folder;

import java.util.ArrayList;

public class Card 
{
	public String cardNro;
	public String status;
	public Double credits;
	public Double bonus;
	public Double tickets;
	public Double minutes;
	public Double courtesy;
	public Double playAmountToPromote;
	public ArrayList<HyperPassport> passports;
}
