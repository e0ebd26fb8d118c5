/*
 * One named page of products, with the order in which it is displayed.
 */
package dcs.mPOS.class_folder;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductsPage implements Serializable {

    public String name;
    public int displayOrder;
    public ArrayList<Product> products;

}
