/*
 * Static helpers for an Android point-of-sale app: string resource lookup and locale switching,
 * decoding and checking a card number from a magnetic track, reading an HTTP entity into a string,
 * Wi-Fi state and address reporting, a device identifier, byte-size and money formatting, and
 * screen orientation control. The methods are mostly independent. getDeviceId calls
 * getDeviceMacAdd, which uses isWifiEnabled to choose between the Wi-Fi MAC and the eth0 file read
 * by getEht0Mac. changeLanguage alters the shared Resources configuration that later
 * getResourceString calls read.
 */
package dcs.mPOS.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.http.HttpEntity;

import dcs.mPOS.class_folder.PosConfig;

public class DcsSacoaUtils {

	/**
	 * Digit table for getCardNumber: a character's position here is its base-36 digit value.
	 * Checksum characters are picked by remainders mod 7 and mod 11, so only the first 11
	 * positions can appear in a checksum.
	 */
	private static final String HASH = "PC2VH90ZQY1FNOG8DE63BWRIJ4MKL7AXT5SU";

	public static void main(String[] args) {

	}

	@SuppressLint("DefaultLocale")
	public static String getResourceString(String name, Context context) {
		// getIdentifier returns 0 when no string resource of that name exists in the app package;
		// the placeholder text then shows the missing name in the UI instead of throwing.
		int nameResourceID = context.getResources().getIdentifier(name, "string",
				context.getApplicationInfo().packageName);
		if (nameResourceID == 0) {
			return "Label not Found " + name;
		} else {
			return context.getString(nameResourceID);
		}
	}

	public static void changeLanguage(Context mContext, String languageCode) {
		Resources res = mContext.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// The lowercased code replaces the locale on the app's current Resources configuration, so
		// resource strings fetched afterwards, as in getResourceString, resolve in that language.
		languageCode = languageCode.toLowerCase();
		Locale locale = new Locale(languageCode);
		conf.locale = locale;
		res.updateConfiguration(conf, dm);
	}

	// Decodes the base-36 card number from the track and validates its checksum and prefix.
	public String getCardNumber(String Track1, String prefix) {
		if ("".equals(prefix))
			return "-1";
		Integer cardNumber = 0;
		Integer pointer1 = 0, pointer2 = 0;
		// Indexes below refer to the stripped track: "%AB..." becomes "AB...", so the prefix is
		// characters 0-1 and the checksum characters 8-9.
		Track1 = Track1.replace("%", "").replace("?", "");
		// Six characters are taken out of order (4-6, then 3, 7, 2). The loop runs from the end,
		// so the last one is the least significant digit: indexes 0,0,0,0,1,2 give 1*36 + 2 = 38.
		String _Aux = Track1.substring(4, 7) + Track1.substring(3, 4) + Track1.substring(7, 8) + Track1.substring(2, 3);
		for (int i = _Aux.length() - 1; i >= 0; i--) {
			String charTarget = _Aux.substring(i, i + 1);
			if (HASH.indexOf(charTarget) < 0)
				return "-1";
			cardNumber = cardNumber + HASH.indexOf(charTarget) * (int) Math.pow(36, _Aux.length() - i - 1);
		}
		// For 38, pointer1 = 38 % 7 = 3 and pointer2 = 38 % 11 = 5, so the expected checksum is
		// HASH's characters at indexes 3 and 5.
		pointer1 = cardNumber % 7;
		pointer2 = cardNumber % 11;
		String _Checksum = HASH.substring(pointer1, pointer1 + 1) + HASH.substring(pointer2, pointer2 + 1);

		// The prefix comparison ignores case, and both track fields are trimmed. Any mismatch, an
		// empty prefix or a character missing from HASH yields "-1".
		if (_Checksum.equals(Track1.substring(8, 10).trim()) && prefix.toUpperCase().equals(Track1.substring(0, 2).trim().toUpperCase()))
			return Long.toString(cardNumber);
		else
			return "-1";

	}

