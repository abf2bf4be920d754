/*
 * Tests the reporting side of AdRequestManager against the local AdServer. It covers image
 * download, activation and custom event uploads, error-log upload with retries, and ad events
 * reaching the server and each style's Handler. It also covers third-party reports and their
 * failure report, and the two info queries with MD5 signatures. Bodies are found by a field value,
 * so earlier traffic on the shared server does not disturb the checks.
 */
package sdk.tom.com.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class ReportTest extends StandInTest {

	/** The JSON bodies the stand-in got on path whose field key equals value. */
	private static List<JSONObject> sent(String path, String key, String value) {
		// A body that is not JSON throws here, so every body on the path must be JSON.
		return server.received(path).stream().map(text -> {
			try {
				return new JSONObject(text);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).filter(json -> value.equals(json.optString(key))).collect(Collectors.toList());
	}

	/**
	 * A leading ? lets Uri read a form body or query string as query parameters; the first match
	 * or null is returned.
	 */
	private static Uri query(String path, String key, String value) {
		return server.received(path).stream().map(q -> Uri.parse("?" + q))
				.filter(uri -> value.equals(uri.getQueryParameter(key))).findFirst().orElse(null);
	}

	private static void event(String name, int state, int style) {
		// Fixed fields let each test find an event by name and compare adState.
		manager.sendEvent(context, name, "1700000000", state, style, "ad", "app", "content", "http://ad.example/",
				"10.0.0.1", 3, 30, "http://install.example/");
	}

	@Test
	public void downloadImageSavesAPngAndA404Nothing() throws Exception {
		// Images are fetched straight from the server's port instead of through HOST.
		String base = "http://127.0.0.1:" + server.port();
		File dir = new File(context.getFilesDir(), ".qiji");
		File missing = new File(dir, AdUtils.hash(base + "/missing.png"));
		File image = new File(dir, AdUtils.hash(base + "/img/download.png"));
		manager.downloadImage(base + "/missing.png");
		manager.downloadImage(base + "/img/download.png");
		// Waits only for the good image; by then the 404 download is expected to have left no
		// file.
		waitFor(image::exists);
		assertNotNull(BitmapFactory.decodeFile(image.getPath()));
		assertFalse(missing.exists());
	}

	@Test
	public void activationSendsInstallIdStateAndEventType10() throws Exception {
		// The body is expected to carry adstate in lower case, unlike AdEvent's adState, with
		// eventType 10.
		manager.sendActivationToServer("install-77", 2);
		waitFor(() -> !sent(Constants.EVENT_PATH, Constants.INSTALL_ID, "install-77").isEmpty());
		JSONObject got = sent(Constants.EVENT_PATH, Constants.INSTALL_ID, "install-77").get(0);
		assertEquals(2, got.getInt("adstate"));
		assertEquals(10, got.getInt(Constants.EVENT_TYPE));
	}

	@Test
	public void uploadEventDataKeepsBuildRequestJsonsEventType() throws Exception {
		Inbox inbox = new Inbox();
		// The caller's eventType 99 is expected to be replaced by the type argument "5", with
		// buildRequestJson's fields merged in.
		manager.uploadEventData(new JSONObject().put("name", "upload-1").put(Constants.EVENT_TYPE, "99"), "5", inbox);
		waitFor(() -> inbox.messages.size() == 1);
		assertEquals(1, inbox.messages.get(0).what);
		assertEquals(Constants.SUCCESS_CODE, new JSONObject((String) inbox.messages.get(0).obj).getString(Constants.RETURN_CODE));
		JSONObject got = sent(Constants.EVENT_PATH, "name", "upload-1").get(0);
		assertEquals("5", got.getString(Constants.EVENT_TYPE));
		assertEquals(Constants.SDK_VERSION, got.getString(Constants.SDK_VERSION_KEY));
	}

	@Test
	public void sendErrorDeletesTheLogAfterSuccess() throws Exception {
		// The log file is named after the error time passed to sendError.
		File log = new File(context.getFilesDir(), ".qiji/error/1700000001.log");
		log.getParentFile().mkdirs();
		assertTrue(log.createNewFile());
		// Error uploads fail at first and are retried: four bodies are expected, the last carrying
		// the message, and the log is removed after the last one succeeds.
		server.setStatus(Constants.ERROR_PATH, 500, 3);
		manager.sendError("boom", "1700000001");
		waitFor(() -> !log.exists());
		List<JSONObject> got = sent(Constants.ERROR_PATH, Constants.ERROR_TIME, "1700000001");
		assertEquals(4, got.size());
		assertEquals("boom", got.get(3).getString(Constants.ERROR));
	}

	@Test
	public void adEventsReachTheServerAndTheStylesHandler() throws Exception {
		Inbox inbox5 = new Inbox();
		Inbox inbox6 = new Inbox();
		HandlerRegistry.register(5, inbox5);
		HandlerRegistry.register(6, inbox6);
		// Each state is expected to map to a handler what: 3 to 0, 4 to 2 and 5 to 6.
		event("start", AdEvent.STATE_START, 5);
		event("complete", AdEvent.STATE_COMPLETE, 5);
		event("close", AdEvent.STATE_CLOSE, 5);
		// State 0 is expected to be sent twice, first with adState 88888 and then 0, and style 5's
		// handler to get both 88888 and 0.
		event("zero", 0, 5);
		event("start6", AdEvent.STATE_START, 6);
		event("close6", AdEvent.STATE_CLOSE, 6);
		waitFor(() -> inbox5.messages.size() == 5 && inbox6.messages.size() == 1
				&& sent(Constants.EVENT_PATH, "name", "zero").size() == 2
				&& sent(Constants.EVENT_PATH, "name", "close6").size() == 1);
		int[] whats = inbox5.messages.stream().mapToInt(m -> m.what).toArray();
		assertEquals("[0, 2, 6, 88888, 0]", java.util.Arrays.toString(whats));
		// Style 6 gets one message, for close only, while its start event still goes out with
		// adState 3.
		assertEquals(6, inbox6.messages.get(0).what);
		List<JSONObject> zero = sent(Constants.EVENT_PATH, "name", "zero");
		assertEquals(88888, zero.get(0).getInt("adState"));
		assertEquals(0, zero.get(1).getInt("adState"));
		assertEquals(AdEvent.STATE_START, sent(Constants.EVENT_PATH, "name", "start6").get(0).getInt("adState"));
	}

	@Test
	public void thirdPartyUrlsAreFetchedAndReported() throws Exception {
		Inbox inbox = new Inbox();
		// State 7 with style 4: the server is expected to see two hits on each of /third/4/1 and
		// /third/4/2, and the handler to get two answers.
		manager.sendEventWithHandler(context, "third", "1700000000", 7, 4, "ad", "app", "", "", "", 0, 0, null, inbox);
		waitFor(() -> inbox.messages.size() == 2 && server.received("/third/4/1").size() == 2
				&& server.received("/third/4/2").size() == 2);
		assertEquals(0, inbox.messages.get(0).what);
		// The first answer is passed on as JSON text with code "0".
		assertEquals("0", new JSONObject((String) inbox.messages.get(0).obj).getString(Constants.THIRD_PARTY_CODE));
	}

	@Test
	public void aFailedThirdPartyReportComesBackOnce() throws Exception {
		// /third/8/2 answers 404; the test waits for six hits and then sleeps so the failure
		// report can arrive.
		server.setStatus("/third/8/2", 404, 6);
		event("failing", 7, 8);
		waitFor(() -> server.received("/third/8/2").size() == 6);
		Thread.sleep(500);
		List<JSONObject> events = sent(Constants.EVENT_PATH, "name", "failing");
		// Exactly two bodies: the event and one failure report whose adState is 807, with the
		// failed URL in adId and the HTTP status in adInstallName.
		assertEquals(2, events.size());
		JSONObject failure = events.get(1);
		assertEquals(807, failure.getInt("adState"));
		assertTrue(failure.getString("adId").contains("/third/8/2?state=7"));
		assertEquals("404", failure.getString("adInstallName"));
	}

	@Test
	public void baiduInfoSendsTheHashedImeiAndASignAndKeepsTheReply() throws Exception {
		String imei = "864000000000001";
		manager.requestBaiduInfo(imei, "channel-1");
		waitFor(() -> query("/channel/api/checkimei", "channel_name", "channel-1") != null
				&& !CacheStore.getString(context, Constants.BAIDU_INFO).isEmpty());
		Uri form = query("/channel/api/checkimei", "channel_name", "channel-1");
		// The IMEI goes out only as its MD5 hex and must not appear anywhere in the form.
		assertEquals(AdUtils.hash(imei), form.getQueryParameter("imeis"));
		assertFalse(form.toString().contains(imei));
		// sign is the MD5 of the key=value pairs in alphabetical key order, joined with no
		// separator and followed by a fixed secret string; request_time is read back from the form
		// because it is not known in advance.
		assertEquals(AdUtils.hash("channel_name=channel-1imeis=" + AdUtils.hash(imei) + "request_time="
				+ form.getQueryParameter("request_time") + "YOUR_CHANNEL_SECRET"), form.getQueryParameter("sign"));
		// The stored reply is expected to echo channel_name.
		assertEquals("channel-1", new JSONObject(CacheStore.getString(context, Constants.BAIDU_INFO)).getString("channel_name"));
	}

	@Test
	public void aiqiyiInfoSendsItsQueryAndKeepsTheReply() throws Exception {
		// The Android ID set here is expected back as the params query value.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-43");
		manager.requestAiqiyiInfo();
		waitFor(() -> !CacheStore.getString(context, Constants.AIQIYI_INFO).isEmpty());
		// transid is taken from the stored reply and used to find the matching request.
		String transid = new JSONObject(CacheStore.getString(context, Constants.AIQIYI_INFO)).getString("transid");
		Uri got = query("/apis/isSilent.htm", "transid", transid);
		// sign is the MD5 of the merchant id string, transid and the sign key string joined with
		// no separator.
		assertEquals(AdUtils.hash("YOUR_MERCHANT_ID" + transid + "YOUR_SIGN_KEY"), got.getQueryParameter("sign"));
		assertEquals("device-43", got.getQueryParameter("params"));
	}
}
