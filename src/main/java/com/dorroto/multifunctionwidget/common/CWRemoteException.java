/*
 * Wraps a failure raised while pushing views and keeps the original exception as its cause.
 */
package com.dorroto.multifunctionwidget.common;

/**
 * Thrown when a view could not be pushed to the launcher.
 */
public class CWRemoteException extends Exception {

	public CWRemoteException(Throwable cause) {
		super(cause);
	}
}
