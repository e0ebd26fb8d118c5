package dcs.mPOS.eventListeners;

/**
 * Interface to watch authorization request events. We use this to know the result of a specific event.
 */

public interface DcsAuthorizationListener {
    /**
     * Called when remote call to get authorization for consume some paymode has finished.
     * @param flag is true if all finish ok.
     * @param error error message if an error has ocurred
     */
    public void onResponseArrive(Boolean flag, String error);
}
