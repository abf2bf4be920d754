/*
 * Runs as a Robolectric test that acts as an app using the SDK. It points Java's HTTP proxy at a
 * local AdServer and takes the AdRequestManager singleton. It then fires a registration, an
 * install, a picture and a video ad request, and one ad event. Replies arrive on main-looper
 * Handlers or on a callback, and each is printed with its what, arg1 and the adStyle of the first
 * result.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.tom.com.ads.AdEvent;
import sdk.tom.com.ads.AdRequestManager;
import standin.AdServer;

/** An app's part: registers, asks for an install, a picture and a video ad, sends one ad event. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Counts every delivery from the Handlers and from the video callback alike; the loop at the
	 * end stops once the count reaches six.
	 */
	private final AtomicInteger received = new AtomicInteger();

	/**
	 * Reads adStyle of the first element of result; a null payload, a non-String object or a reply
	 * without result prints "-".
	 */
	private static String style(Object payload) {
		try {
			return new JSONObject((String) payload).getJSONArray("result").getJSONObject(0).getString("adStyle");
		} catch (Exception e) {
			return "-";
		}
	}

	private void print(String who, int what, int arg1, Object payload) {
		System.out.println(who + ": what=" + what + " arg1=" + arg1 + " style=" + style(payload));
		received.incrementAndGet();
	}

	/**
	 * Each Handler is bound to the main looper, so its messages arrive only when the loop below
	 * idles that looper.
	 */
	private Handler handler(final String who) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				print(who, msg.what, msg.arg1, msg.obj);
			}
		};
	}

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Context context = RuntimeEnvironment.getApplication();
		AdRequestManager manager = AdRequestManager.getInstance(context);

		manager.sendPhoneInfo(handler("register"));
		manager.requestInstallAd("2", true, handler("install ad"), null);
		manager.requestPictureAd("12", true, handler("picture ad"), null);
		// The video ad answers through the callback instead of a Handler, so print gets zeros for
		// what and arg1.
		manager.requestVideoAd("7", true, null, data -> print("video ad callback", 0, 0, data));
		// the event reply names two third-party URLs: the handler gets each one's answer
		manager.sendEventWithHandler(context, "play", String.valueOf(System.currentTimeMillis()),
				AdEvent.STATE_START, 7, "ad-1", "", "", "", "", 0, 30, null, handler("ad event report"));
		// Robolectric's main looper does not run by itself, so each round idles it to deliver
		// queued messages and then sleeps so background work can finish; 500 rounds of 20 ms cap
		// the wait near ten seconds.
		for (int i = 0; i < 500 && received.get() < 6; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
