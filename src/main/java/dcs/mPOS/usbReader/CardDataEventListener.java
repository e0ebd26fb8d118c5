/*
 * Callback that receives the integer status codes a reader reports.
 */
package dcs.mPOS.usbReader;

public interface CardDataEventListener {
    abstract void onDataChange(int statusID);
}
