/*
 * Groups the product pages with the product used to sell a card, and looks up page names or a
 * product by page name and position.
 */
package dcs.mPOS.class_folder;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductsPagesSet implements Serializable {

    public Product cardSell;

    public ArrayList<ProductsPage> pages;

    /**
     * Returns names in list order; it throws NullPointerException if pages is null.
     */
    public ArrayList<String> getPagesNames() {

        int cant = pages.size();
        ArrayList<String> pagesNames = new ArrayList<String>();

        for (int i = 0; i < cant; i++) {
            pagesNames.add(pages.get(i).name);
        }
        return pagesNames;
    }

    /**
     * Uses the first page whose name matches, or returns null if none does; a position outside
     * that page throws IndexOutOfBoundsException.
     */
    public Product getProduct(String pageName, int productPosition) {

        Product result = null;

        int cant = pages.size();

        for (int i = 0; i < cant; i++) {
            if (pages.get(i).name.equals(pageName)) {
                result = pages.get(i).products.get(productPosition);
                break;
            }

        }


        return result;
    }
}
