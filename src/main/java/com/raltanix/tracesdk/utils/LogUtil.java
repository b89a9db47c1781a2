package com.raltanix.tracesdk.utils;

import android.util.Log;

import com.raltanix.tracesdk.Conf;

public class LogUtil {

	/**
	 * Writes only while Conf.Env.LOG_ON is true, which TraceAgent.setLogEnable sets.
	 */
	public static void i(String tag, String msg) {
		if (Conf.Env.LOG_ON) {
			Log.i(tag, msg);
		}
	}

}
