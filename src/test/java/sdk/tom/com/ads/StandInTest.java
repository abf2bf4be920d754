/*
 * Base class for the SDK tests. The first @Before starts one AdServer, routes Java's HTTP proxy to
 * it and creates the AdRequestManager singleton from the Robolectric application, keeping them in
 * static fields. Later tests reuse that server and manager, so server history builds up across
 * them. waitFor drives the main looper until a condition holds, and Inbox records what Handlers
 * receive.
 */
package sdk.tom.com.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/** Starts the stand-in once and keeps the context the singleton was first given. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	static AdServer server;
	static Context context;
	static AdRequestManager manager;

	@Before
	public void startStandIn() throws Exception {
		if (server == null) {
			server = new AdServer();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			context = RuntimeEnvironment.getApplication();
			manager = AdRequestManager.getInstance(context);
		}
	}

	/** Idles the main looper until the condition holds, for 20 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of 20 ms give about 20 s; idling first delivers queued messages before each
		// check.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		// One last check after the loop fails the test with "timed out" if the condition still
		// does not hold.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Keeps a copy of each message it gets. */
	static class Inbox extends Handler {
		final List<Message> messages = new CopyOnWriteArrayList<>();

		Inbox() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Message.obtain copies the message because the looper recycles the original once
			// handleMessage returns.
			messages.add(Message.obtain(msg));
		}

		/**
		 * arg1 comes first, then what.
		 */
		boolean has(int arg1, int what) {
			return messages.stream().anyMatch(m -> m.arg1 == arg1 && m.what == what);
		}
	}
}
