/*
 * Builds the common request body and turns server replies into an AdBase or cache entries.
 * buildRequestJson reads the device through DeviceInfo, so DeviceInfo.init must have run first.
 * parseAd accepts a full reply or just its result array, and it records an expiry in CacheStore
 * when the first ad carries expireTime. handleEventResponse hands each non-empty url in an event
 * reply to AdRequestManager for a third-party report.
 */
package sdk.tom.com.ads;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tom.sdk.AdBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdParser {

	// 请求公共字段，type 为事件类型："0" 注册，广告样式请求该样式广告
	public JSONObject buildRequestJson(String type) {
		// Only JSONException is caught and turned into a null return; a DeviceInfo failure such as
		// a null context reaches the caller.
		try {
			JSONObject json = new JSONObject();
			json.put(Constants.BRAND, Build.BRAND);
			json.put(Constants.DEVICE_ID, DeviceInfo.getDeviceId());
			int[] size = DeviceInfo.getScreenSize();
			// Sent as width,height in pixels, for example "1080,1920".
			json.put(Constants.SCREEN_SIZE, size[0] + "," + size[1]);
			json.put(Constants.NETWORK_TYPE, DeviceInfo.getNetworkType());
			json.put(Constants.SDK_VERSION_KEY, Constants.SDK_VERSION);
			json.put(Constants.EVENT_TYPE, type);
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// text 为整个回复，或只是 result 数组
	public AdBase parseAd(String text, Context context) {
		AdBase adBase = new AdBase();
		try {
			JSONArray result;
			// A leading [ after trimming selects the bare-array form; for example [{"adStyle":2}]
			// yields adStyle 2 and leaves returnCode at 0.
			if (text.trim().startsWith("[")) {
				result = new JSONArray(text);
			} else {
				JSONObject json = new JSONObject(text);
				// optInt gives 0 when returnCode is missing or not numeric.
				adBase.returnCode = json.optInt(Constants.RETURN_CODE);
				// result is read as text and parsed again: optString turns a nested array into its
				// text, and a missing result becomes "[]", which takes the empty path below.
				result = new JSONArray(json.optString("result", "[]"));
			}
			// Only the first ad is used; an empty array or a first element that is not an object
			// returns the AdBase with only returnCode set.
			JSONObject ad = result.optJSONObject(0);
			if (ad == null)
				return adBase;
			// adStyle also names the expiry key below, for example ad_expire_7 for style 7; a
			// missing adStyle makes it ad_expire_0.
			adBase.adStyle = ad.optInt("adStyle");
			adBase.advertiserId = ad.optInt("advertiserId");
			adBase.resourceUrl1 = ad.optString("resourceUrl1");
			adBase.resourceUrl2 = ad.optString("resourceUrl2");
			adBase.resourceUrl3 = ad.optString("resourceUrl3");
			adBase.resourceUrl4 = ad.optString("resourceUrl4");
			adBase.resourceUrl5 = ad.optString("resourceUrl5");
			adBase.resourceUrl6 = ad.optString("resourceUrl6");
			// optString returns "" for a missing key, keeping AdBase's non-null defaults.
			adBase.videoUrl = ad.optString(Constants.VIDEO_URL);
			adBase.imagePath = ad.optString("imagePath");
			adBase.closeTime = ad.optString("closeTime");
			adBase.linkUrl = ad.optString("linkUrl");
			// 视频广告过期时间
			if (ad.has(Constants.EXPIRE_TIME))
				CacheStore.putLong(context, Constants.AD_EXPIRE_PREFIX + adBase.adStyle,
						ad.getLong(Constants.EXPIRE_TIME));
		} catch (JSONException e) {
			// Malformed text, or an expireTime that is not a number, lands here, and the AdBase
			// comes back with whatever fields were filled before the failure.
			AppLogger.log("parseAd error " + e);
		}
		return adBase;
	}

	public void parseBaiduInfo(String text, Context context) {
		keepJson(context, Constants.BAIDU_INFO, text);
	}

	public void parseAiqiyiInfo(String text, Context context) {
		keepJson(context, Constants.AIQIYI_INFO, text);
	}

	/**
	 * Parsing and then serializing again rejects text that is not a JSON object, which is only
	 * logged; valid text is stored in compact form.
	 */
	private void keepJson(Context context, String key, String text) {
		try {
			CacheStore.putString(context, key, new JSONObject(text).toString());
		} catch (JSONException e) {
			AppLogger.log("info error " + e);
		}
	}

	// response 为事件回复的 result 数组，每个 url 上报第三方
	protected void handleEventResponse(Context context, String response, AdEvent event) {
		try {
			// response must be a JSON array; an object or unreadable text is logged and nothing is
			// reported.
			JSONArray arr = new JSONArray(response);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject json = arr.optJSONObject(i);
				// Entries that are not objects, and missing or empty url fields, are skipped; each
				// remaining url is reported in array order with the same event.
				String url = json == null ? "" : json.optString("url");
				if (!TextUtils.isEmpty(url))
					AdRequestManager.getInstance(context).reportToThirdParty(url, event);
			}
		} catch (JSONException e) {
			AppLogger.log("handleEventResponse error " + e);
		}
	}
}
