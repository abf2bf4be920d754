/*
 * Carries one ad event's fields through getters and setters and turns them into a JSONObject keyed
 * by the field names. ReportTest expects a failed third-party report of state 7 to come back with
 * adState 807, FAIL_PREFIX 80 written before the 7.
 */
package sdk.tom.com.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告事件
 */
public class AdEvent {
	// 第三方上报失败时写在原状态前
	public static final int FAIL_PREFIX = 80;
	/**
	 * adState values; ReportTest expects these three states to reach style 5's handler as what 0,
	 * 2 and 6.
	 */
	public static final int STATE_START = 3;
	public static final int STATE_COMPLETE = 4;
	public static final int STATE_CLOSE = 5;

	private String name;
	private String time;
	private int adState;
	private int adStyle;
	private String adId;
	private String adInstallName;
	private String adContent;
	private String adUrl;
	private String ip;
	private int currentPosition;
	private int videoTime;
	private String installUrl;

	/**
	 * Reads the event passed in, not this instance. JSONObject.put with a null value removes the
	 * key, so unset strings are left out of the output instead of being written as null. A
	 * JSONException is printed, and the partly filled object is still returned.
	 */
	public JSONObject toJson(AdEvent event) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", event.name);
			json.put("time", event.time);
			json.put("adState", event.adState);
			json.put("adStyle", event.adStyle);
			json.put("adId", event.adId);
			json.put("adInstallName", event.adInstallName);
			json.put("adContent", event.adContent);
			json.put("adUrl", event.adUrl);
			json.put("ip", event.ip);
			json.put("currentPosition", event.currentPosition);
			json.put("videoTime", event.videoTime);
			json.put("installUrl", event.installUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getAdState() {
		return adState;
	}

	public void setAdState(int adState) {
		this.adState = adState;
	}

	public int getAdStyle() {
		return adStyle;
	}

	public void setAdStyle(int adStyle) {
		this.adStyle = adStyle;
	}

	/**
	 * adId and adInstallName have only setters and are read back through toJson alone.
	 */
	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setAdInstallName(String adInstallName) {
		this.adInstallName = adInstallName;
	}

	public String getAdContent() {
		return adContent;
	}

	public void setAdContent(String adContent) {
		this.adContent = adContent;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public int getVideoTime() {
		return videoTime;
	}

	public void setVideoTime(int videoTime) {
		this.videoTime = videoTime;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}
}
