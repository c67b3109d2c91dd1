/*
 * Process-wide singleton that supplies push targets; each call builds a fresh list with one new
 * FullWidget bound to the given context.
 */
package com.dorroto.multifunctionwidget.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the widgets that UpdateReciver pushes its views to.
 */
public class CWWidgetFactory {

	private static final CWWidgetFactory INSTANCE = new CWWidgetFactory();

	public static CWWidgetFactory getInstance() {
		return INSTANCE;
	}

	public List<CWWidget> getCWWidgets(Context context) {
		List<CWWidget> widgets = new ArrayList<CWWidget>();
		widgets.add(new FullWidget(context));
		return widgets;
	}
}
