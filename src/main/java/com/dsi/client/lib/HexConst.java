/*
 * ASCII control byte values used to frame the session protocol. STX and ETX bound a message, DC1
 * and DC2 enclose key or token text, and FS, RS and US separate fields.
 */
package com.dsi.client.lib;

public class HexConst {
	
									
	public static final byte CR = '\r' ; 
	public static final byte ESC = 0x1B;
	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;
	public static final byte SO = 0x0e;
	public static final byte SI = 0x0f;
	public static final byte EOT = 4;
	
	 public static final byte STX = 2;
	 public static final byte ETX = 3;
	 public static final byte DC1 = 17;
	 public static final byte DC2 = 18;
	 public static final byte FS = 28;
	 public static final byte RS = 30;
	 public static final byte US = 31;
	 

}
