/*
 * Implements Iprinter on top of an SDK Printer object: connect creates it, and print and
 * printImage each initialise it, queue one text entity or bitmap and start the job, so connect
 * must run before either. The public status string is set around these steps for callers to read.
 * The stream, buffer and thread fields serve a background reader that splits incoming bytes into
 * newline-terminated lines, and closeConnection clears the flag that ends its loop.
 */
package dcs.mPOS.printer;

import android.graphics.Bitmap;
import android.os.Handler;

import com.evretec.smartposapi.printer.Align;
import com.evretec.smartposapi.printer.FontLattice;
import com.evretec.smartposapi.printer.TextEntity;
import com.wintec.smartpos.Printer;

import dcs.mPOS.class_folder.DcsPrinter;
import dcs.mPOS.class_folder.Iprinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("unused")
public class MPrinter_Wintec  implements Iprinter{

    private OutputStream outStream;
    private InputStream inStream;
    private Thread ListeningSocket;
    private byte[] readBuffer;
    private int readBufferPosition;
    private boolean isThreadRunning;

    public String status;
    public  Boolean isReady=false;
    public String availablePrinters="";
    String printerName;

    private Printer printer;

    public MPrinter_Wintec(DcsPrinter dcsPrinter){
        // Keeps the printer name upper-cased; a null name makes this constructor throw
        // NullPointerException.
        printerName =dcsPrinter.name.toUpperCase();
    }


       @Override
    public void checkConnection() throws Exception {
        status = "Sending Data";
    }

    @Override
    public void connect() throws Exception {

           try{
               // Any failure creating the SDK object is rethrown as a plain Exception with a fixed
               // message, without the original exception as its cause.
               printer = new Printer();

           }catch (Exception e){
               throw new Exception("Error instancing printer");
           }



    }


    @Override
    public void print(String data) throws Exception {
        status = "Sending Data";

        // Every call is a full job: the whole string goes out as one left-aligned entity in the
        // TWENTY_FOUR lattice font, startPrint runs it, then three paper lines are fed. Exceptions
        // propagate, leaving status at "Sending Data".
        printer.initPrinter();
        printer.appendTextEntity(new TextEntity(data, FontLattice.TWENTY_FOUR, false, Align.LEFT));
        printer.startPrint();
        printer.takePaperLine(3);

        status = "Data Sent";
    }

    @Override
    public void closeConnection() throws Exception {
        // Stops the reader loop at its next check; no stream or SDK object is released here.
        isThreadRunning = false;

        try {
            status = "Conenction Closed";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setPrinter(DcsPrinter mprinter) {

    }


    @Override
    public String availablePrinters() {
        return availablePrinters;
    }


    @Override
    public void printImage(Bitmap img) throws Exception {
        // Unlike print, failures are only logged here, so callers are not told an image failed and
        // status is left as it was.
        try {
            printer.initPrinter();
            printer.appendImage(img, Align.CENTER);
            printer.startPrint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /*
     * Reads newline-terminated lines from the input stream on a background thread.
     */
    private void beginListenForData() {
        try {
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one; otherwise the constructor throws and the catch below only logs it.
            final Handler handler = new Handler();

            isThreadRunning = true;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            ListeningSocket = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && isThreadRunning) {

                        try {
                            // Polls available() rather than blocking in read, so only bytes
                            // already buffered are read; with none, the loop checks again at once.
                            int bytesAvailable = inStream.available();

                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                inStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // 10 is the ASCII code for a newline character
                                    if (b == 10) {
                                        // Copies exactly the bytes seen since the previous
                                        // newline, without the newline itself, then restarts the
                                        // buffer; e.g. 79, 75, 10 yields a two-byte line.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        @SuppressWarnings("unused")
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            // A read error stops the loop through the same flag that
                            // closeConnection clears.
                            isThreadRunning = false;
                        }
                    }
                }
            });

            ListeningSocket.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e) {
           e.printStackTrace();
        }
    }


}
