package com.dsi.client.lib;

import android.util.Log;

import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

public class ReadSocket {
	static boolean debugEnabled = false;
	static String TAG = "READ_SOCKET";

	/**
	 * Consume socket input until reaching ETX or the timeout.
	 * 
	 * @param timedOutTime time after which reading stops
	 * @param socket socket to read from
	 * @param sbHex built string buffer, without the ETX
	 * @param response receives the timeout error code
	 * @return true if the data was collected, false on error or timeout
	 */
	public static boolean readSocket(Date timedOutTime, Socket socket,
			StringBuilder sbHex, Response response) {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.LONG);
		Log.d("READ_SOCKET", df.format(timedOutTime));
		boolean etxFound = false;
		while (!socket.isInputShutdown()) {
			if (timedOutTime.before(new Date()))
				break; // timedOut, have to get out the loop
			try {
				if (socket.getInputStream().available() > 0) {
					byte value = (byte) (socket.getInputStream().read() & 0xff);
					// ETX (0x03) is never appended; reading stops right after it, so later bytes
					// stay in the stream.
					if (value == HexConst.ETX) {
						etxFound = true;
					}
					if (!etxFound) {
						sbHex.append((char) value);
						continue;
					}
					Log.d("READ_SOCKET", "sbHex sz:w/o ETX " + sbHex.length());
					break;
				} else {
					// Polling available() with a 10 ms sleep keeps read() from blocking, so the
					// deadline is checked at least every pass.
					Thread.sleep(10);
				}
			} catch (Exception ex) {
				// keep the error message in the buffer and terminate
				sbHex.append(ex.getMessage());
				Log.d("READ_SOCKET", ex.getMessage(), ex);
				// No error code is set here.
				return false;
			}
		}
		// Every loop exit is judged by the clock alone: a passed deadline reports a timeout,
		// otherwise true.
		if (!timedOutTime.after(new Date())) {
			Log.d("READ_SOCKET", "timeout");
			response.setErrCode(ErrCodes.TIMEOUT_ONSERVERRESPONSE);
			return false;
		}
		return true;
	}
	public static void showTimeOut(Date timedOutTime, String msg){
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.LONG);
		Log.d(TAG, String.format("%s to time:%s, now %s", msg, df.format(timedOutTime), df.format(new Date())));
	}
}
