/*
 * Gathers the SDK's server paths, request settings, JSON field names and cache key names.
 * initStatus is the only field that is not final.
 */
package sdk.tom.com.ads;

public class Constants {
	// 初始化状态，注册成功后清空
	public static String initStatus = "";

	// 广告服务器，占位主机名
	public static final String HOST = "http://adserver.example";
	public static final String INIT_PATH = "/sdk/init";
	public static final String AD_PATH = "/sdk/ad";
	public static final String EVENT_PATH = "/sdk/event";
	public static final String ERROR_PATH = "/sdk/error";

	/**
	 * Sent as sdkVersion in every buildRequestJson body.
	 */
	public static final String SDK_VERSION = "1.0";
	public static final String ENCRYPT_KEY = "tomAdSdkKey2016!";
	/**
	 * Compared as text; RegistrationTest reads returnCode with getString and expects this value.
	 */
	public static final String SUCCESS_CODE = "0";

	public static final String POST_METHOD = "POST";
	public static final String IMAGE_REQUEST_METHOD = "GET";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";
	public static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	// JSON 字段
	public static final String RETURN_CODE = "returnCode";
	/**
	 * Field of a third-party reply; ReportTest expects "0" here in the first answer handed to the
	 * handler.
	 */
	public static final String THIRD_PARTY_CODE = "code";
	/**
	 * Holds "0" for registration; ReportTest expects 10 for activation and the caller's type
	 * argument for uploadEventData.
	 */
	public static final String EVENT_TYPE = "eventType";
	public static final String BRAND = "brand";
	public static final String DEVICE_ID = "deviceId";
	public static final String SCREEN_SIZE = "screenSize";
	public static final String NETWORK_TYPE = "networkType";
	public static final String SDK_VERSION_KEY = "sdkVersion";
	public static final String ERROR = "error";
	public static final String ERROR_TIME = "errorTime";
	public static final String INSTALL_ID = "installId";
	public static final String VIDEO_URL = "videoUrl";
	public static final String EXPIRE_TIME = "expireTime";

	// 缓存键
	public static final String AD_CACHE_PREFIX = "ad_cache_";
	/**
	 * Both prefixes take the ad style as a suffix: for style 7 the cached reply sits under
	 * ad_cache_7 and its expiry under ad_expire_7.
	 */
	public static final String AD_EXPIRE_PREFIX = "ad_expire_";
	public static final String TIME_BIAS = "time_bias";
	/**
	 * Boolean flags read through CacheStore.getBoolean; AdRequestTest sets the first two so that
	 * styles 5 and 6 are answered from cache.
	 */
	public static final String VIDEO_CACHED = "video_cached";
	public static final String SPLASH_VIDEO_CACHED = "splash_video_cached";
	public static final String VIDEO_CENTER_CACHED = "video_center_cached";
	public static final String DREAM_VIDEO_CACHED = "dream_video_cached";
	/**
	 * Keys under which AdParser stores the two info replies.
	 */
	public static final String BAIDU_INFO = "baidu_info";
	public static final String AIQIYI_INFO = "aiqiyi_info";
}
