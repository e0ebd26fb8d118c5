/*
 * Turns one XML point-of-sale request into one XML response string. It parses and checks the
 * request, sets a client id and can look up a tran device. It then picks a reader-specific path by
 * the request's secure-device name; that path writes card fields into the request document before
 * EpayAuthorize sends it. Reader and authorization paths block the caller: authorizePrivate polls
 * EpayData status each second, the serial and UniMagII paths poll the volatile waitingForSwipe
 * flag that readers clear, and manual entry runs Looper.loop until transactionCompleted throws.
 * One shared instance holds the current Request, EpayData, client id, device type and serial
 * reader across calls, so calls should come one at a time. Most failures come back as RStream XML
 * with a LastError code and text; a few unsupported cases throw instead.
 */
package com.dsi.client.lib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;

import com.dsi.client.lib.LastError.Errs;

/**
 * Acts as the ITransactionDelegate passed to CardEntry, so manual-entry results arrive in
 * transactionCompleted. It also extends Activity for its lifecycle hooks, but getInstance builds
 * it directly and it uses the parent activity as its context.
 */
public class ClientActivity extends Activity implements ITransactionDelegate {
	/**
	 * Keeps the parent activity as the context for system services and readers, and the app's
	 * UniMag reader configuration (raw resource idt_unimagcfg_default) for its setup.
	 */
	private ClientActivity(Activity parent) {
		context = parent;
		// getIdentifier returns 0 when no such raw resource exists. processUniMag passes this id
		// to UniMagII.initialize, and setConfigResId can replace it.
		configResId = parent.getResources().getIdentifier("idt_unimagcfg_default", "raw", parent.getPackageName());
	}

	/**
	 * Creates the shared instance on the first call only. Later calls return it unchanged and
	 * ignore their argument, so the first activity passed stays the context.
	 */
	public static ClientActivity getInstance(Activity ca) {
		if (instance == null) {
			instance = new ClientActivity(ca);
		}
		return instance;
	}

	@Override
	public void transactionCompleted(TransactionResponse transactionResponse) {
		this.transactionResponse = transactionResponse;

		// Leave the message queue loop started for manual entry
		throw new RuntimeException("happy days");
	}

