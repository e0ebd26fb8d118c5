/*
 * Drives a USB NFC reader through the ACS Reader library and reports results to a
 * CardDataEventListener as event IDs: 0 for a card read, 1 for a close, 2 for an open and 3 for an
 * error. The constructor registers usbReceiver and finds the reader by vendor and product ID.
 * openDevice opens it or requests USB permission, and a grant arrives at usbReceiver, which
 * retries the open. Once the reader is open, the state listener calls readCard when a card is
 * present; readCard authenticates and reads blocks 4 and 5 into track1 and track2. Every exchange
 * goes through sendCommand.
 */
package dcs.mPOS.usbReader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.acs.smartcard.Reader;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.util.HashMap;
import java.util.Iterator;

public class ACR122U extends Thread implements iReaderUSB {
	
	
	// --- ACR122
	
	private static final int vendorID = 0x072f;
	/**
	 * Together with vendorID, this identifies the reader in the constructor's device scan and in
	 * detach events.
	 */
	private static final int productID = 0x2200;

	private UsbManager usbManager;

	
	private static String readerName = "acr122u";

	private static int TRACK_BLOCK = 0x6E;
	private static String[] errorList = { "", "Time Out", "CRC Error", " UART Parity Error" };
	private static byte[] CMD_DISABLE_IS014443_4 = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x03, (byte) 0xD4, 0x12, 0x24 };
	private static byte[] CMD_PN532 = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x06, (byte) 0xD4, 0x32, 0x05, 0x00, 0x00, 0x00 };
	private static byte[] CMD_GET_FIRMWARE = { (byte) 0xFF, 0x00, 0x48, 0x00, 0x00 };
	private static byte[] CMD_RED_LED_OFF = { (byte) 0xFF, 0x00, 0x40, 0x04, 0x04, 0x00, 0x00, 0x00, 0x00 };

	private static byte[] CMD_POLLING_MIFRAME = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x04, (byte) 0xD4, 0x4A, 0x01,
			0x00 };

	private static byte[] CMD_GET_PICC_PARAMS = { (byte) 0xFF, 0x00, 0x50, 0x00, 0x00 };

	/**
	 * permissionIntent broadcasts this action and usbReceiver filters on it, so both must use the
	 * same string.
	 */
	private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * These arrays are instance state, not constants. getBlock writes the block number into
	 * CMD_READ_CARD_BLOCK's last byte and into index 9 of CMD_AUTH_BLOCK, and the polling methods
	 * rewrite index 3 of CMD_SET_PICC_PARAMS, so each call overwrites the values left by the last
	 * one.
	 */
	private byte[] CMD_READ_CARD_BLOCK = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x05, (byte) 0xD4, 0x40, 0x01, 0x30, 0x04 };

	
	private byte[] CMD_SET_PICC_PARAMS = { (byte) 0xFF, 0x00, 0x51, (byte) 0xFF, 0x00 };
	private byte[] CMD_AUTH_BLOCK = { (byte) 0xFF, 0x00, 0x00, 0x00, 0x0F, (byte) 0xD4, 0x40, 0x01, 0x60, 0x04,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00 };

	private Reader nfcReader;
	private CardDataEventListener mListener;
	private boolean deleteData;
	private String strAcctNo;
	private int encoding;

	/**
	 * Holds the last human-readable result, which the constructor and the open, close and read
	 * paths overwrite; getStatus returns it.
	 */
	private String status = "";

	private String track1 = "";
	private String track2 = "";
	private String track3 = "";

	private boolean isRunning;

	/**
	 * Holds the first attached device that matches both IDs, or the device named in a permission
	 * grant; getUsbInterface opens whatever is stored here.
	 */
	private UsbDevice deviceFounded;
	private PendingIntent permissionIntent;

	/**
	 * deviceFound means a matching device was located at construction; deviceConnected means
	 * nfcReader has been opened on it.
	 */
	private boolean deviceFound;
	private boolean deviceConnected;

	private Context mContext;

	private MLog mLog;

	/**
	 * The constructor never throws. Any failure, including no matching device, is caught, leaves
	 * deviceFound false and is recorded only in status. The receiver is registered before the
	 * scan, so it stays registered even when no reader is found.
	 */
	public ACR122U(Context mContext) {
		this.deviceFounded = null;
		this.deviceFound = false;
		this.deviceConnected = false;

		this.mLog = new MLog(mContext, PosConfig.LOG_LEVEL, "ACR122U: ");

		this.mContext = mContext;

		try {
			this.permissionIntent = PendingIntent.getBroadcast(mContext, 0,
					new Intent(ACTION_USB_PERMISSION), 0);

			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

			mContext.registerReceiver(this.usbReceiver, filter);

			this.usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
			this.nfcReader = new Reader(usbManager);
			
			// Card insertion drives reading: readCard runs from here only when the new state is
			// CARD_PRESENT, and other state changes are just logged.
			this.nfcReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
				@Override
				public void onStateChange(int slotNum, int prevState, int currState) {
					mLog.d("onStateChange: "+currState);
					if (currState == Reader.CARD_PRESENT){
						mLog.d("onStateChange: CARD_PRESENT");
						readCard();
					}
				}
			});

			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice device;

			while (deviceIterator.hasNext()) {
				device = deviceIterator.next();

				// The first match ends the scan; the status text gives the same two IDs in
				// decimal.
				if (device.getVendorId() == vendorID && device.getProductId() == productID) {
					this.deviceFounded = device;
					status = "Device Found - VendorID: 1839 ,Product ID: 8704";
					this.mLog.d(status);
					break;
				}
			}

			if (this.deviceFounded != null) {
				this.deviceFound = true;
			} else {
				this.deviceFound = false;
				status = "VendorID: 1839 ,Product ID: 8704 - Not Found";
				// This is thrown only to reach the catch below, which replaces status with "Error
				// Creating Interface" plus this message.
				throw new Exception(status);
			}

		} catch (Exception ex) {
			this.deviceFound = false;
			status = "Error Creating Interface. Ex: " + ex.getMessage();
		}
	}

	@Override
	public void setListener(CardDataEventListener eventListener) {
		this.mListener = eventListener;
	}

	@Override
	public void removeListener() {
		this.mListener = null;
	}

	@Override
	public void onGetCardReaderData(int ID){
		// Every event goes through here. With no listener set, the event is logged and dropped.
		if(mListener != null)
		{
			this.mLog.d("onGetCardReaderData: "+ID);

			mListener.onDataChange(ID);
		}else{
			this.mLog.d("onGetCardReaderData: mListener not Found. Event ID: "+ID);
		}
	}

	@Override
	public void openDevice() {

		// checkOnlineStatus sends a firmware query and, on success, also enables polling, so this
		// check changes the state of a reader that is already open.
		if(!this.checkOnlineStatus()) {

			this.mLog.d("openDevice: Device Offline, Starting...");

			this.getUsbInterface(this.deviceFounded);
		}
		else {
			this.mLog.d("openDevice: Device Already Online.");
		}
	}

	@Override
	public void closeDevice() {

		// Nothing is closed unless an open has completed, and the receiver is unregistered only on
		// this path.
		if (deviceConnected) {
			try {
				// Polling is disabled while the reader is still open, because this sends commands
				// through it. If this throws, the reader is still closed below.
				try {
					this.disablePolling();
					this.status = "PICC Polling Stoped";
				} catch (Exception e) {
					Log.e("NFC Reader", "Error Stopping Polling");
				}

				this.deviceConnected = false;

				this.nfcReader.close();
				this.status = "Device Disconnected";

			} catch (Exception e) {
				Log.e("NFC Reader", "Error Closing Reader");
			}

			try {
				this.mContext.unregisterReceiver(usbReceiver);
			} catch (Exception ex) {
				Log.e("ACR122U", "Error Unregistering Receiver. Ex: " + ex.toString());
			}

			this.interrupt();
		}
		// Sent whether or not a reader was connected.
		this.onGetCardReaderData(1);
	}
	
	@Override
	public String getReaderName() {
		return readerName;
	}

	@Override
	public String getStatus(){
		try{
			return this.status;
		}catch (Exception e){
			return "-1";
		}
	}

    public boolean isDeviceConnected(){
        return this.deviceConnected;
	}
	
	@Override
	public boolean isDeviceOpen() {
		this.mLog.d("isDeviceOpen:  deviceConnected "+this.deviceConnected);
		// Both the flag and a live firmware reply are required. Because checkOnlineStatus enables
		// polling on success, calling this method also re-enables polling.
		return this.deviceConnected && this.checkOnlineStatus();
	}

	@Override
	public void clearCardData() {
		this.deleteData = true;
	}

	@Override
	public String getTrack1(){
		return this.track1;
	}

	@Override
	public String getTrack2(){
		return this.track2;
	}

	@Override
	public String getTrack3(){
		return this.track3;
	}

	/**
	 * The tracks are cleared first, so a failed read never leaves the previous card's data behind.
	 * On success, track1 comes from block 4 and track2 from block 5, and event 0 is sent. Any
	 * failure sets status and sends event 3.
	 */
	public void readCard(){
		this.mLog.e("readCard...");

		byte[] cardFound;

		this.track1 = "";
		this.track2 = "";
		this.track3 = "";

		try {
			cardFound = this.sendCommand(this.CMD_POLLING_MIFRAME);

			// A null reply or a zero at index 2 means no card was found. Index 6 must equal 0x08,
			// the only card type accepted, as the exception message states.
			if (cardFound != null && cardFound[2] != 0) {

				if(cardFound[6] != 0x08)
					throw new Exception("Invalid NFC Card Type ( Only MIFRAME 1K");

				// Get Card Content
				byte[] block04 = this.getBlock(cardFound,0x04);

				byte[] block05 = this.getBlock(cardFound,0x05);

				// Parse Var
				DcsSacoaUtils sacoaUtils = new DcsSacoaUtils();
				this.track1 = sacoaUtils.getCardNumber(new String(block04),PosConfig.PREFIX);
				
				// A result of "-1" is treated as a decode failure; track1 is reset so callers
				// never see that marker.
				if (this.track1.equals("-1")){
					
					this.track1 = "";


					this.status = "Invalid Track #1. Decode Failed";
					this.onGetCardReaderData(3);
					return;
				}

				this.track2 = new String(block05).trim();
				// The last character is dropped after trimming, so "12345X" becomes "12345". An
				// empty trimmed block makes substring throw, and the catch turns that into event
				// 3.
				this.track2 = track2.substring(0,track2.length() - 1);

				this.status = "Device Connected";

				this.onGetCardReaderData(0);
			} else
				throw new Exception("NFC Card Not Found ");

		} catch (Exception e) {
			this.status = "Error: " + e.getMessage();
			this.mLog.e("readCard Ex:  "+this.status);
			this.onGetCardReaderData(3);
		}
	}

	/**
	 * Authenticates one block, then reads it. Bytes 8 to 11 of the poll reply are copied into the
	 * auth command's last four bytes, and the block number goes into index 9. A zero at index 2 of
	 * the auth reply means success. Each failure is rethrown with the block number and its status
	 * byte.
	 */
	public byte[] getBlock(byte[] cardFound, int blk) throws  Exception{

		this.CMD_AUTH_BLOCK[16] = cardFound[8];
		this.CMD_AUTH_BLOCK[17] = cardFound[9];
		this.CMD_AUTH_BLOCK[18] = cardFound[10];
		this.CMD_AUTH_BLOCK[19] = cardFound[11];

		this.CMD_AUTH_BLOCK[9] = (byte) blk;

		try {

			byte[] auth = this.sendCommand(this.CMD_AUTH_BLOCK);
			if (auth[2] == 0) {
				this.CMD_READ_CARD_BLOCK[this.CMD_READ_CARD_BLOCK.length - 1] = (byte) blk;

				byte response[] = this.sendCommand(this.CMD_READ_CARD_BLOCK);

				if (response.length < 6)
					throw new Exception("Read Block " + blk + " Failed. Err: "+ String.format("%02X ", response[2]));

				else {
					// Keeps the reply from index 3 up to its length minus 2, dropping 3 leading
					// and 2 trailing bytes; a 21-byte reply gives 16 data bytes.
					byte[] block17 = new byte[response.length - 5];
					System.arraycopy(response, 3, block17, 0, response.length - 5);

					return block17;
				}
			} else
				throw new Exception("Auth Block " + blk + " Failed. Err: "+ String.format("%02X ", auth[2]));
		} catch (Exception e) {
			throw new Exception("Error Getting Block. " + e.getMessage());
		}

	}

	public String getVersion() {
		try {
			return byteArrayToString(this.sendCommand(this.CMD_GET_FIRMWARE));
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		}
	}

	/**
	 * Returns true only when nfcReader exists, the firmware query returns and enablePolling
	 * completes; any exception yields false.
	 */
	public boolean checkOnlineStatus() {
		try {

		    this.mLog.d("checkOnlineStatus: ");

		    if(this.nfcReader == null){
		    	return false;
			}else{
		    	this.mLog.d("checkOnlineStatus: nfcReader OK");
			}
			String version = byteArrayToString(this.sendCommand(this.CMD_GET_FIRMWARE));

			this.mLog.d("checkOnlineStatus: Version: "+version);

			if(version != null){
				this.enablePolling();
				return true;
			}

		} catch (Exception e) {
		    this.mLog.d("checkOnlineStatus: Exception: "+e.getMessage());
		}

		return false;
	}

	/**
	 * Sends the command through Reader.control on slot 0 with control code 3500 and returns a copy
	 * trimmed to the reported length, so the 300-byte buffer caps the size of any reply. Failures
	 * are logged and rethrown with the cause's message.
	 */
	public byte[] sendCommand(byte[] InfoCommand) throws Exception {

		int controlCode = 3500;

		byte[] response = new byte[300];
		int responseLength;

		try {
			responseLength = nfcReader.control(
					0,
					controlCode,
					InfoCommand,
					InfoCommand.length,
					response,
					response.length
			);
			Log.d("NFC Reader", "Command Sent OK. Response: " + response);

			// to Array

			byte[] postArray = new byte[responseLength];

			System.arraycopy(response, 0, postArray, 0, responseLength);

			return postArray;
		} catch (Exception e) {
			Log.e("NFC Reader", "Error Sending Command to NFC Reader. E: " + e.getMessage());
			throw new Exception("Error Sending Command to NFC Reader. E: " + e.getMessage());
		}
	}

	/**
	 * Turns the firmware reply into text for getVersion and checkOnlineStatus.
	 */
	public String byteArrayToString(byte[] InfoByteArray) throws Exception {

		try {
			return new String(InfoByteArray, "UTF-8");
		} catch (Exception e) {
			throw new Exception("Error Converting byte[] to String." + e.getMessage());
		}
	}

	@Override
	public void run() {
	}

	/**
	 * Opens deviceFounded. With no device found, it sends event 3; with no nfcReader, it only sets
	 * status. A successful open disables and then re-enables polling and sends event 2. If the
	 * open throws, USB permission is requested, and usbReceiver calls this method again on a
	 * grant.
	 */
	private void getUsbInterface(UsbDevice mDevice) {

		if (!this.deviceFound){
			this.mLog.e("getUsbInterface: Device Not Found.");
			this.status = "Can Not Initialize Interface";
			this.onGetCardReaderData(3);
			return;
		}
		if (this.nfcReader == null){
			this.mLog.e("getUsbInterface: nfcReader Not Found.");

			this.status = "nfcReader is Null";

			return;
		}

		if (!deviceConnected) {
			try {
				this.nfcReader.open(this.deviceFounded);
				this.disablePolling();
				this.enablePolling();

				this.status = "Device initialized " + this.nfcReader.getReaderName();

				this.deviceConnected = true;

				this.onGetCardReaderData(2);
				this.mLog.d("getUsbInterface: nfcReader Online.");

			} catch (Exception ex) {
				// On failure, USB permission is requested, and the grant reaches usbReceiver.
				this.status = "Exception during Opening Reader. Requesting Permission to Access USB. Ex: "+ ex.getMessage();

				this.deviceConnected = false;

				// Permission Needed.
				usbManager.requestPermission(mDevice, this.permissionIntent);
			}
		}else{
			// deviceConnected = true.
			status = "Access Denied. Requesting Permission to Access USB.";

			// When already connected, the flag is cleared and permission is requested again, so a
			// grant reopens the device through usbReceiver.
			this.deviceConnected = false;

			// Permission Needed.
			usbManager.requestPermission(mDevice, this.permissionIntent);
		}
	}

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {

				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				// A grant stores the device, sleeps 150 ms on the main thread and opens it. A
				// denial changes nothing here.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

					try {
						deviceFounded = usbDevice;

						Thread.sleep(150);
					} catch (InterruptedException e) {
					}
					getUsbInterface(usbDevice);
				}
			}
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				synchronized (this) {
				}
			}
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// A detach with no device extra, or with a device matching both IDs, closes the
				// reader; other devices are ignored.
				if (detached == null || (detached.getVendorId() == vendorID && detached.getProductId() == productID)) closeDevice();
			}
		}
	};

	/**
	 * Reads the current parameter byte (index 1 of the reply), clears bit 0x80 into index 3 of
	 * CMD_SET_PICC_PARAMS and sends it back, so 0xFF becomes 0x7F and the other bits keep their
	 * read values.
	 */
	public void disablePolling() throws Exception {
		try {

			byte[] params = this.sendCommand(this.CMD_GET_PICC_PARAMS);
			this.CMD_SET_PICC_PARAMS[3] = (byte) (params[1] & 0x7f);

			this.sendCommand(this.CMD_SET_PICC_PARAMS);

		} catch (Exception e) {
			throw new Exception("Error Closing PICC Pooling. E:" + e.getMessage());
		}
	}

	/**
	 * Does the same read-modify-write but sets bit 0x80, so 0x7F becomes 0xFF. Any failure is
	 * rethrown with the cause's message.
	 */
	public void enablePolling() throws Exception {
		try {

			byte[] params = this.sendCommand(this.CMD_GET_PICC_PARAMS);
			this.CMD_SET_PICC_PARAMS[3] = (byte) (params[1] | 0x80);

			this.sendCommand(this.CMD_SET_PICC_PARAMS);

		} catch (Exception e) {
			throw new Exception("Error Starting PICC Pooling. E:" + e.getMessage());
		}
	}
}
