/*
 * Keeps a list of server addresses parsed from a semicolon-separated string, probes them over TCP,
 * and reports each outcome as an XML document with an RStream root and a CmdResponse child.
 * serverIpConfig resolves each entry through HostInfo.fromCandidate, which calls back into
 * isValidIPv4, getInetFromString and getStringAddressFromInetAddr here, and appends the results to
 * hostList. pingStoredServerList probes that list, so it counts nothing alive until serverIpConfig
 * has added hosts. Instance replies go through buildResponseXmlText; the static name lookup uses
 * buildResponseXml, which adds an IpAddress element.
 */
package com.dsi.client.lib;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class Hosts {
	

	public static final String NO_SERVERS = "no_servers";
	public static final String ERROR_STRING = "ErrorString";
	private final String okCode = "000000";
	/**
	 * HostInfo.fromCandidate stores this in every host it builds; the pings here take their port
	 * from the caller instead.
	 */
	public static int DEFAULT_PORT = 9000;// 0x2328
	/**
	 * Serves as the insert index, so each accepted host lands at the end of hostList; it is never
	 * reset.
	 */
	private int hostCount = 0;

	List<HostInfo> hostList = new ArrayList<HostInfo>();


	public Hosts()
	{
	}

	public String serverIpConfig(String hostNameOrIP){
		
		final String splitRegex = ";";
		
		// given server names split them
		
		String addrs[] = hostNameOrIP.split(splitRegex);
		
		// String.split drops trailing empty strings, so input made only of separators such as ";;"
		// gives a zero-length array and throws here, while "" gives one empty entry and reports 0.
		if ( addrs.length <= 0 ) 
			throw new UnsupportedOperationException("Not yet implemented");
			
		for ( int index = 0; index < addrs.length; ++index ) {
			
			if (addrs[index].isEmpty())
				continue;
			HostInfo hi = HostInfo.fromCandidate(addrs[index]);
			if (hi != null ) {
				Log.d("CONFIG", hi.toString());
				hostList.add(hostCount++,hi);
			} else {
				Log.e("CONFIG","bad address");
			}
			
		}
		
		Map<String, String> vals = new HashMap<String, String>();
		vals.put(ERROR_STRING, okCode);
		// Reports the total stored by this instance across all calls, not this call's additions;
		// bad entries above still leave the success code.
		vals.put("TextResponse", String.valueOf(hostCount));
		return buildResponseXmlText(vals);
	}
	
	
	public String pingStoredServerList(String possiblePort)
	{
		String port = "9000";
		
		// An empty port falls back to 9000; anything else must pass portOk, or no host is probed.
		if ( possiblePort.length()== 0 ) {
			
		} else port=possiblePort;
		
		Map<String, String> vals = new HashMap<String, String>();
		
		if ( portOk(port) ) { 
			Integer portNumber = Integer.parseInt(port);
			
			int alive = 0;
			
			// Hosts are probed one after another, each waiting up to 5 s to connect and 5 s for a
			// byte; each HostInfo's own port is ignored in favour of portNumber.
			for ( HostInfo hi : hostList ) {
				
				Log.d("hosts", String.format("%s, %d", hi.name, portNumber));
				
				if ( connectServerOk(hi.inetAddress, portNumber))
					++alive;
			}
			vals.put("ErrorString","000000");
			vals.put("TextResponse", String.format("%d Server(s) Active", alive));

		} else {
			vals.put("ErrorString","003008");
			vals.put("TextResponse", "Bad port specified");
		}
		
		return buildResponseXmlText(vals);
	}

	public String pingServer(String ipAddress, String possiblePort) {
		
		Map<String, String> vals = new HashMap<String, String>();
		String port = possiblePort;
		if ( possiblePort.length() == 0 ) {
			port = "9000";
		}
		
		// checkIpInfo has already put the failure code and text into vals, so the reply is built
		// straight from it.
		if ( checkIpInfo(ipAddress, vals, port) == false ) 
			return buildResponseXmlText(vals);

		
		InetAddress address = getInetFromString(ipAddress);
		if (address == null ) {
			vals.put("ErrorString","003008");
			vals.put("TextResponse", String.valueOf("Invalid Ip address"));
			return buildResponseXmlText(vals);
		}
		Integer portNumber = Integer.parseInt(port);

		if (connectServerOk(address, portNumber)) {
			vals.put("TextResponse","1 server(s) Active");
			vals.put("ErrorString","000000");
		} else {
			vals.put("TextResponse", "0 server(s) Active");
			vals.put("ErrorString","003006");
		}
		return buildResponseXmlText(vals);
	}


	/**
	 * The address is checked first, so a bad address with a bad port reports only the address
	 * text; both cases use the same code.
	 */
	protected boolean checkIpInfo(String ipAddress, Map<String, String> vals,
			String port) {
		
		if (!isValidIPv4(ipAddress)) {
			vals.put("ErrorString","003008");
			vals.put("TextResponse", String.valueOf("Invalid Ip address"));
			return false;
		}

		if (!portOk(port)) {
			vals.put("ErrorString","003008");
			vals.put("TextResponse", String.valueOf("Invalid Port Number"));
			return false;
		}
		return true;
	}



	public List<HostInfo> getHostList()
	{
		return hostList;
	}
	
	

	/**
	 * An empty name is never looked up and, like an unknown host, yields CmdStatus Error with
	 * IpAddress 0.0.0.0.
	 */
	public static String getIpAddressFromHostName(String hostName){
		Map<String, String> mp = new HashMap<String, String>();
		boolean err=false;
		InetAddress addr = null;


		if (!hostName.isEmpty()) {
			try {
				addr = InetAddress.getByName(hostName);
			} catch (UnknownHostException ex1) {
			}
		}

		if (addr == null)
			err = true;


		if (err) {
			mp.put("CmdStatus","Error");
			mp.put("TextResponse","");
			mp.put("DSIXReturnCode","003008");
			mp.put("IpAddress","0.0.0.0");
		} else {
			String strIpAddr = addr instanceof Inet4Address ? getStringAddressFromInetAddr(addr) : addr.getHostAddress();
			
			mp.put("CmdStatus","Success");
			mp.put("TextResponse","");
			mp.put("DSIXReturnCode","");
			mp.put("IpAddress",strIpAddr);
		}

		String resp = buildResponseXml(mp);

		return resp;
	}

	private static String buildResponseXml(Map<String, String> mp) {

		// Output is written as UTF-8 bytes, and toString below decodes them with the platform
		// default charset.
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();

		try {

			serializer.setOutput(writer, "UTF-8");

			// <RStream>
			serializer.startDocument("UTF-8", true);
			serializer
			.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag(null, "RStream");

			// <CmdResponse>
			serializer.startTag(null, "CmdResponse");

			// <ResponseOrigin>
			serializer.startTag(null, "ResponseOrigin");
			serializer.text("Client");
			// </ResponseOrigin>
			serializer.endTag(null, "ResponseOrigin");

			// <DSIXReturnCode>
			serializer.startTag(null, "DSIXReturnCode");
			serializer.text(mp.get("DSIXReturnCode"));
			serializer.endTag(null, "DSIXReturnCode");

			// <CmdStatus>
			serializer.startTag(null, "CmdStatus");
			serializer.text(mp.get("CmdStatus"));
			serializer.endTag(null, "CmdStatus");

			// <TextResponse>
			serializer.startTag(null, "TextResponse");
			serializer.text(mp.get("TextResponse"));
			serializer.endTag(null, "TextResponse");

			// <IpAddress>
			serializer.startTag(null, "IpAddress");
			serializer.text(mp.get("IpAddress"));
			serializer.endTag(null, "IpAddress");
			
			// </CmdResponse>
			serializer.endTag(null, "CmdResponse");
			
			// </RStream>
			serializer.endTag(null, "RStream");

			serializer.endDocument();

			serializer.flush();
		} catch (Exception e) {
			// Failures are only logged; whatever was written before the failure, possibly nothing,
			// is still returned.
			Log.e("HOSTS", e.getMessage());
		}
		String xmloutput = writer.toString();
		return xmloutput;
	}

	/**
	 * Unlike buildResponseXml, writes no IpAddress element, derives CmdStatus from the code, and
	 * wraps any failure in a RuntimeException.
	 */
	private static String buildResponseXmlText(
			Map<String, String> valueMap) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "RStream");
                serializer.startTag("", "CmdResponse");

                //<ResponseOrigin>
                {
                        serializer.startTag("","ResponseOrigin");
                        serializer.text("Client");
                        serializer.endTag("","ResponseOrigin");
                }
                
                //<DSIXReturnCode>
                {
                        serializer.startTag("","DSIXReturnCode");
                        // ErrorString feeds both DSIXReturnCode and CmdStatus, so every caller
                        // must put it; "000000" gives Success, any other code Error.
                        serializer.text(valueMap.get("ErrorString"));
                        serializer.endTag("","DSIXReturnCode");
                }
                
                //<CmdStatus>
                {
                        serializer.startTag("","CmdStatus");
                        serializer.text(valueMap.get("ErrorString").equals("000000") ? "Success" : "Error");
                        serializer.endTag("","CmdStatus");
                }

                //<TextResponse>
                {
                        serializer.startTag("","TextResponse");
                        serializer.text(valueMap.get("TextResponse"));
                        serializer.endTag("","TextResponse");
                }

                serializer.endTag("", "CmdResponse");
                serializer.endTag("", "RStream");
                serializer.endDocument();
                return writer.toString();
        } catch (Exception e) {
                throw new RuntimeException(e);
        }

	}

	

	/**
	 * Accepts only an integer from 5000 to 32000 inclusive: "9000" passes; "4999" fails, and so
	 * does "abc", through the caught exception.
	 */
	protected boolean portOk(String aport){
		int pn;
		try {
			pn = Integer.parseInt(aport);
			
			return 5000 <= pn && pn <= 32000;

		} catch (NumberFormatException nfe) {
			return false;
		}
	}


	
	/**
	 * A host counts as alive only if the connection opens and the server sends at least one byte.
	 * The connection and the wait for that byte are each limited to 5 s; read() returns -1 at the
	 * end of the stream.
	 */
	public static boolean connectServerOk(InetAddress inetAddress, int portNumber) {

		// Stays -1 when connect, setup or read throws, so every exception path returns false.
		int rc = -1;
		Socket socket = null;
		InputStream is = null;

	     
		try {

			socket = new Socket();
			socket.connect(new InetSocketAddress(inetAddress, portNumber), 5000);
			socket.setSoTimeout(5000);
			is = socket.getInputStream();
			rc=is.read();
		} catch (ConnectException xe) {
			// Both branches only log: refused or timed-out messages get one line, other
			// ConnectExceptions a stack trace.
			if (xe.getMessage().indexOf("Connection refused") != -1
					|| xe.getMessage().indexOf("Connection timed out") != -1){
				Log.e("hosts",	"unable to connect " + xe.getMessage());
			}
			else 
				Log.e("hosts","unable to connect", xe);
		} catch (IOException ioex) {
			Log.e("hosts", "unable to connect", ioex);
		} finally {
			if (socket != null && socket.isConnected() )
				try {
					is.close();
					socket.close();
				} catch (IOException ioex2) {
					Log.e("hosts","unexpected exception close os", ioex2);
				}
		}
		
		return 	( rc == -1 ? false : true );
	}

	
	public static InetAddress getInetFromString(String candidate)
	{
		// Does no range check and lets parseInt throw on a non-numeric part, so callers here run
		// isValidIPv4 first.
		String[] bytes = candidate.split("\\.");
		if (bytes.length != 4) {
			Log.e("hosts","bad address "+candidate);
			return null;
		}

		byte[] data = new byte[4];

		for (int i = 0; i < bytes.length; i++) {
			String part = bytes[i];
			// The cast keeps the low eight bits: 200 becomes byte -56, which getByAddress still
			// reads as 200.
			data[i] = (byte) Integer.parseInt(part);
		}
		
		InetAddress address = null;
		
		try {
			address = InetAddress.getByAddress(data);
		} catch (UnknownHostException ex1) {
			Log.e("hosts", "", ex1);
			return null;
		}
		
		return address;
		
	}
	
	/**     
	 * Ensures that the string represents a valid IPv4 address.
	 * @param candidate
	 * @return true if the candidate has four numeric octets in range
	 */  
	public static boolean isValidIPv4(String candidate )
	{     
		// Because split drops trailing empty strings, "1.2.3.4." still gives four parts and
		// passes; parseInt reads "010" as decimal 10.
		String[] part = candidate.split("\\.");
		
		if ( part.length != 4 ) return false;

		for ( int i = 0; i < part.length; ++i ) {

			String string = part[i];
			int p;

			try {
				p = Integer.parseInt(string);
			} catch(NumberFormatException e) {
				return false;
			}              
			
			if ( p < 0 || p > 255 )
				return false;
		}

		return true;
		
	}  
	
	
	protected static String getStringAddressFromInetAddr(InetAddress addr) {
		byte [] adress =addr.getAddress();
		// Masking prints each byte unsigned, so -56 prints as 200; callers pass only Inet4Address
		// values, which have four bytes.
		String fmt = String.format("%d.%d.%d.%d",adress[0]&0xff,adress[1]&0xff,adress[2]&0xff,adress[3]&0xff);
		return fmt;
	}

	
	public String toString(){
		StringBuilder b = new StringBuilder("[hosts-");
		for ( int i = 0; i < hostList.size(); ++i) {
			
			b.append(String.format("%2d:%s;",i+1,hostList.get(i)));
		}
			
		b.append("];");
		return b.toString();
	}
}
