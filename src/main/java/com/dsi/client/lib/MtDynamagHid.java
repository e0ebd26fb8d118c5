/*
 * Finds one USB card reader by vendor and product ID, asks for USB permission through a broadcast,
 * and reads one swipe for each readCard call. requestDevice must run first, because readCard uses
 * the device and UsbManager it stores. readCard opens the device, claims interface 0 and runs this
 * object's run method on a worker thread that bulk-reads endpoint 0 into the shared buffer. After
 * joining that thread it parses the buffer with DataCheck and copies track 2, account number and
 * expiration into fields the getters return. The caller and the worker share deadline, timedOut,
 * lastError and buffer, and join orders their writes.
 */
package com.dsi.client.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads card track data from a Dynamag HID card reader.
 */
public class MtDynamagHid implements Runnable
{
	
	/**
	 * Hold the results of the last successful parse; a failed read leaves earlier values in place,
	 * and expiration and account number stay null until the first success.
	 */
	private String track2 = "";
	private String expiration;
	private String accountNumber;
	
	/**
	 * Set by the worker when the deadline passes, and read by readCard only after join, which
	 * makes the write visible.
	 */
	private boolean timedOut = false;
	private long deadline;
	/**
	 * Volatile because releaseDevice, which the detach broadcast can call on another thread,
	 * clears it to stop the worker loop.
	 */
	private volatile boolean reading;
	private boolean receiverRegistered;
	private LastError lastError;
	/**
	 * Filled from index 0 by the worker on each read and then handed to DataCheck; its 2048-byte
	 * size caps one swipe's data.
	 */
	private byte[] buffer = new byte[2048];
	private UsbDevice device;
    private UsbManager usbManager;
    private PendingIntent pendingIntent;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    
	
	private static MtDynamagHid instance;
	
	private MtDynamagHid()
	{
	}

    /**
     * Handles both the permission reply to the request made in requestDevice and the system's USB
     * detach broadcast, registered under one filter.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver()
    {
	        @Override
	        public final void onReceive(Context intentContext, Intent intent)
	        {
	            String strAction = intent.getAction();
	            
	            if ("com.android.example.USB_PERMISSION".equals(strAction))
	            {
	                synchronized (this)
	                {
	                	UsbDevice uDevice = (UsbDevice) intent.getParcelableExtra("device");
	                	
	                	Log.d("DYNAMAG", "match member: " + (uDevice == device));
	                	
	                    if (intent.getBooleanExtra("permission", false))
	                    {
	                    	Log.d("DYNAMAG", "permission received");
	                        
	                    	if(uDevice != null)
	                    	{
	                    		// On a grant, caches interface 0 and its endpoint 0; readCard
	                    		// looks both up again before reading.
	                    		usbInterface = device.getInterface(0);
	                    		final int nContents = usbInterface.describeContents();
	                    		Log.d("DYNAMAG", String.format("contents %02X", nContents));
	                            endpoint = usbInterface.getEndpoint(0);
	                        }
	                    }
	                    else
	                    {
	                        Log.d("DYNAMAG", "permission denied for device " + uDevice);
	                    }
	                }
	            }
	            else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(strAction))
	            {
	            	UsbDevice uDevice =  (UsbDevice)intent.getParcelableExtra("device");
	            	
                    // Only the reader's own detach releases the connection.
                    if(uDevice != null && uDevice.equals(device))
                    {
                    	Log.e("DYNAMAG", "device detached");
                    	// Stops the worker loop, then releases and closes the open connection, if
                    	// there is one.
                    	releaseDevice();
                    }
	            }
	        }
	};

    /**
     * Gets the singleton instance.  This class guarantees there will be only
     * one instance of the class during the life of the application.
     * @return The unique reference to the reader.
     */
    static MtDynamagHid getInstance()
    {
    	if (instance == null)
    		instance = new MtDynamagHid();
    	
    	return instance;
    }

