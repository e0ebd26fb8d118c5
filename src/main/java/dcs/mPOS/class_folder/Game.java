/*
 * Serializable game description with display data and a list of price options; priceList starts
 * null until assigned.
 */
package dcs.mPOS.class_folder;

import java.io.Serializable;
import java.util.ArrayList;

public class Game implements Serializable {

	public String name;
	public Double price;
	public Integer  mode;
	public Integer nodeId;
	public String displayText;
	public Integer displayCode;
	public String image;

	public ArrayList<GamePrice> priceList;

}
