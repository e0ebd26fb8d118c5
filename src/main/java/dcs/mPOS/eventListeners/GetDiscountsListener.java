package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.ProductDiscount;

import java.util.ArrayList;

/**
 * Listener watch to GO discounts results arrived events.
 *
 */

public interface GetDiscountsListener {
    /**
     * Called when a GO discounts arrive to device.
     * @param message the response message
     * @param discounts arrayList with all GO discount as ProductDiscount object
     */
    public void onDataArrive(String message, ArrayList<ProductDiscount> discounts);
}
