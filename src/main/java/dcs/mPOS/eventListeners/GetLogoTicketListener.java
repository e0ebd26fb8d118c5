package dcs.mPOS.eventListeners;

/**
 * Listener to watch for GO logo tickets arrivement
 */

public interface GetLogoTicketListener {
    /**
     * Called when some logo ticket has arrive to device
     * @param ticket logo ticket as string
     */
    public void onResultArrived(String ticket);
}
