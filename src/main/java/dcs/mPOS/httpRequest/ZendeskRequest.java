/*
 * Files a support request from the device in three steps on a background thread. First the current
 * log file is uploaded as a chunked binary POST, and the upload token is read from the JSON reply.
 * Then a JSON body naming that token as an attachment is built and POSTed to the request URL. Both
 * POSTs carry the same Basic authorization header, and each is accepted only on HTTP 201 with a
 * non-empty body. A failure in any step is caught, its message kept in status, and reported on the
 * UI thread through the GetResultListener as a failed result; success is reported with a null
 * message.
 */
package dcs.mPOS.httpRequest;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Base64;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.eventListeners.GetResultListener;
import dcs.mPOS.utils.DcsSacoaUtils;
import dcs.mPOS.utils.MLog;

import java.io.FileInputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZendeskRequest extends AsyncTask<Void,Void,String> {

    /**
     * Caller-supplied description text; getRequest appends a store and device footer to a copy of
     * it before it goes into the body.
     */
    private String detail;
    /**
     * Set by doInBackground when either step fails, and read by onPostExecute, which AsyncTask
     * runs on the UI thread after the background step has finished.
     */
    private Boolean errorFound = false;
    /**
     * Holds the caught exception's message, which is shown after "Error: " when errorFound is set.
     */
    private String status;
    private GetResultListener mListener;
    private Context mContext;
    /**
     * Captured once at construction, so the uploaded file name and the comment body carry the same
     * day; the format gives day, abbreviated month name and four-digit year.
     */
    private String dateFormatted;

    public ZendeskRequest(String details, Context mContext)  {
        this.detail = details ;
        this.mContext = mContext;
        Time curTime = new Time();
        curTime.setToNow();
        dateFormatted =  curTime.format("%d-%b-%Y");
    }

    /**
     * Set this before execute to receive a result; with no listener set, onResultArrive drops the
     * result.
     */
    public void setResultListener(GetResultListener eventListener){
        this.mListener = eventListener;
    }

    /**
     * Passes the message and success flag on to the listener; the message is null on success.
     */
    public void  onResultArrive(String result,Boolean success){
        if (mListener != null){
            mListener.onCommitFinish(result,success);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // The upload must come first because its token is needed to build the body; a failure in
        // either call returns null before anything is posted.
        JSONObject req = new JSONObject();
        try {
            String logFiletoken = this.submitFile();
            req = getRequest(this.detail,logFiletoken);
        }catch (Exception e ){
            status = e.getMessage();
            this.errorFound = true;
            return null;
        }

        String result;
        try{
            // The returned server text only marks success here; onPostExecute reports success with
            // a null message, not with this body.
            result = this.sendRequest(req);
            return result;
        }catch (Exception e){
            status = e.getMessage();
            this.errorFound = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (this.errorFound){
            onResultArrive("Error: " + status,false);
            return;
        }

        try{
            onResultArrive(null,true);
        }
        catch (Exception e){
            onResultArrive("Ex: " + e.getMessage(),false);
            return;
        }
    }

    /**
     * POSTs the JSON body with connect and read timeouts both set to CONNECTION_TIMEOUT, and
     * returns the raw reply text only on status 201 with a non-empty body; timeouts and other
     * errors are rethrown with a message naming the URL.
     */
    public String sendRequest(JSONObject jsonRequest) throws Exception{
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters,  PosConfig.CONNECTION_TIMEOUT);
        HttpContext mWContext = new BasicHttpContext();
        HttpClient webService = new DefaultHttpClient(httpParameters);
        HttpResponse response;
        String result;
        try {
            HttpPost httpRequest = new HttpPost(PosConfig.ZENDESK_URL);
            httpRequest.setHeader("Authorization", getB64Auth("support@mail.example", "ZENDESK_PASSWORD"));
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-Type", "application/json");
            httpRequest.setHeader("RETURNTRANSFER", "1");
            httpRequest.setHeader("SSL_VERIFYHOST", "0");
            httpRequest.setHeader("SSL_VERIFYPEER", "0");
            httpRequest.setHeader("FOLLOWLOCATION", "false");
            httpRequest.setEntity(new StringEntity(jsonRequest.toString()));
            response = webService.execute(httpRequest, mWContext);
            HttpEntity entity = response.getEntity();
            // The body is read here, inside the try, because the finally below shuts the
            // connection manager down, after which the content could no longer be read.
            result = DcsSacoaUtils.getASCIIContentFromEntity(entity);
        } catch (ConnectTimeoutException reqEx) {
            throw new Exception("Connection TimeOut Connecting to " +  PosConfig.ZENDESK_URL+ " Ex: " + reqEx.getMessage()+" ");
        } catch (SocketTimeoutException ackEx) {
            throw new Exception("Connection TimeOut on Server Response. " + PosConfig.ZENDESK_URL+ "(" + PosConfig.CONNECTION_TIMEOUT + ") Ex: " + ackEx.getMessage()+" ");
        } catch (Exception e) {
            throw new Exception("Could not get Message from Server: " + e.getMessage());
        } finally {
            webService.getConnectionManager().shutdown();
        }
        try {
            // response is always set when this runs, because every failure in the try above
            // throws. Any status other than 201, including 200, counts as a failure, and the body
            // is kept in the message.
            if (response.getStatusLine().getStatusCode() != 201) {
                throw new Exception("Server Response With Error Code: " + response.getStatusLine().getStatusCode() + " Response: " + result);
            } else if (result == null || result.isEmpty()) {
                throw new Exception("Empty Response From Server.");
            } else {
                return  result;
            }
        } catch (Exception e) {
            // Wraps the error from either branch with the URL and the reply text, for the caller's
            // status.
            throw new Exception("Response Error: " + e.getMessage() + "\r\n"
                    + " Method: " + PosConfig.ZENDESK_URL + "\r\n" + " Response: " + result + "\r\n"
                    + " Request: " + result);
        }
    }

    /**
     * Streams the log file named by MLog as the upload body and returns the token from the reply;
     * the file stream is closed in finally whatever the outcome.
     */
    public String submitFile() throws Exception{
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters,  PosConfig.CONNECTION_TIMEOUT);
        HttpContext mWContext = new BasicHttpContext();
        HttpClient webService = new DefaultHttpClient(httpParameters);
        HttpResponse response;
        String result,fileName;
        FileInputStream logStream = null;
        try {
            MLog mLog =  new MLog(mContext,PosConfig.LOG_LEVEL,this.getClass().getSimpleName());
            logStream = new FileInputStream(mLog.getLogFile());
            // Length -1 marks the size as unknown, so with chunking set the file is sent without
            // first being read to measure it.
            InputStreamEntity reqEntity = new InputStreamEntity(logStream, -1);
            reqEntity.setContentType("binary/octet-stream");
            reqEntity.setChunked(true);

            //Get File Name:
            fileName = PosConfig.glb_Device.deviceName + "_log_" + dateFormatted + ".txt";
            // The file name is appended to the upload URL, so the global device name and
            // dateFormatted become part of the request path.
            HttpPost httpRequest = new HttpPost(PosConfig.ZENDESK_URL_UPLOAD + fileName);
            httpRequest.setHeader("Authorization", getB64Auth("support@mail.example", "ZENDESK_PASSWORD"));
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-Type", "application/binary");
            httpRequest.setHeader("RETURNTRANSFER", "1");
            httpRequest.setHeader("SSL_VERIFYHOST", "0");
            httpRequest.setHeader("SSL_VERIFYPEER", "0");
            httpRequest.setHeader("FOLLOWLOCATION", "false");
            httpRequest.setEntity(reqEntity);
            response = webService.execute(httpRequest, mWContext);
            HttpEntity entity = response.getEntity();
            result = DcsSacoaUtils.getASCIIContentFromEntity(entity);
        } catch (ConnectTimeoutException reqEx) {
            throw new Exception("Connection TimeOut Connecting to " +  PosConfig.ZENDESK_URL+ " Ex: " + reqEx.getMessage()+" ");
        } catch (SocketTimeoutException ackEx) {
            throw new Exception("Connection TimeOut on Server Response. " + PosConfig.ZENDESK_URL+ "(" + PosConfig.CONNECTION_TIMEOUT + ") Ex: " + ackEx.getMessage()+" ");
        } catch (Exception e) {
            throw new Exception("Could not get Message from Server: " + e.getMessage());
        } finally {
            // logStream stays null if MLog or the FileInputStream failed, so the close is skipped;
            // close errors are ignored so the connection manager shutdown still runs.
            if (logStream != null) {
                try { logStream.close(); } catch (Exception ignored) { }
            }
            webService.getConnectionManager().shutdown();
        }
        try {
            if (response.getStatusLine().getStatusCode() != 201) {
                throw new Exception("Server Response With Error Code: " + response.getStatusLine().getStatusCode() + " Response: " + result);
            }else if (result == null || result.isEmpty()) {
                throw new Exception("Empty Response From Server.");
            }else {
                // A 201 reply that lacks an upload token still fails, because getTokenFromResponse
                // throws and the catch below wraps the error.
                return  getTokenFromResponse(result);
            }
        } catch (Exception e) {
            throw new Exception("Response Error: " + e.getMessage() + "\r\n"
                    + " Method: " + PosConfig.ZENDESK_URL_UPLOAD + fileName + "\r\n" + " Response: " + result + "\r\n"
                    + " Request: " + result);
        }
    }

    /**
     * Builds {"ticket":{subject, priority "normal", description, requester{name,email},
     * comment{body, uploads:[token]}}}; any JSON error is rethrown with a prefix.
     */
    private JSONObject getRequest (String details, String logFiletoken) throws Exception {
        JSONObject mainRequest = new JSONObject();
        JSONArray uploads;
        try{
            JSONObject requester = new JSONObject();
            JSONObject ticket = new JSONObject();
            JSONObject comment = new JSONObject();
            // This reassigns only the local parameter, so the detail field keeps its text and a
            // second call would not add the footer twice.
            details = details + "\n \n  *** Store ID: " + PosConfig.STOREID + " Prefix: " + PosConfig.PREFIX + " mPos: " + PosConfig.glb_Device.deviceName + " ***";
            String description = " Phone: " + PosConfig.SUPPORT_PHONE + "\n" + "Store ID: " + PosConfig.STOREID + "\n" + "Description: \n " + details;
            requester.put("name",PosConfig.SUPPORT_NAME);
            requester.put("email",PosConfig.SUPPORT_EMAIL);
            ticket.put("subject","mPos Error @ " + PosConfig.STOREID +" (Prefix: " + PosConfig.PREFIX + " mPos: " + PosConfig.glb_Device.deviceName + ")");
            ticket.put("priority","normal");
            ticket.put("description",description);
            ticket.put("requester",requester);
            uploads = new JSONArray();

            // The uploads array holds only the one token from submitFile, which attaches the log
            // to the first comment.
            uploads.put(logFiletoken);
            comment.put("body", "Log File Attached  " + dateFormatted + " (store time)");
            comment.put("uploads", uploads);
            ticket.put("comment", comment);

            mainRequest.put("ticket",ticket);
        }catch (Exception e){
            throw new Exception( "Error Creating Json Request. Error: " + e.getMessage());
        }
        return mainRequest;
    }

    /**
     * Returns "Basic " plus Base64 of "login:pass"; for example, "a:b" gives "Basic YTpi". NO_WRAP
     * keeps the value on one header line, and the standard alphabet with '+' and '/' is used.
     */
    private String getB64Auth (String login, String pass) {
        String source= login+":"+pass;
        String ret="Basic "+ Base64.encodeToString(source.getBytes(),Base64.NO_WRAP);
        return ret;
    }

    /**
     * Expects {"upload":{"token":...}}; for {"upload":{"token":"abc"}} it returns "abc". A missing
     * key or an empty token throws, and invalid JSON throws from the JSONObject constructor.
     */
    private String getTokenFromResponse(String response) throws Exception {
        JSONObject resp =  new JSONObject(response);
        JSONObject details;
        String token;
        if (!resp.has("upload")){
            throw new Exception("Invalid Json: Missing Parameter upload");
        }

        details = resp.getJSONObject("upload");
        if (!details.has("token")){
            throw new Exception("Invalid Json: Missing Parameter token");
        }

        token = details.getString("token");
        if (token == null || token.isEmpty()){
            throw new Exception("No value for token parameter");
        }
        return token;
    }
}