	public String processTransaction(String xmlRequest, String csPwd,
			String userTraceData) {
		// Reset for each request; only ShuttleReaderTask sets it to true, and processUniMag's wait
		// loop reads it.
		timedOut = false;
		String TAG = "PT";
		Utils.showThread("ClientActivity", "TOP processTransaction");
		// Each call replaces the shared Request; processCasio and the manual-entry paths read
		// this.request, not a parameter.
		this.request = new Request();
		this.request.clientServerPassword = csPwd;
		this.request.setUserTraceData(userTraceData);
		// doc is kept for the manual-entry branch near the end, which writes the entered card
		// number and expiry into it.
		Document doc = this.request.createValidDoc(xmlRequest);
		// A request that fails the required-field check returns its LastError as XML before any
		// device or network work.
		boolean valid = this.request.checkParseRequiredFields();
		if (!valid) {
			return errorResponse(userTraceData, this.request.getLastError());
		}

		secureDeviceType = this.request.secureDeviceName;
		// The client id is worked out once and cached in the shared instance, so later requests
		// keep it even if they name a different device.
		if (clientId == null) {
			if (secureDeviceType
					.equals(XmlConstants.XMLVAL_SECUREDEVICE_VERIFONE_MX915)) {
				wifiManager = null;
				clientId = "CASIOT";
			} else {
				// Other devices use the Wi-Fi MAC address with colons removed, e.g.
				// 00:11:22:33:44:55 gives M001122334455. The WifiManager is also kept for
				// TranFinder.
				wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// use the device mac address for client id
				String macAddress = wifiManager.getConnectionInfo().getMacAddress();
				if (macAddress != null) {
					clientId = "M" + macAddress.replace(":", "");
				} else {
					Log.e("WIFI", "unable to get mac address");
					clientId = "CASIOT";
				}
			}
		}

		// Rejects a missing or empty id with ERROR_3325 before it is written into the request.
		if (clientId == null || clientId.isEmpty()) {
			RStream rStream = new RStream(
					userTraceData != null ? userTraceData : "");
			rStream.SetReturnCodeAndText(Errs.ERROR_3325,
					"Unable to determine client id");
			return rStream.getXML();
		}
		this.request.setClientId(clientId);
		// The id goes into the Request object, the POS request document and valMap, which becomes
		// the EpayData request map.
		XmlHelper.replaceElementAndText(this.request.getPosRequestDoc(),
				XmlConstants.XMLKEY_CLIENTID, clientId);
		Map<String, String> valMap = new HashMap<String, String>();
		valMap.put(XmlConstants.XMLKEY_CLIENTID, clientId);
		Log.d(TAG, "clientId: " + clientId);

		String transDeviceId = this.request.transDeviceId;
		// A transaction device id starts a blocking network search. If it succeeds, the found
		// server IP is stored through setStrIpAddressOverride; if it fails, ERROR_3325 is
		// returned.
		if (transDeviceId != null && !transDeviceId.isEmpty()) {
			Log.d(TAG, transDeviceId);
			TranFinder tran = new TranFinder(transDeviceId, wifiManager);
			waitForTranFinder(tran);
			if (!tran.getOk()) {
				RStream rStream = new RStream(
						userTraceData != null ? userTraceData : "");
				rStream.SetReturnCodeAndText(Errs.ERROR_3325,
						"Unable to Find Tran Device");
				return rStream.getXML();
			}
			String serverIp = tran.getServerIp();
			this.request.setStrIpAddressOverride(serverIp);
			Log.d(TAG, "found tran: " + serverIp);
		}

		XmlHelper.getNamedNodeText(
				this.request.getPosRequestDoc(), XmlConstants.XMLKEY_ACCTNO);
		// This EpayData is shared with the later branches through the field; some branches replace
		// it with their own.
		epayData = new EpayData();
		epayData.setRequestMap(valMap);
		epayData.setRequest(this.request);
		// For ONTRAN devices the account field is set to TRANPROMPT or TRANSLIDE, by whether a
		// prompt is required, and the expiry to 0000 before authorizing.
		if (this.request.secureDevice == XmlConstants.SECURE_DEVICE.SECUREDEVICE_ONTRAN) {
			if (this.request.isPromptRequired()) {
				XmlHelper
						.replaceElementAndText(
								this.request.getPosRequestDoc(),
								XmlConstants.XMLKEY_ACCTNO,
								"TRANPROMPT");
			} else {
				XmlHelper
						.replaceElementAndText(
								this.request.getPosRequestDoc(),
								XmlConstants.XMLKEY_ACCTNO,
								"TRANSLIDE");
			}

			XmlHelper.replaceElementAndText(this.request.getPosRequestDoc(),
					XmlConstants.XMLKEY_EXPDATE, "0000");
			Log.d("Ca.PocessTrans", "ONTRAN");
			authorizePrivate(epayData);
			return epayData.response;
		} else if (this.request.secureDeviceName
				.equals(XmlConstants.XMLVAL_SECUREDEVICE_VERIFONE_MX915)) {
			VerifoneMX915 mx915 = new VerifoneMX915(valMap);
			return processVerifone(userTraceData, this.request, mx915);
		} else if (this.request.secureDeviceName
				.equals(XmlConstants.XMLVAL_SECUREDEVICE_UNIMAGII)) {
			// UniMagII is a shared instance that a setup request must initialize before a sale;
			// processUniMag checks this through isConnected.
			UniMagII unimag = UniMagII.getInstance(context);
			
			return processUniMag(userTraceData, this.request, unimag, valMap);
		} else if (this.request.secureDeviceName
				.equals(XmlConstants.XMLVAL_SECUREDEVICE_MT_UDYNAMO_AUDIO)) {
			Request req = this.request;

			// user is using a syvivia uDynamo audio reader
			MTAudio mtdevice = MTAudio.getInstance(this);
			String transType = req.getTranType();
			if (transType.equals(XmlConstants.XMLVAL_SETUPTYPE)) {
				Log.d("ProcMTAudio", "we find ourselves prepared for set up");
				mtdevice.setUp();
				RStream rStream = new RStream(userTraceData);
				rStream.getXML();
			} else {
				// get card
				mtdevice.getCard();
			}

			return "not coded";
		} else if (this.request.secureDeviceName
				.equals(XmlConstants.XMLVAL_SECUREDEVICE_MT_SURESWIPEHID)) {
			String transType;
			String transCode;
			// HID reader path. The device is claimed first. Setup then returns success at once,
			// swipes allow 30 s, prepaid-stripe requests read again with their own timeout, and
			// everything else goes to authorization.
			MtDynamagHid mtDynamagHid = MtDynamagHid.getInstance();
			Context ctx = this.context;
			EpayData epayData = this.epayData;
			Request req = this.request;
			transType = req.getTranType();
			transCode = req.getTranCode();
			if (mtDynamagHid.requestDevice(ctx) == false) {
				LastError err = mtDynamagHid.getLastError();
				RStream rStream = new RStream(userTraceData);
				rStream.SetReturnCodeAndText(err);
				return rStream.getXML();
			}

			if (transType.equals(XmlConstants.XMLVAL_SETUPTYPE)) {
				RStream rStream;
				Log.d(LOG_TAG, "setup: ");
				rStream = new RStream(userTraceData);
				rStream.setSuccessfulRStream("Success", "");
				return rStream.getXML();
			}
			// Card reading is skipped for admin tstreams and by-record requests; prompted entry is
			// refused with ERROR_3359_MAGTEKHID.
			if (!XmlConstants.XMLTSTREAM_ADMIN.equals(req.getTStreamName())
					&& !req.isByRec()) {
				if (req.isPromptRequired()) {
					// Unsupported
					RStream rStream = new RStream(userTraceData);
					LastError err = new LastError(
							LastError.Errs.ERROR_3359_MAGTEKHID,
							"unknown supported rerquest last 4");
					rStream.SetReturnCodeAndText(err);
					return rStream.getXML();
				} else {
					// 30000 is in milliseconds; a failed or timed-out read returns the reader's
					// LastError.
					if (!mtDynamagHid.readCard(30000)) {
						String errorResponse = errorResponse(userTraceData,
								mtDynamagHid.getLastError());
						return errorResponse;
					}
					String lastFour = req.getLastFourCheck();
					// Any non-empty last-four check is refused here rather than compared against
					// the swipe.
					if (lastFour.length() > 0) {
						RStream rStream = new RStream(userTraceData);
						LastError err = new LastError(
								LastError.Errs.ERROR_3359_MAGTEKHID,
								"unknown supported rerquest last 4");
						rStream.SetReturnCodeAndText(err);
						return rStream.getXML();
					}
					
					// The swiped account number and expiry overwrite the document fields that
					// authorization sends.
					XmlHelper.replaceElementAndText(req.getPosRequestDoc(),
							XmlConstants.XMLKEY_ACCTNO,
							mtDynamagHid.getAccountNumber());
					XmlHelper.replaceElementAndText(req.getPosRequestDoc(),
							XmlConstants.XMLKEY_EXPDATE,
							mtDynamagHid.getExpiration());
					epayData.setRequest(req);
					mtDynamagHid.getTrack2();
				}
			}
			if (transCode.equals(XmlConstants.XMLVAL_EMVGETPREPAIDSTRIPE)) {
				Log.d(LOG_TAG, "prepaid stripe");
				// The configured timeout is in seconds and readCard takes milliseconds, so 30
				// becomes 30000.
				int timeout = req.getPrepaidStripeTimeout();
				timeout *= 1000;
				if (!mtDynamagHid.readCard(timeout)) {
					String errorResponse = errorResponse(userTraceData,
							mtDynamagHid.getLastError());
					return errorResponse;
				}
				String maskedAcctNo = mtDynamagHid.getAccountNumber();
				RStream rStream = new RStream(userTraceData);
				// Major credit card numbers are rejected with ERROR_3330.
				if (Utils.isMajorCreditCard(maskedAcctNo)) {
					LastError lastError = new LastError(Errs.ERROR_3330,
							"Invalid Card Data - Major Credit Card not Allowed.");
					rStream.SetReturnCodeAndText(lastError);
					return rStream.getXML();
				}
				String prepaid;
				// Prompted requests get the masked account number, others get track 2. Either is
				// wrapped in GetPrePaidStripe inside a success RStream and returned without
				// authorizing.
				if (req.isPromptRequired()) {
					prepaid = "<PrePaidAcctNo>" + maskedAcctNo
							+ "</PrePaidAcctNo>";
				} else {
					String track2 = mtDynamagHid.getTrack2();
					prepaid = "<PrePaidTrack2>" + track2 + "</PrePaidTrack2>";
				}
				String inner = "\t<GetPrePaidStripe>" + prepaid
						+ "\t</GetPrePaidStripe>";
				rStream.setSuccessfulRStream("Success", inner);
				return rStream.getXML();
			}
			String out = authorizePrivate(epayData);
			return out;
		} else if (this.request.secureDeviceName
				.equals(XmlConstants.XMLVAL_SECUREDEVICE_IDT_DCAP_SECUREMAGSER)) {
			// The serial reader path uses this.epayData, built above with the client-id map.
			String response = processCasio(userTraceData, this.epayData);
			return response;
		}

		else if (this.request.secureDeviceName
				.equals(XmlConstants.XMLVAL_SECUREDEVICE_NONE)) {
			// With no secure device, admin, non-prompted and by-record requests go straight to
			// authorization with the card data the XML carries. Prompted requests collect the card
			// data through manual entry.
			String transCode = request.getTStreamName();
			if (transCode.equals(XmlConstants.XMLTSTREAM_ADMIN)
					|| request.isPromptRequired() == false || request.isByRec()) {
				authorizePrivate(this.epayData);
				return this.epayData.response;
			} else {
				// Prompt for data
				String manual = runManualEntry(userTraceData);
				return manual;
			}
		}

		// Reached only for device names that no branch above matched, since each of those branches
		// returns. The flag is true unless the request map holds AcctNo with the value
		// SecureDevice.
		boolean acctEmptyOrSecureDevice = !(this.epayData.getRequestMap()
				.containsKey("AcctNo")
				&& this.epayData.getRequestMap().get("AcctNo").equals(
						"SecureDevice"));
		this.epayData.setManual(acctEmptyOrSecureDevice);
		if (this.epayData.isManual()
				&& !this.secureDeviceType
						.equals(XmlConstants.XMLVAL_SECUREDEVICE_VERIFONE_MX915)) {
			Utils.showThread("Ca.PocessTrans", "manual");
			cardEntry = new CardEntry(this, context);
			cardEntry.runTransaction(5.67, "12345");
			try {
				// Run the message queue until transactionCompleted throws
				Looper.loop();
			} catch (RuntimeException exception) {
				// Do nothing
			}
			Utils.showThread("Ca.PocessTrans", "after entry");

			// transactionResponse was set by transactionCompleted just before its throw ended the
			// loop; a cancelled entry returns ERROR_3325.
			if (transactionResponse.cancelled) {
				RStream rStream = new RStream(userTraceData != null ? userTraceData
						: "");
				rStream.SetReturnCodeAndText(Errs.ERROR_3325,
						"Manual Entry Cancelled");
				return rStream.getXML();
			}
			String number = transactionResponse.MaskedCardNo;
			String exp = transactionResponse.expiry;
			XmlHelper.replaceElementAndText(doc, XmlConstants.XMLKEY_ACCTNO,
					number);
			XmlHelper.replaceElementAndText(doc, XmlConstants.XMLKEY_EXPDATE,
					exp);
			authorizePrivate(this.epayData);
			return this.epayData.response;
		}
		throw new IllegalStateException("shouldn't be here");
	}

