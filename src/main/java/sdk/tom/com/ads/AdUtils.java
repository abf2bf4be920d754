/*
 * Static helpers: an MD5 hex digest used for image file names, an image preload handed to the
 * AdRequestManager singleton, and a lookup of a cached video's local path. Two setters write
 * process-wide flags into a volatile field and a concurrent map.
 */
package sdk.tom.com.ads;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdUtils {
	private static volatile boolean loading;
	private static final Map<Integer, Boolean> adStates = new ConcurrentHashMap<Integer, Boolean>();

	// MD5 十六进制
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// %032x pads with leading zeros, so the result is always 32 hex digits; signum 1 keeps
			// the BigInteger non-negative.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// 预加载广告图片，空地址跳过
	public static void preloadResource(String url) {
		if (TextUtils.isEmpty(url))
			return;
		AdRequestManager.getInstance(null).downloadImage(url);
	}

	public static void setLoading(boolean isLoading) {
		loading = isLoading;
	}

	public static void setAdState(int adStyle, boolean state) {
		adStates.put(adStyle, state);
	}

	// 已缓存视频的本地路径，以视频地址为键
	public static String getVideoPath(String videoUrl, Context context) {
		// Returns "" when the URL has no entry, following CacheStore's default.
		return CacheStore.getString(context, videoUrl);
	}
}
