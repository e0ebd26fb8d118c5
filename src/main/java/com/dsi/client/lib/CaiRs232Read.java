/*
 * Parses one raw reader frame into a map of string fields: sizes, masked track text, encrypted
 * blocks and hashes as hex, and a key serial number. It first checks STX/ETX framing, the LRC and
 * the checksum, recording any failure under "STATUS" and carrying on; a later failure overwrites
 * an earlier one, so "STATUS" ends up holding the last problem found. Fields are then read in
 * sequence, each offset built from the lengths before it, and fits guards every copy. The first
 * bounds failure stops parsing with "Length Error". The encrypted track-2 block and the KSN are
 * stored under CaiSerialReader's key names.
 */
package com.dsi.client.lib;

import java.util.HashMap;
import java.util.Map;

public class CaiRs232Read {

    public static String TOT_SZ = "totalSize";
    public static String T1_SZ = "t1Size";
    public static String T1_ENC_SZ = "t1EncSize";
    public static String T2_SZ = "t2Size";
    public static String T2_ENC_SZ = "t2EncSize";
    public static String T3_SZ = "t3Size";
    
    public static int BIT_HAS_T1 = 3;
    public static int BIT_HAS_T2 = 4;
    public static int BIT_HAS_T3 = 5;
    
    public static int POS_LOW_TOT_SZ = 1;
    public static int POS_HI_TOT_SZ = 2;
    public static int POS_TYPE = 3;
    public static int POS_TRACK_INFO = 4;
    public static int POS_T1_LEN = 5;
    public static int POS_T2_LEN = 6;
    public static int POS_T3_LEN = 7;
    
    public static int POS_T1_MASKED = 8;
    /**
     * Both offsets are -3 because the LRC byte sits at length-3 and the checked data ends just
     * before it (exclusive end). For a 100-byte frame, LRC is at 97, checksum at 98, ETX at 99,
     * and both checks cover indices 3..96.
     */
    public static int NEG_POS_LRC = -3;
    public static int NEG_POS_END_DATA = -3;
    public static int NEG_POS_CS = -2;
    public static int NEG_POS_ETX = -1;
  
    public static int HASH_SZ = 20;
    public static int KSN_SZ = 10;
  
    public static String byteArrayToString(byte[] ba)
    {
      StringBuilder hex = new StringBuilder(ba.length * 2);
      for (byte b : ba)
        hex.append(String.format("%02X", new Object[] { b }));
      return hex.toString();
    }
  
