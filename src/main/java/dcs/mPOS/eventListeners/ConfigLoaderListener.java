package dcs.mPOS.eventListeners;

/**
 * This interface allows you to know when all trading configuration has been loaded.
 */

public interface ConfigLoaderListener {
    /**
     * Called when one or more components of the configuration have been loaded.
     * @param b if is true all config load finish Ok
     * @param message error message
     */
    public void onConfigLoadFinish(Boolean b, String message);
}
