/*
 * Runs one authorization: it makes sure the EpayData has a request, builds a session to the
 * address given in the request, logs in within 15 seconds, sends the flattened POS request XML and
 * stores the reply. Every exit writes a response text and a status into the EpayData, either
 * "ERROR" or, on the success path, "COMPLETE". The login, the transaction and the closing of the
 * socket are all done by EpaySession, in that order.
 */
package com.dsi.client.lib;

import android.util.Log;

import java.util.Map;

import org.jdom2.Document;

public class EpayAuthorize {

	EpayData authData;

	/**
	 * Runs on the calling thread and blocks on network I/O until the login and the transaction
	 * finish or fail. The return value is always the same text that is stored with setResponse,
	 * except when flattening fails, where "ERROR" is returned and no response is stored.
	 */
	protected String authorize(EpayData epayData) {
		Utils.showThread("EpayAuth", "authorize");
		String response = null;
		authData = epayData;
		Map<String, String> requestMap = null;

		epayData.getRequestMap();

		if (epayData.getRequest() == null) {
			Log.w("AUTH", "no request");
			epayData.setRequest(new Request());
		}

		// The document is taken before the login, and it is this object that gets flattened and
		// sent once the login succeeds.
		Document posRequestDoc = epayData.getRequest().getPosRequestDoc();

		Log.d("EpayAuth", "not using map");
		epayData.getRequest().getTStreamName();
		String secureDevice;

		// secureDeviceName must be non-null here, because equals is called on it.
		if(!epayData.getRequest().secureDeviceName.equals(XmlConstants.XMLVAL_SECUREDEVICE_VERIFONE_MX915))
			secureDevice = XmlConstants.XMLVAL_SECUREDEVICE_MT_SURESWIPEHID;

		String ipAddr = epayData.getRequest().getStrIpAddressOverride();
		// Without an address override there is no host to reach, so the swipe-error text becomes
		// the reply and no session is opened.
		if (null == ipAddr) {
			Log.d("EpayAuth", "ip address not in request object");
			response = DsiParser.swipeError();
			Log.d("EpayAuth", "swipe error");
			epayData.setResponse(response);
			epayData.setStatus("ERROR");
			return response;
		}

		Hosts ePayHostList = new Hosts();
		EpaySession ePayServer = null;

		ePayHostList.serverIpConfig(ipAddr);


		ePayServer = new EpaySession(ePayHostList);

		StringBuilder response2 = new StringBuilder();

		// createSession must come before connectAndLogin, because it picks the host and makes the
		// RC4 key and cipher that the later steps use.
		ePayServer.createSession();


		Log.i("EpayAuth", "attempting login host: " + ipAddr);

		try {
			if (ePayServer.connectAndLogin(15, response2)) {
				Log.d("EpayAuth", "login ok");
			} else {
				Log.d("EpayAuth", "login FAILED");
				Response theResponse = ePayServer.getResponse();
				// The error code is set by the failing step. For example, a socket exception in
				// connect sets CONNECTS_ALLFAILED, so the response becomes "No Connection to any
				// Server!".
				if (theResponse.errCode == null)
					response = "this is an error";
				else
					response = ePayServer.getResponse().errCode.getDesc();
				epayData.setResponse(response);
				epayData.setStatus("ERROR");
				return response;
			}
		} catch (Exception e1) {
			Log.e("LOGIN", "", e1);
			epayData.setResponse(e1.getMessage());
			epayData.setStatus("ERROR");
			e1.printStackTrace();
			return e1.getMessage();
		}
		Log.d("EpayAuth", "requestMap: " + requestMap);

		String xmlString;
		try {
			xmlString = XmlHelper.flattenDocToString(posRequestDoc);
		} catch (Exception e) {
			Log.e("EpayAuth", "xml error in flatten", e);
			epayData.setStatus("ERROR");
			return "ERROR";
		}
		response = ePayServer.transact(xmlString,
				epayData.getRequest().getUserTraceData());
		Log.d("EpayAuth", "RESPONSE: " + response);

		// sendAndReceive already closes the socket before it returns. endSession returns true for
		// a socket that is already closed, so this second call only warns if close itself fails.
		if (!ePayServer.endSession())
			Log.w("EpayAuth", "Problem closing ePay socket");

		Log.d("EpayAuth", "Exiting doInBackground");
		
		epayData.setResponse(response);
		epayData.setStatus("COMPLETE");
		return response;
	}
}
