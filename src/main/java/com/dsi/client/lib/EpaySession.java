/*
 * Client for one DSI_IP exchange over a TCP socket. createSession picks the first host and makes
 * an RC4 session key. connectAndLogin then reads the server banner, which holds an RSA public key
 * blob and a challenge, sends a login, and checks that the server echoes the expected answer.
 * transact sends the RC4-encrypted transaction together with the session key wrapped under the
 * server's RSA key, and reads replies until none says QUEUED. State shared across these steps
 * includes socket, secretKey, cipher, randomHex, encryptedSessionKey and serverPublicKey; error
 * codes collect in response.
 */
package com.dsi.client.lib;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;


import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EpaySession {

    public static final String LOGIN_VERIFIED = "Login Verified.";
    RSAPublicKey serverPublicKey;
	SecretKey secretKey;
	Cipher cipher;
	private Socket socket;
	/**
	 * Session token sent in the login. The server must return its encoded form, which is kept in
	 * encryptedSessionKey.
	 */
	String randomHex;
	Hosts hosts;
	HostInfo hostInfo;

	String encryptedSessionKey;
	
private	Response response;
	EpaySession(Hosts hosts) {
		byte[] randbytes = new byte[16];
		SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(randbytes);
		// Turns 16 bytes from SecureRandom into text and upper-cases it with a fixed locale, so
		// the token does not depend on the device language.
		randomHex = Constants.byteArrayToString(randbytes).toUpperCase(Locale.US);
		response = new Response();
		this.hosts=hosts;
	}
	public boolean connectAndLogin(int timeOutSeconds, 
			StringBuilder response) throws Exception {
	 	// One deadline covers the connect, the banner read and the login reply, so all three
	 	// together must finish within timeOutSeconds.
	 	Date timedOutTime = getTimeOutTime(timeOutSeconds);
		Log.i("CONNECT_LOGIN","time out: " 
		                       + DateFormat.getDateTimeInstance().format(timedOutTime));
		
		Utils.showThread("CONNECT_LOGIN", "connect and login");
		if( !connect(timedOutTime, response))
		{
		  Log.i("CONNECT_LOGIN", "Failed to connect");
		  endSession();
		  return false;
		}
		else
		{
			// A connect that returns true has matched the banner text, so an empty buffer here
			// means the banner is missing and the login cannot be built.
			if(response.length()==0)
				throw new IllegalArgumentException("empty sbHex");
		
		}
		Log.d("CONNECT_LOGIN","connect ok, rcvd bytes: " + response.length());

		buildLoginAndSend(timedOutTime, response);

		return readLoginResponse(timedOutTime);

	}
	/**
	 * Uses hostInfo, so createSession must run first. Any exception from connect stops at once
	 * with CONNECTS_ALLFAILED and does not retry. Each attempt allows up to 8000 ms. If the
	 * deadline has already passed, the loop never runs, the socket is still null on the first use,
	 * and false is returned with no error code set.
	 */
	protected boolean connect(Date timedOutTime, StringBuilder response) {
	  	  String hostAddress = hostInfo.inetAddress.getHostAddress();
		Log.i("CONNECT",String.format("attemptiong connect to %s on %d", hostAddress, hostInfo.port));
		while(timedOutTime.after(new Date())){
			try {
				InetAddress addr = InetAddress.getByName(hostAddress);
				SocketAddress sockaddr = new InetSocketAddress(addr,
						hostInfo.port);
				this.socket = new Socket();
				socket.connect(sockaddr, 8000);
			}
			catch (Exception e) {
				Log.w("CONNECT",e.getMessage() + " to " + hostInfo.toString(), e);
				this.getResponse().setErrCode(ErrCodes.CONNECTS_ALLFAILED);
				return false;
			}
			if(null != socket && socket.isConnected() )
				break;
			else
				Log.d("CONNECT","time");
		}

		if(null == socket || !socket.isConnected() ){
			Log.e("CONNECT","no connection to " + hostInfo.ipV4);
			return false;
		}

		Log.d("CONNECT","Reading connect message");
		ReadSocket.readSocket(timedOutTime, socket, response, getResponse());
		// The banner must contain "CONNECTED to DSI_IP". The same buffer is passed back to the
		// caller, which parses the key and the challenge from it.
		if(-1 == response.toString().indexOf("CONNECTED to DSI_IP"))
		{
			Log.e("SESSION","connection failed");
			return false;
		}
		Log.d("CONNECT", "connect OK");
		return true;
	}
	
	protected void buildLoginAndSend(Date timedOutTime, StringBuilder response) throws Exception
	{
		Map <String, String> vals = parseServerConnectMessage(response.toString());
		// The MsBlob text is converted from hex to bytes and imported as the server's RSA public
		// key. buildExportKey later wraps the session key with it.
		serverPublicKey = (RSAPublicKey)MSKeyToJKey.getPublicKey(Constants.hexStringToByteArray(vals.get("MsBlob")));
		sendLoginRequest(vals.get("ServerChallenge"));
	}
	public boolean createSession() {
		Log.i("SESSION", "creating session");
		// Only the first entry of the host list is used.
		hostInfo = hosts.hostList.get(0);
		secretKey = createSecretKey();
        try {
			cipher = Cipher.getInstance("RC4");
		} catch (NoSuchAlgorithmException e) {
			Log.e("SESSION", "no algoritm");
			throw new IllegalArgumentException(e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			Log.e("SESSION", "no algoritm");
			throw new IllegalArgumentException(e.getMessage(), e);
		}
        return true;
	}

	public boolean endSession() {
		Log.d("END","Closing socket");
		
		if(null != socket )
		{
			if(!socket.isClosed())
				try {
					socket.close();
				} catch (IOException e) {
					return false;
				}
		}
		return true;
	}

	/**
	 * Returns null if RC4 key generation fails, and then later encryption fails inside encrypt.
	 */
	public static SecretKey createSecretKey() {
		KeyGenerator keygen;
		try {
			keygen = KeyGenerator.getInstance("RC4");
			keygen.init(128);
			SecretKey secretkey = keygen.generateKey();
			return secretkey;
		} catch (Exception e) {
			Log.e("SESSION", "crypto creating session key", e);

		}
		return null;
	}

	
	/**
	 * Expects the banner to hold "Password ?", then DC1, the hex key blob, DC2, RS, the challenge
	 * and US. For example, "...Password ?" followed by DC1 "AB12" DC2 RS "XYZ" US gives MsBlob
	 * "AB12" and ServerChallenge "XYZ". The SUCCESS entry is "TRUE" only if "Login Verified"
	 * appears anywhere in the text.
	 */
	public static Map<String,String> parseServerConnectMessage(String serverConnect)
	{
		Map<String,String>retVal = new HashMap<String, String>();
		retVal.put(Constants.SUCCESS, (-1 != serverConnect.indexOf("Login Verified")) ? "TRUE":"FALSE");
		
		// skip past the "Password ?" prompt
		int seekPointer = serverConnect.indexOf("Password ?")+10;
		Log.i("SESSION", "preface: >" + serverConnect.substring(0,seekPointer));
		// If "Password ?" is missing, indexOf gives -1, so this checks the character at 9, and the
		// call usually throws.
		if (serverConnect.charAt(seekPointer) != HexConst.DC1) {
			Log.e("SESSION", "seeking DC1: " + serverConnect.charAt(seekPointer));
			throw new IllegalStateException("DC1 not found");
		}
		seekPointer = seekPointer+1;

		int endBlob = serverConnect.indexOf(HexConst.DC2, seekPointer );
		if (endBlob == -1) {
			throw new IllegalStateException("cant find end of blob");
		}
		retVal.put("MsBlob", serverConnect.substring(seekPointer,endBlob));
		
		seekPointer = endBlob + 1;
		if(serverConnect.charAt(seekPointer)!=HexConst.RS)
		{
			throw new IllegalArgumentException("missing RS looking at " + seekPointer );
		}

		seekPointer++;
		int stopPointer=0;
		// US is searched from the start of the message, not from seekPointer, so the first US
		// anywhere in the text ends the challenge.
		if((stopPointer=serverConnect.indexOf(HexConst.US)) == -1)
		{
			throw new IllegalStateException("loooking for US");
		}
		Log.i("SESSION", String.format("Challege start %d stop %d",
				seekPointer, stopPointer));
		retVal.put("ServerChallenge", serverConnect.substring(seekPointer,stopPointer));
		Log.d("SESSION", "challenge from srvr:" + serverConnect.substring(seekPointer,stopPointer));

		Log.i("SESSION","hex:\n" + serverConnect);
		
		return retVal;
	}

	/**
	 * Builds FS 'M' RS, then the encoded challenge, US, DC1, the raw randomHex, DC2 and ETX. The
	 * encoded randomHex is kept in encryptedSessionKey so that readLoginResponse can check the
	 * server's echo. A write failure is logged and returns false.
	 */
	private boolean sendLoginRequest(String serverChallenge)
	{
		StringBuilder resp = new StringBuilder();
		resp.append((char) HexConst.FS);
		resp.append('M');
		resp.append((char) HexConst.RS);
		ChallengeEncoder encrypter = new ChallengeEncoder();
		String response = encrypter.encryptChallenge(serverChallenge);

		encryptedSessionKey = encrypter.encryptChallenge(randomHex);

		resp.append(response);
		resp.append((char) HexConst.US);

		resp.append((char) HexConst.DC1);
		resp.append(randomHex);
		resp.append((char) HexConst.DC2);


		resp.append((char) HexConst.ETX);
		
		String logon = resp.toString();
		
		Log.i("SESSION", "my login request: " + logon);
		
		try {
			socket.getOutputStream().write(logon.getBytes());
			socket.getOutputStream().flush();
		} catch (IOException e) {
			Log.e("SESSION","",  e);
			return false;
		}
		Log.d("SESSION","login sent");
		
		return true;
	}

	public static Document createValidDoc(String xml) throws Exception {
		DocumentBuilder db;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in server data
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException unsupported) {
				// parser does not offer these features
			}
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			Document d = db.parse(is);
			
			return d;
		} catch (SAXException e) {
			Log.e("SESSION", "sax", e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			Log.e("SESSION", "io", e);
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			Log.e("SESSION", "parser", e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Any failure sets an error code and closes the socket before returning false. "Failed"
	 * anywhere gives LOGIN_FAILED, and a reply with no STX gives BAD_SERVERMSG. Only the text
	 * after STX is examined.
	 */
	private boolean readLoginResponse(Date timedOutTime) throws TransformerConfigurationException {
		Log.d("SESSION", "read login response");
		StringBuilder loginResponse = new StringBuilder();
		ReadSocket.readSocket(timedOutTime, socket, loginResponse, getResponse());
		if (-1 != loginResponse.toString().indexOf("Failed")) {
			Log.d("SESSION", "failed NOT_OK");
			getResponse().setErrCode(ErrCodes.LOGIN_FAILED);
			endSession();
			return false;
		}
		int stxPos = loginResponse.toString().indexOf(HexConst.STX);
		if (stxPos == -1) {
			Log.d("SESSION", "failed NO STX");
			getResponse().setErrCode(ErrCodes.BAD_SERVERMSG);
			endSession();
			return false;
		}
		Document doc = null;
		String loginXml = loginResponse.toString().substring(stxPos + 1);

		// the server's answer to our challenge must match the expected value
		boolean verified = false;
		// The verification is the text between the first RS and the next US after "Login
		// Verified.". For example, "Login Verified." RS "K1" US passes only when
		// encryptedSessionKey equals "K1".
		int seekPointer = loginXml.indexOf(LOGIN_VERIFIED);
		if (seekPointer != -1) {
			seekPointer += LOGIN_VERIFIED.length();
			int rsPos = loginXml.indexOf(HexConst.RS, seekPointer);
			if (rsPos == -1) {
				Log.d("DEBUGX", "fails at seeking 0x1E, pos was " + rsPos);
			} else {
				int usPos = loginXml.indexOf(HexConst.US, rsPos);
				String challengeResponse = usPos == -1 ? null : loginXml.substring(rsPos + 1, usPos);
				Log.d("DEBUGX", "cc pos: " + usPos);
				if (challengeResponse != null && challengeResponse.equals(encryptedSessionKey)) {
					verified = true;
				} else {
					Log.w("LOGIN_RESP", "server failed response");
				}
			}
		}
		if (!verified) {
			Log.d("SESSION", "verify challenge returns FALSE");
			Log.d("SESSION", "seeking my challege response in server resonse");
			getResponse().setErrCode(ErrCodes.LOGIN_FAILED);
			endSession();
			return false;
		}

		// A parse failure is only logged, and the method still returns true with a null document.
		try {
			doc = createValidDoc(loginXml);
		} catch (Exception e) {
			Log.e("SESSION", "sax", e);
		}
		String output = flattenDocToString(doc);
		Log.i("LOGIN_RESP", output);
		getResponse().setServerDoc(doc);
		return true;
	}

	private byte[] encrypt(String text) {

		byte[] cipherText = null;
		try {
		
			// Both encrypt and decrypt re-initialise the cipher with the same key, so every
			// message starts the RC4 keystream from the beginning. Encrypt returns null if
			// encryption fails.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		
			cipherText = cipher.doFinal(text.getBytes());
		} catch (Exception e) {
			Log.e("SESSION", "encrypt text", e);
		}
		return cipherText;

	}

	private String decrypt(byte[] text) {
		byte[] cipherText = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			cipherText = cipher.doFinal(text);
		} catch (Exception e) {
			Log.i("SESSION", "encrypt text", e);
		}
		return new String(cipherText);

	}

	/**
	 * Swaps ends toward the middle in place, so {1,2,3,4} becomes {4,3,2,1}; for an odd length the
	 * middle byte stays put.
	 */
	public static void reverseMemory( byte[] pBuffer){
		int iLength = pBuffer.length;

		for( int i=0; i < iLength/2; i++ )
		{
			byte b = pBuffer[i];
			pBuffer[i] = pBuffer[iLength-i-1];
			pBuffer[iLength-i-1] = b;
		}
	}
	/**
	 * Wraps the RC4 key bytes with the server's RSA key, reverses the RSA output and places it
	 * after the 12-byte header. With a 1024-bit server key, the RSA output is 128 bytes and the
	 * blob is 140 bytes, returned as upper-case text.
	 */
	private String buildExportKey() throws Exception {

		// CryptoAPI BLOBHEADER of a SIMPLEBLOB: RC4 session key wrapped with RSA key exchange
		byte[] msSessionKeyBlob = { 0x01, 0x02,
				0x00, 0x00,
				(byte) 0x01, (byte) 0x68, 0x00, 0x00,
				(byte) 0x00, (byte) 0xa4, 0x00, 0x00};
		

		try {

			Cipher rsaInit = initializeCipher(serverPublicKey);

			byte[] rsaencryptedbytes;

			rsaencryptedbytes = rsaInit.doFinal(secretKey.getEncoded());

			byte[] simpleBlob = new byte[rsaencryptedbytes.length+ msSessionKeyBlob.length];

	        reverseMemory(rsaencryptedbytes);
			Log.i("SESSION", "Creating CryptoAPI SIMPLEBLOB of length "
							+ simpleBlob.length + " bytes");

			System.arraycopy(msSessionKeyBlob, 0, simpleBlob, 0,
					msSessionKeyBlob.length);
			System.arraycopy(rsaencryptedbytes, 0, simpleBlob,
					msSessionKeyBlob.length, rsaencryptedbytes.length);
			
			String retVal = Constants.byteArrayToString(simpleBlob).toUpperCase();
			return retVal;
		} catch (Exception ex) {
			Log.i("SESSION", "crap", ex);
			throw ex;
		}
	}
	
	/**
	 * PKCS#1 v1.5 padding in encrypt mode. Any setup failure is logged and rethrown to
	 * buildExportKey.
	 */
	public static Cipher initializeCipher(RSAPublicKey theKey) throws Exception {
		Log.i("SESSION", "initialize cypher");
		try {
			Cipher rsaCypher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			Log.i("SESSION", "cipher algorithm: " + rsaCypher.getAlgorithm());
			rsaCypher.init(Cipher.ENCRYPT_MODE, theKey);
			Log.i("SESSION", "key imported");
			Log.i("SESSION", "cipher alogrithm: " + rsaCypher.getAlgorithm());
			return rsaCypher;
		} catch (Exception ex) {
			Log.e("SESSION", "", ex);
			throw ex;
		}
	}


	final String transact(String transactionXml, String userTraceData) {
		
		String retVal = sendAndReceive(transactionXml, userTraceData);

		return retVal;

	}
	/**
	 * Sends userData, FS, "M00", STX, the encrypted XML as text, DC1, the exported key, DC2 and
	 * ETX. The whole frame is upper-cased before writing, and that includes userData. If the key
	 * export fails, the session is closed and "error" is returned. If the write fails, an
	 * IllegalArgumentException is thrown.
	 */
	private String sendAndReceive(String transactionXml, String userData) {

		StringBuilder serverInput = new StringBuilder(userData);
		serverInput.append((char) HexConst.FS);
		
		
		serverInput.append("M00");
		serverInput.append((char) HexConst.STX);

		Log.d("FINAL",transactionXml.length() + " bytes");

		String encTran = Constants.byteArrayToString(encrypt(transactionXml));
		serverInput.append(encTran);
			
		
		serverInput.append((char) HexConst.DC1);
		
		String exportSessionKey = null;
		try {
			 exportSessionKey = buildExportKey();
		} catch (Exception e2) {
			Log.e("SESSION","key for export", e2);
			endSession();
			return "error";
		}
		Log.i("EXPORT_KEY", "prepare key for export ok");
		serverInput.append(exportSessionKey);
		
		serverInput.append((char) HexConst.DC2);

		serverInput.append((char) HexConst.ETX);


		try {
			socket.getOutputStream().write(serverInput.toString().toUpperCase(Locale.US).getBytes());
			socket.getOutputStream().flush();
			Log.d("SESSION_SEND","send bytes: " + serverInput.toString().length()  );
		} catch (Exception e) {
			endSession();
			throw new IllegalArgumentException(e.getMessage(), e);
		}


		Log.d("SESSION_READ","enter reading response");
		
	 	
		boolean loop=false;
		String copyResponse="";


		// Every pass gets a fresh deadline of Constants.responseTime seconds. The loop repeats
		// while the reply, upper-cased, contains "QUEUED", and the last reply is returned.
		do {
			loop = false;

			Log.d("SESSION_READ","looping");
	 	  	Date timedOutTime = getTimeOutTime(Constants.responseTime );
	 		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
	 	  	Log.d("SESSION",String.format("to time:%s, now %s",df.format(timedOutTime),  df.format(new Date())));
			StringBuilder response = new StringBuilder();
			String serverResponse;

			if (socket.isClosed() || socket.isInputShutdown()) {
				Log.d("SESSION","read repsonse top: getting bad results on socket status");
				// A closed or shut-down socket becomes a synthetic lost-connection XML reply
				// instead of a read.
				RStream rStream = new RStream("invalid trace");
				rStream.SetReturnCodeAndText(LastError.Errs.SOCKET_CONNECTIONLOST, "Lost Network Connection");
				serverResponse = rStream.getXML();
			}
			else
			{
				Log.d("SESSION","read repsonse top: socket status ok");

				if (!ReadSocket.readSocket(timedOutTime, socket,
						response, getResponse())) {
					// If the read fails, the XML built by Response is used in place of the server
					// text.
					serverResponse = getResponse().getXmlResponse("userTrace");
				}
				else
				{
					serverResponse = response.toString();
					if(serverResponse.length() < 2)
						System.out.println("i'll go home");

					// A second character other than '0' marks an encrypted reply. It must contain
					// STX and must not contain ETX, and the hex after STX is decrypted. For
					// example, "M1" STX "A1B2" decrypts the bytes of "A1B2". Shorter replies, or
					// ones with '0' there, are used as they are.
					if(serverResponse.length() >= 2 && serverResponse.charAt(1) != '0')
					{
						int stxPos = serverResponse.indexOf(HexConst.STX);
						if(-1 == stxPos) {
							endSession();
							throw new IllegalArgumentException("STX not found");
						}
						if(-1 != serverResponse.indexOf(HexConst.ETX)) {
							endSession();
							throw new IllegalArgumentException("ETX found");
						}
						Log.i("SESSION", "decrypting");
						byte[] encBuf = Constants.hexStringToByteArray(serverResponse.substring(stxPos+1));
						Log.i("SESSION","encbyte size: " + encBuf.length);
						serverResponse = decrypt(encBuf);
					}
				}
			}
			copyResponse=serverResponse;

			String fromServer = serverResponse.toUpperCase();

			if (-1 != fromServer.indexOf("QUEUED")) {
				loop = true;
			}
			if (loop) {
				Log.d("SESSION_READ","QUEUED");
			}
			else
				Log.d("SESSION_READ","UNKNOWN COMPLETE?");
		}while (loop);

		Log.d("SESSION_READ","Closing socket");
		// The socket is always closed after the final reply, which is why a later endSession finds
		// it already closed.
		endSession();
		return copyResponse;
	}

	/**
	 * Adds the seconds to the current time on the calendar, so 15 gives a deadline 15 seconds from
	 * now.
	 */
	static protected Date getTimeOutTime(int responseTimeInSeconds) {
		Calendar addTime = Calendar.getInstance();
		addTime.setTime(new Date());
		addTime.add(Calendar.SECOND, responseTimeInSeconds);
		return addTime.getTime();
	}
	/**
	 * Recreates the Response if it is null, so callers can always set an error code on the
	 * returned object.
	 */
	final Response getResponse() {
		if(null == response)
		{
			response = new Response();
			Log.e("SESSION","unexpected null response, creating new response object");
		}
		return response;
	}
	/**
	 * Writes the DOM without an XML declaration and then removes every CR and LF, so
	 * "<a>\n<b/>\n</a>" becomes "<a><b/></a>".
	 */
	public static String flattenDocToString(Document posRequestDoc) {
		StringWriter writer = null;
		try {
			Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION,"yes");
			writer = new java.io.StringWriter();
			
			transformer.transform(new javax.xml.transform.dom.DOMSource(posRequestDoc), new javax.xml.transform.stream.StreamResult(writer));
		
		} catch (Exception e) {
			Log.e("SESSION","transformer", e);
		}
		String trxml = writer.getBuffer().toString().replaceAll("\n|\r", "");
		return trxml;
	}
}
