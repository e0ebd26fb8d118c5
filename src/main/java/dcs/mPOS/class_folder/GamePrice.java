package dcs.mPOS.class_folder;

public class GamePrice
{
	public String name;
	public Double amount;
	public String label;
	/**
	 * Both discounts are nullable, and nothing here applies them to amount.
	 */
	public Double discountPorcentaje;
	public Double discountFixed;
	public String letter;
}
