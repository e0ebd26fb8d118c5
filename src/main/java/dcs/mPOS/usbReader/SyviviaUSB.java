/*
 * Drives a USB magnetic-stripe reader found by matching vendor and product IDs among the attached
 * devices. The constructor registers a broadcast receiver for permission and attach/detach events
 * and records whether the device was found. openDevice opens the connection and claims interface
 * 0. If that fails it asks for permission, and the receiver retries once permission is granted.
 * After the claim, the object starts itself as a thread whose run loop collects bulk-transfer
 * bytes into a buffer until maxLength bytes arrive. It then decodes them with validateResult into
 * track strings and reports the result through the listener. closeDevice, clearCardData and the
 * detach event end or reset that loop through the shared volatile flags and pos.
 */
package dcs.mPOS.usbReader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Description:
 *  - This Class Implement iReaderUSB Interface.
 *  - When Creating the Object:
 *      - Look for the Syvivia device among the attached USB devices.
 *      - Register the receiver for permission and attach/detach events.
 *
 */

public class SyviviaUSB extends Thread implements iReaderUSB {
    // Card Reader
    private static final int vendorID  = 2049;
    /**
     * A device is taken only when both its vendor ID and its product ID equal these values.
     */
    private static final int productID = 2;
    private static final int BUF_SZ = 2048;
    /**
     * Size of each track slot in a read buffer: track 1 starts at byte 7, track 2 at 117 and track
     * 3 at 227.
     */
    private static int TRACK_BLOCK = 110;
    private static String readerName = "syvivia";

    /**
     * The same action string is used for the PendingIntent and the receiver filter, so permission
     * replies come back to usbReceiver.
     */
    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Bytes collected for one swipe before decoding. The inner read loop runs until pos reaches
     * this value.
     */
    private final int maxLength = 337;

    private UsbManager          usbManager;
    private UsbDevice           syviviaUSB;
    private UsbDeviceConnection connection;
    private PendingIntent       permissionIntent;
    private UsbInterface        intf;
    private UsbEndpoint         endpointIn;

    private CardDataEventListener mListener;
    /**
     * Written by clearCardData and closeDevice on other threads and read by run, which is why this
     * and pos are volatile.
     */
    private volatile boolean deleteData = false;
    private volatile int pos;
    /**
     * Recreated as 2048 bytes for each swipe. That leaves room for the last packet, which can push
     * pos past maxLength.
     */
    private byte[] data;

    private String status = "";
    private String track1, track2, track3;
    private String strAcctNo;
    private int encoding;

    /**
     * deviceFound is set by the constructor, deviceConnected once interface 0 is claimed, and
     * isRunning while the run loop is active. isDeviceOpen reports isRunning.
     */
    private volatile boolean deviceFound, deviceConnected, isRunning;
    private Context mContext;

    /**
     *
     * @param mContext: Application Context from the Caller.
     */
    public SyviviaUSB(Context mContext){
        syviviaUSB = null;
        deviceFound = false;
        deviceConnected = false;
        isRunning = false;
        this.mContext = mContext;
        try {
            //Get Permission
            permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // The receiver is registered before the device search, so it is registered even when
            // no matching device is attached.
            mContext.registerReceiver(usbReceiver, filter);

            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            HashMap deviceList = usbManager.getDeviceList();
            Iterator deviceIterator = deviceList.values().iterator();

            // The first attached device matching both IDs is used and the search stops there.
            while(deviceIterator.hasNext()){
                UsbDevice dev = (UsbDevice)deviceIterator.next();
                if(dev.getVendorId()== vendorID && dev.getProductId()== productID){
                    syviviaUSB = dev;
                    status ="Device Found - VendorID: "+vendorID+" ,Product ID: "+productID;
                    deviceFound = true;
                    break;
                }
            }
            if (syviviaUSB == null) {
                deviceFound = false;
                status = "VendorID: "+vendorID+" ,Product ID: "+productID+" - Not Found";
                // Thrown only to reach the catch, which replaces status with an "Error Creating
                // Interface" message containing this text.
                throw new Exception(status);
            }
        } catch (Exception e) {
            deviceFound = false;
            status = "Error Creating Interface. Ex: " + e.getMessage();
        }
    } //End Constructor

