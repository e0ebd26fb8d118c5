// Stand-in for the evretec terminal SDK's StringUtil: empty check and bytes as text.
package com.evretec.utils;

import java.nio.charset.StandardCharsets;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The bytes as text, one character each (ISO-8859-1). */
    public static String byteToStr(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }
}
