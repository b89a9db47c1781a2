package com.raltanix.tracesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device values sent with every request. A value the app has no permission for is sent empty.
 */
public class Util {

	private static final String PREFS_NAME = "tracesdk";
	private static final String KEY_UNIQUE_ID = "uniq_id";

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return emptyIfNull(tm.getImei());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getAndroidId(Context context) {
		return emptyIfNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static String getMacAddr(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return emptyIfNull(wm.getConnectionInfo().getMacAddress());
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * A random id made on the first call after install and kept in the SDK's preferences.
	 */
	public static synchronized String getUniqueId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_UNIQUE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_UNIQUE_ID, id).commit();
		}
		return id;
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

}
