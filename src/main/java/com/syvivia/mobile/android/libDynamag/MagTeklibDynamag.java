/*
 * Drives a USB card reader found by vendor id 2049 and product id 17. openDevice registers
 * UsbEventReceiver and asks for permission; when permission is granted, the receiver calls
 * connectDevice, which opens the device, claims interface 0 and starts run() on a new thread.
 * run() keeps queuing 887-byte reads on endpoint 0. When a buffer holds a track start sentinel,
 * parseCardData builds the pipe-separated cardData string and run() posts it to the handler.
 * setCardData splits such a string into fields and maskedTracks, which the getters read. The
 * receiver, the read thread and callers of closeDevice all change the shared connection, polling,
 * device and connected fields, and sendCommand and sendCommandWithLength use that connection for
 * control transfers.
 */
package com.syvivia.mobile.android.libDynamag;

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
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.http.util.EncodingUtils;

/*
* USB card reader driver.
* The CARDDATA_ constants index the fields of the card data.
* The DEVICE_ constants describe the device connected status and device messages.
* */

public class MagTeklibDynamag implements Runnable
{
    // Defined constants
    public static final int DEVICE_STATUS_CONNECTED_SUCCESS = 0;
    /**
     * Values 0 to 2 travel as the Integer obj of a message whose what is DEVICE_STATUS_CONNECTED;
     * on detach, DEVICE_STATUS_DISCONNECTED is sent as both what and obj.
     */
    public static final int DEVICE_STATUS_CONNECTED_FAIL = 1;
    public static final int DEVICE_STATUS_CONNECTED_PERMISSION_DENIED = 2;
    public static final int DEVICE_STATUS_CONNECTED = 4;
    public static final int DEVICE_STATUS_DISCONNECTED = 5;
    
    /**
     * Indexes into fields, the pieces of cardData split on '|' by setCardData;
     * CARDDATA_MIN_FIELDCOUNT is the piece count that every field getter requires.
     */
    public static final int CARDDATA_MASKEDTRACKS = 0;
    public static final int CARDDATA_DEVICE_ENCRYPTION_STATUS = 1;
    public static final int CARDDATA_ENCRYPTED_TRACK1 = 2;
    public static final int CARDDATA_ENCRYPTED_TRACK2 = 3;
    public static final int CARDDATA_ENCRYPTED_TRACK3 = 4;
    public static final int CARDDATA_MAGNEPRINT_STATUS = 5;
    public static final int CARDDATA_ENCRYPTED_MAGNEPRINT = 6;
    public static final int CARDDATA_DEVICE_SERIAL_NUMBER = 7;
    public static final int CARDDATA_ENCRYPTED_SESSIONID = 8;
    public static final int CARDDATA_DEVICE_KSN = 9;
    public static final int CARDDATA_CRC = 10;
    public static final int CARDDATA_MIN_FIELDCOUNT = 11;
    
    public static final int STATUS_IDLE = 1;
    public static final int STATUS_PROCESSCARD = 2;
    
    /**
     * The what of the message run() posts, with the cardData string as its obj.
     */
    public static final int DEVICE_MESSAGE_CARDDATA_CHANGE = 3;
    
    public static final String SDK_VERSION = "100.05";
    
    // Members
    UsbDevice device;
    private UsbManager usbManager;    
    UsbInterface usbInterface;
    UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private PendingIntent permissionIntent;
    Thread readThread;
    /**
     * Loop flag of run(); connectDevice sets it, and closeDevice and the detach branch clear it.
     */
    boolean polling;
    /**
     * Set only by the permission branch of the receiver, and only when a connection is open;
     * openDevice returns early while it is true.
     */
    boolean connected = false;
    
    // command buffer size and read request length
    private static int byteLength = 60;
    /**
     * byteLength sizes every command buffer, so a command hex string may hold at most 60 bytes
     * after any length byte is inserted; requestLength covers the parse offsets, the highest being
     * the CRC at 844 to 851.
     */
    private static int requestLength = 887;
    
    private Context context;
    
    // Card data members
    private String maskedData;
    private String cardData;
    private String[] fields;
    private String[] maskedTracks;
    
