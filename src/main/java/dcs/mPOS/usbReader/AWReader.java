/*
 * Drives a USB serial card reader, picked out by vendor and product ID, and reports results
 * through the CardDataEventListener callback. The constructor registers a receiver and scans
 * attached devices. When USB permission is missing it is requested, and the grant broadcast later
 * calls openDevice. openDevice opens the port at 115200 8N1, attaches a read callback and sends a
 * status query; dataReceived joins the replies into CR LF framed lines and evaluateCommand
 * dispatches each line on its third byte, possibly sending an enable command before it sets
 * connected. Listener codes used here are 0 card read, 1 closed or disabled, 2 enabled, 3 failure
 * and 4 bad card data.
 */
package dcs.mPOS.usbReader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.HashMap;
import java.util.Iterator;

public class AWReader extends Thread implements iReaderUSB  {

    private final String ACTION_USB_PERMISSION ="com.android.example.USB_PERMISSION";
    /**
     * The first attached device whose vendor and product IDs equal these two values is the one
     * used.
     */
    private Integer ARDUINO_VID = 1027;
    private Integer ARDUINO_PID = 24577;

    private Context mContext;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private PendingIntent pIntent;
    private UsbSerialDevice serialPort;
    private UsbDeviceConnection connection;

    /**
     * Latest state or error text; nearly every step overwrites it, so it holds only the most
     * recent outcome.
     */
    private String status;
    /**
     * True once the matching device is found with permission already held, or after the receiver
     * gets a grant; without it openDevice only reports 3.
     */
    private boolean deviceFound;
    /**
     * Set true only when a reply confirms the reader is enabled or already online, and false on
     * failure or disable; isDeviceOpen and closeDevice depend on it.
     */
    private boolean connected;

    private static String readerName = "sacoanfc";
    /**
     * Each command is sent through addCheckDigit, which appends two checksum characters; its third
     * byte is the value evaluateCommand switches on for the matching reply (0x11, 0x12, 0x3F).
     */
    private static byte[] ENABLE_DEVICE =  {0x02,0x2C,0x11,0x2C,0x03,0x2C};          //Set Device Enable Command
    private static byte[] DISABLE_DEVICE =  {0x02,0x2C,0x12,0x2C,0x03,0x2C};        //Set Device Disable Command
    private static byte[] GET_STATUS =  {0x02,0x2C,0x3F,0x2C,0x03,0x2C};            //Get Status Command
    private static byte[] READ_BLOCK = {0x02,0x2C,0x52,0x2C,0x04,0x2C,0x03,0x2C};  //Read Block Command

    /**
     * After a good read both hold the same card number; extractCardData empties them at the start
     * of every card-data reply.
     */
    private String track1,track2;
    private CardDataEventListener mListener;
    private MLog mLog;

    /*##########################################
               CARD OBSERVER METHODS
    ##########################################*/

    public void setListener (CardDataEventListener eventListener) {
        mListener= eventListener;
    }

    public void removeListener (){
        mListener = null;
    }

    /**
     * Calls made while no listener is set are dropped, not queued.
     */
    public void onGetCardReaderData(int statusID) {
        if (mListener != null) {
            mListener.onDataChange(statusID);
        }
    }

    public String getTrack1(){return track1;}
    public String getTrack2(){return track2;}
    public String getTrack3(){return "";}

    public String getStatus(){
        return status;
    }

    public void clearCardData(){
        track1 = "";
        track2 = "";
    }

    /**
     * True only after the reader has confirmed it is enabled and while the port and connection
     * exist; any exception from the connection check counts as closed.
     */
    public boolean isDeviceOpen(){
        try{
            return connected && serialPort != null && connection != null && connection.getSerial() != null;
        }catch (Exception ex){return false;}
    }

