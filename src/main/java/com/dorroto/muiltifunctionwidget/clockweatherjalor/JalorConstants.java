/*
 * Intent actions that switch a FullWidget between its two layouts, and the mode strings stored per
 * widget.
 */
package com.dorroto.muiltifunctionwidget.clockweatherjalor;

public class JalorConstants {

	public static final String ACTION_GET_INFORMATION = "GET_WIDGET_INFORMATION";
	public static final String ACTION_GET_FULL = "GET_WIDGET_FULL";
	public static final String SHOW_MORE_INFORMATION_WIDGET = "more_information_widget";
	public static final String SHOW_FULL_WIDGET = "full_widget";
	
}