    private String track1Status;
    private String track2Status;
    private String track3Status;

    /**
     * Built once per instance; openDevice registers it and closeDevice unregisters it.
     */
    private final BroadcastReceiver usbReceiver = new UsbEventReceiver(this);
    
    // Handler for the Swiper
    Handler handler;
    
    /**
     * Only stores its arguments; no USB work happens until openDevice.
     */
    public MagTeklibDynamag(Context activity, Handler mHandler)
    {
        context = activity;
        handler = mHandler;
    }
    
    // Finds the attached reader by its USB vendor and product id
    private UsbDevice findDevice()
    {
    	// Returns the first match or null; usbManager must already have been set by openDevice.
    	for (UsbDevice device : usbManager.getDeviceList().values())
    	{
    		if (device.getVendorId() == 2049 && device.getProductId() ==  17)
    		{    			
    			return device;
    		}
    	}
    	return null;
    }
        
    // Converts bytes to a hex string
    private static String bytesToHex(byte[] in, int byteCount) 
    {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < byteCount; i++)
        {
        	// Adding 0x100 forces three hex digits so that dropping the first keeps a leading
        	// zero: 0x0A gives "10a" and then "0a".
        	builder.append(Integer.toString((in[i] & 0xff) + 0x100, 16).substring(1));
        }        
        return builder.toString();
    }
    
    // Parser for the card data, after every card event
    private void parseCardData(byte[] buffer)
    {
    	// Statuses and locals start at defaults so that a failure partway through still yields a
    	// cardData string with every separator present; the exception itself is swallowed.
    	track1Status = "00";
    	track2Status = "00";
    	track3Status = "00";
    	
        String _MaskedTracks = "";
        cardData = "";
        String _KSN = ""; 
        String _Track1 = "";
        String _Track2 = "";
        String _Track3 = "";
        String _EncryptionStatus = "";
        String _MaskedPrint = "";
        String _MagnePrintStatus = "";
        String _DeviceSerialnr = "";
        String _SessionID = "";
        String _CardData = "";
        String _CRC = "";
        
   	 	try 
        {
        	// Bytes 0 to 2 are the three decode statuses, each as two hex digits; copyPadded gives
        	// zeros when the buffer is too short, so a status then reads "00".
        	track1Status = bytesToHex(copyPadded(buffer, 0, 1), 1);
        	track2Status = bytesToHex(copyPadded(buffer, 1, 1), 1);
        	track3Status = bytesToHex(copyPadded(buffer, 2, 1), 1);
            
        	new StringBuilder("TK1DcdStatus=").append(track1Status);       
        	new StringBuilder("TK2DcdStatus=").append(track2Status);
        	new StringBuilder("TK3DcdStatus=").append(track3Status);
        	
   		 	// Each track occupies 112 ASCII bytes at 508, 620 and 732; trim drops the zero
   		 	// padding, because it removes every char up to ' '.
   		 	_Track1 = EncodingUtils.getAsciiString(buffer, 508, 112).trim();
   		 	_Track2 = EncodingUtils.getAsciiString(buffer, 620, 112).trim();
   		 	_Track3 = EncodingUtils.getAsciiString(buffer, 732, 112).trim();		 	
   		 	// Byte 494 comes before byte 493, so bytes 493=0x01 and 494=0x00 give "0001".
   		 	_EncryptionStatus = bytesToHex(copyPadded(buffer, 494, 1), 1) + bytesToHex(copyPadded(buffer, 493, 1), 1);
   		 	// Byte 3 gives the serial length in bytes; for example buffer[3]=16 yields 32 hex
   		 	// digits read from offset 7.
   		 	_DeviceSerialnr = bytesToHex(copyPadded(buffer, 7, buffer[3]), buffer[3]).toUpperCase();
   		 	// The lengths come from byte 4 for the masked print at 119 and from byte 5 for its
   		 	// status at 231.
   		 	_MaskedPrint = bytesToHex(copyPadded(buffer, 119, buffer[4]), buffer[4]).toUpperCase();
   		 	_MagnePrintStatus = bytesToHex(copyPadded(buffer, 231 , buffer[5]), buffer[5]).toUpperCase();
   		 	// The session id is 4 bytes at 344, and the KSN length is taken from byte 348.
   		 	_SessionID = bytesToHex(copyPadded(buffer, 344, 4), 4);
   		 	_KSN = bytesToHex(copyPadded(buffer, 344, buffer[348]), buffer[348]).trim().toUpperCase();
   		 	// The masked tracks are 16 ASCII bytes at 477; the CRC is 8 bytes at 844 and the
   		 	// trailing block is 10 bytes at 495.
   		 	_MaskedTracks =  EncodingUtils.getAsciiString(buffer, 477, 16).trim();
   		 	_CRC = bytesToHex(copyPadded(buffer, 844, 8), 8).toUpperCase();
   		 	_CardData =  bytesToHex(copyPadded(buffer, 495, 10), 10).toUpperCase();   		 	
        } 
        catch (Exception ex) {  }
   	 	
        // Tracks 1 and 2 are joined with no separator, and "+" precedes track 3. The string has 12
        // pipes, so split gives 13 pieces ending "", "", "0000"; that passes the 11-field check in
        // setCardData.
        cardData = _Track1 + _Track2 + "+" + _Track3 + "|" +  _EncryptionStatus + "|" + _DeviceSerialnr + "|" + _MaskedPrint + "|" +
        		_MagnePrintStatus + "|" + _SessionID + "|" + _KSN + "|" + _MaskedTracks + "|" + _CRC + "|" + _CardData + "||"+ "|0000";       
           
    }
    
    // Method to connect to the USB device
    private boolean connectDevice(UsbDevice dev)
    {
        UsbInterface intf;
        UsbEndpoint epIN;
        boolean result = true;
        
        try
        {
            // Takes interface 0 and its endpoint 0 as the endpoint run() reads from; a device
            // without them throws, and the method returns false.
            dev.getInterfaceCount();
            intf = dev.getInterface(0);
            usbInterface = intf;
            
            intf.getEndpointCount();
            
            epIN = intf.getEndpoint(0);
            epIN.getType();       
            
            endpoint = epIN;
            
            // Opens only when no connection exists, so a repeated permission grant does not
            // reopen. The method still returns true when openDevice gives null, which is why the
            // receiver also checks connection.
            if (dev != null && connection == null)
            {            	
            	connection = usbManager.openDevice(dev);
            	if (connection != null )
            	{
            		// With force true, Android disconnects any kernel driver bound to the
            		// interface before claiming it.
            		if (connection.claimInterface(usbInterface, true))
                	{	            		
	            		readThread = new Thread(this);            		
	            		// polling must be true before start, or run() would leave its loop at
	            		// once.
	            		polling = true;            		
	            		readThread.start();
            		}
            		else
            		{
            			// A failed claim leaves connection null, so the receiver reports
            			// DEVICE_STATUS_CONNECTED_FAIL.
            			connection = null;
            		}
            	}           	
            }
        }
        catch (Exception ex)
        {
        	result = false;
        }
        
        return result;
    }
    
    // Converts a hex string into a byte[], inserting the payload length after the first byte
    private static byte[] toCommandBytes(String input) 
    {
    	String sub = input.substring(0, 2);
   		// Inserts a length byte equal to the bytes after the first: "0100" becomes "010100". At
   		// most 118 input characters fit; longer input overflows the 60-byte array, and sendCommand
   		// then returns {-1}.
   		String hex = String.format("%2s", Integer.toHexString(input.length() / 2 - 1)).replace(' ', '0');
   		String s = sub + hex + input.substring(2);
   		
   		int len = s.length();
        byte[] data = new byte[byteLength];
        for (int i = 0; i < len; i += 2) 
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        
        return data;
    }
    
    // Copies data from one to another byte[] and pads the rest to 0
    private static byte[] copyPadded(byte[] src, int offs, int len)
    {
        // The result is always 256 zeroed bytes whatever len is; only the first len bytes are
        // copied.
        byte[] result = new byte[256];
        Arrays.fill(result, (byte) 0);
        // A source too short for the span yields all zeros instead of throwing.
        if (src.length < offs + len) {
        } 
        else 
        {
            System.arraycopy(src, offs, result, 0, len);
        }
        return result;
    }
    
    // Converts a string to a byte[] representing hex values
    private static byte[] hexToBytes(String input)
	{
    	// Same packing as toCommandBytes without inserting a length; at most 120 hex characters
    	// fit, and callers reject odd lengths first.
    	int length = input.length();
	    byte[] output = new byte[byteLength];
	    for(int i = 0; i < length; i += 2)
	    {
	    	output[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));
	    }
	
	    return output;
    }
    
    // Clears the card data and resets card and track status
    public void clearCardData()
    {
        // After this, the field getters and the masked-track getters need a fresh setCardData
        // call; getTrackDecodeStatus returns "000000".
        cardData = "";
        maskedData = "";
        
    	track1Status = "00";
    	track2Status = "00";
    	track3Status = "00";
        
    	fields = null;
    	maskedTracks = null;
    }
    
    // Closes the device and unregisters the receivers (registered while openDevice's permissionIntent is set)
    public void closeDevice()
    {
        // A non-null permissionIntent means openDevice registered the receiver; Android throws
        // when unregistering a receiver that is not registered.
        if (permissionIntent != null)
        {
        	context.unregisterReceiver(usbReceiver);        	
        	permissionIntent = null;
        }        
    	
        if (device != null)
        {    
        	// Clearing polling ends run() after its current wait returns; the interrupt cuts short
        	// its 100 ms sleep.
        	polling = false;
        	
        	if (readThread != null)
        	{
        		Thread tmp = readThread;
        		readThread = null;
        		tmp.interrupt();    
        	}
	    	if (connection != null)
	    	{    	 		
	    		if (usbInterface != null)
	    		{
	    			// The interface is released before the connection that claimed it is closed.
	    			connection.releaseInterface(usbInterface);
	    			usbInterface = null;
	    		}
	    		connection.close();
	    		device = null;
	    		connection = null;	    		
	        }
        }
    	connected = false;
    }
       
    // Returns the card data. Card data is uninitialized until a card event is processed
    public String getCardData()
    {
    	// Holds whatever parseCardData, setCardData or clearCardData wrote last, and is null
    	// before any of them runs.
    	return cardData;
    }
    
    // Returns the device serial number field of the card data
    public String getDeviceSerial()
    {
    	// fields is set only by setCardData with a non-empty value. With fewer than 11 pieces
    	// every field getter returns "".
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_DEVICE_SERIAL_NUMBER] : "";
    }
    
    // Returns the encryption status field of the card data
    public String getEncryptionStatus()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_DEVICE_ENCRYPTION_STATUS] : "";
    }
    
    // Returns the KSN field of the card data
    public String getKSN()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_DEVICE_KSN] : "";
    }
    
    // Returns the encrypted Magne Print field of the card data
    public String getMagnePrint()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_ENCRYPTED_MAGNEPRINT] : "";
    }
    
    // Returns the Magne Print status.
    public String getMagnePrintStatus()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_MAGNEPRINT_STATUS] : "";
    }
    
    // Returns the masked track data field of the card data
    public String getMaskedTracks()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_MASKEDTRACKS] : "";
    }
    
    // Gets the SDK Version 
    public String getSDKVersion()
    {
    	return SDK_VERSION;
    }
    
    // Returns the current Session ID
    public String getSessionID()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_ENCRYPTED_SESSIONID] : "";
    }
    
    // Returns the encrypted Track 1 data
    public String getTrack1()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_ENCRYPTED_TRACK1] : "";
    }
    
    // Returns the masked Track 1 data, starting with the %
    public String getTrack1Masked()
    {
    	// maskedTracks holds the masked field split on '?': "%B1^X?;45=?" gives ["%B1^X", ";45="],
    	// so this returns "%B1^X". It needs setCardData with a non-empty masked field first.
    	String _maskedTrack1 = "";
    	
    	for (int i = 0; i < maskedTracks.length; i++)
    	{
    		if (maskedTracks[i].startsWith("%"))
    		{
    			_maskedTrack1 = maskedTracks[i];
    			break;
    		}
    	} 
    	return _maskedTrack1;
    }
    
    // Returns the encrypted Track 2 data
    public String getTrack2()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_ENCRYPTED_TRACK2] : "";
    }
    
    // Returns the masked Track 2 data, starting with the ;
    public String getTrack2Masked()
    {
    	String _maskedTrack2 = "";
    	for (int i = 0; i < maskedTracks.length; i++)
    	{
    		if (maskedTracks[i].startsWith(";"))
    		{
    			_maskedTrack2 = maskedTracks[i];
    			break;
    		}
    	}   
    	return _maskedTrack2;
    }
    
    // Returns the encrypted Track 3 data
    public String getTrack3()
    {
    	return fields.length >= CARDDATA_MIN_FIELDCOUNT ? fields[CARDDATA_ENCRYPTED_TRACK3] : "";
    }
    
    // Returns the masked Track 3 data without the +
    public String getTrack3Masked()
    {
    	String _maskedTrack3 = "";
    	
    	for (int i = 0; i < maskedTracks.length; i++)
    	{
    		if (maskedTracks[i].startsWith("+"))
    		{
    			// substring(1) drops the leading '+' sentinel.
    			_maskedTrack3 = maskedTracks[i].substring(1);
    			break;
    		}
    	}    	
    	return _maskedTrack3;
    }
    
    // Returns the status of decoding for track 1, track 2 and track 3.
    public String getTrackDecodeStatus()
    {
    	// Six hex digits, two per track, in track order.
    	return track1Status + track2Status + track3Status;
    }
    
    //Returns true if the device is connected false otherwise
    public boolean isDeviceConnected()
    {
    	return connected;
    }
    
    // Opens the device: registers for USB events and requests permission for the reader if it is attached.
    public void openDevice()
    {    	
    	if (connected)
    	{
    		return;
    	}
    	else
    	{
    		// Each call while not connected looks up the reader, builds a PendingIntent and
    		// registers the receiver again.
    		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            
            device = findDevice();
            // The broadcast action of this intent is the one the receiver's permission branch
            // matches.
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.missilelauncher.USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            filter.addAction("com.android.missilelauncher.USB_PERMISSION");            
            context.registerReceiver(usbReceiver, filter); 
            
            // With no reader attached now, the receiver's attach branch requests permission later.
            if (device != null)
            {
            	usbManager.requestPermission(device, permissionIntent);    
            }
    	}
    }
    
    // Reads the messages from the device (Card data) Uses requestWait 
    @Override
    public void run()
    {    	
    	// The 1024-byte buffer exceeds the 887 bytes queued per read.
    	ByteBuffer buffer = ByteBuffer.allocate(1024); 
    	
    	UsbRequest request = new UsbRequest();  		    	   	
    	request.initialize(connection, endpoint);    	
    	
    	while (polling)
    	{    		
    		request.queue(buffer, requestLength);
    		// Detach clears polling before connection, so this continue returns to the loop test
    		// and ends the loop.
    		if (connection == null)
    			continue;
    		 		
    		// requestWait blocks until a queued request completes; any other result, including
    		// null, ends the thread.
    		if (connection.requestWait() == request)
    		{
    			// A completed read with the reader no longer listed means it was removed, so the
    			// request is cancelled, closed and the thread ends.
    			if (findDevice() == null)
    			{
    				 request.cancel(); 
	    		     request.close();    			
	    			 return;
    			}
    			
    			byte[] tmpTrack = new byte[buffer.remaining()];    		    		        
	 		    	        	    	        
    			byte[] track = new byte[2];
    			track[0] = buffer.get(508);
    			new StringBuilder("TK1 Sentinel=").append(EncodingUtils.getAsciiString(track, 0, 1).trim());
    			track[0] = buffer.get(620);
    			new StringBuilder("TK2 Sentinel=").append(EncodingUtils.getAsciiString(track, 0, 1).trim());
    			track[0] =  buffer.get(732);
    			new StringBuilder("TK3 Sentinel=").append(EncodingUtils.getAsciiString(track, 0, 1).trim());
    			
	 		    // Checks the first byte of each track, at the offsets parseCardData reads tracks
	 		    // from; one start sentinel is enough to accept the buffer.
	 		    if (buffer.get(508) == '%' || buffer.get(620) == ';' || buffer.get(732) == ';' || buffer.get(732) == '+')
	 		    {
		    		buffer.get(tmpTrack);    		 		    		
		    		
		    		// array() returns the whole backing array, whatever the buffer position is.
		    		byte[] b1 = buffer.array();
		    		
		    		parseCardData(b1);
		    		
		    		if (connection != null)
		    		{
		    			Message msg = new Message();
		    			msg.what = DEVICE_MESSAGE_CARDDATA_CHANGE;
		    			                
		    			msg.obj = cardData;
		    		    handler.sendMessage(msg); 
		    		    
		    		    // clear resets the position so the next read fills from the start.
		    		    buffer.clear();
		    		    
		    		    try
						{
							Thread.sleep(100);
						} catch (InterruptedException e)
						{							
						}		    		    
		    		}
	 		    }
    		}
    		else
    		{
    			break;
    		}    		    		
    	}    	    	
    }
    
    // Sends a command to the swiper, inserting the payload length after the first byte. Returns the response or {-1} on failure.
    public byte[] sendCommand(CharSequence commandSequence) 
    {
        byte[] returnValue = null;
        // Locking on this keeps two callers from interleaving transfers on the shared connection.
        synchronized (this) 
        {
            try 
            {
            	String commandString = commandSequence.toString();
                // Empty or odd-length strings become {-1}; with no connection the method returns
                // null.
                if (commandString.length() % 2 != 0 || commandString.length() == 0) 
                {
                    throw new Exception();
                }

                byte[] commandBytes = toCommandBytes(commandString);
                
                if (connection != null)
                {                	                	
	                // In USB HID terms this sends SET_REPORT for feature report 0 with the whole
	                // 60-byte buffer and no timeout.
	                int ret = connection.controlTransfer(0x21, 0x9, (0x03 << 8) | 0x00, 0,commandBytes, commandBytes.length, 0);
	
	                if (ret >= 0) 
	                {
	                    // GET_REPORT reads the reply into the same array, overwriting the command.
	                    ret = connection.controlTransfer(0xA1, 0x1, (0x03 << 8) | 0x00, 0, commandBytes, commandBytes.length, 0);
	
	                    if (ret >= 0) 
	                    {
	                        // Byte 1 of the reply is its payload length: 0 returns just byte 0,
	                        // and a reply {00, 03, a, b, c} returns all 5 bytes. A length above 58
	                        // or a negative one throws, and the method returns {-1}.
	                        if (commandBytes[1] == 0) 
	                        {
	                            returnValue = new byte[1];
	                            returnValue[0] = commandBytes[0];
	                        } 
	                        else 
	                        {
	                            returnValue = new byte[commandBytes[1] + 2];
	                            System.arraycopy(commandBytes, 0, returnValue, 0, returnValue.length);
	                        }
	                    } 
	                    else 
	                    {
	                        throw new Exception();
	                    }
	                }
	                else
	                {
	                	throw new Exception();
	                }
                }                
            } 
            catch (Exception ex) 
            {
            	returnValue = new byte[1];
            	returnValue[0] = (byte)-1;
            }
        }
        return returnValue;
    }
    
    // Sends a command whose hex string already contains its length. Returns the response or {-1} on failure.
    public byte[] sendCommandWithLength(CharSequence commandSequence) 
    {
        byte[] returnValue = null;
        synchronized (this) 
        {
            try 
            {
                String commandString = commandSequence.toString();
                if (commandString.length() % 2 != 0 || commandString.length() == 0) 
                {
                    throw new Exception();
                }

                // The caller supplies the length byte, for example "010100"; the transfers and the
                // reply handling match sendCommand.
                byte[] commandBytes = hexToBytes(commandString);
                
                if (connection != null)
                {                	                	
	                int ret = connection.controlTransfer(0x21, 0x9, (0x03 << 8) | 0x00, 0,commandBytes, commandBytes.length, 0);
	
	                if (ret >= 0) 
	                { 
	                	ret = connection.controlTransfer(0xA1, 0x1, (0x03 << 8) | 0x00, 0,	commandBytes, commandBytes.length, 0);
	 	
		                if (ret >= 0) 
	                    { 
		                	if (commandBytes[1] == 0) 
	                        {
	                            returnValue = new byte[1];
	                            returnValue[0] = commandBytes[0];
	                        } 
	                        else 
	                        {
	                            returnValue = new byte[commandBytes[1] + 2];
	                            System.arraycopy(commandBytes, 0, returnValue, 0, returnValue.length);
	                        }
	                    } 
	                    else 
	                    {
	                        throw new Exception();
	                    }
	                }
	                else
	                {
	                	throw new Exception();
	                }
                }
                
            } 
            catch (Exception ex) 
            {            	
            	returnValue = new byte[1];
            	returnValue[0] = (byte)-1;
            }
        }
        return returnValue;
    }

    // Sets the cardData and splits it into its fields and masked tracks
    public void setCardData(String value)
    {
    	// Null or empty input changes nothing.
    	if (value != null && value.length() > 0)
    	{
    		cardData = value;
        	// '|' is escaped because split takes a regex.
        	fields = cardData.split("\\|");
        	
			// With fewer than 11 pieces, cardData and fields still change, but maskedData and
			// maskedTracks keep their earlier values.
			if (fields.length >= CARDDATA_MIN_FIELDCOUNT)
			{
				maskedData = fields[CARDDATA_MASKEDTRACKS];
				if (maskedData.length() > 0)
				{
					// '?' is escaped for the regex; Java's split drops trailing empty pieces.
					maskedTracks = maskedData.split("\\?");
				}
			}            	
    	}
    }
    
    // Sends a device status message to the handler
    private void sendStatus(int what, int status)
    {
        Message msg = new Message();
        msg.what = what;
        // The status is boxed as the message obj; callers pass the message kind as what.
        msg.obj = Integer.valueOf(status);
        handler.sendMessage(msg);
    }

    // Receives the USB permission result and the attach and detach events of the reader
    static class UsbEventReceiver extends BroadcastReceiver
    {
        /**
         * Writes straight into the fields of the instance it was built with.
         */
        private final MagTeklibDynamag lib;

        UsbEventReceiver(MagTeklibDynamag lib)
        {
            this.lib = lib;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The device extra may be missing, which makes the permission result count as denied.
            UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if ("com.android.missilelauncher.USB_PERMISSION".equals(action))
            {
                int status = DEVICE_STATUS_CONNECTED_PERMISSION_DENIED;
                if (dev != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    lib.device = dev;
                    // Both checks are needed because connectDevice can return true with no
                    // connection open.
                    status = lib.connectDevice(dev) && lib.connection != null ? DEVICE_STATUS_CONNECTED_SUCCESS : DEVICE_STATUS_CONNECTED_FAIL;
                    lib.connected = status == DEVICE_STATUS_CONNECTED_SUCCESS;
                }
                lib.sendStatus(DEVICE_STATUS_CONNECTED, status);
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                // An attach of any device starts a new search, and a permission request when the
                // reader is among the attached devices.
                lib.device = lib.findDevice();
                if (lib.device != null)
                {
                    lib.usbManager.requestPermission(lib.device, lib.permissionIntent);
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && dev != null && dev.getVendorId() == 2049 && dev.getProductId() == 17)
            {
                // polling is cleared before connection is nulled so that run() leaves its loop
                // instead of spinning.
                lib.polling = false;
                if (lib.connection != null)
                {
                    // The interface is released before the connection is closed.
                    lib.connection.releaseInterface(lib.usbInterface);
                    lib.connection.close();
                    lib.connection = null;
                }
                lib.device = null;
                lib.connected = false;
                lib.sendStatus(DEVICE_STATUS_DISCONNECTED, DEVICE_STATUS_DISCONNECTED);
            }
        }
    }
}
