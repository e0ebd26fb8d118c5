// Stand-in for the evretec terminal SDK's StringUtil: empty check and bytes to hex text.
package com.evretec.utils;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Two upper-case hex digits per byte. */
    public static String byteToStr(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
