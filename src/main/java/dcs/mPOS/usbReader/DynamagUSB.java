/*
 * Wraps a MagTeklibDynamag library object behind the same reader interface and listener codes as
 * the other USB reader. The library reports its events as Handler messages. MtHandlerCallback
 * passes each message to readData, or to readEncData when the encrypted-data flag was given to the
 * constructor. Card messages (what 3) fill the track fields or encData; connection messages (what
 * 4) set connected from the result code in obj, and what 5 clears it. Each outcome goes to the
 * listener as 0 read, 1 disconnected, 2 attached, 3 failure or 4 invalid data.
 */
package dcs.mPOS.usbReader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.syvivia.mobile.android.libDynamag.MagTeklibDynamag;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;

public class DynamagUSB implements iReaderUSB {

    private static String readerName = "dynamag";
    /*##########################################
                   Delegate Methods
    ##########################################*/
    private CardDataEventListener mListener;

    /*#################################################
              Android Objects and Object Attributes
    #################################################*/

    //Status values reported by the reader for Accesories Connected or Disconnected
    private static final int DEVICE_STATUS_CONNECTED_SUCCESS = 0;
    private static final int DEVICE_STATUS_CONNECTED_FAIL = 1;
    private static final int DEVICE_STATUS_CONNECTED_PERMISSION_DENIED = 2;

    //Message ID for card data sent by the reader
    private static final int DEVICE_MESSAGE_CARDDATA_CHANGE = 3;

    //Message IDs for Accesories Connected or Disconnected
    private static final int DEVICE_STATUS_CONNECTED = 4;
    private static final int DEVICE_STATUS_DISCONNECTED = 5;

    Context mContext;

    /* Dynamag specific variables */
    private MagTeklibDynamag syviViaDynamag;

    /* Data Storage */
    private String track1,track2, track3;
    /**
     * Track 2 and the KSN from the library, joined with ';'; readEncData fills it.
     */
    public String encData;
    private String status = "";

    /**
     * Fixed at construction; decides whether readData or readEncData handles every library
     * message.
     */
    private boolean enable_EncData = false;

    /* USB Variables - Dynamag */
    private static final int STATUS_IDLE = 1;
    private static final int STATUS_PROCESSCARD = 2;
    private boolean connected = false;



    String mStringCardDataBuffer;

    Handler GUIUpdateTimerHandler;
	 /*Handler for converting the "libdynamag" bytes to MagTeklibDynamag message,
	   class to manage the Interface*/
    private Handler mReaderDataHandler = new Handler(new MtHandlerCallback());
    final Handler mUIProcessCardHandler = new Handler();
    /*####################################################
                     CONSTRUCTOR METHOD
    ####################################################*/

    public DynamagUSB(Context context){

        mContext = context;
        // The library is given the handler, so its messages reach MtHandlerCallback.
        syviViaDynamag = new MagTeklibDynamag(context, mReaderDataHandler);
    }

    public DynamagUSB(Context context,boolean EncDataFlag){

        mContext = context;
        syviViaDynamag = new MagTeklibDynamag(context, mReaderDataHandler);
        enable_EncData=EncDataFlag;
    }

    /*##########################################
               CARD OBSERVER METHODS
    ##########################################*/

    public void setListener (CardDataEventListener eventListener) {
        mListener= eventListener;
    }

    public void removeListener (){
        mListener = null;
    }

    public void onGetCardReaderData(int statusID){
        if(mListener != null){
           mListener.onDataChange(statusID);
        }
    }

    /*##########################################
           READER INTERFACE IMPLEMENTATION
    ##########################################*/

    public String getTrack1(){ return track1;}

    public String getTrack2(){ return track2;}

    public String getTrack3(){return track3;}

    public String getStatus(){
        try {
            return status;
        }catch(Exception ex){
            return "-1";
        }
    }

    public void clearCardData(){
        // Clears only the library's stored card; track1, track2 and encData keep their last values
        // until the next card message.
        syviViaDynamag.clearCardData();
    }

    /**
     * connected is changed by readData and readEncData as connect and disconnect messages arrive.
     */
    public boolean isDeviceOpen(){
        return syviViaDynamag.isDeviceConnected() && connected;
    }

    public void openDevice() {
        // status is set right away; whether the reader really attached is reported later by a what
        // 4 message.
        syviViaDynamag.openDevice();
        status="Device Connected";
    }

    public void closeDevice() {
        // connected is not cleared here; only a what 5 message or a failing what 4 message clears
        // it.
        syviViaDynamag.closeDevice();
    }

    public String getReaderName(){return readerName;}

    /*#################################################
                         PRIVATE METHODS
    #################################################*/
    private class MtHandlerCallback implements Handler.Callback {

