/*
 * Sends debug log lines under one fixed tag.
 */
package com.dorroto.multifunctionwidget.utils;

import android.util.Log;

public class CommonUtils {

	private static final String TAG = "ClockWeather";

	public static void l(String message) {
		Log.d(TAG, message);
	}
}
