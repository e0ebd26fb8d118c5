package com.dsi.client.lib;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Holds one configured server: the name it was given, its dotted IPv4 text, the resolved address
 * and a port. Fields are package-visible, and Hosts reads them directly.
 */
public class HostInfo {
	
	 public String getNameGiven() {
		return name;
	}

	public void setNameGiven(String nameGiven) {
		this.name = nameGiven;
	}

	String name;
	 
	 String ipV4;
	 InetAddress inetAddress;
	 int port;
	
	 

	 /* 
	  * create an instance of this class
	  *  @param the name given to this host instance
	  *  @param the ip Address for this host
	  *  @param the port number
	  */
	 public HostInfo(String nameGiven,  String ipV4, InetAddress inetAddress, int port) {
		 this.name = nameGiven;
		 this.ipV4 = ipV4;
		 this.inetAddress = inetAddress;
		 this.port = port;
	 }
	 
	
	
	 /***
	  * Turns a dotted IPv4 string or a host name (resolved through DNS) into a HostInfo
	  * using the default port.
	  * @param candidate
	  * @return the host info, or null if the candidate cannot be resolved
	  * @throws NumberFormatException
	  * @throws IllegalStateException
	  */
	 static HostInfo fromCandidate(String candidate)
	 throws NumberFormatException, IllegalStateException {
	        
	    	// Returns null on any resolution failure. A non-numeric part reaching Integer.parseInt
	    	// would throw NumberFormatException instead.
	    	HostInfo hi = null;
	    	InetAddress inetAddress = null;
	    	
	    	// Anything that is not four numeric parts in 0..255 is treated as a host name and
	    	// resolved through DNS.
	    	if ( !Hosts.isValidIPv4(candidate) ) {
	    		// not an IpV4 address try dns ?
	    		
	    		InetAddress iaddr;
	    		
	    		try {
	    			iaddr = InetAddress.getByName(candidate);
	    			
	    			String ipAddr = iaddr instanceof Inet4Address ? Hosts.getStringAddressFromInetAddr(iaddr) : iaddr.getHostAddress();
	    			
	    			// A resolved host keeps the candidate as its name. ipV4 holds the resolved
	    			// address as text; only an IPv6-only host gets the IPv6 text there.
	    			hi = new HostInfo(candidate, ipAddr, iaddr,  Hosts.DEFAULT_PORT );
	    			
	    		} catch (UnknownHostException ex) {
	    			Log.e("host_info", "unknown host "+candidate );
	    			return null;
	    		}
	    		
	    		
	    	} else {
	    		inetAddress = Hosts.getInetFromString(candidate);
	    		
	    		if ( inetAddress == null ) {
	    			return null;
	    		}
	    		else hi = new HostInfo("no name", candidate, inetAddress, Hosts.DEFAULT_PORT );
	    	}
	        
	        
	        return hi;
	 }
	 
	 
	 public String toString() {
		 // Produces "[hostInfo-<name>;<ipV4>;]".
		 StringBuilder b = new StringBuilder("[hostInfo-");
		 b.append(name).append(';');
		 b.append(ipV4).append(";");
		 b.append("]");
		 return b.toString();
	 }
	 
	 
	 
}