    @Override
    public void setListener(CardDataEventListener eventListener) {
        mListener = eventListener;
    }
    @Override
    public void removeListener(){
        mListener = null;
    }
    @Override
    public void onGetCardReaderData(int statusID) {
        if(mListener != null) mListener.onDataChange(statusID);
    }
    @Override
    public void openDevice(){
        // When the device was not found, only READER_ERROR is sent. When the loop is already
        // running, nothing happens.
        if(deviceFound) {
            if (!isRunning) getUsbInterface(syviviaUSB);
        }else{
            onGetCardReaderData(READER_ERROR);
        }

    }
    @Override
    public void closeDevice(){
        // Only a claimed interface is released. Setting pos above maxLength ends the inner read
        // loop, and clearing isRunning ends the outer one.
        if (deviceConnected) { //Validate if Reader was previously initialized
            status = "Device Disconnected";
            deviceConnected = false;
            isRunning = false;
            pos = 377;
            try {
                connection.releaseInterface(intf);
                connection.close();
            } catch (Exception e0) {
                Log.e("Syvivia USB", "Error Closing Interfase");
            }
            mContext.unregisterReceiver(usbReceiver);
            // The run loop checks isRunning and pos, not the interrupt status, so the flags above
            // are what stop it.
            this.interrupt();
        }
        try {
            // Runs whether or not a connection existed, so a reader that was never opened still
            // drops its receiver. A failure here is only logged.
            mContext.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            Log.e("Syvivia USB", "Error Unregistering Receiver. Ex: " + e.toString());
        }
        // READER_DETACHED is sent on every call, even when nothing was open.
        onGetCardReaderData(READER_DETACHED);
    }
    @Override
    public String getReaderName(){
        return readerName;
    }
    @Override
    public String getStatus() {
        return status;
    }
    public boolean isDeviceConnected(){
        return deviceConnected;
    }
    @Override
    public boolean isDeviceOpen(){
        return isRunning;
    }
    @Override
    public void clearCardData(){
        // Moving pos to maxLength ends the current inner read loop, so run() discards whatever
        // bytes arrived so far.
        deleteData = true;
        pos = maxLength;
    }
    @Override
    public String getTrack1() {
        return track1;
    }
    @Override
    public String getTrack2() {
        return track2;
    }
    @Override
    public String getTrack3() {
        return track3;
    }


    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // On a grant, the device from the intent is stored and getUsbInterface is retried
                // after a 100 ms pause. A denial sends no event and leaves the device closed.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    syviviaUSB = usbDevice;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException localInterruptedException) {}
                    getUsbInterface(usbDevice);
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attach events do nothing here, so a re-plugged reader is not reopened by this
                // receiver.
                synchronized (this) {
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice detached = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Closes when the detached device matches both IDs or the extra is missing.
                // Detaching other devices is ignored.
                if (detached == null || (detached.getVendorId() == vendorID && detached.getProductId() == productID)) closeDevice();
            }
        }
    };
    @Override
    public void run() {
        try{
            // With no device, the catch clears deviceConnected and appends the exception message
            // to the current status.
            if (!deviceFound) throw new Exception("Device Can Not Initialize Interface");

            status = "Device Connected";
            // This is the second READER_ATTACHED, since getUsbInterface sent one before calling
            // start.
            onGetCardReaderData(READER_ATTACHED); //Device Found
            pos = 0;
            deleteData = false;
            if (deviceConnected) isRunning = true;
            while(deviceConnected && isRunning){
                data = new byte[2048];
                while ((pos < maxLength) && isRunning){
                    // Each read asks for one max-size packet with a 1000 ms timeout, so with no
                    // card present the loop rechecks isRunning about once a second.
                    byte[] arrayOfByte = new byte[endpointIn.getMaxPacketSize()];
                    int x = connection.bulkTransfer(endpointIn, arrayOfByte, arrayOfByte.length, 1000);
                    if (x > 0) {
                        // Packets are appended at pos. With 64-byte packets, five reads reach 320,
                        // still under 337, and the sixth reaches 384 and ends the swipe.
                        System.arraycopy(arrayOfByte, 0, data, this.pos, x);
                        this.pos += x;
                    }
                }
                // Decoding also runs when the loop ended early through closeDevice. Bytes cleared
                // by clearCardData are discarded.
                boolean discard = deleteData;
                boolean valid = !discard && validateResult(data);
                Log.d("Syvivia USB Reader", "End Reading.");
                Log.d("Syvivia USB Reader", "Track 1: "+track1);
                Log.d("Syvivia USB Reader", "Track 2: "+track2);
                Log.d("Syvivia USB Reader", "Track 3: "+track3);

                if (deleteData) deleteData = false;
                // No event is sent after a close or a clear.
                if(deviceConnected && isRunning && !discard){
                    // For example, a buffer whose first two bytes are not zero makes
                    // validateResult set track2 to "-1" and return false, so READER_INVALID_DATA
                    // is sent.
                    if(!valid || "-1".equals(track2) || "0".equals(track2))   onGetCardReaderData(READER_INVALID_DATA);
                    else onGetCardReaderData(READER_DATA_OK);

                }
                // Resets for the next swipe. The outer loop allocates a new buffer before reading
                // again.
                pos = 0;
                data = null;
            }
        }catch (Exception e){
            deviceConnected = false;
            status += ". Ex: " + e.getMessage();
        }
    }
    private void getUsbInterface(UsbDevice device) {
        // Does nothing once connected, so repeated permission grants cannot call start a second
        // time on this thread.
        if (!deviceConnected) {
            try {

                connection = usbManager.openDevice(syviviaUSB);
                if(connection == null){
                    throw new Exception("Error Opening Device");
                }
                // Interface 0 is claimed, and its endpoint 0 is used as the input endpoint for
                // bulk reads.
                intf = syviviaUSB.getInterface(0);
                if (connection.claimInterface(intf, true)) {
                    endpointIn = intf.getEndpoint(0);
                    deviceConnected = true;
                    status = "Interface connected";
                    onGetCardReaderData(READER_ATTACHED);
                    // Runs run() on this object as a new thread, which a Thread allows only once.
                    start();
                } else {
                    status = "Access Denied. Requesting Permission to Access USB.";
                    connection.close();
                    deviceConnected = false;
                    // The reply arrives in usbReceiver, which calls getUsbInterface again when
                    // permission was granted.
                    usbManager.requestPermission(device, permissionIntent);
                }
            } catch (Exception e) {
                status = "Exception during getting Access . Requesting Permission to Access USB. Ex: " + e.getMessage();
                deviceConnected = false;
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }
    /**
     * Description: This Method Validate all the Data received by the Device. Track1, Track2, Track3, Ecncoding.
     * @param data
     * @return true if the decoder finish the process without any error.
     */

    public boolean validateResult(byte[] data) {
        try{
            // Decodes only when bytes 0 and 1 are zero. Bytes 3 to 5 hold the three track lengths
            // and byte 6 the encoding.
            if ((data[0] == 0) && (data[1] == 0)) {
                int t1Len = data[3];
                int t2Len = data[4];
                int t3Len = data[5];
                this.encoding = data[6];
                // Lengths are signed bytes, so a value of 128 or more becomes negative and the
                // array creation throws into the catch.
                byte[] tmp = new byte[t1Len];
                System.arraycopy(data, 7, tmp, 0, t1Len);
                DcsSacoaUtils utils = new DcsSacoaUtils();
                // Only track 1 goes through getCardNumber with the configured prefix. Tracks 2 and
                // 3 keep their raw text.
                track1 = utils.getCardNumber(new String(tmp), PosConfig.PREFIX);

                tmp = new byte[t2Len];
                System.arraycopy(data, TRACK_BLOCK + 7, tmp, 0, t2Len);
                track2 = new String(tmp);

                tmp = new byte[t3Len];
                System.arraycopy(data, (TRACK_BLOCK * 2) + 7, tmp, 0, t3Len);
                track3 = new String(tmp);

                // For example, ";1234=5678?" becomes "1234=5678", and strAcctNo becomes "1234",
                // the text before "=".
                track2 = track2.replace("?", "");
                track2 = track2.replace(";", "");

                int ndx = track2.indexOf("=");
                if (ndx != -1) strAcctNo = track2.substring(0, ndx);
                else strAcctNo = track2;

                return true;
            } else {
                // Every track becomes "-1", which run treats as invalid data.
                track1 = "-1";
                track2 = "-1";
                track3 = "-1";
                return false;
            }
        }catch(Exception e ){
            // status is overwritten, and any tracks decoded before the failure keep their new
            // values.
            status = "Error Decoding Result. Ex: " + e.getMessage();
            return false;
        }

    }


}
