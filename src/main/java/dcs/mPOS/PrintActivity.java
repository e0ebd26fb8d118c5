package dcs.mPOS;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;

import dcs.mPOS.class_folder.DcsPrinter;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.printer.MPrinter;
import dcs.mPOS.printer.ReceiptInfo;
import dcs.mPOS.printer.TicketRender;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Prints the ReceiptInfo passed in the "ticketInfo" extra on each configured printer in list
 * order. Failures stop at the failing printer until the user retries or skips it.
 */
public class PrintActivity extends Activity {
	private MPrinter mPrinter;		//temp Printer Used
	
	/**
	 * currentPrinter indexes PosConfig.glb_Printers and keeps its value between retries;
	 * amtPrinters is that list's size.
	 */
	private int currentPrinter,amtPrinters;         //CurrentPrinter, the one asigned to print
	
	private ReceiptInfo tkInfo;			//ReceiptInfo
	
	private Bitmap bmp;
	private BootstrapButton btnNoReceipt;   //cancel the current printer operation
	private TextView txtStatus;		//print activity status
	private MLog mLog;              //logging object
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_layout);
		mLog = new MLog(getApplicationContext(), PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		
		//get Screens
		txtStatus = (TextView)findViewById(R.id.txtPritnerStatus);
		btnNoReceipt = (BootstrapButton)findViewById(R.id.btnPrintCancel);
	}

    /**
     * Get Current Ticket Info and start printing
     * */
	@Override
	protected void onResume() {
		super.onResume();
		
		//execute if this activity has the configured orientation
		if(DcsSacoaUtils.getScreenOrientation(this)==PosConfig.ORIENTATION){
			if(tkInfo==null) initPrint();		//start printing only once
		}
		else{		//if not the configured orientation, request it
			// Printing waits for the configured orientation; initPrint runs from a later onResume
			// once the screen matches it.
			this.setRequestedOrientation(PosConfig.ORIENTATION);
		}
	}
	
	private void initPrint(){
		try {
			// typeID is checked here because selectReceipt switches on it, and unboxing a null
			// would throw.
			tkInfo = (ReceiptInfo)getIntent().getSerializableExtra("ticketInfo");		//get the current Ticket info
			if(tkInfo==null || tkInfo.typeID==null){      //not ticket info or no receipt type
				mLog.e("Receipt Info or TypeID is Null.");
				throw new Exception("Receipt Info or TypeID is Null.");
			}
			// Read once per initPrint; later changes to glb_Printers are not seen until the next
			// resume.
			amtPrinters = PosConfig.glb_Printers.size();
			if(amtPrinters==0){						//no printers, no printing
				throw new Exception("No Printers Configured.");
			}
			// initPrint runs only on the first resume in the configured orientation, so printing
			// starts once from the first printer.
			currentPrinter = 0;						//start with first printer
			selectReceipt();
		} catch (Exception e) {
			// Failures here are logged and the activity finishes: nothing prints and no result is set.
			mLog.e("Print Receipt Failed, on DebugMode. Exception: " + e.getMessage());
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mPrinter!=null){			//close printer/bt connection
			try {
				mPrinter.closeConnection();
			} catch (Exception e) {
				mLog.e("Error Closing Printer. Ex: " + e.getMessage());
			}
		}
		super.onDestroy();
	}
	
    /**
     * Print Receipt by category
     * 0 = raw - 1 = receipt - 2 = treasury - 3 = last receipt - 4 = balance - 5 = history
     * */
	public void selectReceipt(){
		switch (tkInfo.typeID) {
		case 0:				//Raw print
			mLog.d("Starting Raw Print, TypeID: " + tkInfo.typeID.toString());
			rawPrint();
			break;
		case 1:				//Receipt
			mLog.d("Starting Receipt Print, TypeID: " + tkInfo.typeID.toString());
			printReceipt();
			break;
		case 2:				//CashPull
			mLog.d("Starting Treasury Print, TypeID: " + tkInfo.typeID.toString());
			printTreasury();
			break;
		case 3:				//Receipt for last sale
			mLog.d("Print Last Receipt, TypeID: " + tkInfo.typeID.toString());
			printLastReceipt();
			break;
		case 4:				//Receipt for balance day
			mLog.d("Print Balance Receipt, TypeID: " + tkInfo.typeID.toString());
			printBalanceReceipt();
			break;
		case 5:				//Receipt for History
			mLog.d("Print History, TypeID: " + tkInfo.typeID.toString());
			printHistoryReceipt();
			break;
		// An unknown type prints nothing and never calls finish, so the screen stays open.
		default:
			mLog.d("Unknown Type ID, TypeID: " + tkInfo.typeID.toString());
		}
	}

    /**
     * Retry the print receipt;
     * */
	public void retyPrint(View v){
		// currentPrinter was not advanced on failure, so a retry resumes at the failed printer;
		// printers before it are not printed again.
		btnNoReceipt.setEnabled(false);     //disable the No Receipt button
		txtStatus.setText("");      //clean the status
		mLog.i("User Action: Retry Receipt Print.");
		selectReceipt();
	}

    /**
     * No Receipt option;
     * */
	public void cancelPrint(View v){
		// Skips the printer that failed. If it was the last one, the loop below does not run and
		// the activity finishes with result 901.
		++currentPrinter;       //next printer option
		mLog.i("User Action: Continue withOut Receipt");
		selectReceipt();
	}
	
	@Override
	public void onBackPressed(){            //disable Back button option
		mLog.d("Back button Disabled on this Screen");
		Toast.makeText(this, DcsSacoaUtils.getResourceString("backBtnDisabled", this), Toast.LENGTH_SHORT).show();
	}

    /**
     * Print history receipt
     * */
	private void printHistoryReceipt() {
		int tempCurPrinter = currentPrinter;
		// Same order for every type: connect, print, advance. On failure, break with the index
		// unchanged and enable the No Receipt button.
		while(currentPrinter<amtPrinters){          //no more printers, finish
			DcsPrinter p = PosConfig.glb_Printers.get(currentPrinter);          //get Printer
			try {
				mPrinter = new MPrinter(p);         //Build printer for the selected Dcs Printer

				mPrinter.connect();
				mLog.d("Sending Data, Print Status: " + mPrinter.status);
				String txt2Print = tkInfo.aux;
				mPrinter.printImage(PosConfig.IMG_TICKET);
				mPrinter.print(txt2Print);

				mLog.d("Data sent, Print Status: " + mPrinter.status);
				mPrinter.closeConnection();
				mPrinter = null;
				++currentPrinter;
			} catch (Exception e) {
				// Outside debug mode the error is also shown on screen; it is always logged.
				if(!PosConfig.DEBUG_MODE){
					mLog.e("Print Receipt Failed: " + e.getMessage());
					txtStatus.setText("Print Receipt Failed: " + e.getMessage());

				}
				try{
					mPrinter.closeConnection();
				}
				catch(Exception ex){
					mLog.e("Print Receipt Failed, Can Not Close it. Exception: " + ex.getMessage());
				}
				mLog.e("Print Receipt Failed, on DebugMode. Exception: " + e.getMessage());
				// This button is what lets the user skip this printer through cancelPrint.
				btnNoReceipt.setEnabled(true);
				mPrinter = null;
				break;
			}
			finally{
				try {
					if(mPrinter!=null && mPrinter.isReady){
						mPrinter.closeConnection();
					}
				} catch (Exception e) {
					mLog.d("Printer Close Bluetooth EX: " + e.getMessage());
				}
			}
			++tempCurPrinter;
		}
		if(currentPrinter == amtPrinters){
			try{
				setResult(901);
				finish();
			}
			catch(Exception e){
				mLog.d("Error: " + e.getMessage());
			}
		}
	}

    /**
     * Print balance day receipt
     * */
	private void printBalanceReceipt() {
		int tempCurPrinter = currentPrinter;
		while(currentPrinter<amtPrinters){          //no more printers, finish
			DcsPrinter p = PosConfig.glb_Printers.get(currentPrinter);          //get Printer
			try {
				mPrinter = new MPrinter(p);         //Build printer for the selected Dcs Printer

				mPrinter.connect();
				mLog.d("Sending Data, Print Status: " + mPrinter.status);
				String txt2Print = tkInfo.aux;
				mPrinter.printImage(PosConfig.IMG_TICKET);
				mPrinter.print(txt2Print);

				mLog.d("Data sent, Print Status: " + mPrinter.status);
				mPrinter.closeConnection();
				mPrinter = null;
				++currentPrinter;
			} catch (Exception e) {
				if(!PosConfig.DEBUG_MODE){
					mLog.e("Print Receipt Failed: " + e.getMessage());
					txtStatus.setText("Print Receipt Failed: " + e.getMessage());

				}
				try{
					mPrinter.closeConnection();
				}
				catch(Exception ex){
					mLog.e("Print Receipt Failed, Can Not Close it. Exception: " + ex.getMessage());
				}
				mLog.e("Print Receipt Failed, on DebugMode. Exception: " + e.getMessage());
				btnNoReceipt.setEnabled(true);
				mPrinter = null;
				break;
			}
			finally{
				try {
					if(mPrinter!=null && mPrinter.isReady){
						mPrinter.closeConnection();
					}
				} catch (Exception e) {
					mLog.d("Printer Close Bluetooth EX: " + e.getMessage());
				}
			}
			++tempCurPrinter;
		}
		if(currentPrinter == amtPrinters){
			try{
				setResult(901);
				finish();
			}
			catch(Exception e){
				mLog.d("Error: " + e.getMessage());
			}
		}
	}

    /**
     * Print the Raw information, the json obj
     * */
	private void rawPrint() {
		int tempCurPrinter = currentPrinter;
		while(currentPrinter<amtPrinters){          //no more printers, finish
			DcsPrinter p = PosConfig.glb_Printers.get(currentPrinter);      //get mPrinter
			// Kitchen printers still advance currentPrinter, so a list of only kitchen printers
			// prints nothing and still finishes with 901.
			if(p.isKitchen){		//kitchen printer, skip (do not print on kitchen printer)
				mLog.d("Printer ( " + p.name + " ) Skipped, because is Kitchen.");
				++currentPrinter;
			}
			else{
				try {
					mPrinter = new MPrinter(p);     //Build printer for the selected Dcs Printer
					mLog.d("Printer Initialized, Name: " + p.name + " Printer Status: "+ mPrinter.status);
					mLog.d("Connecting to Printer. Status: " + mPrinter.status);
					mPrinter.connect();
					mLog.d("Sending Data, Print Status: " + mPrinter.status);
					mLog.d("Available BT Printers: " + mPrinter.getAvailableBTPrinters());
					mPrinter.print(tkInfo.json);

					mPrinter.closeConnection();
					mPrinter = null;
					++currentPrinter;
				} catch (Exception e) {

					if(!PosConfig.DEBUG_MODE){
						mLog.e("Print Receipt Failed: " + e.getMessage());
						txtStatus.setText("Print Receipt Failed: " + e.getMessage());
					}
					try{
						mPrinter.closeConnection();
					}
					catch(Exception ex){
						mLog.e("Print Receipt Failed, Can Not Close it. Exception: " + ex.getMessage());
					}
					mLog.e("Print Receipt Failed, on DebugMode. Exception: " + e.getMessage());
					btnNoReceipt.setEnabled(true);      //ebable cancel printing button
					mPrinter = null;
					break;
				}
			}
			
			try {
				mPrinter.closeConnection();
			} catch (Exception e) {
				mLog.d("Printer Close Bluetooth EX: " + e.getMessage());
			}
			++tempCurPrinter;
		}
		if(currentPrinter == amtPrinters){
			setResult(901);
			finish();
		}
	}

    /**
     * Print the ticket
     * */
	private void printReceipt(){
		int tempCurPrinter = currentPrinter;
		while(currentPrinter<amtPrinters){          //no more printers, finish
			DcsPrinter p = PosConfig.glb_Printers.get(currentPrinter);          //get printer
			try {
				// Built per printer because the render depends on that printer's kitchen flag.
				TicketRender tkRender = new TicketRender(getApplicationContext(), tkInfo, p.isKitchen);
				mLog.d("Ticket Rendered.");

				mPrinter = new MPrinter(p);         //Build printer for the selected Dcs Printer
				mLog.d("Initialized Printer, Name: " + p.name + " Printer Status: "+ mPrinter.status);

				mPrinter.connect();
				mLog.d("Available BT Printers: " + mPrinter.getAvailableBTPrinters());
				mLog.d("Sending Data, Print Status: " + mPrinter.status);

				String txt2Print = tkRender.getReceipt();
				mLog.d("## tkRender.getReceipt() FINISH");

				mPrinter.printImage(PosConfig.IMG_TICKET);          //print the image header
				mPrinter.print(txt2Print);          //print all the ticket

				// Runs once per non-kitchen printer that succeeds, and MODE_PRIVATE overwrites, so the
				// file keeps the render made for the last non-kitchen printer reached.
				if(!p.isKitchen) saveToFile(txt2Print);      //save the printed copy to file in application folder

				mLog.d("Data sent, Print Status: " + mPrinter.status);
				mPrinter.closeConnection();
				mPrinter = null;
				++currentPrinter;
			} catch (Exception e) {

				if(!PosConfig.DEBUG_MODE){
					mLog.e("Print Receipt Failed: " + e.getMessage());
					txtStatus.setText("Print Receipt Failed: " + e.getMessage());

				}
				try{
					mPrinter.closeConnection();
				}
				catch(Exception ex){
					mLog.e("Print Receipt Failed, Can Not Close it. Exception: " + ex.getMessage());
				}
				mLog.e("Print Receipt Failed, on DebugMode. Exception: " + e.getMessage());
				btnNoReceipt.setEnabled(true);
				mPrinter = null;
				break;
			}
			finally{
				try {
					if(mPrinter!=null && mPrinter.isReady){
						mPrinter.closeConnection();
					}
				} catch (Exception e) {
					mLog.d("Printer Close Bluetooth EX: " + e.getMessage());
				}
			}
			++tempCurPrinter;
		}
		// Result 901 and finish happen only when every printer was printed or skipped; after a
		// failure the activity stays open for retry or No Receipt.
		if(currentPrinter == amtPrinters){
			setResult(901);
			finish();
		}
	}

    /**
     * Print Treasury Report (cash pull, etc...)
     * */
	private void printTreasury(){
		int tempCurPrinter = currentPrinter;
		while(currentPrinter<amtPrinters){          //no more printers, finish
			DcsPrinter p = PosConfig.glb_Printers.get(currentPrinter);
			// Because kitchen printers are skipped here, the render is built without a kitchen
			// flag.
			if(p.isKitchen){		//kitchen printer, skip (do not print on kitchen printer)
				mLog.d("Printer ( " + p.name + " ) Skipped, because is Kitchen.");
				++currentPrinter;
			}
			else{
				try {
					TicketRender tkRender = new TicketRender(getApplicationContext(), tkInfo);
					mLog.d("Ticket Rendered.");
					mPrinter = new MPrinter(p);     //Build printer for the selected Dcs Printer
					mLog.d("Initialize Printer, Name: " + p.name + " Printer Status: "+ mPrinter.status);

					mPrinter.connect();
					mPrinter.print(tkRender.getTreasuryCashPull());
					mPrinter.closeConnection();

					mLog.d("Sending Data, Print Status: " + mPrinter.status);
					mPrinter.closeConnection();
					mPrinter = null;
					++currentPrinter;
				} catch (Exception e) {

					if(!PosConfig.DEBUG_MODE){
						mLog.e("Print Receipt Failed: " + e.getMessage());
						txtStatus.setText("Print Receipt Failed: " + e.getMessage());
					}
					try{
						mPrinter.closeConnection();
					}
					catch(Exception ex){
						mLog.e("Print Receipt Failed, Can Not Close it. Exception: " + ex.getMessage());
					}
					mLog.e("Print Receipt Failed, on DebugMode. Exception: " + e.getMessage());
					btnNoReceipt.setEnabled(true);
					mPrinter = null;
					break;
				}
			}
			
			try {
				mPrinter.closeConnection();
			} catch (Exception e) {
				mLog.d("Printer Close Bluetooth EX: " + e.getMessage());
			}
			++tempCurPrinter;
		}
		if(currentPrinter == amtPrinters){
			setResult(901);
			finish();
		}
	}

    /**
     * Print last receipt (reprint)
     * */
	private void printLastReceipt(){
		int tempCurPrinter = currentPrinter;
		while(currentPrinter<amtPrinters){          //no more printers, finish
			DcsPrinter p = PosConfig.glb_Printers.get(currentPrinter);
			try {
				mPrinter = new MPrinter(p);     //Build printer for the selected Dcs Printer
				mLog.d("Initialized Printer, Name: " + p.name + " Printer Status: "+ mPrinter.status);

				mPrinter.connect();
				mLog.d("Available BT Printers: " + mPrinter.getAvailableBTPrinters());
				mLog.d("Sending Data, Print Status: " + mPrinter.status);

				mPrinter.printImage(PosConfig.IMG_TICKET);
				mPrinter.print(readLastReceiptFile());      //read the file and print all the info

				mLog.d("Data sent, Print Status: " + mPrinter.status);
				mPrinter.closeConnection();
				mPrinter = null;
				++currentPrinter;
			} catch (Exception e) {

				if(!PosConfig.DEBUG_MODE){
					mLog.e("Print Receipt Failed: " + e.getMessage());
					txtStatus.setText("Print Receipt Failed: " + e.getMessage());

				}
				try{
					mPrinter.closeConnection();
				}
				catch(Exception ex){
					mLog.e("Print Receipt Failed, Can Not Close it. Exception: " + ex.getMessage());
				}
				mLog.e("Print Receipt Failed, on DebugMode. Exception: " + e.getMessage());
				btnNoReceipt.setEnabled(true);
				mPrinter = null;
				break;
			}
			finally{
				try {
					if(mPrinter!=null && mPrinter.isReady){
						mPrinter.closeConnection();
					}
				} catch (Exception e) {
					mLog.d("Printer Close Bluetooth EX: " + e.getMessage());
				}
			}
			++tempCurPrinter;
		}
		if(currentPrinter == amtPrinters){
			setResult(901);
			finish();
		}
	}

    /**
     * Save data to lastTicket.txt
     * */
	private void saveToFile(String data){

		FileOutputStream fos = null;

		try {
			// Same file and folder that openFileOutput writes below and readLastReceiptFile reads.
			File mfile= new File(getApplicationContext().getFilesDir(), "lastTicket.txt");

			if (!mfile.exists()){		//if not exists file, create it.
				mfile.createNewFile();
			}

			try{
				fos = getApplicationContext().openFileOutput("lastTicket.txt", Context.MODE_PRIVATE);		//outputStream based on file
				// Only the "\n\r" pair survives a save and read, because readLine strips every
				// line ending; "A\n\rB\nC" is stored as "A!@#SEpaRAtor!@#B\nC" and read back as
				// "A\n\rBC".
				data = data.replace("\n\r", "!@#SEpaRAtor!@#");		//replace the new lines with a separator, restored when the file is read
				// getBytes uses the platform default charset, the same one InputStreamReader uses
				// when reading back.
				fos.write(data.getBytes());					//write all info to file.
				fos.flush();
				fos.close();
			}
			catch(IOException ex){
				mLog.e("Error Saving Printer Receipt to File " + ex.getMessage());
			}
			finally{
				if (fos != null){
					try{
						fos.close();
					}
					catch(Exception e){
						mLog.e("Error Closing FileOutputStream (lastTicket.txt)" + e.getMessage());
					}
				}
			}
		}
		catch(Exception exf){
			mLog.e("Error Creating File (lastTicket.txt)" + exf.getMessage());
		}
	}

    /**
     * read lastTicket.txt
     * */
	public String readLastReceiptFile(){
		FileInputStream is = null;
		String txt = "";
		
		try {
			File mfile= new File(getApplicationContext().getFilesDir(), "lastTicket.txt");
			
			is = new FileInputStream(mfile);        //create InputStream
			BufferedReader buffreader = new BufferedReader(new InputStreamReader( is ));
						
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			
			// readLine drops the terminators, so text is joined with no breaks; the separator
			// replacement below is what restores them.
			while ( (line = buffreader.readLine()) != null ) {
				stringBuilder.append(line);
			}
			is.close();
			
			txt = stringBuilder.toString();		//get all data
			// A missing file or read error leaves this empty, so a reprint then sends the header
			// image with no body.
			txt = txt.replace("!@#SEpaRAtor!@#", "\n\r");		//replace the separator for the new line characters
			
		} catch (FileNotFoundException e) {
			Log.e("Log", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("Login", "Can not read file: " + e.toString());
		}
		catch (Exception e){
			Log.e("Login", "Can not read file: " + e.toString());
		}
		finally{
			if(is!=null){
				 try {
					is.close();
				} catch (Exception e) {
					Log.e("LOG", "Error Closing FileInputStream: " + e.toString());
				} 
			}
		}
		
		return txt;
	}	
}
