/*
 * Picks one card-reader implementation by a trimmed, lowercased name, holds it in a static field
 * and forwards calls to it. getInstance builds the reader only when none is held and stores the
 * listener. startReader must run after getInstance: it attaches that listener, then either opens
 * the device or reports that it is already attached. close and closeDevice shut the reader down
 * and clear the shared instance. A separate static pause flag is only set, cleared and read
 * through the three pause methods.
 */
package dcs.mPOS.usbReader;

import android.content.Context;

import dcs.mPOS.utils.MLog;

public class SingletonReader implements iReaderUSB {
    /**
     * The one shared reader. It stays null when the name is unknown and is reset to null by close
     * and closeDevice.
     */
    private static iReaderUSB instance = null;
    private static MLog mLog = null;
    private static boolean pause = false;
    /**
     * Listener stored by getInstance and handed to the reader later by startReader.
     */
    private static CardDataEventListener mListener = null;

    private SingletonReader(){}

    public static iReaderUSB getInstance(Context mContext, String readerName, CardDataEventListener _mListener){
        // The logger is rebuilt on every call, so logging always uses the context from the latest
        // call.
        mLog = new MLog(mContext, 4, "* Reader:");
        // A missing or empty name sends 3 (READER_ERROR) to the listener and returns null, so the
        // listener must not be null on this path.
        if(readerName == null || readerName.isEmpty()) {
            mLog.e("No Value for USB_READER_NAME, reader will be disabled. ");
            _mListener.onDataChange(3);
            return null;
        }

        // Only the first call with a known name creates a reader. Later calls, even with another
        // name, get the same object until close clears it.
        if(instance == null){
            mLog.d("Starting reader: " + readerName);
            // Matching ignores case and surrounding spaces, so " Dynamag " selects DynamagUSB. A
            // name with no case leaves instance null, and null is returned.
            switch (readerName.toLowerCase().trim()){
                case "syvivia":
                    instance = new SyviviaUSB(mContext);
                    break;
                case "dynamag":
                    instance = new DynamagUSB(mContext);
                    break;
                case "sacoanfc":
                    instance = new AWReader(mContext);
                    break;
                case "wintec":
                    instance = new WintecReader(mContext);
                    break;
                case "acr122u":
                    instance = new ACR122U(mContext);
                    break;
            }
        }

        // The listener is stored even when no reader was created, but startReader then does
        // nothing.
        mListener = _mListener;
        return instance;
    }
    public static void close(){
        if(instance != null) {
            instance.closeDevice();
            // Clearing the instance lets the next getInstance build a fresh reader, since a closed
            // SyviviaUSB thread cannot be started again.
            instance = null;
        }
    }

    public static void startReader(){
        // An unrecognised name left instance null, so the reader stays disabled.
        if(mListener != null && instance != null){
            // READER_ERROR is sent before every open attempt. The listener is set on the reader
            // first, so the events fired while opening reach it.
            instance.setListener(mListener);
            if(!instance.isDeviceOpen()) {
                mListener.onDataChange(iReaderUSB.READER_ERROR);
                mLog.d("openning Device...");
                instance.openDevice();
            }else{
                mLog.d("Device Already Open...");
                mListener.onDataChange(iReaderUSB.READER_ATTACHED);
            }
        }
    }

    @Override
    public void setListener(CardDataEventListener eventListener) {
        // Each forwarding method needs a reader to have been created and not yet closed.
        instance.setListener(eventListener);
    }

    @Override
    public void removeListener() {
        instance.removeListener();
    }

    @Override
    public void onGetCardReaderData(int statusID) { mLog.d("---------");}

    @Override
    public String getTrack1() {
        return instance.getTrack1();
    }

    @Override
    public String getTrack2() {
        return instance.getTrack2();
    }

    @Override
    public String getTrack3() {
        return instance.getTrack3();
    }

    @Override
    public String getStatus() {
        return instance.getStatus();
    }

    @Override
    public void clearCardData() {
        instance.clearCardData();
    }

    @Override
    public boolean isDeviceOpen() {
        return instance.isDeviceOpen();
    }

    @Override
    public void openDevice() {
        instance.openDevice();
    }

    @Override
    public void closeDevice() {
        if(instance != null) {
            instance.closeDevice();
            instance = null;
        }
    }

    @Override
    public String getReaderName() {
        // Returns an empty string when no reader is held.
        if(instance != null) return instance.getReaderName();
        else return "";
    }

    /**
     * Only sets the shared flag that isPaused returns. The reader itself keeps running.
     */
    public static void pauseReader(){
        pause = true;
    }
    public static void unPauseReader(){
        pause = false;
    }

    public static boolean isPaused(){
        return pause;
    }
}
