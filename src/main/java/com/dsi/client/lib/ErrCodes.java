/*
 * Error conditions, each paired with a code string and a readable text. Steps in EpaySession set
 * them on its Response. EpayAuthorize shows getDesc to the caller when a login fails, so changing
 * a desc changes the response text the caller sees.
 */
package com.dsi.client.lib;

public enum ErrCodes {
	TIMEOUT_ONSERVERRESPONSE("3010", "Timeout Waiting for Server Response!"),
	CONNECTS_ALLFAILED("3051", "No Connection to any Server!"),
	XML_PARSEERROR("3050", "XML Parse Error"),
	LOGIN_FAILED("2010", "Login Failure"),
	BAD_SERVERMSG("3054", "Bad Message Packet From NETePay!"),
	READER_NOT_CONNECTED("3068", "Card reader is not available"),
	BAD_SWIPE("3069", "Unable to read swipe"),
	SWIPE_TIMEOUT("3070", "Timeout waiting for swipe"),
	;
	
	 private final String code;
	 private final String desc;
	 
	 ErrCodes(String code, String desc) {
		 this.code = code;
		 this.desc = desc;
		}
	 
	 public final String getCode()  
	 {  
		 return code;  
	 }
	 public final String getDesc()  
	 {  
		 return desc;  
	 }
 
}
