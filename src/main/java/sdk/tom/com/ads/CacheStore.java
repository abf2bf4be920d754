/*
 * Wraps one private SharedPreferences file, ad_cache, for the SDK's key-value cache. Writes use
 * apply, which updates memory at once and saves to disk in the background. Reads fall back to "",
 * 0 or false for missing keys. AdRequestTest writes boolean flags straight into the same file.
 */
package sdk.tom.com.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheStore {
	private static final String NAME = "ad_cache";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	public static long getLong(Context context, String key) {
		return prefs(context).getLong(key, 0);
	}

	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}
}
