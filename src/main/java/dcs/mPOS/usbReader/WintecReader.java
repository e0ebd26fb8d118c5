/*
 * Wraps a card reader object from a vendor smart-POS library that searches for magnetic and RF
 * cards and reports each result through a callback. The constructor does no hardware work and only
 * marks the reader as found and connected. openDevice registers the two search callbacks when the
 * loop is not marked running, and starts a search on every call. Each callback turns its return
 * code into a listener event and fills track1 through getCardNumber. For RF cards, lastCard makes
 * a repeat of the same card report event 7 instead of READER_DATA_OK. closeDevice stops the
 * search, clears the running flag and always sends READER_DETACHED.
 */
package dcs.mPOS.usbReader;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.evretec.smartposapi.card.CardReader;
import com.evretec.smartposapi.card.MagCardSearchCallback;
import com.evretec.smartposapi.card.RfSearchCallback;
import com.evretec.smartposapi.magcard.CardInfo;
import com.evretec.utils.StringUtil;
import com.wintec.smartpos.MagneticCard;
import com.wintec.smartpos.MifareCard;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

/**
 * Description:
 *  - This Class Implement iReaderUSB Interface.
 *  - Reads magnetic and RF (Mifare) cards through the Wintec CardReader.
 *
 */

public class WintecReader extends Thread implements iReaderUSB {
    // Card Reader
    private static final int vendorID  = 2049;
    private static final int productID = 2;
    private static final int BUF_SZ = 2048;
    /**
     * Track slot size used by validateResult, with the same layout as SyviviaUSB.
     */
    private static int TRACK_BLOCK = 110;
    private static String readerName = "wintec";

    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final int maxLength = 337;

    private PendingIntent permissionIntent;
    private MLog mLog;
    private CardReader cardReader;
    private CardDataEventListener mListener;
    private boolean deleteData = false;
    private int pos;
    private byte[] data;

    private String status = "";
    private String track1, track2, track3;
    private String strAcctNo;
    /**
     * Card number of the last RF card reported. It is cleared on timeout, on an unsupported card
     * and when block 4 cannot be read, so the next card counts as new.
     */
    private String lastCard = "";
    private int encoding;
    /**
     * True after a search timeout and false after a card is read.
     */
    private boolean lastReadTimeout = false;

    private boolean deviceFound, deviceConnected, isRunning;
    private Context mContext;