	/**
	 * Same sequence as the manual branch at the end of processTransaction. Here the entered card
	 * number and expiry go into the document of epayData's Request, the shared Request set in
	 * processTransaction. Looper.loop needs a Looper prepared on the calling thread.
	 */
	private String runManualEntry(String userTraceData) {
		Log.d("Ca.PocessTrans", "manual");
		cardEntry = new CardEntry(this, context);
		cardEntry.runTransaction(5.67, "12345");
		try {
			// Run the message queue until transactionCompleted throws
			Looper.loop();
		} catch (RuntimeException exception) {
			// Do nothing
		}

		if (transactionResponse.cancelled) {
			RStream rStream = new RStream(userTraceData != null ? userTraceData
					: "");
			rStream.SetReturnCodeAndText(Errs.ERROR_3325,
					"Manual Entry Cancelled");
			return rStream.getXML();
		}
		String number = transactionResponse.MaskedCardNo;
		String exp = transactionResponse.expiry;
		Document doc = epayData.getRequest().getPosRequestDoc();
		XmlHelper
				.replaceElementAndText(doc, XmlConstants.XMLKEY_ACCTNO, number);
		XmlHelper.replaceElementAndText(doc, XmlConstants.XMLKEY_EXPDATE, exp);
		authorizePrivate(epayData);
		return epayData.response;
	}

