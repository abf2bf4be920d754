/*
 * Reads device facts from a static application Context set by init: the Android ID, the screen
 * size in pixels and the network kind. init must run before those three or they throw on the null
 * Context; getUserAgent needs no Context.
 */
package sdk.tom.com.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

public class DeviceInfo {
	private static Context context;

	public static void init(Context appContext) {
		context = appContext;
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int[] getScreenSize() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	public static String getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not connected, yields "none"; any connected type other
		// than Wi-Fi reports "mobile".
		if (info == null || !info.isConnected())
			return "none";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static String getUserAgent() {
		// Returns "" when the http.agent system property is unset.
		return System.getProperty("http.agent", "");
	}
}
