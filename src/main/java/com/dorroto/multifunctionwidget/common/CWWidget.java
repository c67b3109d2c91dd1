/*
 * Contract for pushing a built RemoteViews to one widget id, with any failure reported as
 * CWRemoteException.
 */
package com.dorroto.multifunctionwidget.common;

import android.widget.RemoteViews;

/**
 * A widget that UpdateReciver hands each rebuilt view to.
 */
public interface CWWidget {

	void updateView(RemoteViews views, int appWidgetId) throws CWRemoteException;
}
