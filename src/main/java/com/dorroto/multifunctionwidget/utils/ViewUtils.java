/*
 * Fills views in the widget's RemoteViews from three sources: the clock, the weather JSON kept in
 * default shared preferences, and the calendar content provider. Every weather loader parses the
 * stored string again, so each call shows whatever the last successful fetch left. The loaders
 * share no state and can run in any order on the same views. The click loader points the weather
 * area back at FullWidget, which closes the fetch-and-rebuild loop.
 */
package com.dorroto.multifunctionwidget.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import com.dorroto.muiltifunctionwidget.clockweatherjalor.R;
import com.dorroto.multifunctionwidget.common.FullWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fills the widget layouts; each loader returns the RemoteViews it was given. Weather comes from
 * the JSON that FullWidget stored; a missing value shows "--".
 */
public class ViewUtils {

	/**
	 * Slot views in order: index 0 is the first day after today and index 6 the seventh. The
	 * forecast loader indexes FORECAST_TEXT directly, so days must not exceed its seven entries.
	 */
	private static final int[] FORECAST_TEXT = {R.id.forecastText1, R.id.forecastText2, R.id.forecastText3,
			R.id.forecastText4, R.id.forecastText5, R.id.forecastText6, R.id.forecastText7};
	private static final int[] FORECAST_DATE = {R.id.forecastDate1, R.id.forecastDate2, R.id.forecastDate3,
			R.id.forecastDate4, R.id.forecastDate5, R.id.forecastDate6, R.id.forecastDate7};
	/**
	 * Used for the date row, the forecast dates and the event text; WidgetTest builds its expected
	 * dates with the same pattern and the default locale.
	 */
	private static final String DATE_FORMAT = "EEE d MMM";
	private static final String NO_DATA = "--";

	public static RemoteViews loadTimeInfoToView(Context context, RemoteViews views, int appWidgetId) {
		Date now = new Date();
		// HH gives 24-hour time whatever the device setting, and one captured instant feeds both
		// the time and the date.
		views.setTextViewText(R.id.time, format("HH:mm", now));
		views.setTextViewText(R.id.date, format(DATE_FORMAT, now));
		return views;
	}

	public static RemoteViews loadSimpleAddressInfoToView(Context context, RemoteViews views, int appWidgetId) {
		views.setTextViewText(R.id.address, value(weather(context), "city", ""));
		return views;
	}

	public static RemoteViews loadSimpleWeatherInfoToView(Context context, RemoteViews views, int appWidgetId) {
		JSONObject weather = weather(context);
		// The text needs "temp" to be present. With temp 21 and text Sunny, the result is "21° "
		// plus "Sunny", which is "21° Sunny"; without text it would read "21° --".
		String text = weather.has("temp") ? value(weather, "temp", "° ") + value(weather, "text", "") : NO_DATA;
		views.setTextViewText(R.id.weather, text);
		return views;
	}

	public static RemoteViews loadRealfeelTemp(Context context, RemoteViews views, int appWidgetId) {
		// When realfeel is missing, value adds no unit, so the view reads "Feels like --".
		views.setTextViewText(R.id.realfeel, context.getString(R.string.feels_like) + " " + value(weather(context), "realfeel", "°"));
		return views;
	}

	/**
	 * This loader and loadEventsView take views before context, unlike the others.
	 */
	public static RemoteViews loadHumidityWindDressing(RemoteViews views, Context context, int appWidgetId) {
		JSONObject weather = weather(context);
		views.setTextViewText(R.id.humidity, context.getString(R.string.humidity) + " " + value(weather, "humidity", ""));
		views.setTextViewText(R.id.wind, context.getString(R.string.wind) + " " + value(weather, "wind", ""));
		views.setTextViewText(R.id.dressing, value(weather, "dressing", ""));
		return views;
	}

	/**
	 * A click on the weather area sends this widget's id straight to FullWidget, which fetches the
	 * weather again.
	 */
	public static RemoteViews loadSimpleWeatherClickInfoToView(Context context, RemoteViews views, int appWidgetId) {
		// An explicit intent with ACTION_APPWIDGET_UPDATE makes the system run
		// FullWidget.onUpdate, which fetches and then broadcasts the rebuild.
		Intent intent = new Intent(context, FullWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
		// The widget id serves as the request code. PendingIntents that differ only in extras
		// count as the same, so with a shared request code, FLAG_UPDATE_CURRENT would overwrite
		// one widget's ids with another's.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.weather_layout, pendingIntent);
		return views;
	}

	/**
	 * The next event that has not ended, is not deleted and is not in a holiday calendar.
	 */
	public static RemoteViews loadEventsView(RemoteViews views, Context context) {
		// This text stays when the cursor is null or empty.
		String text = context.getString(R.string.no_events);
		// The URI matches CalendarContract.Events.CONTENT_URI. DTEND > now keeps events that are
		// still running. LIKE '%Holiday%' drops calendars such as "Holidays". Sorting by DTSTART
		// puts the earliest remaining start first, whatever the insert order.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART},
				CalendarContract.Events.DTEND + " > ? AND calendar_displayName NOT LIKE ? AND "
						+ CalendarContract.Events.DELETED + " != 1",
				new String[]{String.valueOf(System.currentTimeMillis()), "%Holiday%"},
				CalendarContract.Events.DTSTART + " ASC");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Columns follow the projection: 0 is the title and 1 is the start in epoch
					// milliseconds. The result reads like "Dentist, " followed by the date pattern
					// and " 12:00".
					text = cursor.getString(0) + ", " + format(DATE_FORMAT + " HH:mm", new Date(cursor.getLong(1)));
				}
			} finally {
				cursor.close();
			}
		}
		views.setTextViewText(R.id.event_text, text);
		return views;
	}

	/**
	 * "condition low°/high°" for each forecast day; index 0 is tomorrow.
	 */
	public static RemoteViews loadForecastRemoteView(Context context, RemoteViews views, int appWidgetId, int days) {
		// A missing or non-array "forecast" gives null, and every slot then shows "--".
		JSONArray forecast = weather(context).optJSONArray("forecast");
		for (int i = 0; i < days; i++) {
			// optJSONObject returns null past the end, so a three-day forecast fills slots 1 to 3
			// and leaves the rest at "--".
			JSONObject day = forecast == null ? null : forecast.optJSONObject(i);
			String text = day == null ? NO_DATA
					: value(day, "text", " ") + value(day, "low", "°/") + value(day, "high", "°");
			views.setTextViewText(FORECAST_TEXT[i], text);
		}
		return views;
	}

	public static RemoteViews loadForecastDate(Context context, RemoteViews views, int appWidgetId) {
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < FORECAST_DATE.length; i++) {
			// Adding before the first use makes slot 1 tomorrow and slot 7 a week ahead; Calendar
			// carries month and year ends over.
			day.add(Calendar.DAY_OF_MONTH, 1);
			views.setTextViewText(FORECAST_DATE[i], format(DATE_FORMAT, day.getTime()));
		}
		return views;
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	private static JSONObject weather(Context context) {
		// With nothing stored yet the default "{}" parses to an empty object, and a corrupt value
		// falls to the same empty object, so every lookup gives "--".
		String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.WEATHER, "{}");
		try {
			return new JSONObject(stored);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static String value(JSONObject json, String key, String unit) {
		// optString turns numbers into text, so 21 becomes "21". The unit is appended only when
		// the key exists.
		return json.has(key) ? json.optString(key) + unit : NO_DATA;
	}
}
