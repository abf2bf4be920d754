/*
 * Writes debug and info lines to Android's log under one shared tag.
 */
package sdk.tom.com.ads;

import android.util.Log;

public class AppLogger {
	private static final String TAG = "AdSdk";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}
}
