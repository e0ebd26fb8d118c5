/*
 * Prints text to a paired Bluetooth printer over an RFCOMM serial socket. checkConnection must run
 * first because it stores the adapter that connect uses. connect then finds the paired device
 * whose name equals the configured name, opens the socket and its streams, and starts a thread
 * that reads replies line by line. print writes to the open output stream, and closeConnection
 * stops the reader loop and closes both streams and the socket. status is updated at each step, so
 * errors can report how far the connection got.
 */
package dcs.mPOS.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;

import dcs.mPOS.class_folder.DcsPrinter;
import dcs.mPOS.class_folder.Iprinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class MPrinter_BT implements Iprinter{

    private OutputStream outStream;
    private BluetoothSocket btSocket;
    private Thread ListeningSocket;
    private BluetoothAdapter btAdapter;
    private InputStream inStream;
    //Thread
    private boolean isThreadRunning;
    /**
     * Fill level of readBuffer; reset to zero at each newline.
     */
    private int readBufferPosition;
    private byte[] readBuffer;
    public Boolean isReady = false;
    public String status;
    public BluetoothDevice btDevice;
    /**
     * Names of all paired devices, each followed by "; ", appended during connect.
     */
    public String availablePrinters = "";
    String printerName;

    public MPrinter_BT(DcsPrinter dcsPrinter){
        // Trimmed so that stray spaces in the configuration do not break the exact name match in
        // connect.
        this.printerName = dcsPrinter.name.trim();
    }

    public void checkConnection() throws Exception{
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if ( btAdapter == null ){
            throw new Exception("Bluetooth Not Supported");
        }
        // A disabled adapter fails here rather than in connect, so the caller learns of it before
        // any device search.
        if (!btAdapter.isEnabled()) {
            throw new Exception("Bluetooth Disabled.");
        }
        try {
            isReady = true;
            status = "Bluethoot Ready";
        }catch (Exception e){
            throw new Exception("Can Not create the Socket:"+e.getMessage());
        }
    }


    public void connect () throws Exception{

            //Look for Paired Device
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            //If there are paired devices
            if (pairedDevices.size() > 0) {
                // Every paired device is listed; if several share the configured name, the last
                // one seen is kept. Matching is exact and case-sensitive.
                for (BluetoothDevice device : pairedDevices) {
                    this.availablePrinters = this.availablePrinters + device.getName() + "; ";
                    if (this.printerName.equals(device.getName())) {
                        this.btDevice = device;
                        this.status = "Bluetooth Device Found: " + device.getName();
                    }
                }
            }else{
                throw new Exception("No Paired Devices Found");
            }
            //Cancel the discovery process if needed
            try {
                // Discovery is cancelled before connecting because an ongoing device scan slows
                // RFCOMM connection attempts.
                if (btAdapter.isDiscovering()) {
                    btAdapter.cancelDiscovery();
                }
            }catch (Exception e){
                throw new  Exception("Error canceling BT Discovery");
            }
            if (btDevice == null){
                this.status = "Device with Name: " + this.printerName + " Not Found. Available Devices: " + availablePrinters;
                throw  new Exception("Device with Name: " + this.printerName + " Not Found. Available Devices: " + availablePrinters);
            }
            try {
                // This is the standard Serial Port Profile UUID.
                UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                btSocket = btDevice.createRfcommSocketToServiceRecord( MY_UUID );
                this.status = "Bluetooth Socket Created";
                btSocket.connect();
                this.status = "Socket Connected";
                outStream = btSocket.getOutputStream();
                inStream = btSocket.getInputStream();
                this.status = "Bluetooth Socket Open And Ready";
                // The reader starts only after both streams are set, because its loop reads
                // inStream.
                this.beginListenForData();
            } catch ( Exception e) {
                // Closing the half-open socket frees it before the error, which includes the last
                // status, is rethrown.
                if (btSocket != null) {
                    try {
                        btSocket.close();
                    } catch (IOException closeEx) {
                        closeEx.printStackTrace();
                    }
                }
                throw new Exception( "Error Openning Bluetooth connection: " +e.getMessage() + "Printer Status: " + status );
            }
    }

    public void print(String data) throws Exception{
        this.status = "Sending Data";
        // The text goes out as bytes in the platform default charset; connect must have succeeded
        // first, or outStream is null.
        outStream.write(data.getBytes());
        this.status = "Data Sent";
    }

    public void printImage(Bitmap img ) throws Exception{
    }

    public void closeConnection() throws Exception{
        // Clearing the flag ends the reader loop at its next check; the nested finally blocks make
        // each close run even if an earlier one throws.
        this.isThreadRunning = false;
        try {
            outStream.close();
        } finally {
            try {
                inStream.close();
            } finally {
                btSocket.close();
            }
        }
        this.status = "Conenction Closed";
    }
    @Override
    public void setPrinter(DcsPrinter mprinter) {
    }

    public String availablePrinters(){
        return this.availablePrinters;
    }

    private void beginListenForData() {
        try {
            // new Handler() binds to the calling thread's Looper; if that thread has none it
            // throws, the catch below absorbs the error, and no reader thread starts.
            final Handler handler = new Handler();
            // Byte 10 is the newline that ends each incoming line.
            final byte delimiter = 10;
            this.isThreadRunning = true;
            this.readBufferPosition = 0;
            this.readBuffer = new byte[1024];
            this.ListeningSocket = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && isThreadRunning) {
                        try {
                            // available() lets the loop poll without blocking, so it can notice
                            // when isThreadRunning turns false.
                            int bytesAvailable = inStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                inStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // For the bytes 'O', 'K', 10, the first two fill
                                    // readBuffer[0..1]; then the newline copies them into "OK" and
                                    // resets the position to 0.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else if (readBufferPosition < readBuffer.length) {
                                        // Bytes past 1024 in one line are dropped until the next
                                        // newline resets the buffer.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read error, such as the socket closing, stops the loop.
                            isThreadRunning = false;
                        }
                    }
                }
            });
           this.ListeningSocket.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

}
