/*
 * Posts a JSON string to a TPI URL with the Apache HTTP client and returns the parsed JSON reply.
 * Any failure is thrown as an Exception whose message says what went wrong. The constructor fixes
 * the URL and body text. execute builds a client with the configured timeouts, sends the POST and
 * reads the body, then shuts the client down. It then checks the HTTP status, an empty reply and
 * the engine statusCode field. Callers run it on a background thread and use the thrown message as
 * the request's error text.
 */
package dcs.mPOS.httpRequest;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class TPIRequest {

    private String url;
    private String jObject;

    public TPIRequest(String url, JSONObject jObject) {
        // Only this constructor prefixes the configured base URL, so url here is a path relative
        // to it; the JSONArray constructor uses its url as given.
        this.url = PosConfig.glb_tpiConfig.url + url;
        this.jObject = jObject.toString();
    }

    public TPIRequest(String url, JSONArray jArray) {
        this.url = url;
        this.jObject = jArray.toString();
    }

    public JSONObject execute() throws Exception {
        HttpParams httpParameters = new BasicHttpParams();
        // The same PosConfig.CONNECTION_TIMEOUT bounds both connecting and each wait for response
        // data.
        HttpConnectionParams.setConnectionTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, PosConfig.CONNECTION_TIMEOUT);

        HttpResponse response;
        String result = null;

        HttpContext mWContext = new BasicHttpContext();
        HttpClient webService = null;
        try {
            webService = getHttpClient(PosConfig.glb_tpiConfig.useSSL, httpParameters);
            HttpPost httpRequest = new HttpPost(url);
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-Type", "application/json");
            StringEntity se = new StringEntity(jObject);
            httpRequest.setEntity(se);
            response = webService.execute(httpRequest, mWContext);
            HttpEntity entity = response.getEntity();
            // The body is read into result here, before finally shuts the connection manager down,
            // so the checks below use only this string and the status line.
            result = DcsSacoaUtils.getASCIIContentFromEntity(entity);
        } catch (ConnectTimeoutException reqEx) {
            throw new Exception("Connection TimeOut Connecting to " + url + " Ex: " + reqEx.getMessage() + " ");
        } catch (SocketTimeoutException ackEx) {
            throw new Exception("Connection TimeOut on Server Response. " + url + "(" + PosConfig.CONNECTION_TIMEOUT + ") Ex: " + ackEx.getMessage() + " ");
        } catch (Exception e) {
            // Also catches any other failure from client creation, from building the entity, from
            // sending or from reading the body.
            throw new Exception("Could not get Message from Server: " + e.getMessage());
        } finally {
            if (webService != null) {
                webService.getConnectionManager().shutdown();
            }
        }

        try {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("Server Response With Error Code: " + response.getStatusLine().getStatusCode() + " Response: " + result);
            } else if (result == null || result.isEmpty()) {
                throw new Exception("Empty Response From Server.");
            }

            JSONObject main = new JSONObject(result);

            if (!main.has("statusCode")) {
                throw new Exception("Could Not Find statusCode Key.");
            }

            int statusCode = main.getInt("statusCode");
            // An engine 401 is still returned so callers can report it; any other code except 200,
            // for example 500, is thrown together with the raw reply.
            if (statusCode != 200 && statusCode != 401) {
                throw new Exception("Engine Response With Status Code: " + statusCode + " Response: " + result);
            }
            return main;
        } catch (Exception e) {
            // Wraps every validation failure, including JSON parse errors, and adds the URL, the
            // raw reply and the request body to the message.
            throw new Exception("Response Error: " + e.getMessage() + "\r\n Method: " + url + "\r\n Response: " + result + "\r\n Request: " + jObject);
        }
    }

    private HttpClient getHttpClient(boolean useSSL, HttpParams params) throws Exception {
        if (!useSSL) {
            return new DefaultHttpClient(params);
        }
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

        // Register the https scheme with the default socket factory
        SchemeRegistry registry = new SchemeRegistry();
        // With useSSL, only https on port 443 is registered for this client; the non-SSL branch
        // keeps DefaultHttpClient's own default registry.
        registry.register(new Scheme("https", sf, 443));
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(ccm, params);
    }
}
