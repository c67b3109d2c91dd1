/*
 * Saves and reads, per widget id, which layout mode a widget shows, in the default
 * SharedPreferences under a key that Preferences.get builds from SHOW_WIDGET and the id.
 */
package com.dorroto.muiltifunctionwidget.clockweatherjalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorroto.multifunctionwidget.common.Preferences;

public class JalorPreferences {

	public static final String SHOW_WIDGET = "show_widget-%d";

	public static void setShowRemoteViews(Context context, String showRemoteViews, int widgetId) {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a read right after this sees the new mode.
		share.edit().putString(Preferences.get(SHOW_WIDGET, widgetId), showRemoteViews).commit();
	}

	public static String getShowRemoteViews(Context context, int widgetId) {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		// A widget with no stored mode reads as "no data", which matches neither mode constant.
		return share.getString(Preferences.get(SHOW_WIDGET, widgetId), "no data");
	}
}
