/*
 * One discount choice: its id, name, whether it is selected and the amount to take off.
 */
package dcs.mPOS.class_folder;

public class ProductDiscount {
    public Integer id;
    public String name;
    public boolean selected;
    public Double amountToDiscount;
}
