/*
 * Mutable holder passed through one authorization. It carries the request and its POS document, a
 * name-value request map, the response text, the status ("ERROR" or "COMPLETE" as set by
 * EpayAuthorize) and flags for a good card read and manual entry. setEncryptedData writes the
 * swipe result into both the map and the document.
 */
package com.dsi.client.lib;

import android.util.Log;

import java.util.Map;

import org.jdom2.Document;

public class EpayData {
	private Map<String, String> requestMap;
	private Request request;
	String response;
	String status;
	private boolean readGood;
	private boolean manual;


	/**
	 * Counts as a good swipe only if both strings are non-null and non-empty. Before calling,
	 * setRequestMap and setRequest must have been called, because the map and the document are
	 * used directly. On a bad swipe only readGood is cleared, and nothing is added to the map or
	 * the document.
	 */
	protected void setEncryptedData(String cardEncrypted, String keyEncrypted) {
		
		if (cardEncrypted != null && cardEncrypted.length() != 0
				&& keyEncrypted != null && keyEncrypted.length() != 0 ){
			
			Log.d("EpayData", " setEncryptedData : good swipe");
			this.setReadGood(true);
			getRequestMap().put("EncryptedKey", keyEncrypted);
			getRequestMap().put("EncryptedBlock", cardEncrypted);
			
			Log.d("EpayData","KSN: " + keyEncrypted);
			Log.d("EpayData", "encBlock: " + cardEncrypted);
			
			Document doc = getRequest().getPosRequestDoc();
			// Adds EncryptedKey and EncryptedBlock as child elements under the Transaction element
			// of the request document.
			XmlHelper.addChildElementAndContent(doc, "Transaction", "EncryptedKey", keyEncrypted);
			XmlHelper.addChildElementAndContent(doc, "Transaction", "EncryptedBlock", cardEncrypted);	
			
		} else {
			
			Log.d("EpayData", " setEncryptedData : bad swipe");
			this.setReadGood(false);
		}
		
	}
	final boolean isReadGood() {
		Log.d("EpayData", "check read: " + this.readGood);
		return readGood;
	}
	final void setReadGood(boolean readGood) {
		this.readGood = readGood;
	}
	final boolean isManual() {
		return manual;
	}
	final void setManual(boolean manual) {
		this.manual = manual;
	}
	protected Map<String, String> getRequestMap() {
		return requestMap;
	}
	final void setRequestMap(Map<String, String> requestMap) {
		this.requestMap = requestMap;
	}
	final String getStatus() {
		return status;
	}
	final void setStatus(String status) {
		this.status = status;
	}
	
	final void setResponse(String response) {
		this.response = response;
		
	}
	public Request getRequest() {
		return request;
	}
	public void setRequest(Request request) {
		this.request = request;
	}

}
