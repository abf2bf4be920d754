/*
 * Checks that sendPhoneInfo posts one registration to INIT_PATH with the buildRequestJson fields
 * and eventType "0", passes the success reply to the Handler as what 1 and clears
 * Constants.initStatus.
 */
package sdk.tom.com.ads;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RegistrationTest extends StandInTest {

	@Test
	public void sendPhoneInfoRegistersTheDevice() throws Exception {
		// A known Android ID lets the test find it as deviceId in the sent body.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		// A non-empty status first, so an empty value afterwards shows the call cleared it.
		Constants.initStatus = "pending";
		// Earlier registrations are counted because the server is shared across test classes; the
		// new body then sits at index before.
		int before = server.received(Constants.INIT_PATH).size();
		Inbox inbox = new Inbox();
		manager.sendPhoneInfo(inbox);
		waitFor(() -> !inbox.messages.isEmpty());

		assertEquals(1, inbox.messages.get(0).what);
		JSONObject reply = new JSONObject((String) inbox.messages.get(0).obj);
		assertEquals(Constants.SUCCESS_CODE, reply.getString(Constants.RETURN_CODE));
		assertEquals("", Constants.initStatus);
		List<String> got = server.received(Constants.INIT_PATH);
		assertEquals(before + 1, got.size());
		JSONObject sent = new JSONObject(got.get(before));
		assertEquals("0", sent.getString(Constants.EVENT_TYPE));
		assertEquals("device-42", sent.getString(Constants.DEVICE_ID));
		assertEquals(Constants.SDK_VERSION, sent.getString(Constants.SDK_VERSION_KEY));
		// These fields depend on the device, so only their presence is checked.
		for (String key : new String[] { Constants.BRAND, Constants.SCREEN_SIZE, Constants.NETWORK_TYPE })
			assertEquals(key, true, sent.has(key));
	}
}
