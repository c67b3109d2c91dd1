/*
 * Small static helpers: one builds per-widget preference keys from a format pattern, and one
 * reports whether the screen is interactive, which callers use to decide whether pushing views is
 * worthwhile.
 */
package com.dorroto.multifunctionwidget.common;

import android.content.Context;
import android.os.PowerManager;

public class Preferences {

	/**
	 * Fills the widget id into a preference key pattern.
	 */
	public static String get(String format, int id) {
		// The format must contain one integer placeholder; for example, "mode_%d" with id 5 gives
		// "mode_5".
		return String.format(format, id);
	}

	/**
	 * The launcher can show updates only while the screen is on.
	 */
	public static boolean getLauncherOnStat(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}
}