    /**
     *
     * @param mContext: Application Context from the Caller.
     */
    public WintecReader(Context mContext){
        deviceFound = false;
        deviceConnected = false;
        isRunning = false;
        this.mContext = mContext;
        mLog = new MLog(mContext, PosConfig.LOG_LEVEL,"WintecReader: ");
        try {
            // The try holds only assignments, so every new reader starts with deviceFound and
            // deviceConnected set to true, and openDevice always proceeds.
            deviceFound = true;
            deviceConnected = true;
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
        // Events are dropped when no listener is set.
        if(mListener != null) mListener.onDataChange(statusID);
    }
    @Override
    public void openDevice(){
        if(deviceFound) {
            // Marks the reader connected again, so openDevice after closeDevice works.
            deviceConnected = true;

            // Callbacks are registered on the first open and again after closeDevice has cleared
            // isRunning.
            if (!isRunning){
                isRunning = true;
                cardReader = CardReader.getInstance();
                cardReader.setMagCardSearchCallback(new MagCardSearchCallback() {
                    @Override
                    public void onSearchResult(int retCode) {
                        // Code 0 means a card was read and 1 means a timeout. Any other code is
                        // treated as a read error.
                        switch (retCode){
                            case 0:
                                lastReadTimeout = false;
                                MagneticCard mMagneticCard = new MagneticCard();
                                CardInfo info = mMagneticCard.getCardInfo();
                                DcsSacoaUtils utils = new DcsSacoaUtils();
                                String tk1 = info.getTk1();
                                // Only track 1 is taken from the magnetic card, and a missing
                                // track 1 is reported as invalid data. The callbacks never set
                                // track 2 or 3.
                                if(tk1 != null) {
                                    track1 = utils.getCardNumber(info.getTk1(), PosConfig.PREFIX);
                                    onGetCardReaderData(READER_DATA_OK);
                                }else onGetCardReaderData(READER_INVALID_DATA);
                                break;
                            case 1: // Timeout
                                lastReadTimeout = true;
                                onGetCardReaderData(READER_DATA_REMOVED);
                                break;
                            default:
                                mLog.e("Error reading Mag Card Info");
                                onGetCardReaderData(READER_INVALID_DATA);
                                break;
                        }
                    }
                });

                cardReader.setRfSearchCallback(new RfSearchCallback() {
                    @Override
                    public void onSearchResult(int retCode, int retType, byte[] bytes, byte[] bytes1) {
                        Log.d("*********", "onSearchResult: "+retCode);
                        switch (retCode){
                            case 0:

                                // Only cards whose two bytes are 0x04 then 0x00 go on. Any other
                                // card clears lastCard and sends READER_INVALID_CARD_TYPE.
                                if(bytes1[0] != 0x04 || bytes1[1] != 0x00){
                                    lastCard = "";
                                    status = "Card Not Supported. ATQA : "+bytes1[0]+" - "+bytes1[1];
                                    Log.e("-------READER:  ",status);
                                    onGetCardReaderData(READER_INVALID_CARD_TYPE);
                                    break;
                                }
                                lastReadTimeout = false;
                                MifareCard mMifare = new MifareCard();
                                String tk1 = "";
                                // For type 0x44, block 4 is authenticated with an external key of
                                // six 0xFF bytes plus the callback's bytes, then read. The first
                                // 12 characters of its string form become tk1.
                                if(retType == 0x44) { //M1
                                    mMifare.certificationWithExternalKey((byte)0,bytes,(byte)4,new byte[]{(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff});
                                    byte[] readData = mMifare.read((byte)4);
                                    if(readData != null) tk1 = StringUtil.byteToStr(readData).substring(0,12);
                                    else lastCard = "";
                                } else if(retType == 0xff)	{
                                    mLog.d("M1: unknown card");
                                }

                                DcsSacoaUtils utils = new DcsSacoaUtils();
                                // tk1 is either "" or the 12-character substring, so the
                                // card-number branch is the one taken.
                                if(tk1 != null) {
                                    track1 = utils.getCardNumber(tk1, PosConfig.PREFIX);
                                    Log.e("-------READER:  ", "track1 " + track1);
                                    Log.e("-------READER:  ", "tk1 " + tk1);
                                    // 7: same card as the last one read, or no valid card number
                                    if(!lastCard.equals(track1) && track1 != "-1")  onGetCardReaderData(READER_DATA_OK);
                                    else onGetCardReaderData(7);
                                    // Example: a card held across two searches first gives
                                    // READER_DATA_OK and is stored here, then gives 7. After a
                                    // timeout clears lastCard, the same card reports
                                    // READER_DATA_OK again.
                                    lastCard = track1;
                                }else onGetCardReaderData(READER_INVALID_DATA);
                                break;
                            case 1://Timeout
                                //Finished searching or the card has been removed from card reader
                                lastReadTimeout = true;
                                lastCard = "";
                                onGetCardReaderData(READER_DATA_REMOVED);
                                break;
                            default:
                                mLog.e("Error reading Rf Card Info (" + retCode + ")");
                                onGetCardReaderData(READER_INVALID_DATA);
                                break;
                        }
                    }
                });

            }
            // Starts a search on every open, including when the callbacks are already registered.
            // closeDevice stops it with the same first argument, 7.
            cardReader.searchCard(7,4);
        }else{
            onGetCardReaderData(READER_ERROR);
        }

    }


    @Override
    public void closeDevice(){
        // deviceConnected is true from construction, so this branch also runs when openDevice
        // never ran. In that case cardReader is null, and the exception from stopSearch is caught
        // and logged.
        if (deviceConnected) { //Validate if Reader was previously initialized
            status = "Device Disconnected";
            deviceConnected = false;
            isRunning = false;
            pos = 377;
            try {
                cardReader.stopSearch(7);

            } catch (Exception e0) {
                Log.e("Syvivia USB", "Error Closing Interfase");
            }
            this.interrupt();
        }
        // READER_DETACHED is sent on every call, whether or not the reader was connected.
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
        deleteData = true;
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

    /**
     * Description: This Method Validate all the Data received by the Device. Track1, Track2, Track3, Ecncoding.
     * @param data
     * @return true if the decoder finish the process without any error.
     */

    public boolean validateResult(byte[] data) {
        try{
            // Uses the same layout as SyviviaUSB: a 7-byte header, then track slots at bytes 7, 117
            // and 227, each length read from bytes 3 to 5.
            if ((data[0] == 0) && (data[1] == 0)) {
                int t1Len = data[3];
                int t2Len = data[4];
                int t3Len = data[5];
                this.encoding = data[6];
                // A negative length from a signed header byte throws here, and the catch returns
                // false.
                byte[] tmp = new byte[t1Len];
                System.arraycopy(data, 7, tmp, 0, t1Len);
                DcsSacoaUtils utils = new DcsSacoaUtils();
                track1 = utils.getCardNumber(new String(tmp), PosConfig.PREFIX);

                tmp = new byte[t2Len];
                System.arraycopy(data, TRACK_BLOCK + 7, tmp, 0, t2Len);
                track2 = new String(tmp);

                tmp = new byte[t3Len];
                System.arraycopy(data, (TRACK_BLOCK * 2) + 7, tmp, 0, t3Len);
                track3 = new String(tmp);

                // For example, ";1234=5678?" becomes "1234=5678", and strAcctNo becomes "1234".
                track2 = track2.replace("?", "");
                track2 = track2.replace(";", "");

                int ndx = track2.indexOf("=");
                if (ndx != -1) strAcctNo = track2.substring(0, ndx);
                else strAcctNo = track2;

                return true;
            } else {
                // A buffer whose first two bytes are not zero sets every track to "-1".
                track1 = "-1";
                track2 = "-1";
                track3 = "-1";
                return false;
            }
        }catch(Exception e ){
            status = "Error Decoding Result. Ex: " + e.getMessage();
            return false;
        }

    }

    public boolean isMagOpen() {
        // Needs openDevice to have created cardReader first.
        return cardReader.isMagOpen();
    }
}
