/*
 * Serializable price option of a game, with fixed and percentage discount values.
 */
package dcs.mPOS.class_folder;

import java.io.Serializable;

public class GamePrice implements Serializable
{
	public String name;
	public Double amount;
	public String label;
	public Double discountPorcentaje;
	public Double discountFixed;
	public String letter;
}