    /*#########################################
                 PUBLIC METHODS
    #########################################*/
    public AWReader(Context context) {

        mContext = context;
        connected = false;
        deviceFound = false;
        // Registers the receiver and scans devices now, so deviceFound and status are already set
        // before the caller's first openDevice.
        getUsbInterface();

        //Debugging
        mLog = new MLog(context, PosConfig.LOG_LEVEL, "AWReader: ");
    }

    @Override
    public void run() {


    }

    private void getUsbInterface(){
        try{
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Unregistering first stops the same receiver from being registered twice; when it was
            // not registered, the exception is logged and ignored.
            try {
                mContext.unregisterReceiver(broadcastReceiver);
            }catch (Exception ex){
                Log.e("AW NFC Reader","Error Unregistering Receiver. Ex: "+ex.toString());
            }
            mContext.registerReceiver(broadcastReceiver, filter);

            // The result of the permission request comes back as a broadcast with this action and
            // is handled by broadcastReceiver.
            pIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            if(!usbDevices.isEmpty()){
                boolean keep = true;
                Iterator<UsbDevice> deviceIterator = usbDevices.values().iterator();
                // The loop stops at the first device whose IDs both match; each non-matching
                // device resets usbDevice to null, so after the loop usbDevice is null only when
                // no match was seen.
                while(deviceIterator.hasNext()){
                    usbDevice = deviceIterator.next();
                    if (usbDevice.getVendorId() == ARDUINO_VID && usbDevice.getProductId()==ARDUINO_PID){
                        //Arduino Found
                        if(usbManager.hasPermission(usbDevice)){
                            status = "Device Founded.";
                            deviceFound = true;
                        }else{
                            status = "Device Founded, USB Permision Denied.";
                            usbManager.requestPermission(usbDevice, pIntent);//request Permission
                        }
                        keep = false; // If Device Found Exit
                    } else {
                        usbDevice = null; //Set To Null, for validate if there is Arduino Reader after BucleFor
                        connection = null;
                    }

                    if(!keep){
                        break;
                    }
                }

                //Validate Arduino is in Bucle. If Not Print Message Usb Not Found.
                if (usbDevice == null) {
                    deviceFound = false;
                    status = "VendorID: " + ARDUINO_VID + " ,Product ID: "+ARDUINO_PID + " - Not Found";
                }

            } else {
                status = "No USB Devices Found.";
                deviceFound = false;
            }
        }catch (Exception ex){
            deviceFound = false;
            status = "Error Creating Interface. Ex: "+ex.getMessage();
        }
    }

    public void openDevice(){
        // While permission is still pending this reports 3 at once; a later grant opens the device
        // through the receiver without another call.
        if (!deviceFound){
            onGetCardReaderData(3);
        }else{
            openSerialPort_And_Enable();
        }
    }

    public void closeDevice(){
        // Only a reader that reached connected is disabled, closed and unsubscribed, yet the
        // listener gets 1 in every case. Only getUsbInterface registers the receiver, so once it
        // is unregistered here this instance no longer sees permission broadcasts.
        if(connected){
            // Cleared first, so a second closeDevice call skips the write and the close.
            connected = false;
            try{
                serialPort.write(addCheckDigit(DISABLE_DEVICE));//Disable Device Event if it's already disabled
                serialPort.close();
                status = "Device Disconnected";
            }catch (Exception ex){ Log.e("AW NFC Reader", "Error Closing Reader. E: "+ex.getMessage()); }

            try {
                mContext.unregisterReceiver(broadcastReceiver);
            }catch (Exception ex){
                Log.e("AW NFC Reader", "Error Unregistering Receiver. Ex: " + ex.toString());
            }

            this.interrupt();
        }
        onGetCardReaderData(1);
    }

    public String getReaderName(){return readerName;}

