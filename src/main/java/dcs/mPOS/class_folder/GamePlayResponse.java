/*
 * Serializable game play result: success flag, amount, the related Card, and display text and
 * code.
 */
package dcs.mPOS.class_folder;

import java.io.Serializable;

public class GamePlayResponse implements Serializable
{
	public Integer gameId;
	public Double amount;
	public Card card;
	public Boolean showCurrency;
	public Boolean playSuccess;
	public String textMsg;
	public String displayText;
	public Integer displayCode;
	
}
