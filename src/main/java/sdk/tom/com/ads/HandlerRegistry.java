/*
 * Maps each ad style to one Handler for the whole process; registering a style again replaces its
 * Handler, and get returns null for a style never registered.
 */
package sdk.tom.com.ads;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每种广告样式一个 Handler
 */
public class HandlerRegistry {
	private static final Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();

	public static void register(int adStyle, Handler handler) {
		handlers.put(adStyle, handler);
	}

	public static Handler get(int adStyle) {
		return handlers.get(adStyle);
	}
}
