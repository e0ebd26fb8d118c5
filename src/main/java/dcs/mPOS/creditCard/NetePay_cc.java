/*
 * Runs card payments through the client library's ClientActivity. Each operation builds an XML
 * TStream request and runs it on a PaymentAsyncTask, whose doInBackground calls
 * clientActivity.processTransaction and parses the XML reply with org.json into an authResponse.
 * Results go from the task's onPostExecute to the task's own listener or to the outer
 * onAuthorizationArrive, and from there to the DcsAuthorizationListener set through
 * SetDcsAuthorizationListener. initReader must run startAuthorizer, which blocks on an init task
 * and sets authoizerReady, before processTransaction, which refuses to send anything until that
 * flag is true.
 */
package dcs.mPOS.creditCard;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.dsi.client.lib.ClientActivity;
import com.dsi.client.lib.XmlConstants;

import dcs.mPOS.class_folder.CCTransaction;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.DcsAuthorizationListener;
import dcs.mPOS.utils.MLog;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class NetePay_cc implements IAuthorizer {

	/**
	 * The first value is the secure device that processTransactionManual passes to its task; the
	 * second is used for init, swiped sales and voids, and is also written into the init XML.
	 */
	private static String SECURE_DEVICE_VOID = XmlConstants.XMLVAL_SECUREDEVICE_NONE;
	private static String SECURE_DEVICE = XmlConstants.XMLVAL_SECUREDEVICE_MT_SURESWIPEHID;
    /**
     * Holds the outcome text of the last startAuthorizer call; processTransaction sends it as the
     * failure response when the reader is not ready.
     */
    public  String status;

	public Context mContext;
	private boolean authoizerReady;
	private ClientActivity clientActivity;
    private MLog mLog;
    /**
     * Holds the raw reply of the last library call, written by doInBackground on the background
     * thread, or a message set in startAuthorizer's catch.
     */
    private String initReturn;
   
    /**
     * Holds the task for the current command; every operation replaces it, and closeAuthorizer
     * cancels and clears it.
     */
    private PaymentAsyncTask pmTask;

    private Activity mActivity;
    private CCTransaction transInfo;

    /**
     * Touches no library state; authoizerReady starts false so processTransaction fails until
     * startAuthorizer succeeds. initReader and voidSaleByRecordNo take no argument and use the
     * transInfo stored here.
     */
    public NetePay_cc(Activity parentActivity, CCTransaction tranInfo){
        this.mActivity = parentActivity;
        this.transInfo = tranInfo;
        this.authoizerReady = false;
        this.transInfo = tranInfo;
    }

    
    public DcsAuthorizationListener mListener;
	@Override
	public void SetDcsAuthorizationListener(DcsAuthorizationListener eventListener) {
		this.mListener = eventListener;		
	}	
	
	@Override
	public void onAuthorizationArrive(Boolean isAuthorized, String response) 
	{
		// With no listener set, the result is dropped.
		if (this.mListener != null) 
		{			
			this.mListener.onResponseArrive(isAuthorized, response);		
		}
	}



    @Override
    public void initReader() {
      // The order is required: startAuthorizer blocks until the init command finishes and sets
      // authoizerReady, which processTransaction then checks.
      startAuthorizer();
      processTransaction(this.transInfo);
    }

    @Override
    public void processTransaction(CCTransaction transInfo) {
        if(!this.authoizerReady){
            // The response is the status text, for example "NetEpay Authorizator Initialization
            // Failed", or null if startAuthorizer never ran.
            onAuthorizationArrive(false, this.status);
            return;
        }

        String xml=getXmlTransaction(transInfo);
        // getXmlTransaction returns "" when readerType is neither 0 nor 1, so an unknown reader is
        // reported as "Error Generating Request" and no task starts.
        if(xml==null || xml.equals("")){
            onAuthorizationArrive(false,"Error Generating Request");
            return;
        }
        pmTask=new PaymentAsyncTask(SECURE_DEVICE, xml);


        // The task's listener forwards to the outer onAuthorizationArrive, which passes the result
        // to the caller's listener.
        pmTask.SetDcsAuthorizationListener(new DcsAuthorizationListener() {
            @Override
            public void onResponseArrive(Boolean isAuthorized, String response) {
               onAuthorizationArrive(isAuthorized,response);
            }
        });
        // Only the third parameter is read by doInBackground; "commit" selects parseResponse, so
        // the sale succeeds only when CmdStatus is "Approved".
        pmTask.execute(SECURE_DEVICE,null,"commit");
    }

    @Override
    public void processTransactionManual(CCTransaction transInfo) {
        // The library prompts for the card (SecureDevice NONE, AcctNo Prompt) with its own dialog.
        this.clientActivity = ClientActivity.getInstance(this.mActivity);
        // The four format arguments fill manualFmt's %s slots in order: operator, invoice, ref and
        // amount. Locale.US gives, for example, 12.5 as "12.50". This path gets its own
        // ClientActivity and does not check authoizerReady.
        pmTask=new PaymentAsyncTask(SECURE_DEVICE_VOID, String.format(manualFmt(), transInfo.operatorID, transInfo.invoiceNro, transInfo.refNro, String.format(Locale.US, "%.2f", transInfo.amount)));
        pmTask.SetDcsAuthorizationListener(new DcsAuthorizationListener() {
            @Override
            public void onResponseArrive(Boolean isAuthorized, String response) {
                onAuthorizationArrive(isAuthorized,response);
            }
        });
        pmTask.execute(SECURE_DEVICE_VOID,null,"commit");
    }

    @Override
    public void closeAuthorizer() {
        // Finishes the library activity and kills the library before cancelling the task.
        // cancel(true) interrupts a running doInBackground and leads onCancelled to call killLib
        // again. This method expects clientActivity and pmTask to have been set by an earlier
        // operation.
        this.clientActivity.finish();
        this.clientActivity.killLib();
        pmTask.cancel(true);

        pmTask=null;
    }

    @Override
    public boolean isAuthorizerReady() {
        return this.authoizerReady;
    }


    @Override
    public void creditVoidSaleByRecordNro() throws Exception {

    }

    @Override
    public void VoiceAuth(String fullManualEntryCardForm) throws Exception {

    }

    @Override
    public void debitSale() throws Exception {

    }

    @Override
    public void debitReturn() throws Exception {

    }

    @Override
    public void adminBatchClose() throws Exception {

    }

    @Override
    public void adminBatchSummary() throws Exception {

    }

    @Override
    public void voidSaleByRecordNo() {
        // Voids the sale named by the stored transInfo's recordNo. The reply goes through
        // parseResponse, so success means CmdStatus "Approved". Like the manual path, it does not
        // check authoizerReady.
        this.clientActivity = null;
        this.clientActivity = ClientActivity.getInstance(this.mActivity);
        Log.d("NetEpay Authorizator","init called");
        String xmlcmd=getVoidSaleByRecordNo(transInfo);
        pmTask= new PaymentAsyncTask(SECURE_DEVICE, xmlcmd);
        pmTask.SetDcsAuthorizationListener(new DcsAuthorizationListener() {
            @Override
            public void onResponseArrive(Boolean isAuthorized, String response) {
                onAuthorizationArrive(isAuthorized,response);
            }
        });
        pmTask.execute(SECURE_DEVICE,null,"commit");
    }

	
	/******  Lib Interface ********/
     public void startAuthorizer() {
        try {
            // Runs on the caller's thread and blocks it until the init command completes.
            this.clientActivity=ClientActivity.getInstance(this.mActivity);
            Log.d("NetEpay Authorizator","init called");
            this.authoizerReady=false;
            // The init task has no listener of its own, so once onPostExecute runs, its result
            // also reaches the outer listener, with the response "init" or an error text.
            pmTask= new PaymentAsyncTask(SECURE_DEVICE, getinitXml());
            // "init" as the third parameter makes doInBackground use parseInitResponse.
            pmTask.execute(SECURE_DEVICE,null,"init");
            // wait until the background task has run the init command; ready only if it succeeded
            this.authoizerReady=pmTask.get().success;

            // The status text is kept for processTransaction to report if the reader is not ready.
            this.status=this.authoizerReady ? "NetEpay Authorizator Initialization Success" : "NetEpay Authorizator Initialization Failed";


        }
        catch (Exception ex){
            // Reached when getInstance fails or when get() is interrupted or the task throws; the
            // reader stays not ready.
            Log.e("NetEpay Authorizator", "init interrupted");
            this.initReturn = "Initialization Interrupted";
            this.status="NetEpay Authorizator Initialization Interrupted. Ex: " +  ex.getMessage();
            this.authoizerReady=false;
        }
    }
	
	
	/********************* Async task *************************/
	class PaymentAsyncTask extends AsyncTask<String, String, authResponse> {

        /**
         * Only the UNIMAGII value is rejected in doInBackground; any other value is not read
         * again, since the device is named inside xmlCommand.
         */
        String secureDevice;
        String xmlCommand;

        public PaymentAsyncTask(String secureDevice, String xmlCommand) {

            this.secureDevice = secureDevice;
            this.xmlCommand = xmlCommand;

        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after cancel(true) and shares the outer clientActivity.
            clientActivity.killLib();
        }

        /**
         * The task keeps its own listener; without one (the init task) results go to the outer
         * instance's listener.
         */
        private DcsAuthorizationListener mListener;

        /**
         * The outer operations set this before execute; the init task leaves it null.
         */
        public void SetDcsAuthorizationListener(DcsAuthorizationListener eventListener) {
            this.mListener = eventListener;
        }

        public void onAuthorizationArrive(Boolean isAuthorized, String response)
        {
            if (this.mListener != null)
            {
                this.mListener.onResponseArrive(isAuthorized, response);
            }
            else NetePay_cc.this.onAuthorizationArrive(isAuthorized, response);
        }

        @Override
        protected authResponse doInBackground(String... params) {

            // The outer catch covers failures outside the library call. For example, a null reply
            // makes parseResponse throw on equals, and the user gets "Error Creating Authorizer".
            try {
                // The thread is renamed while the library runs, and the old name is restored on
                // both the success and the library-error paths.
                String oldName=Thread.currentThread().getName();
                Thread.currentThread().setName("netepayAuthorize");
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    Log.d("NetEpay Authorizator", "create lib  main thread, lib ready " + NetePay_cc.this.authoizerReady);
                } else {
                    Log.d("NetEpay Authorizator", "create lib NOT main thread, lib ready " + NetePay_cc.this.authoizerReady);
                }

                // This reads the device given to the constructor, not params[0].
                if (secureDevice.equals(XmlConstants.XMLVAL_SECUREDEVICE_UNIMAGII))
                    return new authResponse(false,"UNIMAGII Reader NOT Supported");


                Log.d("LIB",xmlCommand);
                // The manual entry dialog runs the message loop of this thread until the card is entered.
                if (Looper.myLooper() == null) Looper.prepare();
                try {
                    // This is a blocking library call. Its reply is stored in the shared
                    // initReturn field, which startAuthorizer also writes.
                    initReturn = clientActivity.processTransaction(xmlCommand, null, "Yipee");
                }
                catch (Exception ex){
                    Log.d("NetEpay Authorizator","Error during initReturn.  " + ex.getMessage());
                    Thread.currentThread().setName(oldName);
                    return new authResponse(false,"Error Calling Library. Ex: " + ex.getMessage());
                }
                Thread.currentThread().setName(oldName);
                // The third parameter picks the parser: "init" goes to parseInitResponse, and
                // anything else, including "commit", goes to parseResponse. With fewer than three
                // parameters, the index error falls to the outer catch.
                if(params[2]!=null &&  params[2].equals("init")) {
                   return parseInitResponse(initReturn);
                }
                else{
                    return parseResponse(initReturn);
                }
            }
            catch (Exception ex){
                return new authResponse(false,"Error Creating Authorizer. Ex: " + ex.getMessage());
            }
        }


		@Override
		protected void onPostExecute(authResponse result) {
			super.onPostExecute(result);
            Log.d("NetEpay Authorizator","Librarian post execute: " + result.success);
			Log.d("NetEpay Authorizator","Post execute: " + result.response);
			onAuthorizationArrive(result.success,result.response);
			
		}
	}



     /**
      * Pairs a success flag with a response text, which is "init", an error message, or the JSON
      * text of a flattened transaction reply.
      */
     class authResponse{
        public boolean success;
        public String response;

        public authResponse(boolean success, String response){
          this.success=success;
          this.response=response;
        }
    }


    /**
     * Converts the XML reply to JSON and reads RStream.CmdResponse.CmdStatus. For example,
     * <RStream><CmdResponse><CmdStatus>Success</CmdStatus></CmdResponse></RStream> gives (true,
     * "init"). Any other status gives (false, "init"), and a missing element gives an error text
     * that holds the JSON.
     */
    private authResponse parseInitResponse(String response) {
        String xmlResponse = response;
        JSONObject jsonObj;
        try {
            jsonObj = XML.toJSONObject(xmlResponse);
        }
        catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            String er="Init Response Is not a Valid XML, Error: " + e.getMessage() + " Response: " + xmlResponse;
            return new authResponse(false,er);
        }
        try {
            JSONObject jsonmsg = jsonObj.getJSONObject("RStream");
            JSONObject response1 = jsonmsg.getJSONObject("CmdResponse");
            response = response1.getString("CmdStatus");
            if (response.equals("Success")) {
                return new authResponse(true,"init");
            } else {
              return new authResponse(false,"init");
            }

        } catch (Exception e) {
            Log.e("JSON exception", e.getMessage());
            String er= "Error converting Json Response, Error: " + e.getMessage() + " JSON: " + jsonObj.toString();
            return new authResponse(false,er);
        }

    }


    /**
     * Two literal replies are checked before any XML parsing: "init" maps to (true, "init") and
     * "failure" maps to (false, "init"). Any other reply is flattened by convertJsonResponse.
     */
    private authResponse parseResponse(String response){

        if(response.equals("init")) {
            return new authResponse(true,"init");
        }
        if(response.equals("failure")) {
            return new authResponse(false,"init");
        }

        JSONObject jsonObj;
        String xmlResponse = response;
        try {
            jsonObj = XML.toJSONObject(xmlResponse);
        }
        catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            String er="Response Is not a Valid XML, Error: " + e.getMessage() + " Response: " + xmlResponse;
            return new authResponse(false,er);
        }
        try {
            JSONObject transObj = convertJsonResponse(jsonObj);

            response = transObj.getString("CmdStatus");
            // Only "Approved" counts as success. The flattened JSON is returned on a decline too,
            // so the listener still gets the transaction fields; for an "Error" status it gets
            // only the CmdResponse fields.
            if (response.equals("Approved")) {
                return new authResponse(true,transObj.toString());
            } else {
                return new authResponse(false,transObj.toString());
            }
        } catch (Exception e) {
            Log.e("JSON exception", e.getMessage());
            String er= "Error converting Json Response, Error: " + e.getMessage() + " JSON: " + jsonObj.toString();
            return new authResponse(false,er);
        }

    }

    /**
     * Merges RStream's CmdResponse and TranResponse.Amount into TranResponse and changes the
     * parsed object in place. For example, CmdResponse{CmdStatus:Approved} and
     * TranResponse{Amount{Purchase:5}} give TranResponse{CmdStatus:"Approved", Purchase:5.0}. Any
     * missing object or non-numeric amount is rethrown with an "Error: " prefix.
     */
    public JSONObject convertJsonResponse(JSONObject json) throws Exception {
        try {
            JSONObject level1 = json.getJSONObject("RStream");
            JSONObject cmdresponse = level1.getJSONObject("CmdResponse");
            String cmdStatus= cmdresponse.getString("CmdStatus");
            if (cmdStatus.equals("Error")) {
                return cmdresponse;
            }

            // Replies other than "Error" must carry a TranResponse that holds an Amount object, or
            // the lookup throws.
            JSONObject tranresponse = level1.getJSONObject("TranResponse");
            JSONObject amount = tranresponse.getJSONObject("Amount");
            // flatten the command response and the amounts into the transaction response
            tranresponse.remove("Amount");

            Iterator<String> cmdResponseIterator = cmdresponse.keys();
            Iterator<String> amountIterator = amount.keys();
            String key;
            while(cmdResponseIterator.hasNext()) {
                key = cmdResponseIterator.next();

                // CmdResponse values are copied as strings and replace any TranResponse key of the
                // same name.
                tranresponse.put(key,cmdresponse.getString(key));
            }

            while(amountIterator.hasNext()) {
                key = amountIterator.next();
                // Amount values are copied as doubles after the CmdResponse fields, so an amount
                // key wins over a command key of the same name.
                tranresponse.put(key, amount.getDouble(key));
            }

            return tranresponse;
        }
        catch (Exception e){
            throw new Exception("Error: " + e.getMessage());
        }
    }

    private String getinitXml(){
		// The SecureDeviceInit admin command is built from PosConfig. It always names
		// SECURE_DEVICE, whatever transInfo.readerType says.
		String cmd = "<?xml version=\"1.0\"?><TStream><Admin>"+
				"<IpPort>"+ PosConfig.CREDITCARD_PORT+"</IpPort>" +
				"<IpAddress>"+PosConfig.CREDITCARD_IPADDRESS+" </IpAddress>" +
				"<MerchantID>"+PosConfig.CREDITCARD_MERCHANTID+" </MerchantID>" +
				"<TerminalID>"+PosConfig.CREDITCARD_TERMINALID+" </TerminalID>" +
				"<TranCode>SecureDeviceInit</TranCode>    <PadType>None</PadType>" +
				"<TranType>Setup</TranType>    <SecureDevice>" + SECURE_DEVICE + "</SecureDevice>    <ComPort>1</ComPort>" +
				"</Admin></TStream>";
		return cmd;
	}

	/**
	 * TranCode comes from the sign of the amount and SecureDevice from readerType. For example, an
	 * amount of -4.5 gives TranCode "Return" and Purchase "-4.50". If getSource throws, the empty
	 * catch leaves retval as "".
	 */
	private String getXmlTransaction(CCTransaction transInfo) {
		String retval="";
		try{
			double amount = transInfo.amount;

			// Locale.US forces a dot as the decimal separator whatever the device locale is.
			// Examples: 5 gives "5.00" and 3.1 gives "3.10".
			String amt =String.format(Locale.US, "%.2f", amount);
			retval ="<?xml version=\"1.0\"?><TStream><Transaction>"
                    +"<IpAddress>"+PosConfig.CREDITCARD_IPADDRESS+"</IpAddress>"
                    +"<MerchantID>"+PosConfig.CREDITCARD_MERCHANTID+"</MerchantID> "
                    + "<Account><AcctNo>SecureDevice</AcctNo></Account><OperatorID>"+transInfo.operatorID+"</OperatorID>"
                    + "<TranType>"+"Credit"+"</TranType>"
                    + "<CardType>"+"VISA"+"</CardType>"
                    + "<TranCode>"+getTransCode(transInfo.amount)+"</TranCode>"
                    + "<SecureDevice>"+getSource(transInfo.readerType)+"</SecureDevice>"
                    + "<ComPort>"+"1"+"</ComPort>"
					+ "<OperatorID>"+transInfo.operatorID+"</OperatorID>"
                    + "<InvoiceNo>"+transInfo.invoiceNro+"</InvoiceNo>"
					+ "<RefNo>"+transInfo.refNro+"</RefNo>"
					+ "<PartialAuth>" + "Allow" + "</PartialAuth>"
                    + "<Amount><Purchase>"+amt+"</Purchase></Amount>"
                    + "<UserTraceData>"+"mPos"+"</UserTraceData>"
                    + "</Transaction></TStream>";
            Log.d("Lib",retval);
		}
		catch (Exception ex){
		}
		return retval;
	}


    /**
     * Unlike a sale, this request adds IpPort, takes TerminalID from laneID and names the sale by
     * RecordNo. It also returns "" when getSource throws.
     */
    private String getVoidSaleByRecordNo(CCTransaction transInfo) {
        String retval="";
        try{
            double amount = transInfo.amount;

            String amt =String.format(Locale.US, "%.2f", amount);
            retval ="<?xml version=\"1.0\"?>"
                    + "<TStream>"
                    + "<Transaction><IpAddress>"+PosConfig.CREDITCARD_IPADDRESS+"</IpAddress><IpPort>" + PosConfig.CREDITCARD_PORT+"</IpPort><MerchantID>" + PosConfig.CREDITCARD_MERCHANTID + "</MerchantID>"
                    + "<TerminalID>"+ transInfo.laneID +"</TerminalID>"
                    + "<OperatorID>" + transInfo.operatorID + "</OperatorID>"
                    + "<TranType>Credit</TranType>"
                    + "<CardType>VISA</CardType><TranCode>VoidSaleByRecordNo</TranCode>"
                    + "<SecureDevice>" + getSource(transInfo.readerType) + "</SecureDevice>"
                    + "<ComPort>" + "1" + "</ComPort>"
                    + "<InvoiceNo>" + transInfo.invoiceNro + "</InvoiceNo>"
                    + "<RefNo>" + transInfo.refNro + "</RefNo>"
                    // The void holds no cardholder, last four, sequence, terminal name, shift or
                    // signature: those stay empty, and the library sends no empty field.
                    + "<CardholderID></CardholderID>"
                    + "<LastFourCheck></LastFourCheck>"
                    + "<RecordNo>" + transInfo.recordNo + "</RecordNo>"
                    +"<Account><AcctNo>SecureDevice</AcctNo></Account>"
                    + "<Amount><Purchase>" + amt + "</Purchase></Amount>"
                    + "<SequenceNo></SequenceNo>"
                    + "<TerminalName></TerminalName>"
                    + "<ShiftID></ShiftID>"
                    + "<Signature></Signature></Transaction> </TStream>";

        }
        catch (Exception ex){
        }
        return retval;
    }


    private String manualFmt(){
		// Builds a String.format template, not finished XML. Its four %s slots are filled in order
		// with operator, invoice, ref and amount, and SecureDevice NONE and AcctNo Prompt are
		// fixed.
		String manual="<TStream><Transaction><IpAddress>"+PosConfig.CREDITCARD_IPADDRESS+"</IpAddress>" +
				"<ComPort>1</ComPort>" +
				"<SecureDevice>NONE</SecureDevice><MerchantID>"+PosConfig.CREDITCARD_MERCHANTID+"</MerchantID>" +
				"<OperatorID>%s</OperatorID>" +
				"<TranType>Credit</TranType>" +
				"<CardType>VISA</CardType>" +
				"<TranCode>Sale</TranCode>" +
				"<InvoiceNo>%s</InvoiceNo>" +
				"<RefNo>%s</RefNo>" +
				"<PartialAuth>Allow</PartialAuth>" +
				"<Account><AcctNo>Prompt</AcctNo></Account>" +
				"<Amount><Purchase>%s</Purchase></Amount>" +
				"</Transaction></TStream>";


		return manual;
	}


    /**
     * Reader type 0 maps to the SyviVia SureSwipe HID device and 1 maps to no secure device. Any
     * other value throws, and the request builders catch that and return "".
     */
    private String getSource(int typeID) throws Exception {
        switch(typeID)
        {
            case 0:
                return XmlConstants.XMLVAL_SECUREDEVICE_MT_SURESWIPEHID;
            case 1:
                return XmlConstants.XMLVAL_SECUREDEVICE_NONE;
            default:throw new Exception("Invalid or Unknow Source ID");
        }
    }

    private String getTransCode(double amt) {

        // Only a strictly positive amount is a sale; for example, 0 or -2.5 gives "Return".
        if(amt>0) return "Sale";
        else
            return "Return";

    }
}
