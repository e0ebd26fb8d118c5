/*
 * Fetches this device's configuration as an array of section/key/value entries on a background
 * thread, from a fixed built-in list in demo mode or from the server otherwise. On the main
 * thread, onPostExecute checks every entry and wipes the local configuration table. It then stores
 * each entry with its section and key lowercased and calls loadPosConfig. loadPosConfig reads the
 * values back from the table, validates them and copies them into the static PosConfig fields.
 * Success or a failure message reaches the ConfigLoaderListener through onConfigLoadFinish, so the
 * listener must be set before the task finishes.
 */
package dcs.mPOS.httpRequest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import dcs.mPOS.class_folder.DcsPrinter;
import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.TPIConfig;
import dcs.mPOS.db.POSConfigTable;
import dcs.mPOS.eventListeners.ConfigLoaderListener;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task takes no input and reports no progress; its JSONArray result is null whenever
 * errorFound has been set.
 */
public class GetConfigParams extends AsyncTask<Void, Void, JSONArray> {
	/**
	 * Receiver of the completion callback; it may stay null, and then every outcome is dropped.
	 */
	private ConfigLoaderListener mListener;
	/**
	 * Failure text captured in doInBackground and handed to the listener by onPostExecute; it only
	 * matters when errorFound is true.
	 */
	private String status;
	/**
	 * Written on the background thread and read first in onPostExecute, which AsyncTask runs after
	 * doInBackground returns, to pick the failure path without touching the result.
	 */
	private Boolean errorFound = false;
	
	/**
	 * Table that onPostExecute clears and refills; loadPosConfig opens its own instance on the
	 * same context to read the values back.
	 */
	private POSConfigTable DBConfig;
	
	private Context mContext;
	
	public void setDcsConfigLoaderEvent(ConfigLoaderListener eventListener) {
		this.mListener = eventListener;
	}
	
	/**
	 * Each exit path of onPostExecute reports through here, with true only after the table is
	 * filled and loadPosConfig succeeds.
	 */
	public void onConfigLoadFinish(Boolean isconfigLoaded, String result) {
		if (mListener != null) {
			mListener.onConfigLoadFinish(isconfigLoaded, result);
		}
	}
	
	private String ServerURL;
	/**
	 * Keeps the context for loadPosConfig and opens the table used for writing; nothing runs until
	 * the task is executed.
	 */
	public GetConfigParams(Context context) {
		this.mContext = context;
		DBConfig = new POSConfigTable(context);
	}
	