	public static String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
		InputStream in = entity.getContent();
		try {

		StringBuffer out = new StringBuffer();
		int n = 1;
		// Reads 4096-byte chunks until read reports no more data, decoding each chunk with the
		// platform default charset; the finally block closes the stream even when reading throws.
		while (n > 0) {
			byte[] b = new byte[4096];
			n = in.read(b);
			if (n > 0)
				out.append(new String(b, 0, n));
		}
		return out.toString();
		} finally {
			in.close();
		}
	}

	public static Boolean isWifiEnabled(Context mContext) {
		Boolean result = false;
		try {
			ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// True only when the Wi-Fi network is both available and fully CONNECTED; any
			// exception, such as a missing service or network info, also yields false.
			if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
				result = true;
			else
				result = false;
		} catch (Exception e) {
			result = false;
		}
		return result;

	}

	public static String getIPAddress(Context mContext) {
		try {
			final WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInf = wifiMan.getConnectionInfo();
			final int ipAddress = wifiInf.getIpAddress();
			final String formatedIpAddress = String.format("%d.%d.%d.%d", ipAddress & 0xff, ipAddress >> 8 & 0xff, ipAddress >> 16 & 0xff,
					ipAddress >> 24 & 0xff);
			return formatedIpAddress;
		} catch (Exception e) {
			return "0.0.0.0";
		}

	}

	public static String getIPInfo(Context mContext) {
		try {
			final WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInf = wifiMan.getConnectionInfo();
			final int _ipAddress = wifiInf.getIpAddress();
			final int _gateway = wifiMan.getDhcpInfo().gateway;
			final int _dns1 = wifiMan.getDhcpInfo().dns1;
			final int _dns2 = wifiMan.getDhcpInfo().dns2;

			final String ipAdress = String.format("%d.%d.%d.%d", _ipAddress & 0xff, _ipAddress >> 8 & 0xff, _ipAddress >> 16 & 0xff, _ipAddress >> 24 & 0xff);
			final String gateway = String.format("%d.%d.%d.%d", _gateway & 0xff, _gateway >> 8 & 0xff, _gateway >> 16 & 0xff, _gateway >> 24 & 0xff);
			final String dns1 = String.format("%d.%d.%d.%d", _dns1 & 0xff, _dns1 >> 8 & 0xff, _dns1 >> 16 & 0xff, _dns1 >> 24 & 0xff);
			final String dns2 = String.format("%d.%d.%d.%d", _dns2 & 0xff, _dns2 >> 8 & 0xff, _dns2 >> 16 & 0xff, _dns2 >> 24 & 0xff);

			return ipAdress + ";" + gateway + ";" + dns1 + ";" + dns2;
		} catch (Exception e) {
			return "0.0.0.0";
		}

	}

	public static String longToMb(long size) {
		if (size <= 0) return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// digitGroups is floor(log base 1024 of size): 1536 gives 1, and 1536 / 1024 prints as
		// "1.5 KB".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * The amount rounded half up to MONEY_FORMAT's decimals. A sum or difference of two formatted
	 * amounts then keeps the format's precision: 20.00 - 12.19 gives 7.81, not 7.8100000000000005,
	 * which MONEY_FORMAT rounds up to 7.82.
	 */
	public static double toMoneyPrecision(double amount) {
		return BigDecimal.valueOf(amount).setScale(PosConfig.MONEY_FORMAT.getMaximumFractionDigits(), RoundingMode.HALF_UP).doubleValue();
	}

	public static String formatServerUrl(String ip, String port, boolean secure) {
		if (secure)
			return "https://" + ip + ":" + port + "/";
		else
			return "http://" + ip + ":" + port + "/";
	}

	public static String getDeviceId(Context mContext) {
		try {
			WifiManager systemService = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			String mLanMac = getDeviceMacAdd(mContext);
			String mDeviceId = Secure.getString(mContext.getContentResolver(), Secure.ANDROID_ID);
			String customLanMac = "";

			if (mLanMac == null)
				throw new Exception("Can Not get Mac Address");

			// The MAC octets are joined in reverse order and every "00" becomes "4": "aa:bb:00:11"
			// gives "1100bbaa", then "114bbaa", followed by the Android ID. An empty MAC leaves
			// just the Android ID.
			String[] values = mLanMac.split(":");
			for (int i = values.length - 1; i >= 0; i--) {
				customLanMac += values[i];
			}

			customLanMac = customLanMac.replace("00", "4") + mDeviceId;
			return customLanMac;

		} catch (Exception e) {

			return "";
		}

	}

	public static String getDeviceMacAdd(Context mContext) {
		try {
			String mLanMac;
			// A connected Wi-Fi reports its own MAC. Otherwise the eth0 sysfs file is read and its
			// newline dropped; a null from getEht0Mac makes replace throw, which ends in "".
			if (isWifiEnabled(mContext)) {
				WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				mLanMac = wm.getConnectionInfo().getMacAddress();
			} else {
				mLanMac = getEht0Mac().replace("\n", "");
			}
			if (mLanMac == null)
				throw new Exception("Can Not get Mac Address");

			return mLanMac;

		} catch (Exception e) {

			return "";
		}

	}

	private static String getEht0Mac() {

		StringBuffer fileData = new StringBuffer(1000);

		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));

			char[] buf = new char[1024];
			int numRead = 0;
			// Reads the whole file in 1024-character chunks. Any I/O failure, including a missing
			// eth0 interface, returns null.
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			return fileData.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static void rotateScreen(Context mContext, int orientation) {
		// The context must be an Activity, or the cast throws. Code 1 means portrait, 3 reverse
		// portrait, and 2 or any other value reverse landscape.
		Activity activity = (Activity) mContext;

		switch (orientation) {

		case 1:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 2:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;
        case 3:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
            break;
        default:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

	}

	public static int getScreenOrientation(Context context) {
		int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				Log.e("getScreenOrientation", "Unknown screen orientation. Defaulting to " + "portrait.");
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				Log.e("getScreenOrientation", "Unknown screen orientation. Defaulting to landscape.");

				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}

		return orientation;
	}

	public static void setAutoOrientationEnabled(Context context, boolean enabled) {
		// Writes the system-wide auto-rotate setting as 1 or 0; writing Settings.System values
		// requires the WRITE_SETTINGS permission.
		android.provider.Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	

}
