// Stand-in for the evretec terminal SDK's Log: writes to android.util.Log.
package com.evretec.utils;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
