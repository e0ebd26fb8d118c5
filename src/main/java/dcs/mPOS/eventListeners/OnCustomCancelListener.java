package dcs.mPOS.eventListeners;

/**
 * Listener to watch when a cancel event has been pressed in some view
 */

 public interface OnCustomCancelListener {
    /**
     * Called when some cancel view has been pressed
     */
    public void onCancel();
}