	@Override
	protected JSONArray doInBackground(Void... params){
		
		// Demo mode skips the network and returns fixed entries in the same section/key/value
		// shape that onPostExecute expects, so storage and validation run unchanged.
		if(DemoModeConfig.ENABLED){
			try{
				// Most values are strings, but PRINTER_MODE is a bare number and PRIMARY a nested
				// object. onPostExecute stores both through getString, which turns them into text,
				// and loadPosConfig later parses the PRIMARY text back into a JSONObject.
				JSONArray jsonArray = new JSONArray(
						  "[" +
						  "{ \"section\":\"general\",\"key\":\"SERVER_URL\",\"value\":\"192.168.1.44\"}," +
						  " { \"section\":\"general\",\"key\":\"SERVER_PORT\",\"value\":\"8000\"}," +
						  
						  "  { \"section\":\"general\",\"key\":\"CONNECTION_TIMEOUT\",\"value\":\"10000\"}," +
						  
						  "  { \"section\":\"general\",\"key\":\"DEBUG_MODE\",\"value\":\"false\"}," +
						  
						  "  { \"section\":\"general\",\"key\":\"LOG_LEVEL\",\"value\":\"4\"}," +
						  
						  "  { \"section\":\"general\",\"key\":\"CURRENCY_SYMBOL\",\"value\":\"$\"}," +
						  
						  "  { \"section\":\"store\",\"key\":\"PREFIX\",\"value\":\"u0\"}," +
						  
						  "  { \"section\":\"general\",\"key\":\"MONEY_FORMAT\",\"value\":\"##0.00\"}," +
						  
						  "  { \"section\":\"general\",\"key\":\"USB_READER_NAME\",\"value\":\"wintec\"}," +
						  
						  "  { \"section\":\"general\",\"key\":\"TICKET_LOGO\",\"value\":\"ghtrgfhrt\"}," +
						  
						  "  { \"section\":\"secondScreen\",\"key\":\"ENABLED\",\"value\":\"false\"}," +
						  "  { \"section\":\"secondScreen\",\"key\":\"IP\",\"value\":\"192.168.3.137\"}," +
						  "  { \"section\":\"secondScreen\",\"key\":\"PORT\",\"value\":\"8080\"}," +
						  
						  "  { \"section\":\"crm\",\"key\":\"ENABLED\",\"value\":\"true\"}," +
						  
						  "  { \"section\":\"printer\",\"key\":\"PRINTER_MODE\",\"value\": 2 } ," +
						  " { \"section\":\"printer\",\"key\":\"PRIMARY\",\"value\":{\"type\":\"3\",\"name\":\"IMZ220\"} } ," +
						  
						  " { \"section\":\"creditCard\",\"key\":\"ENABLED\",\"value\":\"true\"}," +
						  "  { \"section\":\"creditCard\",\"key\":\"URL\",\"value\":\"https://w1.mercurycert.net/PaymentsAPI/\"}," +
						  "  { \"section\":\"creditCard\",\"key\":\"MERCHANTID\",\"value\":\"MERCHANT_ID_PLACEHOLDER\"}," +
						  "  { \"section\":\"creditCard\",\"key\":\"PASSWORD\",\"value\":\"xyz\"}," +
						  "  { \"section\":\"creditCard\",\"key\":\"TERMINALID\",\"value\":\"02\"}," +
			  			  "  { \"section\":\"creditCard\",\"key\":\"PORT\",\"value\":\"9000\"}," +
			  			  
			  			  " { \"section\":\"store\",\"key\":\"STOREID\",\"value\":\"XX\"}," +
			  			  
			  			  " { \"section\":\"support\",\"key\":\"EMAIL\",\"value\":\"support@vendor.example\"}," +
			  			  " { \"section\":\"support\",\"key\":\"CONTACT_NUMBER\",\"value\":\"+000-0000-0000-0000\"}," +
			  			  " { \"section\":\"support\",\"key\":\"CONTACT_NAME\",\"value\":\"Alex\"}," +
			  			  
			  			  " { \"section\":\"externalEngine\",\"key\":\"CAS\",\"value\":\"http://TestUrl\"}," +
			  			  
			  			  " { \"section\":\"crm\",\"key\":\"host\",\"value\":\"crm.vendor.example\"}," +
			  			  " { \"section\":\"crm\",\"key\":\"hash\",\"value\":\"xvxvxvxvxvxvxvxvx\"}," +
			  			  
			  			  " { \"section\":\"general\",\"key\":\"orientation\",\"value\":\"1\"}," + 
			  			  
			  			  " { \"section\":\"tpi\",\"key\":\"IP\",\"value\":\"127.0.0.1\"}," +
			  			  " { \"section\":\"tpi\",\"key\":\"PORT\",\"value\":\"33005\"}," +
			  			  " { \"section\":\"tpi\",\"key\":\"SECURE\",\"value\":\"1\"}," +
			  			  " { \"section\":\"tpi\",\"key\":\"USER\",\"value\":\"admin\"}," +
			  			  " { \"section\":\"tpi\",\"key\":\"HASH\",\"value\":\"admin\"}," +
			  			  
			  			  "{ \"section\":\"creditCard\",\"key\":\"AUTHORIZER\",\"value\":\"trancloud\"}," +
			  			  " { \"section\":\"creditCard\",\"key\":\"DEVICEIP\",\"value\":\"192.168.1.11\"}," +
			  			  " { \"section\":\"creditCard\",\"key\":\"DEVICEPORT\",\"value\":\"8080\"}," +
			  			  " { \"section\":\"creditCard\",\"key\":\"DEVICETYPE\",\"value\":\"1\"} " +
			  			  
						  "]" );
				return jsonArray;
			}
			catch(JSONException e){
				// The prefix marks a failure in the built-in list rather than in a server call.
				status = "Demo: " + e.getMessage();
				errorFound = true;
				return null;
			}
			
		}
		
		try{
			// The request body identifies the device from the global device record; if that record
			// is missing, the resulting exception is caught below and reported as a failed load.
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("posId", PosConfig.glb_Device.deviceId);
			jsonParam.put("posName", PosConfig.glb_Device.deviceName);
			
			HttpDcsRequest http = new HttpDcsRequest(PosConfig.GET_CONFIG,jsonParam);
			
			// Any exception thrown while building or sending the request ends in the catch below
			// and becomes a failed load rather than a crash.
			return http.execute_jArray();
			
		}
		catch(Exception e){
			// The exception message becomes the failure text for the listener; Java gives null for
			// exceptions built without one.
			status = e.getMessage();
			errorFound = true;
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(JSONArray result){
		
		super.onPostExecute(result);
		
		// A fetch failure leaves the stored table and PosConfig untouched.
		if(errorFound){
			this.onConfigLoadFinish(false, status);
		}
		else{
			
			try{
				//Borrar tabla de Config
				for (int i = 0; i < result.length(); i++) {
					JSONObject entry = result.getJSONObject(i);
					entry.getString("section"); entry.getString("key"); entry.getString("value");
				}
				// From here on the old configuration is gone; a later failure leaves the table
				// holding only the entries written so far.
				DBConfig.deleteDB();
				
				// The count reported on success is the number of entries received, e.g. 39 for the
				// demo list.
				int recursos = result.length();
				JSONObject jsObj;
				for (int i = 0; i < recursos; i++) {
					
					try{
						
						// Compared against the raw key before any lowercasing, so only an exact
						// "ticketLogo" key updates the ticket image name.
						if(result.getJSONObject(i).getString("key").equals("ticketLogo")){
							PosConfig.IMG_TICKET_NAME =  result.getJSONObject(i).getString("value");
						}
						
						jsObj = result.getJSONObject(i);
						
						// Section and key are lowercased and trimmed, e.g. " General " and
						// "SERVER_URL" become "general" and "server_url", while the value is
						// stored as given. A non-positive return from setRow counts as a failed
						// insert.
						if (DBConfig.setRow(jsObj.getString("section").toLowerCase().trim(), jsObj.getString("key").toLowerCase().trim(), jsObj.getString("value"))<=0)
						{
							this.onConfigLoadFinish(false, "Error Saving JsonObject: " + jsObj.toString());
							// Stops at the first failing row. Rows stored earlier remain and
							// loadPosConfig never runs, so PosConfig keeps its previous values.
							this.cancel(true);
							return;
							
						}
						
					}
					catch(Exception e){
						// An exception on one row ends the load the same way, without validation.
						this.onConfigLoadFinish(false, "Error Loading JsonObject to DB. Exception: " + e.getMessage());
						return;
					}
					
				}//LOOP
				
				//Validar parametros 
				try{
					// Validation runs only after every row is stored, because loadPosConfig reads
					// its values from the table rather than from the response.
					loadPosConfig();
					this.onConfigLoadFinish(true, recursos + " Parameters Loaded Succesfully");
				}
				catch(Exception e){
					this.onConfigLoadFinish(false, "Error Validating Parameters. " + e.getMessage());
					return;
				}
				
			}
			catch(Exception e){
				// Reached when the pre-check or clearing the table throws; the message carries the
				// whole response text.
				this.onConfigLoadFinish(false, "Can Not Parse to Jason: " + result.toString() + ". Exception: " + e.getMessage());
			}
			
		}
	}
	
	/**
	 * Reads the entity's stream to the end in 4096-byte chunks, decoding each chunk with the
	 * platform default charset, and closes the stream even when reading throws.
	 */
	public static String getASCIIContentFromEntity(HttpEntity entity)
			throws IllegalStateException, IOException {

		InputStream in = entity.getContent();
		try {

		StringBuffer out = new StringBuffer();
		// Starts positive so the loop runs at least once; read returns -1 at end of stream, which
		// ends the loop.
		int n = 1;
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);

			if (n > 0)
				out.append(new String(b, 0, n));
		}

		return out.toString();
		} finally {
			in.close();
		}
	}
	
