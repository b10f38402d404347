/*
 * Sends log text to the Android log under one fixed tag: plain messages as info, exceptions as
 * errors with their stack trace.
 */
package net.obritec.rchat;

import android.util.Log;

public class AppLogger {
	private static final String TAG = "RCHAT";
	public static void log(String message){
		Log.i(TAG, message);
	}

	public static void log(Exception ex) {
		Log.e(TAG, "EXCECPTION", ex);
	}
}
