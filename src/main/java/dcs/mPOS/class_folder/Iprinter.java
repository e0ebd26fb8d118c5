package dcs.mPOS.class_folder;

import android.graphics.Bitmap;

/**
 * Printer interface. 
 *
 */
public interface Iprinter
{
	public void setPrinter(DcsPrinter printer);//Sets the printer values

	/**
	 * Connection and print calls declare Exception, so each caller must handle failure.
	 */
	public void connect() throws Exception;
	public void checkConnection() throws Exception; //Check Connection and connect if necessary
	public void print(String str) throws Exception;//Print
	public void closeConnection() throws Exception;
	public void printImage(Bitmap bmp) throws Exception;//Printimage
	public String availablePrinters(); //Returns a string of available printers
	
}
