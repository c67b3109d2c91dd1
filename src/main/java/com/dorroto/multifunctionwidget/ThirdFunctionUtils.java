/*
 * Turns content change notifications into widget rebuilds: each change delivered to the observer,
 * on the thread of the handler given to the constructor, becomes one ACTION_GET_FULL broadcast
 * sent through the stored context.
 */
package com.dorroto.multifunctionwidget;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import com.dorroto.muiltifunctionwidget.clockweatherjalor.JalorConstants;

public class ThirdFunctionUtils {

	/**
	 * Rebuilds the full widget when the calendar changes.
	 */
	public static class DatachangeContentObserver extends ContentObserver {

		private final Context context;

		public DatachangeContentObserver(Context context, Handler handler) {
			super(handler);
			this.context = context;
		}

		@Override
		public void onChange(boolean selfChange) {
			// selfChange and the changed URI are both ignored, so every notification sends exactly
			// one broadcast, and each extra registration of an observer adds one more.
			context.sendBroadcast(new Intent(JalorConstants.ACTION_GET_FULL));
		}
	}
}