	/**
	 * Reads every known setting from the stored table and copies it into PosConfig in a fixed
	 * order, throwing an Exception with a readable message when a required setting is missing or
	 * malformed. Fields assigned before a throw keep their new values and later ones keep their
	 * old values, so a failed call can leave PosConfig partly updated.
	 */
	public void loadPosConfig() throws Exception {
		
		// The checks below handle both null and empty values, since a lookup may yield either.
		String _ip = "";
		String _port = "";
		String _ConnectionTimeout = "";
		String _debugMode = "";
		String _moneyFormat = "";
		String _logLevel = "";
		String _usbReaderName = "";
		String _prefix = "";
		String _storeId = "";
		String _primaryPrinter = "";
		String _secondaryPrinter = "";
		String _secondScreenEnabled = "";
		String _secondScreenIP = "";
		String _secondScreenPort = "";
		String _CRMEnabled = "";
		String _CRMHost = "";
		String _CRMHash = "";
		String _ccDeviceType = "";
		String _ccDeviceIP = "";
		String _ccDevicePort = "";
		String _ccTranDeviceId = "";
		String _OPB_Host = "";
		String _CCEnabled = "";
		String _CCUrl = "";
		String _CCMerchantID = "";
		String _CCPassword = "";
		String _CCTerminalID = "";
		String _CCPort = "";
		String _CCAuthorizer = "";
		String _PrinterManagerUrl = "";
		String _CCPrinterManager = "";
		String _currency_symbol = "";
		String _orientation = "";
		String _TPI_IP = "";
		String _TPI_Port = "";
		String _TPI_Secure = "";
		String _TPI_User = "";
		String _TPI_Hash = "";
		
		String _paymentTimeout = "";
		
		String _invoicePrefix = "";
		String _invoiceSufix = "";
		String _invoiceSeparator = "";
		
		String _printerTemplate = "";
		String _printerMode = "";
		
		//Descrargar parametros
		try{
			// Any failure while reading is rethrown with a common prefix, so the caller's message
			// names the loading step.
			POSConfigTable DBConfig = new POSConfigTable(mContext);
			
			_ip = DBConfig.getValue("general", "SERVER_URL");
			_port = DBConfig.getValue("general", "SERVER_PORT");
			_ConnectionTimeout = DBConfig.getValue("general", "CONNECTION_TIMEOUT");
			_debugMode = DBConfig.getValue("general", "DEBUG_MODE");
			_moneyFormat = DBConfig.getValue("general", "MONEY_FORMAT");
			_logLevel = DBConfig.getValue("general", "LOG_LEVEL");
			_usbReaderName = DBConfig.getValue("general", "USB_READER_NAME");
			_prefix = DBConfig.getValue("store", "PREFIX");
			_storeId = DBConfig.getValue("store", "STOREID");
			
			_primaryPrinter = DBConfig.getValue("printer", "PRIMARY");
			_secondaryPrinter = DBConfig.getValue("printer", "SECONDARY");
			_printerTemplate = DBConfig.getValue("printer", "TEMPLATE");
			_printerMode = DBConfig.getValue("printer", "PRINTER_MODE");
			
			_secondScreenEnabled = DBConfig.getValue("secondScreen", "ENABLED");
			_secondScreenIP = DBConfig.getValue("secondScreen", "IP");
			_secondScreenPort = DBConfig.getValue("secondScreen", "PORT");
			_CRMEnabled = DBConfig.getValue("crm", "ENABLED");
			_CRMHost = DBConfig.getValue("crm", "HOST");
			_CRMHash = DBConfig.getValue("crm", "HASH");
			_OPB_Host = DBConfig.getValue("opb", "HOST");
			_CCEnabled = DBConfig.getValue("creditCard", "ENABLED");
			_CCAuthorizer = DBConfig.getValue("creditCard", "AUTHORIZER");
			_CCUrl = DBConfig.getValue("creditCard", "URL");
			_CCMerchantID = DBConfig.getValue("creditCard", "MERCHANTID");
			_CCPassword = DBConfig.getValue("creditCard", "PASSWORD");
			_CCTerminalID = DBConfig.getValue("creditCard", "TERMINALID");
			_CCPort = DBConfig.getValue("creditCard", "PORT");
			
			_ccDeviceType = DBConfig.getValue("creditCard", "DEVICETYPE");
			_ccDeviceIP = DBConfig.getValue("creditCard", "DEVICEIP");
			_ccDevicePort = DBConfig.getValue("creditCard", "DEVICEPORT");
			_ccTranDeviceId = DBConfig.getValue("creditCard", "TRANDEVICEID");
			
			_CCPrinterManager = DBConfig.getValue("printerManager", "ENABLED");
			_PrinterManagerUrl = DBConfig.getValue("printerManager", "URL");
			
			// Support and CAS values go straight into PosConfig without checks, before any
			// required setting is validated.
			PosConfig.SUPPORT_EMAIL = DBConfig.getValue("support", "EMAIL");
			PosConfig.SUPPORT_PHONE = DBConfig.getValue("support", "CONTACT_NUMBER");
			PosConfig.SUPPORT_NAME = DBConfig.getValue("support", "CONTACT_NAME");
			PosConfig.CAS_URL = DBConfig.getValue("externalEngine", "CAS");
			
			_currency_symbol = DBConfig.getValue("general", "currency_symbol");
			
			_orientation = DBConfig.getValue("general", "orientation");
			
			_TPI_IP = DBConfig.getValue("tpi", "IP");
			_TPI_Port = DBConfig.getValue("tpi", "PORT");
			_TPI_Secure = DBConfig.getValue("tpi", "SECURE");
			_TPI_User = DBConfig.getValue("tpi", "USER");
			_TPI_Hash = DBConfig.getValue("tpi", "HASH");
			
			_paymentTimeout = DBConfig.getValue("general", "PAYMENT_TIMEOUT");
			
			_invoicePrefix = DBConfig.getValue("printer", "PREFIX");
			_invoiceSufix = DBConfig.getValue("printer", "SUFIX");
			_invoiceSeparator = DBConfig.getValue("printer", "SEPARATOR");
			
			
		}catch(Exception e){
			throw new Exception("Error Loading Parameters. Exception: " + e.getMessage());
		}
		
		//Validar los parametros
		
		if(_port == null || _port.isEmpty() || _ip == null || _ip.isEmpty()){
			
			// The server address is required; a missing or empty IP or port aborts the load before
			// SERVER_URL is changed.
			throw new Exception("Invalid URL. IP: " + _ip + " Port: " + _port);
		}
		
		// The secure flag is false here, unlike the TPI address further down, which follows its
		// SECURE setting.
		PosConfig.SERVER_URL = DcsSacoaUtils.formatServerUrl(_ip, _port, false);
		
		try{
			
			// Required: a missing or non-numeric value such as "10s" makes parseInt throw and
			// fails the whole load.
			PosConfig.CONNECTION_TIMEOUT = Integer.parseInt(_ConnectionTimeout);
			
		}
		catch(Exception e){
			throw new Exception("Invalid CONNECTION_TIMEOUT. Can Not Convert to Int Value: " + _ConnectionTimeout);
		}
		
		// Only "true" or "1", in any letter case, turns debug mode on; null or anything else turns
		// it off.
		if(_debugMode == null){
			PosConfig.DEBUG_MODE = false;
			
		}
		else if(_debugMode.toLowerCase().equals("true") || _debugMode.toLowerCase().equals("1") ){
			PosConfig.DEBUG_MODE = true;
		}
		else{
			PosConfig.DEBUG_MODE = false;
		}
		
		try{
			// The pattern must be valid for DecimalFormat, e.g. "##0.00" formats 5 as "5.00"; a
			// null or invalid pattern fails the load.
			PosConfig.MONEY_FORMAT = new DecimalFormat(_moneyFormat);
		}
		catch(Exception e){
			throw new Exception("Invalid MONEY_FORMAT value: " + _moneyFormat);
		}
		
		// Reader name, prefix and store id are each required and must be non-empty.
		if(_usbReaderName == null || _usbReaderName.isEmpty()){
			throw new Exception("Empty USB Reader Name value.");
		}
		else{
			PosConfig.USB_READER_NAME = _usbReaderName;
		}
		
		if(_prefix == null || _prefix.isEmpty()){
			throw new Exception("Empty PREFIX value.");
		}
		else{
			
			PosConfig.PREFIX = _prefix;
			
		}
		
		if(_storeId == null || _storeId.isEmpty()){
			throw new Exception("Empty STOREID value.");
		}
		else{
			
			// STOREID must be set before the CRM step below, which builds its URL from it.
			PosConfig.STOREID = _storeId;
			
		}
		
		//PRINTERS
		
		PosConfig.PRITNER_ENABLED = false;
		// Printing turns on only when at least one printer entry parses. Each entry is the JSON
		// text of an object with a name and a type given as a numeric string, e.g.
		// {"type":"3","name":"X"}.
		if(_primaryPrinter == null && _secondaryPrinter == null){
			
			PosConfig.PRITNER_ENABLED = false;
			
		}
		else{
			
			try{
				
				ArrayList<DcsPrinter> printers = new ArrayList<DcsPrinter>();
				JSONObject printerJSon;
				DcsPrinter prt;
				
				if(_primaryPrinter != null){
					if(!_primaryPrinter.equals("")){
						
						// Type 2 also needs "ip" and an integer "port", and "kitchen" is optional
						// with a default of false. A missing field or non-numeric type throws into
						// the catch below, which turns printing off and fails the load.
						printerJSon = new JSONObject(_primaryPrinter);
						prt = new DcsPrinter();
						prt.name = printerJSon.getString("name");
						prt.type = Integer.parseInt(printerJSon.getString("type"));
						
						if(prt.type == 2){
							
							prt.ip = printerJSon.getString("ip");
							prt.port = printerJSon.getInt("port");
						}
						
						if(printerJSon.has("kitchen")){
							prt.isKitchen = printerJSon.getBoolean("kitchen");
						}
						else{
							prt.isKitchen = false;
						}
						
						printers.add(prt);
						
					}
				}
				
				if(_secondaryPrinter != null){
					if(!_secondaryPrinter.equals("")){
						
						printerJSon = new JSONObject(_secondaryPrinter);
						DcsPrinter printer = new DcsPrinter();
						printer.name = printerJSon.getString("name");
						printer.type = Integer.parseInt(printerJSon.getString("type"));
						
						if(printer.type == 2){
							
							printer.ip = printerJSon.getString("ip");
							printer.port = printerJSon.getInt("port");
						}
						
						if(printerJSon.has("kitchen")){
							printer.isKitchen = printerJSon.getBoolean("kitchen");
						}
						else{
							printer.isKitchen = false;
						}
						

						printers.add(printer);
						
					}
				}
				
				// When both entries are empty strings, the list stays empty, printing stays off
				// and the previous glb_Printers list is left in place.
				if(printers.size() > 0){
					PosConfig.glb_Printers = printers;
					PosConfig.PRITNER_ENABLED = true;
				}
				
				//Check the printer mode
				
				if(_printerMode != null){
					// A PRINTER_MODE that does not parse falls back to 1; an absent one leaves the
					// previous mode.
					try{
						
						PosConfig.PRINTER_MODE = Integer.parseInt(_printerMode);
					}
					catch(Exception e){
						PosConfig.PRINTER_MODE = 1;
					}
				}
				
				
			}catch(Exception ex){
				PosConfig.PRITNER_ENABLED = false;
				throw new Exception("Invalid Printers JSon Array. Ex: " + ex.toString());
			}
			
		}
		
		if(PosConfig.PRITNER_ENABLED){
			// A stored template is used only when printing is on and it is non-empty; otherwise
			// the built-in receipt layout below applies.
			if(_printerTemplate != null && _printerTemplate != "" && !_printerTemplate.isEmpty()){
				
				PosConfig.PRINTER_TEMPLATE = _printerTemplate;
				
			}
			else{
				
				PosConfig.PRINTER_TEMPLATE = "Receipt #: #INVOICENUMBER# #BR#Date     : #DATE# #TIME# #BR#POS \t  : #CPU#  #BR#Cashier  : #CASHIER#  #BR##BR#<ITEMS><CARD>Card:          #CARD# #BR#</CARD>#QTY# #NAME# #ITEM_SUBTOTAL#</ITEMS>#BR#SubTotal:              #$# #SUBTOTAL# #BR#_____________________________ #BR#TAX:                   #$# #TAX# #BR#Disccount:           #$# #AMTDISCCOUNT# #BR#Total:                 #$# #TOTAL# #BR#_____________________________ #BR#<PAYMENT>Payment:            #PAYMODENAME# #BR#Paid:                  #$# #PAID# #BR#Change:              #$# #CHANGE# #BR#<CREDITCARD>#BR##CARDTYPE#      #CARDNUMBER# #BR#I Agree to pay above total amount,  #BR#according to card issuer agreement. #BR##BR#Signature: _______________________ #BR#</CREDITCARD>     _ _ _ _ _ _ _ _ _ _ #BR#</PAYMENT>Thanks for your Visit !!! #BR##BR##BR##BR#";
				
			}
		}
		
		// The log level is required and must parse as an integer, e.g. "4".
		if(_logLevel == ""){
			throw new Exception("Empty Log Level value.");
		}
		else{
			try{
				
				PosConfig.LOG_LEVEL = Integer.parseInt(_logLevel);
			}
			catch(Exception e){
				throw new Exception("Invalid Log Level. Can Not Convert to Int Value: " + _logLevel);
			}
			
		}
		
		// The second screen turns on only when ENABLED is "true" and IP and port are not both
		// empty. In that case a port that does not parse fails the load.
		PosConfig.SECONDSCREEN_ENABLED = false;
		if(_secondScreenEnabled != null && _secondScreenEnabled.toLowerCase().equals("true")){
			//check ip
			if("".equals(_secondScreenIP) && "".equals(_secondScreenPort)){
				
			}
			else{
				try{
					
					PosConfig.SECONDSCREEN_PORT = Integer.parseInt(_secondScreenPort);
					PosConfig.SECONDSCREEN_ENABLED = true;
					PosConfig.SECONDSCREEN_IP = _secondScreenIP;
				}
				catch(Exception e){
					throw new Exception("Invalid Second Screen PORT. Can Not Convert to Int Value: " + _secondScreenPort);
				}
			}
		}
		
		//CRM
		
		try{
			if(_CRMEnabled != null && _CRMEnabled.toLowerCase().equals("true")){
				
				if(_CRMHost != null && _CRMHash != null){
					
					PosConfig.CRM_HOST = "https://" + _CRMHost + "/pos/" +  _CRMHash + "/" +  PosConfig.STOREID + "/";
					
					PosConfig.CRM_ENABLED = true;
				}
				else{
					
					PosConfig.CRM_ENABLED = false;
					throw new Exception("Missing Parameters to Initializing CRM Module.");
				}
			}
			else{
				PosConfig.CRM_ENABLED = false;
			}
			
		}
		catch(Exception e){
			PosConfig.CRM_ENABLED = false;
		}
		//OPB
		try{
			if(_OPB_Host != null && !_OPB_Host.isEmpty()){
				PosConfig.OPB_HOST="http://" + _OPB_Host + "/";
			}
			
		}
		catch(Exception e){
			PosConfig.OPB_HOST="";
		}
		
		//CREDIT CARD
		if(_CCEnabled != null && _CCEnabled.toLowerCase().equals("true")){
			if(_CCAuthorizer != null && _CCAuthorizer.toLowerCase().equals("trancloud")){
				if(_ccDeviceType == null || _ccDeviceIP == null || _ccDevicePort == null){
					PosConfig.CREDITCARD_ENABLED = false;
					throw new Exception("Missing Parameters to Initializing Credit Card.");
				}
				else{
					
					PosConfig.CREDITCARD_ENABLED = true;
					PosConfig.CREDITCARD_AUTHORIZER = _CCAuthorizer;
					
					
					PosConfig.CREDITCARD_DEVICEIP = _ccDeviceIP;
					PosConfig.CREDITCARD_DEVICEPORT = _ccDevicePort;
					PosConfig.CREDITCARD_DEVICETYPE = _ccDeviceType;
					// TRANDEVICEID is not required and is copied even when null.
					PosConfig.CREDITCARD_TRANSDEVICEID = _ccTranDeviceId;
				
					
				}
			}else{
				if(_CCUrl == null || _CCMerchantID == null 
						|| _CCMerchantID == null || _CCPassword == null || _CCTerminalID == null
						|| _CCAuthorizer == null){
					PosConfig.CREDITCARD_ENABLED = false;
					throw new Exception("Missing Parameters to Initializing Credit Card.");
				}
				else{
					
					PosConfig.CREDITCARD_ENABLED = true;
					
					PosConfig.CREDITCARD_IPADDRESS = _CCUrl;
					PosConfig.CREDITCARD_MERCHANTID = _CCMerchantID;
					PosConfig.CREDITCARD_PASSWORD = _CCPassword;
					PosConfig.CREDITCARD_TERMINALID = _CCTerminalID;
					
					PosConfig.CREDITCARD_AUTHORIZER = _CCAuthorizer;
					// An absent port defaults to 9000; a present but non-numeric one fails the
					// load.
					if(_CCPort == null){
						PosConfig.CREDITCARD_PORT = 9000;
					}
					else{
						try{
							PosConfig.CREDITCARD_PORT = Integer.parseInt(_CCPort);
						}
						catch(Exception e){
							throw new Exception("Can Not Convert Credit Card Port ( " + _CCPort + " ) to Integer. Ex: " + e.getMessage());
						}
					}
					
				}
			}
			
		}
		else{
			PosConfig.CREDITCARD_ENABLED = false;
		}
		
		// The printer manager is switched on by a non-empty URL alone.
		if(_PrinterManagerUrl == null || _PrinterManagerUrl.isEmpty()){
			PosConfig.PRINTER_DCS_PRITNER_MANAGER = false;
		}
		else{
			PosConfig.PRINTER_DCS_PRITNER_MANAGER = true;
			PosConfig.PRINTER_DCS_PRITNER_MANAGER_URL = _PrinterManagerUrl;
		}
		
		// An absent or empty symbol keeps the previous CURRENCY_SYMBOL.
		if(_currency_symbol != null && !_currency_symbol.isEmpty()){
			
			PosConfig.CURRENCY_SYMBOL = _currency_symbol;
			
		}
		
		// The orientation starts at 0 and only 0, 1 or 8 replace it, so "2" or "abc" leave it at
		// 0.
		PosConfig.ORIENTATION = 0;
		
		if(_orientation != null){
			
			try{
				
				int aux = Integer.parseInt(_orientation);
				
				if(aux == 0 || aux == 8 || aux == 1){
					
					PosConfig.ORIENTATION = aux;
					
				}
				
			}
			catch(Exception e){
				//Do nothing;
			}
			
		}
		
		//TPI:
		
		PosConfig.glb_tpiConfig = new TPIConfig();
		// A new TPIConfig replaces the previous one on every call, so TPI stays off unless all
		// five values below are present and non-empty.
		PosConfig.glb_tpiConfig.enabled = false; 

		try{
			
			if(_TPI_IP == null){
				
			}
			else{
				
				if(_TPI_IP.equals("") || _TPI_Port == null || _TPI_Port.equals("") 
						|| _TPI_Secure == null || _TPI_Secure.equals("")
						|| _TPI_User == null || _TPI_User.equals("")
						|| _TPI_Hash == null || _TPI_Hash.equals("")){
					
				}
				else{
					
					// SECURE equal to "true" or "1" after trimming and lowercasing selects SSL,
					// and the same flag is passed on when the URL is formatted.
					if(_TPI_Secure.toLowerCase().trim().equals("true") || _TPI_Secure.toLowerCase().trim().equals("1")){
						
						PosConfig.glb_tpiConfig.useSSL = true;
						
					}
					else{
						
						PosConfig.glb_tpiConfig.useSSL = false;
						
					}
					
					PosConfig.glb_tpiConfig.url = DcsSacoaUtils.formatServerUrl(_TPI_IP, _TPI_Port, PosConfig.glb_tpiConfig.useSSL);
					PosConfig.glb_tpiConfig.user = _TPI_User;
					PosConfig.glb_tpiConfig.hash = _TPI_Hash;
					
					PosConfig.glb_tpiConfig.enabled = true;
					
				}
				
			}
			
		}
		catch(Exception e){
			
			// Any failure while building the TPI settings only leaves TPI off; it never fails the
			// load.
			PosConfig.glb_tpiConfig.enabled = false;
			
		}
		
		// A bad payment timeout is only logged and the previous value kept; an absent or empty one
		// also keeps it.
		if(_paymentTimeout != null && !_paymentTimeout.isEmpty()){
			
			try{
				PosConfig.PAYMENT_TIMEOUT = Integer.parseInt(_paymentTimeout);
			}
			catch(Exception ex){
				Log.e("_paymentTimeout", "Ex: " + ex.getMessage());
			}
			
		}
		
		try{
			// Invoice parts are copied whenever they are not null, empty strings included, so an
			// empty value clears the previous one while null keeps it.
			if(_invoicePrefix != null){
				PosConfig.INVOICE_PREFIX = _invoicePrefix;
			}
			
			if(_invoiceSufix != null){
				PosConfig.INVOICE_SUFIX = _invoiceSufix;
			}
			
			if(_invoiceSeparator != null){
				PosConfig.INVOICE_SEPARATOR = _invoiceSeparator;
			}
		}
		catch(Exception ex){
			Log.e("invoiceDetails", "Ex: " + ex.getMessage());
		}
	}
}