    /**
     * Requests permission to a connected Dynamag HID device.  If the permission is
     * not yet held, then the permission request is asynchronous.
     * @param context The context to be used by the broadcast manager.
     * @return True if the device was found and permission was requested.
     */
   	final boolean requestDevice(Context context)
   	{
   		// Cleared first so a reader unplugged since the last call is not reused; a false return
   		// leaves it null.
   		device = null;
   		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
       	IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
       	filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
       	
       	if (!receiverRegistered)
       	{
       		context.getApplicationContext().registerReceiver(permissionReceiver, filter);
       		receiverRegistered = true;
       	}
      	
       	usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
       	HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
       	Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
       	UsbDevice currentDevice;
       	
       	Log.i("DYNAMAG", "iterating devices");
       	
       	while(deviceIterator.hasNext())
       	{
       		currentDevice = deviceIterator.next();
       		dumpDeviceInfo(currentDevice);
       		
       		// If several attached devices match, the last one iterated is kept.
       		if(currentDevice.getVendorId() == 0x0801 && currentDevice.getProductId() == 0x0002)
       		{
       			Log.i("DYNAMAG", " we own the device");
       			device = currentDevice;
       		}
       	}
       	
       	if(device == null)
       	{
       		Log.d("DYNAMAG", "device not found");
       		return false;
       	}
       	
       	// Returns at once; the grant or denial arrives later in permissionReceiver, so true does
       	// not mean permission is held.
       	usbManager.requestPermission(device, pendingIntent);

   		return true;
    }
    
  	/**
  	 * Reads track data.
  	 * @param timeout The timeout in milliseconds.
  	 * @return True if the data was successfully read.
  	 */
	public boolean readCard(final int timeout)
	{
    	Utils.showThread("DYNAMAG","readCard");

        // Reset on each call, so after an early failure below, getLastError returns null.
        timedOut = false;
        lastError = null;

        Log.d("DYNAMAG", "timeout set to " + timeout);

        // Adds two seconds to the requested timeout: a timeout of 30000 puts the deadline 32000 ms
        // from now, and because each transfer waits up to 1000 ms the loop can end about a second
        // later.
        deadline = System.currentTimeMillis() + timeout + 2000;

        usbInterface = device.getInterface(0);
        
        if(usbInterface == null)
        {
        	Log.d("DYNAMAG","unable to get usb interface");
        	return false;
        }
        
        endpoint = usbInterface.getEndpoint(0);
        
        if(endpoint == null)
        {
        	Log.d("DYNAMAG","unable to get usb interface");
        	return false;
        }
        
        connection = usbManager.openDevice(device);
        if(connection == null)
        {
        	Log.d("DYNAMAG","unable to open device");
        	return false;
        }
        // Passing true lets Android detach any kernel driver bound to the interface before
        // claiming it.
        if(connection.claimInterface(usbInterface, true))
        {
        	Log.d("DYNAMAG","interface is claimed");
	        Thread t = new Thread(this);
	        t.start();
	            
	        try
	        {
	        	t.join();
	        	
				// Any worker exit other than the deadline leads to a parse, including a cleared
				// reading flag or a failed claim inside run.
				if(!timedOut)
				{
					DataCheck data = new DataCheck(buffer);
					
					// On success the parsed fields are copied and the device released; every other
					// path below releases it too.
					if(data.parse())
					{
						Log.d("DYNAMAG", "track1 length: " + data.getTrack1().length());
						Log.d("DYNAMAG", "track2 length: " + data.getTrack2().length());
						Log.d("DYNAMAG", "track3 length: " + data.getTrack3().length());
						
						track2 = data.getTrack2();
						accountNumber = data.getAccountNumber();
						expiration = data.getExpiration();
						
						releaseDevice();
						return true;
					}
					else
						releaseDevice();

					// On a timeout the worker has already set lastError; only a failed parse sets
					// it here.
					lastError = new LastError(LastError.Errs.ERROR_3330, "Unable to get card data");
				}
				else
				{
					Log.d("DYNAMAG", "timed out");
					releaseDevice();
				}
			}
	        catch (InterruptedException e)
	        {
				e.printStackTrace();
				releaseDevice();
				lastError = new LastError(LastError.Errs.ERROR_3330, "Interrupted while reading");
				Thread.currentThread().interrupt();
			}
        }
        else
        {
        	Log.d("DYNAMAG","claimInterface failed");
        	releaseDevice();
        }
        
		return false;
	}

	/**
	 * Returns details of the last error.
	 * @return The last error reported.
	 */
	final LastError getLastError()
	{
		return lastError;
	}
	
