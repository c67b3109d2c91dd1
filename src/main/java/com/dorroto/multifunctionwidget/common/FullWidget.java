/*
 * Plays two roles. As the AppWidgetProvider, it answers update broadcasts by fetching weather JSON
 * over HTTP on a new thread, storing it in default shared preferences, and then always
 * broadcasting ACTION_GET_FULL. As a CWWidget built with a context, it pushes finished RemoteViews
 * through AppWidgetManager. Android creates receivers with the no-argument constructor, which
 * leaves mContext null, so only instances made through the one-argument constructor can call
 * updateView. ViewUtils later reads the stored JSON.
 */
package com.dorroto.multifunctionwidget.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.dorroto.muiltifunctionwidget.clockweatherjalor.JalorConstants;
import com.dorroto.muiltifunctionwidget.clockweatherjalor.R;
import com.dorroto.multifunctionwidget.utils.CommonUtils;
import com.dorroto.multifunctionwidget.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The clock, weather and calendar widget: fetches the weather on each update, then asks
 * UpdateReciver to rebuild the full layout.
 */
public class FullWidget extends AppWidgetProvider implements CWWidget {

	private Context mContext;

	public FullWidget() {
	}

	public FullWidget(Context context) {
		mContext = context;
	}

	@Override
	public void updateView(RemoteViews views, int appWidgetId) throws CWRemoteException {
		try {
			// Any RuntimeException from the manager becomes the checked CWRemoteException, so
			// callers deal with one failure type.
			AppWidgetManager.getInstance(mContext).updateAppWidget(appWidgetId, views);
		} catch (RuntimeException e) {
			throw new CWRemoteException(e);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The receiver's broadcast ends when onUpdate returns, but the thread keeps running, so it
		// holds the application context instead.
		final Context appContext = context.getApplicationContext();
		// Android forbids network calls on the main thread, which is why the fetch runs on a new
		// thread; appWidgetIds are not read here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					fetchWeather(appContext);
				} finally {
					// The broadcast sits in finally so a rebuild happens even after a failed
					// fetch; the views then show whatever weather was stored before.
					appContext.sendBroadcast(new Intent(JalorConstants.ACTION_GET_FULL));
				}
			}
		}).start();
	}

	/**
	 * Stores the server's answer when it is a 200 with JSON; otherwise the stored weather stays.
	 */
	private static void fetchWeather(Context context) {
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
		// A URL saved under WEATHER_URL takes priority over the weather_url string resource; the
		// tests point it at a local server for each city.
		String url = share.getString(Constants.WEATHER_URL, context.getString(R.string.weather_url));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode sends the request. A non-200 answer, such as a 404 for an unknown
			// city, becomes an IOException and lands in the same catch as a network error.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			for (String line; (line = reader.readLine()) != null; ) {
				body.append(line);
			}
			// The body is parsed only to reject non-JSON. A JSONException skips the commit, so a
			// body such as "not json" leaves the previous weather in place.
			new JSONObject(body.toString());
			// commit finishes before it returns, so the new JSON is stored by the time onUpdate's
			// finally sends the rebuild broadcast.
			share.edit().putString(Constants.WEATHER, body.toString()).commit();
		} catch (IOException | JSONException e) {
			CommonUtils.l("Weather not updated: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
