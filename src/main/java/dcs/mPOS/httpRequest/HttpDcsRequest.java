/*
 * Posts a JSON request to a service path under PosConfig.SERVER_URL and unwraps the server's reply
 * envelope. The payload is turned into text once, in the constructor. execute or execute_jArray
 * then sends it with a fresh client, reads the whole reply as text and shuts the client down. The
 * reply must have status 200 and a top-level object holding header and body. header.commandSuccess
 * decides whether body is returned, as an object or an array, or whether header.errorDescription
 * is thrown. Every failure leaves as a plain Exception whose message says which stage failed.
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

public class HttpDcsRequest {
	private String url;
	private String jObject;

	/**
	 * The service name is appended directly to the server URL, so it must carry whatever separator
	 * the joined address needs.
	 */
	public HttpDcsRequest(String urlService, JSONObject jsonObj) {
		url = PosConfig.SERVER_URL + urlService;
		// The payload is captured as text here, so later changes to the JSON object are not sent.
		jObject = jsonObj.toString();
	}

	public HttpDcsRequest(String urlService, JSONArray jsonObj) {
		url = PosConfig.SERVER_URL + urlService;
		jObject = jsonObj.toString();
	}

	public JSONObject execute() throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		// One timeout value bounds both the connect and each wait for response data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
		HttpContext mWContext = new BasicHttpContext();
		// A new client is made per call and closed in finally, so no connection outlives the
		// request.
		HttpClient webService = new DefaultHttpClient(httpParameters);
		HttpResponse response;
		String result;
		try {
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setHeader("Accept", "application/json");
			httpRequest.setHeader("Content-Type", "application/json");
			httpRequest.setEntity(new StringEntity(jObject));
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
			// The body has already been read into result at this point, so shutting down the
			// connection manager does not lose the reply.
			webService.getConnectionManager().shutdown();
		}
		// Everything thrown in this block is caught below and rewrapped with the URL, the raw
		// response and the request text, including the server's own error. For example, a 500
		// reply surfaces as "Response Error: Server Response With Error Code: 500 Response: ..."
		// followed by those lines.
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

			// The header value is read as text and parsed as its own object before its keys are
			// checked.
			JSONObject header = new JSONObject(main.getString("header"));
			if (!header.has("commandSuccess")) {
				throw new Exception("Could Not Find commandSuccess Key.");
			}

			// On success only the body object is returned; when the flag is false,
			// errorDescription becomes the exception message.
			if (header.getBoolean("commandSuccess") == true) {
				if (main.getString("body") == null) {
					throw new Exception("Body key is Empty.");
				}
				return new JSONObject(main.getString("body"));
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
	 * Runs the same exchange and envelope checks as execute, but the body must parse as a JSON
	 * array, and errors are tagged "Response Error (Array)".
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