	/**
	 * Thread that processes the byte stream from the HID device.
	 */
	@Override
	public void run()
	{
		Utils.showThread("DYNAMAG", "run");
		reading = true;
		// bufferPtr counts bytes copied into buffer; cardSwiped turns true at the first packet
		// with data.
		int bufferPtr = 0;
		boolean cardSwiped = false;
		
		Log.d("DYNAMAG", "timeout set to " + (deadline - System.currentTimeMillis()));

		if (connection.claimInterface(usbInterface, true))
		{
			Log.d("DYNAMAG", "interface is claimed");
			
			while(reading)
			{
                long timeLeftMilli = deadline - System.currentTimeMillis();
                
                if (timeLeftMilli <= 0) // swipe timed out
                {
                	timedOut = true;
                	lastError = new LastError(LastError.Errs.ERROR_3330, "Time out on swipe");
                	break;
                }

				// creating input data packet
				byte[] readerBuf = new byte[endpoint.getMaxPacketSize()];
				
				int readSize = connection.bulkTransfer(endpoint, readerBuf, readerBuf.length, 1000);

				// Once data has arrived, the first failed or timed-out transfer ends the read, so
				// a quiet reader marks the end of the swipe; before any data, such results only
				// loop until the deadline.
				if (cardSwiped && readSize < 0)
				{
					Log.d("READTHREAD", "returned: " + readSize);
					Log.d("READTHREAD", "bytes read: " + bufferPtr);
					break;
				}
				else if(readSize > 0) 
				{
					cardSwiped = true;
					Log.d("READTHREAD", "received bytes: " + readSize);
					// Clamps the copy to the space left: with bufferPtr at 2040 and a 64-byte
					// packet, only 8 bytes are copied, which fills the buffer and ends the loop.
					int copySize = Math.min(readSize, buffer.length - bufferPtr);
					System.arraycopy(readerBuf, 0, buffer, bufferPtr, copySize);                
					bufferPtr += copySize;
					
					if (bufferPtr >= buffer.length)
					{
						Log.d("READTHREAD", "buffer full: " + bufferPtr);
						break;
					}
				}
				else
					Log.d("READTHREAD", "no data: " + timeLeftMilli);
			
			}
			
			Log.d("Thread", "STOPPPED with reading: " + bufferPtr);
		}
        else
        {
        	Log.d("DYNAMAG","claimInterface failed");
        	releaseDevice();
        }
	}

	private void releaseDevice()
	{
		// Cleared first so the worker loop exits at its next check even when no connection is
		// open.
		reading = false;
		
		if(connection != null)
		{
			boolean result = connection.releaseInterface(usbInterface);
			Log.i("DYNAMAG", "release interface:" + result);
			connection.close();
		}
		else
			Log.d("DYNAMAG", "connection is null");
			
	}
	
	/**
	 * Dump information about a USB device.
	 * @param device The device to be dumped.
	 */
	private static void dumpDeviceInfo(UsbDevice device)
	{
        Log.i("DYNAMAG", "Model: " + device.getDeviceName());
        Log.i("DYNAMAG", "ID: " + device.getDeviceId());
        Log.i("DYNAMAG", "Class: " + device.getDeviceClass());
        Log.i("DYNAMAG", "Protocol: " + device.getDeviceProtocol());
        Log.i("DYNAMAG", "Vendor ID " + device.getVendorId());
        Log.i("DYNAMAG", "Product ID: " + device.getProductId());
  
        Log.i("DYNAMAG", "Interface count: " + device.getInterfaceCount());
        Log.i("DYNAMAG", "---------------------------------------");
        
        for (int i = 0; i < device.getInterfaceCount(); i++)
        {
            UsbInterface iface = device.getInterface(i);
            Log.i("DYNAMAG", "  *****     *****");
            Log.i("DYNAMAG", "  Interface index: " + i);
            Log.i("DYNAMAG", "  Interface ID: " + iface.getId());
            Log.i("DYNAMAG", "  Inteface class: " + iface.getInterfaceClass());
            Log.i("DYNAMAG", "  Interface protocol: " + iface.getInterfaceProtocol());            
            Log.i("DYNAMAG", "  Endpoint count: " + iface.getEndpointCount());
            
            for (int j = 0; j < iface.getEndpointCount(); j++)
            {
                UsbEndpoint endpoint = iface.getEndpoint(j);
                String strDirection = (endpoint.getDirection() == UsbConstants.USB_DIR_IN) ? "IN" : "OUT";

                Log.i("DYNAMAG", "    ++++   ++++   ++++");
                Log.i("DYNAMAG", "    Endpoint index: " + j);
                Log.i("DYNAMAG", "    Attributes: " + endpoint.getAttributes());
                Log.i("DYNAMAG", "    Direction: " + endpoint.getDirection() + " or " + strDirection);
                Log.i("DYNAMAG", "    Number: " + endpoint.getEndpointNumber());
                Log.i("DYNAMAG", "    Interval: " + endpoint.getInterval());
                Log.i("DYNAMAG", "    Packet size: " + endpoint.getMaxPacketSize());
                Log.i("DYNAMAG", "    Type: " + endpoint.getType());
            }
        }

        Log.i("DYNAMAG", " ========================================================");
	}
	
