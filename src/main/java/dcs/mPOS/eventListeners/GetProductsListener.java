package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.ProductsPagesSet;

/**
 * Listener to response with products given a specified filter
 */

public interface GetProductsListener {
    /**
     * Called when some products has arrived
     * @param message response message
     * @param paginos a ProductsPagesSet object with all results paginated
     */
    void onProductsArrive(String message, ProductsPagesSet paginos);
}
