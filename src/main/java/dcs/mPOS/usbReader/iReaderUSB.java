package dcs.mPOS.usbReader;

/**
 * Description:
 *  - This Interface Define the Reader Attributes and Methods.
 *  - Use the instance of a class that Implements this Interface to initialize the Reader.
 *
 *  Implements:
 *  - ACR122U
 *  - AWReader
 *  - SyviviaUSB
 *  - DynamagUSB
 *  - WintecReader
 */

public interface iReaderUSB {

    /**
     * Listeners receive these numbers directly. SingletonReader sends the literal 3 for
     * READER_ERROR, and WintecReader sends 7, which has no constant here, for a repeated RF card
     * or one with no valid number.
     */
    int READER_DETACHED  = 1;
    int READER_ATTACHED  = 2;
    int READER_DATA_OK = 0;
    /**
     * WintecReader also sends this when a card search times out.
     */
    int READER_DATA_REMOVED = 5;
    int READER_ERROR = 3;
    int READER_INVALID_DATA = 4;
    int READER_INVALID_CARD_TYPE = 6;
	
    /**
     * All the Readers Implemented must trigger <b>onGetCardReaderData(int statusID)</b> for each valid event and
     * call <b>setListener(CardDataEventListener eventListener)</b> for Event Management.
     * @param statusID : Event ID.
     */
    void onGetCardReaderData(int statusID);

    /**
     * Set the class to manage onGetCardReaderData(int statusID) Event.
     * @param eventListener : The class that will implement the CardDataEventListener Interface.
     */
    void setListener(CardDataEventListener eventListener);

    /**
     * Stop managing event onGetCardReaderData(int statusID).
     */
    void removeListener();

    /**
     * Do whatever is necessary to open Reader.
     */
    void openDevice();

    /**
     * Do whatever is necessary to close Reader.
     */
    void closeDevice();

    /**
     * This method is used to clean received data.
     */
    void clearCardData();

    /**
     * Returns track 1
     * @return Track 1
     */
    String getTrack1();

    /**
     * Returns track 2
     * @return Track 2
     */
    String getTrack2();

    /**
     * Returns track 3
     * @return Track 3
     */
    String getTrack3();

    /**
     * Get the Reader Status.
     * @return String status of the reader.
     */
    String getStatus();

    /**
     * Verify if the Reader is Open
     * @return true if the Reader is Open, false otherwise.
     */
    boolean isDeviceOpen();

    /**
     * Returns the device Name as string
     */
    String getReaderName();

}
