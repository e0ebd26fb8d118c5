package com.dsi.client.lib;

/**  
* Constants class contains the constants used throughout the SDK. 
* 
* Commonly used constants are StartPhrase, LoginOk, ConnectOK, SUCCESS.
* 
* Various ASCII Charcters like RS, US, STX etc. are also defined in this class 
* 
* connectTime: time out period for a connection to be established. 
* responseTime: time out period for a response to be received.
*  
*/
public class Constants {
	public static final String CHALLENGE = "ServerChallenge";
	public static final String IP_ADDR = "IpAddress";
	public static final String MS_BLOB = "MsBlob";
	
	public static final String START_PHRASE = "Password ?";
	public static final String LOGIN_OK ="Login Verified";
	public static final String CONNECT_OK = "CONNECTED to DSI_IP";
	public static final String FAILED_NOTOK="Failed";
	
	public static final String CMD_STATUS = "CmdStatus";
	public static final String RESP_ORIGIN = "ResponseOrigin";
	public static final String DSIX_RET_CODE = "DSIXReturnCode";	
	public static final String TEXT_RESPONSE = "TextResponse";
	
	/**
	 * Not final, unlike the strings above, so it can be reassigned at runtime.
	 */
	public static String SUCCESS = "SUCCESS";

	// General Timeout for connections and responses

	protected static int connectTime = 10;
	protected static int responseTime = 300;
	protected static int portOverride = -1;

	public static int getConnectTime() {
		return connectTime;
	}

	public static void setConnectTime(int connecTime) {
		Constants.connectTime = connecTime;
	}

	public static void setResponseTime(int timeout) {
		Constants.responseTime = timeout;
	}

	public static int getPortOverride() {
		return portOverride;
	}

	/**
	 * These setters change process-wide static values that every later caller sees.
	 */
	public static void setPortOverride(int portOverride) {
		Constants.portOverride = portOverride;
	}

  //	ASCII CONTROL CHARACTERS

  public static final char STX = 0x02;
  
  public static final char ETX = 0x03;
  
  public static final char FS = 0x1c;

  public static final char RS = 0x1e;

  public static final char US = 0x1f;

  public static final char DC1 = 0x11;

  public static final char DC2 = 0x12;
	
	
	/**
	 * Two uppercase hex digits per byte, so {0x0A, 0xFF} becomes "0AFF".
	 */
	public static String byteArrayToString(byte[] ba)
	{
	  StringBuilder hex = new StringBuilder(ba.length * 2);
	  for (byte b : ba)
	    hex.append(String.format("%02X", new Object[] { b }));
	  return hex.toString();
	}

	/**
	 * Inverse of byteArrayToString: "0AFF" becomes {0x0A, 0xFF}. An odd length throws
	 * StringIndexOutOfBoundsException at charAt(i+1). A non-hex character gives digit -1 and
	 * produces a wrong byte without throwing.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	
}
