/*
 * Tests AdRequestManager's ad requests against the local AdServer. It covers caching under
 * ad_cache_<style> and image saving, picture style 3 served from the style 1 cache, the returnCode
 * 10000 and failing style 3 paths, video expiry, and cached styles 5 and 6 answering through their
 * Handlers. Inbox.has takes arg1 first, then what.
 */
package sdk.tom.com.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class AdRequestTest extends StandInTest {

	private static JSONObject firstAd(String reply) throws Exception {
		return new JSONObject(reply).getJSONArray("result").getJSONObject(0);
	}

	/**
	 * Counts bodies the server got on AD_PATH; comparing the count before and after a call shows
	 * whether a reply came from cache.
	 */
	private static int adRequests() {
		return server.received(Constants.AD_PATH).size();
	}

	/**
	 * commit writes synchronously, so the flag is in place before the next request reads it.
	 */
	private static void setCached(String flag, boolean value) {
		context.getSharedPreferences("ad_cache", Context.MODE_PRIVATE).edit().putBoolean(flag, value).commit();
	}

	@Test
	public void installAdIsCachedAndItsImagesSaved() throws Exception {
		Inbox inbox = new Inbox();
		manager.requestInstallAd("2", true, inbox, null);
		// Waits for a message with arg1 1 and what 0, the form this test expects for a delivered
		// install ad.
		waitFor(() -> inbox.has(1, 0));
		String cached = CacheStore.getString(context, Constants.AD_CACHE_PREFIX + 2);
		// The cached text must equal the payload the handler got, showing the reply was stored
		// unchanged.
		assertEquals(cached, inbox.messages.get(0).obj);
		JSONObject ad = firstAd(cached);
		File dir = new File(context.getFilesDir(), ".qiji");
		File image1 = new File(dir, AdUtils.hash(ad.getString("resourceUrl1")));
		File image2 = new File(dir, AdUtils.hash(ad.getString("resourceUrl2")));
		// The image files are awaited on their own after the reply; their names are the MD5 hex of
		// resourceUrl1 and resourceUrl2, as ImageSaver writes them.
		waitFor(() -> image1.exists() && image2.exists());
		assertNotNull(BitmapFactory.decodeFile(image2.getPath()));

		List<String> replies = new CopyOnWriteArrayList<>();
		// With no Handler, the reply is expected on the callback and must still be a style 2 ad.
		manager.requestInstallAd("2", false, null, replies::add);
		waitFor(() -> !replies.isEmpty());
		assertEquals(2, firstAd(replies.get(0)).getInt("adStyle"));
	}

	@Test
	public void pictureStyle3IsAnsweredFromTheStyle1Cache() throws Exception {
		Inbox inbox = new Inbox();
		manager.requestPictureAd("1", true, inbox, null);
		waitFor(() -> inbox.has(1, 0));
		int asked = adRequests();
		manager.requestPictureAd("3", true, inbox, null);
		waitFor(() -> inbox.messages.size() == 2);
		// The style 3 answer must carry arg1 1 while the AD_PATH count stays the same, so no
		// request went out.
		assertEquals(1, inbox.messages.get(1).arg1);
		assertEquals(asked, adRequests());
	}

	@Test
	public void pictureCode10000SendsWhat2AndStyle12GetsThePayload() throws Exception {
		// Has the server answer style 12 with returnCode 10000; the test then expects a what 2
		// message, an arg1 -1 what -1 message and a last payload of style 12.
		server.setCode("12", "10000", 3);
		Inbox inbox = new Inbox();
		manager.requestPictureAd("12", true, inbox, null);
		waitFor(() -> inbox.has(1, 0));
		assertTrue(inbox.has(0, 2));
		assertTrue(inbox.has(-1, -1));
		Message last = inbox.messages.get(inbox.messages.size() - 1);
		assertEquals(12, firstAd((String) last.obj).getInt("adStyle"));
	}

	@Test
	public void failingPictureStyle3AsksForStyle1() throws Exception {
		// Empties the style 1 cache so that the fallback has to ask the server for style 1.
		CacheStore.putString(context, Constants.AD_CACHE_PREFIX + 1, "");
		// Style 3 requests get HTTP 500 from the server.
		server.setStatus("3", 500, 3);
		Inbox inbox = new Inbox();
		List<String> replies = new CopyOnWriteArrayList<>();
		manager.requestPictureAd("3", true, inbox, replies::add);
		// Expects the failure as arg1 -1 what -1, then a style 1 reply on the callback and an arg1
		// 1 what 0 message.
		waitFor(() -> inbox.has(-1, -1) && !replies.isEmpty() && inbox.has(1, 0));
		assertEquals(1, firstAd(replies.get(0)).getInt("adStyle"));
	}

	@Test
	public void videoCode0GoesToTheCallbackAndIsCachedUntilItExpires() throws Exception {
		// Resets the style 7 expiry to 0; the first request is then expected to reach the server.
		CacheStore.putLong(context, Constants.AD_EXPIRE_PREFIX + 7, 0);
		List<String> replies = new CopyOnWriteArrayList<>();
		int asked = adRequests();
		manager.requestVideoAd("7", true, null, replies::add);
		waitFor(() -> replies.size() == 1);
		assertEquals(asked + 1, adRequests());
		assertEquals(replies.get(0), CacheStore.getString(context, Constants.AD_CACHE_PREFIX + 7));
		// parseAd stores expireTime under ad_expire_7, so the cache must hold the reply's own
		// value.
		assertEquals(firstAd(replies.get(0)).getLong(Constants.EXPIRE_TIME),
				CacheStore.getLong(context, Constants.AD_EXPIRE_PREFIX + 7));

		// A second request is expected to come from cache: the same text and no new AD_PATH
		// request.
		manager.requestVideoAd("7", true, null, replies::add);
		waitFor(() -> replies.size() == 2);
		assertEquals(replies.get(0), replies.get(1));
		assertEquals(asked + 1, adRequests());

		// expired: the cache is cleared and the ad fetched again
		CacheStore.putLong(context, Constants.AD_EXPIRE_PREFIX + 7, 1);
		// An expiry of 1 lies in the past on any epoch clock and sits beside a stale body; the
		// third reply must come from a new request as a real style 7 ad.
		CacheStore.putString(context, Constants.AD_CACHE_PREFIX + 7, "{\"old\":1}");
		manager.requestVideoAd("7", true, null, replies::add);
		waitFor(() -> replies.size() == 3);
		assertEquals(asked + 2, adRequests());
		assertEquals(7, firstAd(replies.get(2)).getInt("adStyle"));
	}

	@Test
	public void cachedVideoStylesAnswerThroughTheirHandlers() throws Exception {
		List<String> replies = new CopyOnWriteArrayList<>();
		Inbox inbox5 = new Inbox();
		Inbox inbox6 = new Inbox();
		// The first fetch of styles 5 and 6 fills their caches, and both replies land on the
		// callback.
		manager.requestVideoAd("5", true, inbox5, replies::add);
		manager.requestVideoAd("6", true, inbox6, replies::add);
		waitFor(() -> replies.size() == 2);
		// With the flags set, style 5's handler is expected to get arg1 1 what -3 and style 6's
		// arg1 1 what 0.
		setCached(Constants.VIDEO_CACHED, true);
		setCached(Constants.SPLASH_VIDEO_CACHED, true);
		try {
			manager.requestVideoAd("5", true, inbox5, replies::add);
			manager.requestVideoAd("6", true, inbox6, replies::add);
			waitFor(() -> inbox5.has(1, -3) && inbox6.has(1, 0));
		} finally {
			setCached(Constants.VIDEO_CACHED, false);
			setCached(Constants.SPLASH_VIDEO_CACHED, false);
		}
		// Style 6's message carries the cached linkUrl under linkurl and advertiserID 7 in its
		// Bundle.
		Bundle bundle = inbox6.messages.get(0).getData();
		JSONObject ad = firstAd(CacheStore.getString(context, Constants.AD_CACHE_PREFIX + 6));
		assertEquals(ad.getString("linkUrl"), bundle.getString("linkurl"));
		assertEquals(7, bundle.getInt("advertiserID"));
		// There are still two callback replies, so the cached answers went only to the Handlers.
		assertEquals(2, replies.size());
	}
}
