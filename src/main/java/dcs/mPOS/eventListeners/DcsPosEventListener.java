package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.Paymode;

/**
 * Interface to watch events in POS. We use this to know about some event from the POS.
 */
public interface DcsPosEventListener {
    /**
     * Called when an paymode is selected on in the list. This method return the paymode selected object.
     * @param p the paymode selected
     */
    public void onPaymentSelected(Paymode p);
}
