/*
 * Static helpers used across the library: XOR longitudinal checksums over byte ranges, a sleep
 * that absorbs interruption, hex dumps, a card-number prefix and length check, and logging of the
 * current thread.
 */
package com.dsi.client.lib;

import android.os.Looper;
import android.util.Log;

public class Utils {
    static String lrcTag = "LRC";
    /**
     * XORs bytes from index start up to len - 1, so len is an end index, not a count. For {0x02,
     * 0x31, 0x32} with start 1 and len 3, the result is 0x31 ^ 0x32 = 0x03; an empty range returns
     * 0.
     */
    public static byte computeLrc(byte[] bytes, int start, int len) {
        byte rv = 0;
        byte b;
        for (int i = start; i < len; ++i) {
            b = bytes[i];
            rv ^= b;
        }
        return rv;
    }

    public static byte computeArrayLrc(byte[] bytes) {
        // Skips byte 0, which is taken as a leading start byte.
        return computeLrc(bytes, 1, bytes.length);
    }

    public static boolean checkLrc(int len, byte[] bytes) {
        // assert last bytes is what we think is the lrc
        byte lrcRcd = bytes[len];
        // A leading ACK is only logged; the checksum still starts at index 1.
        if (bytes[0] == HexConst.ACK) { // first byte is ACK
            Log.e(lrcTag, "first byte is ACK -- need to skip");
        }
        byte lrcComputed = computeLrc(bytes,1, len);
        Log.d(lrcTag, String.format("rcvd: %02X; calc: %02X", lrcRcd, lrcComputed));
        return lrcComputed == lrcRcd;
    }

    protected static void waitQuiet(int msWait){
        try{
            Thread.sleep(msWait);
        }
        catch (InterruptedException ex){
            // The interruption is logged and swallowed, and the method returns early.
            Log.i("WAIT", "interrupted wait");
        }
    }

    /**
     * Prints sz, then the count, then the label in parentheses, followed by sz1 bytes from offset,
     * 16 per line. Byte 0xA5 becomes "A5 ".
     */
    public static String dump(String sz, byte[] buf, int offset, int sz1) {

        StringBuilder sb = new StringBuilder(sz != null ? sz : "");
        sb.append(sz1)
                .append("\nb");
        if (sz != null) {
            sb.append(" (")
                    .append(sz)
                    .append(")");
        }
        sb.append(":\n");
        for (int i=0;i<sz1;i++) {
            if ((i != 0) && (i % 16 == 0)) {
                sb.append('\n');
            }
            int val = 0xff & buf[i+offset];
            sb.append(hexDigits[val >> 4]);
            sb.append(hexDigits[val & 0x0f]);
            sb.append(' ');
        }
        sb.append('\n');
        return sb.toString();
    }

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String dump(String sz, byte[] buf) {
        return dump (sz, buf, 0, buf.length);
    }

    /**
     * check if prefix on acctno indicates a credit card
     */
    public static boolean isMajorCreditCard(String acctno) {
        boolean rv = false;
        int len = acctno.length();
        if (len == 0) return false;
        char firstNo = acctno.charAt(0);
        switch(firstNo){
            case '3': // amex
                rv = 14 <= len && len <= 16;
                break;
            case '4':
            case '5':
            case '6':
                rv = len == 16;
                break;
        }
        return rv;
    }

    public static void showThread(String tag, String msg){
        Looper main = Looper.getMainLooper();
        Thread here = Thread.currentThread();
        // True only when called on the thread of the main Looper.
        boolean onMainThreaad = main.getThread() == here;

        String logMsg = String.format("tag:%s action:%s thread:%s main:%b",
                tag,
                msg,
                here.getName(),
                onMainThreaad
                );
        Log.d(tag, logMsg);
    }

    public enum SERIAL_STATES {
        WAIT_START, WAIT_MESSAGE, WAIT_LRC
    }
}
