/*
 * Wraps one of three printer drivers, chosen by the configured printer's type code: 1 Bluetooth, 2
 * TCP, 3 Wintec. The constructor builds the driver and runs its checkConnection at once, so a
 * printer that fails that check never yields an object. Later calls go straight to the driver;
 * connect failures are rewrapped with the printer name, and close failures are only logged.
 */
package dcs.mPOS.printer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

import dcs.mPOS.class_folder.DcsPrinter;
import dcs.mPOS.class_folder.Iprinter;

public class MPrinter extends Activity {

    public Boolean isReady = false;
    public String status;
    public BluetoothDevice btDevice;
    private Iprinter mPrinter;
    DcsPrinter objPrinter;

    public MPrinter(DcsPrinter printer) throws Exception{
        this.objPrinter = printer;
        switch(this.objPrinter.type){
            case 1: // Bluetooth
                try{
                    mPrinter = new MPrinter_BT(this.objPrinter);
                    mPrinter.checkConnection();
                }catch (Exception e){
                    throw new Exception("Error Initialazing Printer " + this.objPrinter.name + " Ex: " + e.getMessage());
                }
                break;
            case 2: // TCP
                try{
                    mPrinter = new MPrinter_TCP(this.objPrinter);
                    mPrinter.checkConnection();
                }catch (Exception e){
                    throw new Exception("Error Starting TCP Socket for " + this.objPrinter.name + " Ex: " + e.getMessage());
                }
                break;
            case 3: // Wintec
                try{
                    mPrinter = new MPrinter_Wintec(this.objPrinter);
                    mPrinter.checkConnection();
                }catch (Exception e){
                    throw new Exception("Error Starting TCP Socket for " + this.objPrinter.name + " Ex: " + e.getMessage());
                }
                break;
            default:
                // Any other type code fails construction, with the code in the message.
                throw new Exception("Unknown Printer Type:" + this.objPrinter.type);
        }

    }

    public void connect() throws Exception{
        try{
            this.mPrinter.connect();
        }catch (Exception e){
            throw new Exception("Error Connection to Printer:" + this.objPrinter.name + ". Ex: " + e.getMessage());
        }
    }

    /**
     * Unlike connect, driver exceptions pass through here unwrapped.
     */
    public void print(String data) throws Exception{
        this.mPrinter.print(data);
    }

    public void printImage(Bitmap img) throws Exception{
        this.mPrinter.printImage(img);
    }

    public void closeConnection () throws Exception {
        try{
            this.mPrinter.closeConnection();
        }catch (Exception e){
            Log.e("Mprinter","Error Closing Printer: " + e.getMessage());
        }
    }

    /**
     * Returns the driver's list as it is; only the Bluetooth driver fills it, during connect, and
     * the TCP driver returns an empty string.
     */
    public String getAvailableBTPrinters(){
        return  this.mPrinter.availablePrinters();
    }
}