        public boolean handleMessage(Message msg) {

            try{

                // Exceptions from either reader method, such as obj not being a Number, end up
                // here as a toast, the status text and code 3. Returning true marks the message
                // handled, so the Handler does not pass it on.
                if(!enable_EncData){
                    readData(msg);
                }else{
                    readEncData(msg);}
            }catch (Exception ex){
                Toast.makeText(mContext, "Read Card Failed, please Try Again", Toast.LENGTH_LONG).show();
                status="Read Card Failed, please Try Again";
                onGetCardReaderData(3);
            }
            return true;
        }
    };

    private void readData(Message msg) throws Exception {

        DcsSacoaUtils utils = new DcsSacoaUtils();

        switch (msg.what) {

            case DEVICE_MESSAGE_CARDDATA_CHANGE:
                try{
                    syviViaDynamag.setCardData((String)msg.obj);
                    // Track 1 goes through getCardNumber with the configured prefix, and -1 there
                    // is reported as 4; track2 is always the library's masked track 2 as given.
                    track1 = utils.getCardNumber(syviViaDynamag.getTrack1Masked(), PosConfig.PREFIX);
                    track2 = syviViaDynamag.getTrack2Masked();
                    if ("-1".equals(track1)){
                        status = "Invalid Data.";
                        onGetCardReaderData(4);
                    } else {
                        status = "Read OK";
                        onGetCardReaderData(0);
                    }
                }catch (Exception ex){
                    status = "Error Reading/Decoding Data. Ex: "+ex.getMessage();
                    onGetCardReaderData(3);
                }
                break;

            case DEVICE_STATUS_CONNECTED:
                // obj holds the library's result code: 0 attached, 1 failed, 2 permission denied;
                // any other code leaves state unchanged and sends no callback.
                if (((Number) msg.obj).intValue() == DEVICE_STATUS_CONNECTED_SUCCESS){
                    status = "Reader Attached";
                    connected = true;
                    onGetCardReaderData(2);
                }else if(((Number) msg.obj).intValue() == DEVICE_STATUS_CONNECTED_FAIL){
                    status = "Device Connected Fail";
                    connected = false;
                    onGetCardReaderData(3);
                }else if(((Number) msg.obj).intValue() == DEVICE_STATUS_CONNECTED_PERMISSION_DENIED) {
                    status = "Device Connection Denied";
                    connected = false;
                    onGetCardReaderData(3);
                }
                break;

            default:
                // Disconnect has no case of its own and is matched inside default; anything else
                // is reported as 3.
                if (msg.what == DEVICE_STATUS_DISCONNECTED){
                    status = "Device Disconnected";
                    connected = false;
                    onGetCardReaderData(1);
                    break;
                }
                // Reading obj as a Number throws if obj is null or of another type, and
                // handleMessage then reports 3.
                status = "Unknow Status: "+ ((Number) msg.obj).intValue();
                onGetCardReaderData(3);
                break;
        } // end switch
    }

    private void readEncData(Message msg) throws Exception {

        switch (msg.what)
        {

            case DEVICE_MESSAGE_CARDDATA_CHANGE:
                try{
                    syviViaDynamag.setCardData((String)msg.obj);
                    // Track 2 and the KSN are joined with ';' into one string.
                    encData = syviViaDynamag.getTrack2()+";"+syviViaDynamag.getKSN();
                    if (encData == "-1"){
                        status = "Invalid Data.";
                        onGetCardReaderData(4);
                    } else {
                        status = "Read OK";
                        onGetCardReaderData(0);
                    }
                }catch (Exception ex){
                    status = "Error Reading/Decoding Data. Ex: "+ex.getMessage();
                    onGetCardReaderData(3);
                }
                break;

            case DEVICE_STATUS_CONNECTED:
                // Connection results are handled the same way as in readData.
                if (((Number) msg.obj).intValue() == DEVICE_STATUS_CONNECTED_SUCCESS){
                    status = "Reader Attached";
                    connected = true;
                    onGetCardReaderData(2);
                }else if(((Number) msg.obj).intValue() == DEVICE_STATUS_CONNECTED_FAIL){
                    status = "Device Connected Fail";
                    connected = false;
                    onGetCardReaderData(3);
                }else if(((Number) msg.obj).intValue() == DEVICE_STATUS_CONNECTED_PERMISSION_DENIED) {
                    status = "Device Connection Denied";
                    connected = false;
                    onGetCardReaderData(3);
                }
                break;

            default:
                if (msg.what == DEVICE_STATUS_DISCONNECTED){
                    status = "Device Disconnected";
                    connected = false;
                    onGetCardReaderData(1);
                    break;
                }
                status = "Unknow Status: "+ ((Number) msg.obj).intValue();
                onGetCardReaderData(3);
                break;
        } // end switch
    }

}
