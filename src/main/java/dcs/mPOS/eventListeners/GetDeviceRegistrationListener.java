package dcs.mPOS.eventListeners;

import dcs.mPOS.class_folder.MDevice;

/**
 * Listener to watch device registration events
 */

public interface GetDeviceRegistrationListener {
    /**
     * Called when a device registration has finish.
     * @param result the result code
     * @param message the result message
     * @param device the MDevice object with all configuration
     */
    public void onCommitFinish(int result, String message, MDevice device);
}