	final String getTrack2()
	{
		return track2;
	}

	final String getExpiration()
	{
		return expiration;
	}

	final String getAccountNumber()
	{
		return accountNumber;
	}
	
	/**
	 * Parses the raw buffer layout: bytes 0 and 1 must be zero, byte 2 is not read, bytes 3 to 5
	 * give the lengths of tracks 1 to 3, byte 6 is stored as mode, and track data starts at fixed
	 * offsets 7, 117 and 227, 110 bytes apart.
	 */
	public class DataCheck 
	{
		private int mode;
		private byte[] data;
		private int blockSize = 110;
		private String track1;
		private String track2;
		private String track3;
		private String expiration;
		private String accountNumber;
		
		public DataCheck(byte[] data)
		{
			this.data = data;
		}
		
		final boolean parse()
		{
			if(data[0] != 0 || data[1] != 0)
				return false;
			
			// Bytes are signed, so a length byte above 127 becomes negative and fits rejects it.
			int len1 = data[3];
			int len2 = data[4];
			int len3 = data[5];
			
			mode = data[6];
			
			// Each track must end inside the buffer: a track-2 length of 40 needs 117 + 40 = 157
			// bytes, within the 2048 bytes readCard passes.
			if(!fits(7, len1) || !fits(blockSize + 7, len2) || !fits(blockSize * 2 + 7, len3))
			{
				Log.d("DYNAMAG", "invalid track lengths");
				return false;
			}
			
			byte []temp = new byte[len1];
			System.arraycopy(data, 7, temp, 0, len1);
			track1 = new String(temp);
			
			temp = new byte[len2];
			System.arraycopy(data, blockSize + 7, temp, 0, len2);
			track2 = new String(temp);
			
			// A zero track-2 length gives an empty string and fails the parse.
			if(track2.isEmpty())
			{
				Log.d("DYNAMAG", "no track 2");
				return false;
			}
			
			// Removes every '?' and ';' anywhere in track 2, not only at its ends.
			track2 = track2.replace("?","");
			track2 = track2.replace(";","");
			
			temp = new byte[len3];
			System.arraycopy(data, blockSize * 2 + 7, temp, 0, len3);
			track3 = new String(temp);
			
			int last =0 ;
			
			// The account number is the text before the first '=', and expiration reorders the
			// next four characters: for "1234=2512999", last is 4, the account is "1234", and
			// expiration is "12" from substring(7,9) plus "25" from substring(5,7), giving "1225".
			if((last = track2.indexOf("=")) != -1 && track2.length() >= last + 5)
			{
				accountNumber = track2.substring(0,last);
				expiration = track2.substring(last+3 , last+5);
				expiration += track2.substring(last+1 , last+3); 
			}
			
			// Without an '=' followed by four characters, the account number stays null and the
			// parse fails.
			return accountNumber != null && !accountNumber.isEmpty();
		}
		
		/**
		 * True only for a non-negative length whose end stays within data.
		 */
		private boolean fits(int offset, int len)
		{
			return len >= 0 && offset + len <= data.length;
		}
		
		final String getTrack1()
		{
			return track1;
		}
		
		final String getTrack2()
		{
			return track2;
		}
		
		final String getTrack3()
		{
			return track3;
		}
		
		final String getAccountNumber()
		{
			return accountNumber;
		}
		
		final String getExpiration()
		{
			return expiration;
		}
	}
}
