/*
 * Holds the string keys shared by the widget's classes, the default preference names among them.
 */
package com.dorroto.multifunctionwidget.utils;

public class Constants {

	/**
	 * Provider name put into the widget's click intents.
	 */
	public static final String FULL = "full";
	/**
	 * Default shared preference with the weather server's URL.
	 */
	public static final String WEATHER_URL = "weather_url";
	/**
	 * Default shared preference with the last weather JSON the server gave.
	 */
	public static final String WEATHER = "weather";
}