    /*#################################################
                         PRIVATE METHODS
    #################################################*/

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A grant marks the device found and opens it at once; a denial reports 3.
            if(intent.getAction().equals(ACTION_USB_PERMISSION)){
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if(granted){
                    status = "USB PERMISSION GRANTED";
                    deviceFound = true;
                    openDevice();
                }else{
                    status = "USB PERMISSION DENIED";
                    onGetCardReaderData(3);
                }
            }
            // Attach and detach only change the status text; they neither rescan nor close the
            // port.
            if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
                status = "USB DEVICE ATTACHED";
            }
            if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
                status = "USB DEVICE DEATACHED";
            }
        }
    };

    /**
     * Splits the reply text on commas and accepts it when the third field is OK in any letter
     * case; a reply with fewer than three fields throws and counts as a failure.
     */
    private boolean validateEnable(String cmd){
        try{
            String[] _data = cmd.split(",");
            boolean isEnable = _data[2].toUpperCase().equals("OK");
            return (isEnable) ? true : false;
        }catch (Exception ex){
            status = "validateEnable Failed. Ex: "+ex.getMessage();
            return false;
        }
    }

    /**
     * Same test as validateEnable, with its own status text on failure.
     */
    private boolean validateDisabled(String cmd){
        try{
            String[] _data = cmd.split(",");
            boolean isDisabled = _data[2].toUpperCase().equals("OK");
            return (isDisabled) ? true : false;
        }catch (Exception ex){
            status = "validateDisabled Failed. Ex: "+ex.getMessage();
            return false;
        }
    }

    private void openSerialPort_And_Enable(){
        try{
            // Each step sets status and throws if it fails, so the catch reports 3 with that
            // step's message; connected stays false here and is set only by the reply chain.
            connection = usbManager.openDevice(usbDevice);
            if(connection == null){
                throw new Exception("Error Opening Device");
            }else{
                status = "USB Connected";
            }

            serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, connection);
            if (serialPort == null){
                status = "Unable To Open Serial Port";
                throw new Exception(status);
            }else {
                status = "USB Serial Created";
            }

            if (!serialPort.open()){
                status = "USB Serial Port Closed";
                throw new Exception(status);
            }else{
                status = "USB Serial Open";
            }

            serialPort.setBaudRate(115200);
            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
            serialPort.setParity(UsbSerialInterface.PARITY_NONE);
            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
            status = "Serial Connection Opened!";

            mLog.d("Serial Open");
            // The read callback is attached before the status query is written, so the reply has a
            // handler when it arrives. Logging and parsing each have their own try, so a logging
            // failure does not drop the data.
            serialPort.read(new UsbSerialInterface.UsbReadCallback(){
                public void onReceivedData(byte[] _data){
                    try{
                        mLog.d("Data Received Length: " + _data.length);
                        mLog.d("Data: "+ new String(_data));
                    }catch (Exception ex){
                        mLog.e("Log Ex: "+ex.getMessage());
                    }
                    try{
                        dataReceived(_data);
                    }catch (Exception ex){
                        mLog.e("Data Ex: "+ex.getMessage());
                    }
                }
            });

            mLog.d("Callback Done!!!");
            // The status reply (third byte 0x3F) goes to setDeviceOnline, which either reports the
            // reader ready or sends the enable command.
            serialPort.write(addCheckDigit(GET_STATUS));
            mLog.d("Get Status Done!!!");

        }catch (Exception ex){
            connected = false;
            status = "Error Opening Device: "+ex.getMessage();
            onGetCardReaderData(3);
        }
    }

    /**
     * Partial frame kept between read callbacks, so a line split over several chunks is joined;
     * null means no frame is in progress.
     */
    byte[] mBuffer = null;
    /**
     * Count of bytes stored in mBuffer; it is at least 1 whenever mBuffer is non-null, which keeps
     * the index-1 lookup in range.
     */
    int mBuffer_index = 0;
    /**
     * Frames end with CR LF (0x0D 0x0A). Bytes are gathered up to the LF, the CR is dropped, and
     * the frame is passed on. For example 'A','B',0x0D,0x0A gives the 2-byte frame "AB". At most
     * 150 bytes fit before the LF; an overflow is caught, the frame so far and the rest of that
     * chunk are dropped, and the next chunk starts a new frame.
     */
    private void dataReceived(byte[] _data){
        try{
            int len = _data.length;
            for (int x=0; x<len;x++){
                if (mBuffer != null) {
                    if (_data[x] == 0x0A && mBuffer[mBuffer_index-1] == 0x0D) {
                        //End Command Received, Execute Command
                        byte[] _newData = new byte[mBuffer_index-1];
                        System.arraycopy(mBuffer, 0, _newData, 0, mBuffer_index-1);
                        //Reset The Buffer
                        mBuffer_index=0;
                        mBuffer = null;
                        // The buffer is reset before evaluation, so any bytes after the LF in the
                        // same chunk start a new frame.
                        evaluateCommand(_newData);
                    }else{
                        //Command is incomplete Add more data to the Buffer Array
                        mBuffer[mBuffer_index] = _data[x];
                        mBuffer_index++;
                    }
                }else{
                    //New Command, Initialize Buffer Array
                    mBuffer = new byte[150];
                    mBuffer[mBuffer_index] = _data[x];
                    mBuffer_index++;
                }
            }
        }catch (Exception ex){
            Log.e("AW NFC Reader","Get Received Buffer Failed: "+ex.getMessage());
            mBuffer_index=0;
            mBuffer = null;
        }
    }

    private void evaluateCommand(byte[] cmd){
        try{
            String _cmdReceived =  new String(cmd);
            // At least 7 bytes are required before cmd[2] is read; shorter frames are dropped
            // without any status change.
            if (cmd.length < 7){
                return;
            }
            // A mismatch only records the status text; the command is still dispatched below.
            if(!validateCheckDigit(cmd)){
                Log.e("AW NFC Reader","Checksum Failed");
                status = "Checksum Failed. Str Command:"+_cmdReceived;
            }
            mLog.d("evaluateCommand: Command: "+cmd[2]);
            mLog.d("Cmd to Execute = " + _cmdReceived);
            // The third byte picks the handler; 0x43/0x63 and 0x44/0x64 each share a case, and the
            // second pair is accepted but does nothing.
            switch (cmd[2]){
                case 0x11:
                    //Enable Device ACK
                    if(validateEnable(_cmdReceived)){
                        status = "Reader Enabled !";
                        connected = true;
                        onGetCardReaderData(2);
                    } else {
                        connected = false;
                        onGetCardReaderData(3);
                    }
                    break;
                case 0x12:
                    //Disable Device ACK
                    if(validateDisabled(_cmdReceived)){
                        status = "Reader Disabled !";
                        connected = false;
                        onGetCardReaderData(1);
                    }
                    break;
                case 0x3F:
                    //Get Status
                    setDeviceOnline(_cmdReceived);
                    break;
                case 0x43:
                case 0x63:
                    //Get Track1&Track2 Data
                    if(extractCardData(_cmdReceived)){
                        onGetCardReaderData(0);
                    }else{
                        onGetCardReaderData(4);
                    }
                    break;
                case 0x44:
                case 0x64:
                    break;
                default:
                    mLog.e("evaluateCommand: Unknown CommandCode, Command Ignored");
                    break;
            }
        }catch (Exception ex){
            status = "EvaluateCommand failed, ex: "+ex.getMessage();
        }
    }

    private void setDeviceOnline(String data){
        try{
            String[] _data = data.split(",");
            // Fewer than 7 comma fields is treated as a failed status reply: connected is set
            // false and the listener gets 3.
            if (_data.length < 7){
                connected = false;
                onGetCardReaderData(3);
                return;
            }
            // If the fifth field is online, ignoring case and surrounding spaces, no enable is
            // needed; otherwise the enable command is sent and its 0x11 reply completes the
            // connection in evaluateCommand.
            if(_data[4] != null && _data[4].toLowerCase().trim().equals("online")){
                //Device already Enable
                status = "Already Reader Enabled !";
                connected = true;
                onGetCardReaderData(2);
            } else {
                //enable device
                serialPort.write(addCheckDigit(ENABLE_DEVICE));
            }
        }catch (Exception ex){
            status = "setDeviceOnline failed, ex: "+ex.getMessage();
        }
    }

    private boolean extractCardData(String data){
        track1 = "";
        track2 = "";
        try{
            // The fifth comma field is hex text, two characters per byte, read up to a 00 pair;
            // for example 31323300 gives the text 123, and an odd length makes substring throw,
            // giving false.
            String track1_bytes = data.split(",")[4];
            String track1_str = "";
            int len = track1_bytes.length();
            for (int x=0; x < len; x+=2){
                String newHex = track1_bytes.substring(x,x+2);
                if (newHex.equals("00")){
                    break;
                }else{
                    track1_str += (char) Integer.parseInt(newHex, 16);//Parse Hex
                }
            }

            DcsSacoaUtils utils = new DcsSacoaUtils();
            // The result is rejected when it is null or -1; on success track2 is set to the same
            // number.
            track1 = utils.getCardNumber(track1_str, PosConfig.PREFIX);
            if (track1 != null && !track1.equals("-1")){
                track2 = track1; //AW NFC Reader
                return true;
            }else {
                status = "Invalid Track Information";
                track1 = "";
                track2 = "";
            }
        }catch (Exception ex){
            status = "Unexpected extractCardData Failed. Ex: "+ex.getMessage();
        }
        // Reached on invalid track data and on any exception; both tracks end empty in either
        // case.
        return false;
    }

    private Boolean validateCheckDigit(byte[] receivedArray){
        try {
            if (receivedArray != null && receivedArray.length >= 4){
                // The last two bytes are the checksum characters, because dataReceived has already
                // removed CR LF; every byte before them is XORed. The XOR becomes lowercase hex
                // text and is compared with those two bytes read as text, so an XOR of 0x3c needs
                // the frame to end with 3 and c.
                int checkDigitIndex = receivedArray.length-2;
                byte newDigit = receivedArray[0];
                for(int x = 1; x<checkDigitIndex; x++){
                    newDigit ^= receivedArray[x];
                }
                //Build CKDG Based on the command received
                String generatedChk = Integer.toHexString(newDigit);
                //Build CKDG based on the checkDigit received
                byte[] _strChk = new byte[2];
                _strChk[0] = receivedArray[checkDigitIndex];
                _strChk[1] = receivedArray[checkDigitIndex+1];
                String originalChk = new String(_strChk);

                if(generatedChk.equals(originalChk)){
                    return true;
                }
            }
            return false;
        } catch (Exception ex){
            Log.d("AW NFC Reader","Unexpected Error, validateCheckDigit Ex: "+ex.getMessage());
            return false;
        }
    }

    private byte[] addCheckDigit(byte[] sendByteArray){
        try{
            byte[] finalReq = new byte[sendByteArray.length+2];//CheckSum

            byte newDigit = sendByteArray[0];
            finalReq[0] = sendByteArray[0];
            for(int x = 1; x<sendByteArray.length; x++){
                finalReq[x] = sendByteArray[x];
                newDigit ^= sendByteArray[x]; //Bitwise XOR
            }
            // The XOR of all bytes becomes hex text, and each of its first two characters is
            // appended as its character code; for the bytes 0x02 and 0x13 the XOR is 0x11, the
            // text is 11, and 0x31 0x31 is appended.
            String generatedChk = Integer.toHexString(newDigit);
            finalReq[sendByteArray.length] = (byte) Byte.parseByte(Integer.toHexString(generatedChk.charAt(0)),16);
            finalReq[sendByteArray.length+1] = (byte) Byte.parseByte(Integer.toHexString(generatedChk.charAt(1)),16);
            return finalReq;
        }catch (Exception ex){
            status = "addCheckDigit Failed. Ex: "+ex.getMessage();
        }
        // On any exception the command is returned without a checksum and status records the
        // error.
        return sendByteArray;
    }
}
