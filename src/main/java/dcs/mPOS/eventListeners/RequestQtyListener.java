package dcs.mPOS.eventListeners;

/**
 * This callback allows you to indicate which quantity has a product, service, class etc.
 *
 */

public interface RequestQtyListener {
    /**
     * called when One OK was pressed in qty dialog. Also, return the quantity introduced with result parameter.
     * @param result quantity indicated.
     */
    public void onQtySelected(Double result);
}