    public static Map<String, String> parseScan(byte[] scan)
    {
      Map rv = new HashMap();
      // Header fields live at indices 0..7, so a frame shorter than 8 bytes cannot even be read
      // for lengths.
      if (scan == null || scan.length < POS_T1_MASKED) {
        rv.put("STATUS", "Length Error");
        return rv;
      }
      // Framing errors only set a status and do not stop parsing, so later checks can replace this
      // message.
      if (scan[0] != 2) {
        rv.put("STATUS", "STX missing");
      }
      if (scan[(scan.length - 1)] != 3) {
        rv.put("STATUS", "ETX missing");
      }
      // Little-endian 16-bit value, for example low 0x2C and high 0x01 give 300. It is only
      // reported; offsets below use the array length instead.
      int totalSz = ((scan[POS_HI_TOT_SZ] & 0xFF) * 256 + (scan[POS_LOW_TOT_SZ] & 0xFF));
      rv.put(TOT_SZ, String.valueOf(totalSz));
  
      int t1Sz = scan[POS_T1_LEN] & 0xFF;
      int t1EncSz = 0;
      int remT1;
      // Rounds the track length up to a multiple of 8, for example 37 gives remainder 5 and
      // (4+1)*8 = 40, while 40 stays 40 and 0 stays 0.
      if ((remT1 = t1Sz % 8) == 0) {
        t1EncSz = t1Sz;
      } else {
        t1EncSz = (t1Sz / 8 + 1) * 8;
      }
      rv.put("t1 Rem", String.valueOf(remT1));
      rv.put(T1_ENC_SZ, String.valueOf(t1EncSz));
  
      int t2Sz = scan[POS_T2_LEN] & 0xFF;
      int t2EncSz = 0;
      int remT2;
      // A zero track-2 length returns at once with a null encrypted block, before the track sizes,
      // LRC, checksum and any track data are recorded.
      if ( t2Sz==0) {
    	  rv.put(CaiSerialReader.RS232_ENC_BLOCK, null);
    	  return rv;
      }
      
      if ((remT2 = t2Sz % 8) == 0) {
        t2EncSz = t2Sz;
      } else {
        t2EncSz = (t2Sz / 8 + 1) * 8;
      }
      rv.put("t2 Rem", String.valueOf(remT2));
      rv.put(T2_ENC_SZ, String.valueOf(t2EncSz));
      rv.put(T1_SZ, String.valueOf(t1Sz));
      rv.put(T2_SZ, String.valueOf(t2Sz));
  
      int t3Sz = scan[POS_T3_LEN] & 0xFF;
      rv.put(T3_SZ, String.valueOf(t3Sz));
  
      byte lrc = scan[(scan.length + NEG_POS_LRC)];
      // The LRC is the XOR of every byte from index 3 up to, but not including, the LRC byte.
      byte computedLrc = computeLrc(scan, 3, scan.length + NEG_POS_END_DATA);
      System.out.println(String.format("computed lrc: %02x", new Object[] { Integer.valueOf(computedLrc & 0xFF) }));
      if (lrc != computedLrc)
        rv.put("STATUS", "LRC Error");
      else {
        System.out.println("lrc ok");
      }
      byte checkSum = scan[(scan.length + NEG_POS_CS)];
      byte computedCheckSum = computeChecksum(scan, 3, scan.length + NEG_POS_END_DATA);
      System.out.println(String.format("computed check sum: %02x", new Object[] { Integer.valueOf(computedCheckSum & 0xFF) }));
      if (checkSum != computedCheckSum)
        rv.put("STATUS", "Checksum Error");
      else {
        System.out.println("checksum ok");
      }
      // Each fits check runs before its arraycopy so a short or inconsistent frame yields a status
      // instead of an IndexOutOfBoundsException.
      if (!fits(scan, POS_T1_MASKED, t1Sz)) {
        rv.put("STATUS", "Length Error");
        return rv;
      }
      byte[] t1masked = new byte[t1Sz];
      System.arraycopy(scan, POS_T1_MASKED, t1masked, 0, t1Sz);
      // Converted with the platform default charset.
      rv.put("T1 masked", new String(t1masked));
  
      if (!fits(scan, POS_T1_MASKED + t1Sz, t2Sz)) {
        rv.put("STATUS", "Length Error");
        return rv;
      }
      byte[] t2masked = new byte[t2Sz];
      System.arraycopy(scan, POS_T1_MASKED + t1Sz, t2masked, 0, t2Sz);
      rv.put("T2 masked", new String(t2masked));
  
      // The encrypted track-1 block follows both masked tracks; its length is the rounded-up
      // t1EncSz, not t1Sz.
      int posT1Enc = POS_T1_MASKED + t1Sz + t2Sz;
  
      if (!fits(scan, posT1Enc, t1EncSz)) {
        rv.put("STATUS", "Length Error");
        return rv;
      }
      byte[] t1EncBlock = new byte[t1EncSz];
      System.arraycopy(scan, posT1Enc, t1EncBlock, 0, t1EncSz);
      rv.put("t1 Enc Block", byteArrayToString(t1EncBlock));
  
      byte[] t2EncBlock = new byte[t2EncSz];
      int posT2Enc = posT1Enc + t1EncSz;
      if (!fits(scan, posT2Enc, t2EncSz)) {
        rv.put("STATUS", "Length Error");
        return rv;
      }
      System.arraycopy(scan, posT2Enc, t2EncBlock, 0, t2EncSz);
      rv.put(CaiSerialReader.RS232_ENC_BLOCK, byteArrayToString(t2EncBlock));
  
      byte trackInfo = scan[POS_TRACK_INFO];
      // Tests bit 3 (mask 0x08) of the track-info byte, for example 0x18 has it set; only this bit
      // decides whether a 20-byte track-1 hash is present.
      boolean hasT1 = (trackInfo & 1 << BIT_HAS_T1) == (1 << BIT_HAS_T1);
      int posT1Hash = posT2Enc + t2EncSz;
      if (hasT1) {
        rv.put("t1hash pos", String.valueOf(posT1Hash));
        if (!fits(scan, posT1Hash, HASH_SZ)) {
          rv.put("STATUS", "Length Error");
          return rv;
        }
        byte[] t1hash = new byte[HASH_SZ];
        System.arraycopy(scan, posT1Hash, t1hash, 0, HASH_SZ);
        rv.put("t1hash", byteArrayToString(t1hash));
      } else {
        rv.put("t1hash", "no t1");
      }
  
      // The track-2 hash is always read and starts 20 bytes later only when the track-1 hash was
      // present.
      int posT2Hash = posT1Hash + (hasT1 ? HASH_SZ : 0);
      rv.put("t2hash pos", String.valueOf(posT2Hash));
      if (!fits(scan, posT2Hash, HASH_SZ)) {
        rv.put("STATUS", "Length Error");
        return rv;
      }
      byte[] t2hash = new byte[HASH_SZ];
      System.arraycopy(scan, posT2Hash, t2hash, 0, HASH_SZ);
      rv.put("t2hash", byteArrayToString(t2hash));
  
      int posKsn = posT2Hash + HASH_SZ;
      rv.put("ksn pos", String.valueOf(posKsn));
      if (!fits(scan, posKsn, KSN_SZ)) {
        rv.put("STATUS", "Length Error");
        return rv;
      }
      byte[] ksn = new byte[KSN_SZ];
      System.arraycopy(scan, posKsn, ksn, 0, KSN_SZ);
      rv.put(CaiSerialReader.RS232_KSN, byteArrayToString(ksn));
      return rv;
    }
  
    private static boolean fits(byte[] data, int pos, int len) {
      // Compares len against data.length - pos instead of computing pos + len, so large values
      // cannot overflow int and pass the check.
      return pos >= 0 && len >= 0 && pos <= data.length && len <= data.length - pos;
    }
  
    /**
     * XOR over the half-open range [start, end); an empty range returns 0.
     */
    public static byte computeLrc(byte[] data, int start, int end) {
      byte lrc = 0;
      for (int i = start; i < end; i++) {
        lrc = (byte)(lrc ^ data[i]);
      }
      return lrc;
    }
  
    private static byte computeChecksum(byte[] data, int start, int end)
    {
      byte cs = 0;
      // Adds bytes from index 3 up to end, keeping only the low 8 bits, so 0xF0 plus 0x20 gives
      // 0x10.
      for (int i = 3; i < end; i++) {
        cs = (byte)((cs & 0xFF) + (data[i] & 0xFF) & 0xFF);
      }
      System.out.println(String.format("computed checksum: %02x", new Object[] { Integer.valueOf(cs & 0xFF) }));
      return cs;
    }

}
