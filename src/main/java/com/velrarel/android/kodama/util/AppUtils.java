/*
 * Static helpers: one writes a Throwable's full stack trace to the debug log under the caller's
 * tag and returns that text, and the other shows a long toast.
 */
package com.velrarel.android.kodama.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppUtils {
	public static final String TAG = "AppUtil";

	public static String log(String TAG, Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		String stackTrace = w.toString();
		Log.d(TAG, stackTrace);
		return stackTrace;
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
