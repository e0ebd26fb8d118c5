/*
 * Builds the XML error reply: getXmlResponse reports a timeout code only for
 * TIMEOUT_ONSERVERRESPONSE, otherwise lost connection, with textOverRide as text when errCode is
 * null.
 */
package com.dsi.client.lib;

import org.w3c.dom.Document;

public class Response {
	ErrCodes errCode;
	String textOverRide;
	Document serverDoc;
	
	public void setServerDoc(Document sd)
	{
		this.serverDoc = sd;
	}
	public void setErrCode(ErrCodes errCode) {
		this.errCode = errCode;
	}

	public void setTextOverRide(String textOverRide) {
		this.textOverRide = textOverRide;
	}
	public String getXmlResponse(String strUserTraceData)
	{
		RStream rStream = new RStream(strUserTraceData);
		rStream.SetReturnCodeAndText(errCode == ErrCodes.TIMEOUT_ONSERVERRESPONSE ? LastError.Errs.TIMEOUT_ONSERVERRESPONSE
				: LastError.Errs.SOCKET_CONNECTIONLOST, errCode == null ? textOverRide : errCode.getDesc());
		return rStream.getXML();
	}
}
