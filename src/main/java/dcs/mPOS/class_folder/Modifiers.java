/*
 * Modifier option with price, size and flags; its primitive fields default to zero or false.
 */
package dcs.mPOS.class_folder;

public class Modifiers
{
	public int id;
	public String name;
	public double price;
	public int size;
	public boolean isSize;
	public boolean isMandatory;
	public boolean isIncluded;
	public Modifiers(){}
}
