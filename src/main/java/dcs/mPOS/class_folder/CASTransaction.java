/*
 * Holds a transaction record, either empty or filled from a JSON object in which every numeric
 * field is a string. getString then parseInt or parseDouble converts each one, and any missing key
 * or bad number aborts construction with one Exception carrying the JSON text.
 */
package dcs.mPOS.class_folder;

import java.io.Serializable;

import org.json.JSONObject;

public class CASTransaction implements Serializable
{
	public String error;
	public String  cardNumber;
	public String  gameName;
	public Integer id;
	public Integer statusId;
	public Integer gameId;
	public Integer fraction;
	public Integer minElapsed;
	public Integer minExtra;
	public Integer includedTime;
	public Integer units;
	public Integer productId;
	public Double  productPrice;
	public String  productName;
	public String  timeIn;
	public String  timeOut;
	
	public CASTransaction(){}
	
	public CASTransaction(JSONObject jsObj) throws Exception
	{
		try
		{
			// error is set only when the key is present with non-empty text; otherwise it stays
			// null.
			if(jsObj.has("error"))
				if(!jsObj.getString("error").isEmpty())
					error = jsObj.getString("error") ;
			
			cardNumber = jsObj.getString("cardNumber") ;
			gameName = jsObj.getString("gameName") ;
			id =  Integer.parseInt(jsObj.getString("id")) ;
			statusId = Integer.parseInt(jsObj.getString("statusId"));
			gameId = Integer.parseInt(jsObj.getString("gameId")) ;
			fraction = Integer.parseInt(jsObj.getString("fraction")) ;
			minElapsed = Integer.parseInt(jsObj.getString("minElapsed")) ;
			minExtra = Integer.parseInt(jsObj.getString("minExtra"));
			includedTime =  Integer.parseInt(jsObj.getString("includedTime"));
			units =  Integer.parseInt(jsObj.getString("units"));
			productId =  Integer.parseInt(jsObj.getString("productId"));
			// productPrice is parsed as a double, so "2.50" gives 2.5; the other numbers must be
			// whole, and "2.50" in any of them fails.
			productPrice =  Double.parseDouble(jsObj.getString("productPrice"));
			productName = jsObj.getString("productName");
			timeIn = jsObj.getString("timeIn");
			timeOut = jsObj.getString("timeOut");
		}
		catch(Exception ex)
		{
			throw new Exception("ERROR: Could not parse JSonObject to Transaction CAS Transaction. JSonObject" + jsObj.toString() + "Exception: " + ex.getMessage());
		}
		
	}
	
	 
	 
}