	/**
	 * A setup request creates and starts a CaiSerialReader, which stays in the reader field for
	 * later requests; success returns plain OK rather than XML. Other requests need that reader.
	 * They run CaiReaderTask on the thread pool and poll waitingForSwipe each second, giving up
	 * after 20 sleeps, about 20 s.
	 */
	private String processCasio(String userTraceData, EpayData epayData) {

		if (epayData.getRequest().getTranType()
				.equals(XmlConstants.XMLVAL_SETUPTYPE)) {
			Log.d("CA", "init serial Idt SecureMAg");
			this.reader = new CaiSerialReader();
			if (reader.initReader()) {
				return "OK";
			}
			RStream rStream;
			rStream = new RStream(userTraceData != null ? userTraceData : "");
			rStream.SetReturnCodeAndText(Errs.READER_NOT_CONNECTED,
					"Failed to Initialize Reader");
			return rStream.getXML();
		}

		if (reader == null) {
			RStream rStream = new RStream(userTraceData != null ? userTraceData : "");
			rStream.SetReturnCodeAndText(Errs.READER_NOT_CONNECTED,
					"Failed to Initialize Reader");
			return rStream.getXML();
		}
		epayData.setRequest(this.request);

		Log.d("Ca.PocessTrans",
				"casio " + XmlConstants.XMLVAL_SECUREDEVICE_IDT_DCAP_SECUREMAGSER);
		// The encrypted-format element is added before the read; the task later supplies the KSN
		// and block through setEncryptedData.
		XmlHelper
				.addChildElementAndContent(
						epayData.getRequest().getPosRequestDoc(), "Transaction",
						"EncryptedFormat",
						XmlConstants.XMLVAL_SECUREDEVICE_UNIMAGII);
		// Set before the task starts so the loop below cannot see an old false. CaiReaderTask
		// clears it only after a parsed read.
		waitingForSwipe = true; // waiting for casio callback
		new CaiReaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, epayData);
		int count = 0;
		while (waitingForSwipe) {
			count++;
			if (count > 20) {
				Log.d("Ca.PocessTrans", "break timeout 'wait for swipe'");
				RStream rStream = new RStream(userTraceData);
				rStream.SetReturnCodeAndText(Errs.ERROR_3325,
						"Timeout on Swipe");
				return rStream.getXML();
			}
			try {
				Log.d("Ca.ProcessTrans", "wait for swipe, sleeping...:" + count);
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.d("Ca.ProcessTrans", "process tran interrupted exception");
				e.printStackTrace();
			}
		}
		Log.d("Ca.PocessTrans", "exit rs232 wait for stripe");
		// If the wait ends without a good read, DsiParser's swipe error is returned and no
		// authorization takes place.
		if (epayData.isReadGood() == false) {
			return DsiParser.swipeError();
		}
		Log.d("Ca.PocessTrans", "data read");
		authorizePrivate(epayData);
		return epayData.response;

	}

	/**
	 * Builds error XML from a LastError. A null error becomes ERROR_3325, so callers can pass a
	 * reader's getLastError without checking it, and null trace data is sent as empty.
	 */
	private static String errorResponse(String userTraceData, LastError err) {
		RStream rStream = new RStream(userTraceData != null ? userTraceData
				: "");
		if (err == null) {
			rStream.SetReturnCodeAndText(Errs.ERROR_3325,
					"Unable to determine error");
			Log.e(LOG_TAG, "Unable to identify error");
		} else {
			rStream.SetReturnCodeAndText(err);
			Log.d(LOG_TAG, "last error:" + err.englishMessage);
		}
		String outXml = rStream.getXML();
		return outXml;
	}

	final Context getContext() {
		return context;
	}

	/**
	 * Setup initializes the shared UniMagII with the configured resource and echoes the trace data
	 * on success. Server-version and PassThrough codes authorize without a swipe. Sales need a
	 * connected reader, wait for a swipe through ShuttleReaderTask, then authorize. Any other code
	 * gets a not-supported error.
	 */
	private String processUniMag(String userTraceData, Request request,
			UniMagII unimag, Map<String, String> tmpValMap) {
		String TAG = "PT-UMII";
		if (request.getTranType().equals(XmlConstants.XMLVAL_SETUPTYPE)) {
			/*
			 * initialize device with parent activity and info needed to config
			 */
			Log.d(TAG, "initialize UniMagII");
			unimag.initialize(getConfigResId());
			if (!unimag.isConnected()) {
				LastError lastError = unimag.getLastError();
				return errorResponse(userTraceData, lastError);
			}

			Log.d("INIT", "init OK: " + unimag.isConnected());
			RStream rStream;
			rStream = new RStream(userTraceData);
			String inner = "\t<UserTraceData>" + userTraceData
					+ "</UserTraceData>\n";
			rStream.setSuccessfulRStream("Success", inner);
			return rStream.getXML();
		}
		if (request.getTranCode()
				.equals(XmlConstants.XMLVAL_SERVER_VERSION)
				|| request.getTranCode().equals("PassThrough")) {
			Log.d(TAG, "requesting server version");
			this.epayData = new EpayData();
			this.epayData.setRequest(request);
			return authorizePrivate(this.epayData);
		} else if (request.getTranCode().equals(XmlConstants.XMLVAL_SALE)) {
			if (!unimag.isConnected()) { // still 'initialized'
				LastError lastError = new LastError(
						LastError.Errs.READER_NOT_CONNECTED,
						"Failed to Initialize Reader, is it connected?");
				return errorResponse(userTraceData, lastError);
			}

			Log.d(TAG, "swipe unimag ii");
			// Drops any account-number key before the map goes into the new EpayData.
			tmpValMap.remove(XmlConstants.XMLKEY_ACCTNO);
			this.epayData = new EpayData();
			this.epayData.setRequest(request);
			this.epayData.setRequestMap(tmpValMap);

			Log.d("Ca.PocessTrans", XmlConstants.XMLVAL_SECUREDEVICE_UNIMAGII);
			// ShuttleReader uses UniMagII for swipe
			ShuttleReaderTask sr = new ShuttleReaderTask(epayData);
			String out = sr.readShuttle();
			if (out.equalsIgnoreCase("Error")) {
				return DsiParser.readerError();
			}
			// readShuttle has already waited, so a bad swipe, which sets isReadGood false, returns
			// the swipe error here.
			if (!epayData.isReadGood()) {
				return DsiParser.swipeError();
			}
			Log.d("Ca.PocessTrans", "shuttle started swipe");
			// readShuttle clears waitingForSwipe after a completed read. After its timeout the
			// flag stays set and timedOut is true, so this loop stops the swipe and returns a
			// timeout.
			while (waitingForSwipe) {
				// waits for user swipe card to set waitingForSwipe false in
				// shuttle card read

				if (timedOut) {
					UniMagII.getInstance(context).stopSwipe();
					RStream rStream = new RStream(userTraceData);
					rStream.SetReturnCodeAndText(Errs.ERROR_3325,
							"Timeout on Swipe");
					return rStream.getXML();
				}
				try {
					Thread.sleep(1000);
					Log.d("Ca.PocessTrans", "shuttle wait for swipe");
				} catch (InterruptedException e) {
					Log.d("Ca.PocessTrans",
							"process tran interrupted exception");
					e.printStackTrace();
				}
			}
			Log.d("Ca.PocessTrans", "exit shuttle wait for stripe");
			if (!epayData.isReadGood()) {
				return DsiParser.swipeError();
			}
			Log.d("Ca.PocessTrans", "data read");
			authorizePrivate(epayData);
			return epayData.response;
		}
		LastError lastError = new LastError(LastError.Errs.READER_NOT_CONNECTED,
				"transction not supported");
		return errorResponse(userTraceData, lastError);
	}

	/**
	 * Opens the requested COM port and checks the device. It then handles setup, signature
	 * capture, or card entry followed by authorization. Successful returns and device errors reset
	 * the device and close the port, directly or through verifoneError.
	 */
	private String processVerifone(String userTraceData, Request request,
			VerifoneMX915 mx915) {
		String TAG = "ProcMx";
		int porNo = request.getComPortNo();
		if (!mx915.openPort(porNo)) {
			RStream rStream;
			rStream = new RStream(userTraceData != null ? userTraceData : "");
			rStream.SetReturnCodeAndText(LastError.Errs.READER_NOT_CONNECTED,
					"Failed to Open port on Reader");
			return rStream.getXML();
		}
		if (!mx915.checkConnection()) {
			return verifoneError(userTraceData, mx915);
		}

		Document doc = request.getPosRequestDoc();
		String transType = request.getTranType();
		String transCode = request.getTranCode();

		if (transType.equals(XmlConstants.XMLVAL_SETUPTYPE)) {
			Log.d(TAG, "we find ourselves prepared for set up");
			boolean ok = mx915.initDevice();
			if (!ok) {
				return verifoneError(userTraceData, mx915);
			}
			Log.d("INIT", "init OK: " + ok);

			RStream rStream = new RStream(userTraceData);
			rStream.setSuccessfulRStream("Success", "\n\t<JOY/>");
			String rv = rStream.getXML();
			mx915.reset();
			mx915.closePort();
			return rv;
		}

		// Returns the captured signature and the maxX and maxY bounds from signatureMap in a
		// success RStream.
		if (transCode.equals("GetSignature")) {
			if (!mx915.getSignature()) {
				return verifoneError(userTraceData, mx915);
			}
			
			// return the signature in format
			Map<String, String> sigData = mx915.signatureMap;
			String signature = mx915.cardData.strSignature;
			Log.d("SIG", mx915.cardData.strSignature);
			
			String maxX = sigData.get("maxX");
			String maxY = sigData.get("maxY");
			RStream rStream = new RStream(userTraceData);
			String inner = "\t<Signature>" + signature + "</Signature>"
					+ "\t<SignMaximumX>" + maxX + "</SignMaximumX>"
					+ "\t<SignMaximumY>" + maxY + "</SignMaximumY>";
			rStream.setSuccessfulRStream("Success", inner);
			String rv = rStream.getXML();
			mx915.reset();
			mx915.closePort();
			return rv;
		}
		if (!XmlConstants.XMLTSTREAM_ADMIN.equals(request.getTStreamName())
				&& !request.isByRec()) {
			if (request.isPromptRequired()) {
				// EBT, prepaid, loyalty and card-lookup types skip the CVV, zip and expiry
				// prompts; the prepaid-stripe type skips all three as well.
				Set<String> noCvCommandCheckSet = new HashSet<String>(Arrays.asList(
						XmlConstants.XMLVAL_EBTTYPE, XmlConstants.XMLVAL_PREPAIDTYPE,
						XmlConstants.XMLVAL_LOYALTYTYPE,
						XmlConstants.XMLVAL_CARDLOOKUPTYPE));
				boolean promptCvv = !noCvCommandCheckSet.contains(transType)
						? true
						: false;
				boolean promptZip = promptCvv;
				boolean promptExp = promptCvv;

				if (transType.equals(XmlConstants.XMLVAL_EMVGETPREPAIDSTRIPE)) {
					promptZip = promptCvv = promptExp = false;
				}
				if (!mx915.getManualInput(promptCvv, promptZip, promptExp)) {
					return verifoneError(userTraceData, mx915);
				}
			} else {
				mx915.setResetRequired(true);
				if (!mx915.readCard()) {
					return verifoneError(userTraceData, mx915);
				}
				String strAcctNo = mx915.cardData.strAcctNo;
				String lastFourCheck = request.getLastFourCheck();
				
				// A given last-four value must equal the last four digits of the swiped account
				// number, or ERROR_3331 is returned. E.g. 1234 matches an account ending in 1234.
				if (!lastFourCheck.trim().isEmpty()) {
					String stripeLastFour = strAcctNo.substring(strAcctNo.length() - 4);
					if (!lastFourCheck.equals(stripeLastFour)) {
						LastError lastError = new LastError(
								LastError.Errs.ERROR_3331,
								"Last 4 digits do not Match Card Stripe");
						return errorResponse(userTraceData, lastError);
					}
				}
				
				XmlHelper.replaceElementAndText(doc,
						XmlConstants.XMLKEY_STRIPE, mx915.cardData.strTrack2);

				// check if debit
				if (XmlConstants.XMLVAL_DEBITTYPE.equals(transType)
						|| XmlConstants.XMLVAL_EBTTYPE.equals(transType)
								&& !XmlConstants.XMLVAL_VOUCHER
										.equals(transCode)) {
					String strPurchaseAmount = request.getStrPurchaseAmount();
					String strCashBackAmount = request.getStrCashBackAmount();
					// The PIN prompt shows purchase plus cash back with two decimals in US locale,
					// e.g. 10.5 and 5 give 15.50. An unparsable purchase gives 0.00; an unparsable
					// cash back leaves just the purchase.
					double sum = 0;
					
					strPurchaseAmount = strPurchaseAmount.trim();
					strCashBackAmount = strCashBackAmount.trim();
					if (!strPurchaseAmount.isEmpty()) {
						try {
							sum = Double.parseDouble(strPurchaseAmount);
							if (!strCashBackAmount.isEmpty()) {
								sum += Double.parseDouble(strCashBackAmount);
							}
						} catch (NumberFormatException nfe) {
							Log.e(TAG, "unable to read amounts");
						}
					}
					
					String strTot = String.format(Locale.US, "%.2f", sum);
					if (!mx915.getPin(strAcctNo, strTot, transCode)) {
						return verifoneError(userTraceData, mx915);
					}
				}
			}

			// check if debit
			if (transType.equals(XmlConstants.XMLVAL_DEBITTYPE)
					|| transType.equals(XmlConstants.XMLVAL_EBTTYPE)
							&& !transCode.equals(XmlConstants.XMLVAL_VOUCHER)) {
				XmlHelper.replaceElementAndText(doc,
						XmlConstants.XMLKEY_PINBLOCK, mx915.cardData.strPin);

				XmlHelper.replaceElementAndText(doc,
						XmlConstants.XMLKEY_DERVDKEY, mx915.cardData.strDervdKey);
			}

		}

		if (transCode.equals(XmlConstants.XMLVAL_EMVGETPREPAIDSTRIPE)) {
			throw new UnsupportedOperationException("not implemented");
		}
		
		// Authorization uses the device's requestMap, not the client-id map built in
		// processTransaction.
		EpayData epayData = new EpayData();
		epayData.setRequestMap(mx915.requestMap);
		epayData.setRequest(request);
		String rv = authorizePrivate(epayData);
		mx915.reset();
		mx915.closePort();
		return rv;
	}

	/**
	 * The device's error is read before reset and closePort run.
	 */
	private String verifoneError(String userTraceData, VerifoneMX915 mx915) {
		LastError lastError = mx915.getLastError();
		mx915.reset();
		mx915.closePort();
		return errorResponse(userTraceData, lastError);
	}

	/**
	 * Runs TranFinder on its own thread and blocks the caller, polling every 500 ms until that
	 * thread ends; there is no time limit. Interrupts are logged and polling goes on.
	 */
	private static void waitForTranFinder(TranFinder tran) {
		Thread tf = new Thread(tran, "tranfinder");
		tf.start();
		while (tf.isAlive()) {
			try {
				Thread.sleep(500);
				Log.d("Ca", "find tran running");
			} catch (InterruptedException e) {
				Log.d("Ca.PocessTrans", "process tran interrupted exception");
				e.printStackTrace();
			}
		}
		Log.d("Ca", "find tran done");
	}

	   /**
	    * Looks synchronous to the caller and returns epayData.response; callers that ignore the
	    * return value read that same field.
	    */
	   protected String authorizePrivate(EpayData epayData) {

		      authorizeTransaction(epayData);

		      // Returns only after some path has set a status; authorizeTransaction sets one on a
		      // throw too. Each poll sleeps 1 s.
		      while (epayData.getStatus() == null) {
		         try {
		            Thread.sleep(1000);
		            Log.d("processTransaction", "processTran wait for response"); 
		         } catch (InterruptedException e) {
		            Log.d("WAIT_RESPONSE", "process tran interrupted exception");
		            e.printStackTrace();
		         }
		      }
		      return epayData.response;
		   }


	   /**
	    * With no connected, available network, the status is set to FAILURE with the timed-out
	    * error response and EpayAuthorize is never called; this also ends authorizePrivate's wait.
	    * A throwable from authorize becomes status ERROR with the same response, unless authorize
	    * had already set a status.
	    */
	   protected void authorizeTransaction(EpayData epayData) {
	      Utils.showThread("Authorize", "Executing EpayAuthorize");
	      ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	      boolean isConnected = false;
	      if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
	         isConnected = true;
	      }
	      if (!isConnected) {
	         epayData.setStatus("FAILURE");
	         epayData.setResponse(DsiParser.timedOutError());
	         return;
	      }
	      
	      EpayAuthorize epay = new EpayAuthorize();
	      try {
	         epay.authorize(epayData);
	      } catch (Throwable t) {
	         Log.e("ClientActivity", "Exception: " + t.getMessage());
	         if (epayData.getStatus() == null) {
	            epayData.setResponse(DsiParser.timedOutError());
	            epayData.setStatus("ERROR");
	         }
	      }
	      Log.d("ClientActivity", "authorizeTransaction,  EpayAuth status: " + epayData.getStatus());
	   } 
	   
	   /**
	    * Only the UniMagII device type leads to UniMagII's killLib; an unset type only logs a
	    * warning.
	    */
	   public void killLib() {
		      if (secureDeviceType == null || secureDeviceType.isEmpty()) {
		         Log.w(LOG_TAG, "secure device string empty on kill lib");
		      }
		      if (XmlConstants.XMLVAL_SECUREDEVICE_UNIMAGII
		            .equals(this.secureDeviceType)) {
		         Log.w(LOG_TAG, "kill lib secure device string: " + secureDeviceType);
		         UniMagII.getInstance(context).killLib();
		      }
		   }
	   

	/**
	 * Cached across requests once processTransaction sets it.
	 */
	String clientId;
	/**
	 * Secure device name of the latest valid request; killLib checks it.
	 */
	private String secureDeviceType;

	private boolean timedOut;

	/**
	 * valMap must hold the secure-device key, since its value is dereferenced; the result is
	 * always the same success string.
	 */
	public String initialize(Map<String, String> valMap) {
		String secureDevice;
		if (!valMap.get(XmlConstants.XMLKEY_SECUREDEVICE)
				.equals(XmlConstants.XMLVAL_SECUREDEVICE_IDT_DCAP_SECUREMAGSER)) {
			secureDevice = XmlConstants.XMLVAL_SECUREDEVICE_VERIFONE_MX915;
		}
		return "Initialization successful";

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "exiting on create");
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "in onPause");
		super.onPause();
	}

	/**
	 * Resumes the shared UniMagII before the superclass call; onDestroy in the same way destroys
	 * it before calling the superclass.
	 */
	@Override
	protected void onResume() {
		UniMagII uniMagII = UniMagII.getInstance(context);
		if (uniMagII != null) {
			uniMagII.resume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		UniMagII uniMagII = UniMagII.getInstance(context);
		if (uniMagII != null) {
			uniMagII.destroy();
		}
		super.onDestroy();

		// Ends the whole app process once the superclass teardown is done.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	public static String getIpAddressFromHostName(String hostname) {
		return Hosts.getIpAddressFromHostName(hostname);
	}

	public int getConfigResId() {
		return configResId;
	}

	public void setConfigResId(int configResId) {
		this.configResId = configResId;
	}

	/**
	 * Written by reader code and read by polling loops, possibly on other threads; the field is
	 * volatile so those loops see the change.
	 */
	final void setWaitingForSwipe(boolean CaMainWaitSwipe) {
		this.waitingForSwipe = CaMainWaitSwipe;

	}

	private volatile boolean waitingForSwipe;
	/**
	 * Created by a processCasio setup request and used by CaiReaderTask; null until then.
	 */
	CaiSerialReader reader;
	private int configResId;
	static String LOG_TAG = "CA";
	private WifiManager wifiManager;
	private EpayData epayData;
	Request request;
	private final Context context;
	/**
	 * The single shared instance that getInstance returns.
	 */
	static ClientActivity instance;
	private CardEntry cardEntry;
	TransactionResponse transactionResponse;

	/**
	 * timedOut is set inside readShuttle, on the same thread that later reads it in processUniMag.
	 */
	final void setTimedOut(boolean caTimedOut) {
		this.timedOut = caTimedOut;
	}

	final boolean isTimedOut() {
		return timedOut;
	}
	
	/**
	 * Runs on the caller's thread. It starts a UniMagII swipe and polls isWaitShuttleSwipe each
	 * second, for at most 22 sleeps, about 22 s. On a valid swipe it copies the KSN, encrypted
	 * block and format into the request document.
	 */
	final class ShuttleReaderTask {
		private final String TAG = "ShuttleReader";

		public ShuttleReaderTask(EpayData mData) {
			this.epayData = mData;
		}

		private EpayData epayData;

		protected final String readShuttle() {
			setWaitingForSwipe(true);

			UniMagII uniMagII = UniMagII.getInstance(context);
			Log.d(TAG,
					"requesting startSwipeCard in background. Wait for stripe: "
							+ uniMagII.isWaitShuttleSwipe());
Utils.showThread(TAG, "doInBackground");
			try {
				boolean overCount;
				boolean timerStarted = uniMagII.startSwipe();
				if (!timerStarted) {
					Log.d(TAG, "failed at start swipe");
				}
				int count = 0;
				boolean keepWaiting = true;

				while (keepWaiting && uniMagII.isWaitShuttleSwipe()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.d(TAG, "interrupted wait for swipe");
						e.printStackTrace();
						// An interrupted sleep skips the count, so interrupts make the wait
						// longer.
						continue;
					}

					// the limit is checked against the count before this sleep
					overCount = count > 20;
					count++;

					if (!overCount) {
						Log.d(TAG, "sleep wait for shuttle " + count);
						continue;
					}
					Log.d(TAG, "break timeout wait for shuttle swipe");
					// A timeout sets timedOut and clears the reader's wait flag but leaves
					// waitingForSwipe set, which processUniMag's loop uses to report the timeout.
					setTimedOut(true);
					keepWaiting = false;
					uniMagII.setWaitShuttleSwipe(false);
				}
				Log.d(TAG, "exit Wait for shuttle: "
						+ uniMagII.isWaitShuttleSwipe());
				if (isTimedOut()) {
					return "timed out waiting for swipe";
				}
				String ksn = uniMagII.getCardData().get("KSN");
				String encryptedBlock = uniMagII.getCardData()
						.get("EncBlock");
				Log.d(TAG, "Shuttle setting Enc Data");
				// A swipe is valid only when both the KSN and the encrypted block are non-empty;
				// otherwise the read is marked bad.
				boolean isValidSwipe = encryptedBlock != null
						&& !encryptedBlock.isEmpty() && ksn != null
						&& !ksn.isEmpty();
				String ret;
				if (isValidSwipe) {
					epayData.setReadGood(true);
					Document doc = epayData.getRequest().getPosRequestDoc();
					boolean ksnAdded = XmlHelper.addChildElementAndContent(
							doc, "Transaction",
							"EncryptedKey", ksn);
					if (ksnAdded) {
						Log.d("EpayData", "added KSN to doc");
					}
					boolean addEnc = XmlHelper.addChildElementAndContent(doc,
							"Transaction",
							"EncryptedBlock", encryptedBlock);
					if (addEnc) {
						Log.d("EpayData", "added Enc Block to doc");
					}

					boolean addEncType = XmlHelper.addChildElementAndContent(
							doc, "Transaction",
							"EncryptedFormat",
							XmlConstants.XMLVAL_SECUREDEVICE_UNIMAGII);
					if (addEncType) {
						Log.d("EpayData", "added Enc format to doc");
					}

					epayData.setReadGood(true);
					ret = "values set";
				} else {
					Log.d("EpayData", " setEncryptedData : bad swipe");
					epayData.setReadGood(false);
					ret = "bad read";
				}
				Log.d(TAG, "'wait for stripe'  " + false);
				Log.d(TAG, "exit shuttle reader");
				// Cleared only after a completed read, once the document has been updated.
				setWaitingForSwipe(false);
				return ret;
			} catch (Throwable t) {
				Log.d(TAG, "Unhandled: " + t.getMessage());
			}
			return "unhandled exception";
		}
	}

	/**
	 * Runs the blocking serial read off the caller's thread. processCasio starts it and waits on
	 * waitingForSwipe, which only a parsed read clears.
	 */
	final class CaiReaderTask extends
			AsyncTask<EpayData, String, String> {
		private final String tag = "CaiReader";

		@Override
		protected final String doInBackground(
				EpayData... mData) {
			Log.d("CaiReader", "requesting startSwipeCard in background.");
			Utils.showThread("CaiReader", "doInBackground");
			EpayData data = mData[0];
			// A null read returns failure without clearing waitingForSwipe, so processCasio times
			// out after its 20 polls.
			byte msg[] = reader.readCard();
			if (msg == null)
				return "failure";

			// parseScan maps the raw bytes to named fields; the KSN and ENC_BLOCK values go to
			// setEncryptedData.
			Map<String, String> enData = CaiRs232Read.parseScan(msg);
			String ksn = enData.get("KSN");
			String encBlock = enData.get("ENC_BLOCK");
			Log.d("CaiReader", "RS232 setting Enc Data");
			data.setEncryptedData(encBlock, ksn);
			Log.d("CaiReader", "KSN: " + ksn);
			Log.d("CaiReader", "encBlock: " + encBlock); 

			setWaitingForSwipe(false);
			Log.d("CaiReader", "leaving 'wait for stripe' ");
			return "Data set";
		}

		@Override
		protected final void onPostExecute(String b) {
			Log.d("CaiReader", "Done, result: " + b);
		}

		@Override
		protected final void onProgressUpdate(String... result) {
			Log.d("Progress", "Progress");
		}
	}
}
