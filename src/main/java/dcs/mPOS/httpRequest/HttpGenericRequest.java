/*
 * Posts a JSON request to a full URL given by the caller and unwraps the same header/body reply
 * envelope that HttpDcsRequest handles. The payload is turned into text in the constructor.
 * execute or execute_jArray then opens a fresh client with PosConfig.CONNECTION_TIMEOUT, reads the
 * reply as text and shuts the client down before checking it. A status 200 reply whose
 * header.commandSuccess is true yields the body. Transport failures and every failed check are
 * thrown as an Exception naming the stage; failed checks also carry the URL, the raw response and
 * the request.
 */
package dcs.mPOS.httpRequest;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpGenericRequest {
	private String url;
	private String jObject;

	public HttpGenericRequest(String urlService, JSONObject jsonObj) {
		// Unlike HttpDcsRequest, no server prefix is added here, so urlService must be a complete
		// address.
		url = urlService;
		jObject = jsonObj.toString();
	}

	public HttpGenericRequest(String urlService, JSONArray jsonObj) {
		url = urlService;
		jObject = jsonObj.toString();
	}

	/**
	 * Returns the body as raw text rather than parsing it, which leaves its shape to the caller.
	 */
	public String execute() throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
		// The connect wait and each read wait are limited by the same timeout.
		HttpConnectionParams.setSoTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
		HttpContext mWContext = new BasicHttpContext();
		HttpClient webService = new DefaultHttpClient(httpParameters);
		HttpResponse response;
		String result;
		try {
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/json");
			httpRequest.setEntity(new StringEntity(jObject));
			// The whole entity is read inside this try, before finally shuts down the connection
			// manager.
			response = webService.execute(httpRequest, mWContext);
			HttpEntity entity = response.getEntity();
			result = DcsSacoaUtils.getASCIIContentFromEntity(entity);
		} catch (ConnectTimeoutException reqEx) {
			throw new Exception("Connection TimeOut Connecting to " + url
					+ " Ex: " + reqEx.getMessage() + " ");
		} catch (SocketTimeoutException ackEx) {
			throw new Exception("Connection TimeOut on Server Response. "
					+ url + "(" + PosConfig.CONNECTION_TIMEOUT + ")" + " Ex: " + ackEx.getMessage()
					+ " ");
		} catch (Exception e) {
			throw new Exception(
					"Could not get Message from Server: " + e.getMessage());
		} finally {
			webService.getConnectionManager().shutdown();
		}
		// The checks run in this order: status code, non-empty text, header and body keys, then
		// commandSuccess. The first check that fails throws, and the catch below prefixes
		// "Response Error:" and appends the URL, the raw response and the request.
		try {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception("Server Response With Error Code: "
						+ response.getStatusLine().getStatusCode()
						+ " Response: " + result);
			}
			if (result == null || result.length() == 0) {
				throw new Exception("Empty Response From Server.");
			}

			JSONObject main = new JSONObject(result);
			if (!main.has("header")) {
				throw new Exception("Could Not Find header Key.");
			}
			if (!main.has("body")) {
				throw new Exception("Could Not Find body Key.");
			}

			// The header value is parsed as a separate object from its text form.
			JSONObject header = new JSONObject(main.getString("header"));
			if (!header.has("commandSuccess")) {
				throw new Exception("Could Not Find commandSuccess Key.");
			}

			if (header.getBoolean("commandSuccess") == true) {
				if (main.getString("body") == null) {
					throw new Exception("Body key is Empty.");
				}
				return main.getString("body");
			} else {
				if (!header.has("errorDescription")) {
					throw new Exception("Could Not Find errorDescription Key.");
				}
				throw new Exception("Error From Server "
						+ header.getString("errorDescription"));
			}
		} catch (Exception e) {
			throw new Exception("Response Error: " + e.getMessage() + "\r\n"
					+ " Method: " + url + "\r\n" + " Response: " + result
					+ "\r\n" + " Request: " + jObject);
		}
	}

	/**
	 * Runs the same transport and envelope checks as execute, but a successful body must parse as
	 * a JSON array, and errors are tagged "Response Error (Array)".
	 */
	public JSONArray execute_jArray() throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
		HttpContext mWContext = new BasicHttpContext();
		HttpClient webService = new DefaultHttpClient(httpParameters);
		HttpResponse response;
		String result;
		try {
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-type", "application/json");
			httpRequest.setEntity(new StringEntity(jObject));
			response = webService.execute(httpRequest, mWContext);
			HttpEntity entity = response.getEntity();
			result = DcsSacoaUtils.getASCIIContentFromEntity(entity);
		} catch (ConnectTimeoutException reqEx) {
			throw new Exception("Connection TimeOut Connecting to " + url
					+ " Ex: " + reqEx.getMessage() + " ");
		} catch (SocketTimeoutException ackEx) {
			throw new Exception("Connection TimeOut on Server Response. "
					+ url + " Ex: " + ackEx.getMessage() + " ");
		} catch (Exception e) {
			throw new Exception(
					"Could not get Message from Server: " + e.getMessage());
		} finally {
			webService.getConnectionManager().shutdown();
		}
		try {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception("Server Response With Error Code: "
						+ response.getStatusLine().getStatusCode()
						+ " Response: " + result);
			}
			if (result == null || result.length() == 0) {
				throw new Exception("Empty Response From Server.");
			}

			JSONObject main = new JSONObject(result);
			if (!main.has("header")) {
				throw new Exception("Could Not Find header Key.");
			}
			if (!main.has("body")) {
				throw new Exception("Could Not Find body Key.");
			}

			JSONObject header = new JSONObject(main.getString("header"));
			if (!header.has("commandSuccess")) {
				throw new Exception("Could Not Find commandSuccess Key.");
			}

			if (header.getBoolean("commandSuccess") == true) {
				return new JSONArray(main.getString("body"));
			} else {
				if (!header.has("errorDescription")) {
					throw new Exception("Could Not Find errorDescription Key.");
				}
				throw new Exception("Error From Server "
						+ header.getString("errorDescription"));
			}
		} catch (Exception e) {
			throw new Exception("Response Error (Array): " + e.getMessage()
					+ "\r\n" + " Method: " + url + "\r\n" + " Response: "
					+ result + "\r\n" + " Request: " + jObject);
		}
	}
}
