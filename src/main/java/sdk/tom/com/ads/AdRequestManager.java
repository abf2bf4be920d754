/*
 * Sends the SDK's init, ad, event and error requests to the configured host as encrypted JSON
 * POSTs and returns results to callers through Android Handlers or an AdCallback. Each public
 * request method builds an anonymous RetryTask: its onRepeat does the HTTP work and keeps the
 * reply in a field of that task, its onSuccess parses, caches or forwards that reply, and its
 * onFail logs, resubmits the task or posts a failure message. Work runs on single-thread
 * executors, so tasks given to the same executor run one at a time in submission order. Handlers
 * are looked up per ad style in HandlerRegistry, while cached responses, cache flags and the
 * server clock offset are shared through CacheStore.
 */
package sdk.tom.com.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tom.sdk.AdBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. AppContext and adParser are static and are set by the one construction,
 * so the Context given on the first getInstance call is the one every later task uses.
 */
public class AdRequestManager {
	/**
	 * volatile is what makes the double-checked locking in getInstance work: without it another
	 * thread could see a non-null reference to an object that is not fully built.
	 */
	private static volatile AdRequestManager instance = null;
	/**
	 * Receives activation, event and error uploads, plus the tasks that most onFail callbacks
	 * resubmit, so retries queue behind new uploads.
	 */
	private ExecutorService requestExecutor;
	/**
	 * Runs reportToThirdParty GETs and the two external info lookups, keeping them off the
	 * ad-request thread.
	 */
	private ExecutorService reportExecutor;
	/**
	 * Runs init, ad requests, image downloads and reportThirdPartyUrl checks, so a slow ad request
	 * delays every download queued after it.
	 */
	private ExecutorService adExecutor;
	private ExecutorService spareExecutor;
	private static Context AppContext;
	private static AdParser adParser = null;

	/**
	 * The Context is only read when the instance is first created; later calls ignore their
	 * argument and return the existing instance.
	 */
	public static AdRequestManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AdRequestManager.class) {
				if (instance == null) {
					instance = new AdRequestManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * DeviceInfo is set up here, before any task can run, because buildErrorJson reads device
	 * fields from it.
	 */
	private AdRequestManager(Context context) {
		AppContext = context;
		DeviceInfo.init(context);
		if (adParser == null)
			adParser = new AdParser();
		// Each pool has exactly one thread, so tasks sent to the same pool never overlap.
		requestExecutor = Executors.newFixedThreadPool(1);// 请求线程池
		adExecutor = Executors.newFixedThreadPool(1);// 下载广告线程池
		reportExecutor = Executors.newFixedThreadPool(1);// 上报行为分析线程池
		spareExecutor = Executors.newFixedThreadPool(1);
	}

	/**
	 * Posts the init request (request JSON built for style "0"). On success it clears
	 * Constants.initStatus and sends what=1 with the decrypted reply to handler, so handler must
	 * not be null once a reply has arrived.
	 */
	public void sendPhoneInfo(final Handler handler) {
		RetryTask taskRepeat = new RetryTask() {
			String response;

			@Override
			public void onSuccess() {
				AppLogger.log("onSuccess");
				if (response != null) {
					Constants.initStatus="";
					Message message = new Message();
					message.what = 1;
					message.obj = response;
					handler.sendMessage(message);
				}
			}

			@Override
			public void onFail() {
				// The retry goes to requestExecutor, not adExecutor where the first attempt ran,
				// so retries of init queue behind event and error uploads.
				requestExecutor.execute(this);
			}

			@Override
			public boolean onRepeat() {
				JSONObject json;
				boolean issuccess = false;
				try {
					AppLogger.log("StringUtils.HOST = "+Constants.HOST);
					URL url = new URL(Constants.HOST
							+ Constants.INIT_PATH);
					// A null request JSON skips the network call and leaves issuccess false.
					json = adParser.buildRequestJson("0");
					if (json != null) {
						response = httpPostJson(url, json.toString());
						AppLogger.logInfo("init response = " + response);
						// httpPostJson returns "" for any transport or HTTP failure; only a JSON
						// body whose RETURN_CODE equals SUCCESS_CODE counts as success, and a body
						// without that key throws and is logged.
						if (!response.isEmpty()) {
							JSONObject responseJson = new JSONObject(response);
							if (responseJson.getString(Constants.RETURN_CODE).equals(
									Constants.SUCCESS_CODE))
								issuccess = true;
						}
					}
				} catch (Exception e) {
					AppLogger.log("sendPhoneInfoToServer url error");
					AppLogger.log("Exception=" + e);
				}
				return issuccess;
			}
		};
		adExecutor.execute(taskRepeat);
	}

	/**
	 * 获取安装广告
	 */
	public void requestInstallAd(final String adStyle,
			final boolean cacheAd, final Handler handler,
			final AdCallback callback) {
		// Integer.parseInt throws NumberFormatException for a non-numeric style, so a bad style
		// fails here before any task is queued.
		if (handler != null)
			HandlerRegistry
					.register(Integer.parseInt(adStyle),
							handler);

		RetryTask taskRepeat = new RetryTask() {
			String response;

			@Override
			public void onSuccess() {
				AppLogger.log("getInstallRequestAd onSuccess");
				if (response != null) {
					AdBase adBase = adParser.parseAd(response, AppContext);
					// Collects the six resource URLs from the parsed ad so the caching branch can
					// preload each one.
					String[] urlNames = {adBase.resourceUrl1,adBase.resourceUrl2,adBase.resourceUrl3,adBase.resourceUrl4,adBase.resourceUrl5,adBase.resourceUrl6};
					// With cacheAd the raw reply is stored under AD_CACHE_PREFIX plus the style
					// the server returned, which may differ from the requested one, and the
					// handler for that returned style gets arg1=1, what=0. Without cacheAd only
					// the callback is told, so callback must not be null then.
					if (cacheAd) {
						AppLogger.log("getInstallRequestAd 进入缓存");
						CacheStore.putString(AppContext, Constants.AD_CACHE_PREFIX + adBase.adStyle, response);
						for (int i = 0; i < urlNames.length; i++) {
							AdUtils.preloadResource(urlNames[i]);
						}
						postResult(1, 0, response, HandlerRegistry.get(adBase.adStyle));
					} else {
						callback.onResult(response);
					}
				}
			}

			@Override
			public void onFail() {
				// Each failed attempt clears the loading flag, queues the same task again and
				// posts arg1=-1, what=-1, so the handler can get one failure message per attempt
				// while retries go on.
				AppLogger.log("getInstallRequestAd onFail");
				AdUtils.setLoading(false);
				requestExecutor.execute(this);
				// 广告失败
				postResult(-1, -1, "", HandlerRegistry.get(Integer.parseInt(adStyle)));
			}

			@Override
			public boolean onRepeat() {
				AppLogger.log("getInstallRequestAd onRepeat");
				JSONObject json;
				boolean issuccess = false;
				try {
					URL url = new URL(Constants.HOST + Constants.AD_PATH);
					AppLogger.log("url=" + url);
					json = adParser.buildRequestJson(adStyle);
					if (json != null) {
						response = httpPostJson(url, json.toString());
						AppLogger.log("response==" + response);
						if (!response.isEmpty()) {
							JSONObject responseJson = new JSONObject(response);
							if (responseJson.getString(Constants.RETURN_CODE).equals(
									Constants.SUCCESS_CODE))
								issuccess = true;
						}
					}
				} catch (Exception e) {
					AppLogger.log("e+" + e);
					e.printStackTrace();
				}

				return issuccess;
			}
		};
		adExecutor.execute(taskRepeat);
	}

	/**
	 * 获取图片广告
	 */
	public void requestPictureAd(final String adStyle,
			final boolean cacheAd, final Handler handler,
			final AdCallback callback) {
		if (handler != null)
			HandlerRegistry
					.register(Integer.parseInt(adStyle),
							handler);
		// Works like requestInstallAd, except that styles 3 and 1 can be answered from the cached
		// style-1 reply and a failed style 3 falls back to a style-1 request.
		RetryTask taskRepeat = new RetryTask() {
			String response;
			@Override
			public void onSuccess() {
				AppLogger.log("getPictureRequestAd onSuccess");
				if (response != null) {
					AdBase adBase = adParser.parseAd(response, AppContext);
					if (cacheAd) {
						AppLogger.log("getPictureRequestAd 进入缓存");
						CacheStore.putString(AppContext, Constants.AD_CACHE_PREFIX + adBase.adStyle, response);
						// In the caching branch only style 12 carries the reply in message.obj;
						// every other style gets an empty string and has to read the reply from
						// CacheStore.
						String result = "";
						if (adBase.adStyle == 12) {
							result = response;
						}
						postResult(1, 0, result, HandlerRegistry.get(adBase.adStyle));
					} else {
						callback.onResult(response);
					}
				}
			}

			@Override
			public void onFail() {
				AppLogger.log("getPictureRequestAd onFail");
				AdUtils.setLoading(false);
				requestExecutor.execute(this);
				// A failed style-3 request also starts a new uncached style-1 request with the
				// same handler and callback, which registers that handler under style 1 as well.
				if(Integer.parseInt(adStyle)==3){
					AppLogger.log("没有全屏请求插屏");
					requestPictureAd("1",
							false, handler, callback);
				}
				postResult(-1, -1, "", HandlerRegistry.get(Integer.parseInt(adStyle)));

			}

			@Override
			public boolean onRepeat() {
				AppLogger.log("getPictureRequestAd onRepeat");
				JSONObject json;
				boolean issuccess = false;
				try {
					// The cache is always read for style 1 (AD_CACHE_PREFIX + 1), whatever style
					// was requested.
					String adCache = CacheStore.getString(AppContext, Constants.AD_CACHE_PREFIX+1);
					// The network is used when that style-1 cache is empty or when the style is
					// neither "3" nor "1". For example, adStyle "3" with a stored style-1 reply
					// skips the request and counts the cached reply as success.
					if (TextUtils.isEmpty(adCache) || (!"3".equals(adStyle)&&!"1".equals(adStyle))) {
						URL url = new URL(Constants.HOST + Constants.AD_PATH);
						AppLogger.log("url=" + url);
						json = adParser.buildRequestJson(adStyle);
						if (json != null) {
							response = httpPostJson(url, json.toString());
							AppLogger.log("response==" + response);
							if (!response.isEmpty()) {
								JSONObject resultJson = new JSONObject(response);
								// A RETURN_CODE of "10000" also sends an empty what=2 message to
								// the handler before the normal success check, which treats that
								// code like any other non-success code.
								if(handler != null && resultJson.getString(Constants.RETURN_CODE).equals("10000")){
									Message message = new Message();
									message.what = 2;
									handler.sendMessage(message);
								}
								if (resultJson.getString(Constants.RETURN_CODE).equals(
										Constants.SUCCESS_CODE))
									issuccess = true;
							}
						}
					}else{
						AppLogger.log("发现有插屏缓存");
						response = adCache;
						issuccess=true;
					}
					
				} catch (Exception e) {
					AppLogger.log("e+" + e);
					e.printStackTrace();
					issuccess = false;
				}

				return issuccess;
			}
		};
		adExecutor.execute(taskRepeat);
	}

	/**
	 * 获取视频广告
	 */
	public void requestVideoAd(final String adStyle,
			final boolean cacheAd, final Handler handler,
			final AdCallback callback) {
		if (handler != null)
			HandlerRegistry
					.register(Integer.parseInt(adStyle),
							handler);

		// Serves video styles 5, 6, 7 and 9 from cache when possible and otherwise requests from
		// the network. Expired entries are cleared first, and onFail reports once without
		// resubmitting.
		RetryTask taskRepeat = new RetryTask() {
			String response;

			@Override
			public void onSuccess() {
				// The loading flag is cleared before the reply is checked, so it is reset even
				// when the reply is null or empty and nothing else happens.
				AdUtils.setLoading(false);
				AppLogger.log("onSuccess");
				if (response != null && !TextUtils.isEmpty(response)) {
					AdBase adBase = adParser.parseAd(response, AppContext);
					// The parsed returnCode decides the outcome: 0 hands the reply to the callback
					// (even when cacheAd is set), anything else marks the style's ad state and
					// posts arg1=1, what=-2. With cacheAd the reply is cached in both cases.
					int returncode = adBase.returnCode;
					if (cacheAd) {
						// 缓存广告
						AppLogger.log("进入缓存");
						CacheStore.putString(AppContext, Constants.AD_CACHE_PREFIX + adBase.adStyle, response);
					}
					if (returncode == 0) {
						callback.onResult(response);
					} else {
						// 广告失败
						AdUtils.setAdState(adBase.adStyle,true);
						postResult(1, -2, "", HandlerRegistry.get(adBase.adStyle));
					}
				}
			}

			@Override
			public void onFail() {
				AppLogger.log("getVideoRequestAd onFail");
				// Unlike the other ad requests this onFail does not requeue the task, so a failed
				// video request is reported once with arg1=-1, what=-1.
				AdUtils.setLoading(false);
				// 广告失败
				postResult(-1, -1, "", HandlerRegistry.get(Integer.parseInt(adStyle)));
			}

			@Override
			public boolean onRepeat() {
				AppLogger.log("getVideoRequestAd onRepeat");
				JSONObject json;
				boolean issuccess = false;
				try {
					// Expiry is compared with an estimate of server time, local time minus
					// TIME_BIAS. For example, expireTime 1,000,000, local time 1,000,700 and bias
					// 500 give 1,000,200, which is later than the expiry, so the cached reply is
					// blanked and the ad state reset.
					long expireTime = CacheStore.getLong(AppContext, Constants.AD_EXPIRE_PREFIX+adStyle);
					long timeBias = CacheStore.getLong(AppContext, Constants.TIME_BIAS);
					// 如果过期清除
					if (expireTime <= System.currentTimeMillis() - timeBias) {
						AppLogger.logInfo("广告过期清理缓存 adStyle = "+adStyle+" expireTime =   "+expireTime);
						CacheStore.putString(AppContext, Constants.AD_CACHE_PREFIX + adStyle, "");
						AdUtils.setAdState(Integer.parseInt(adStyle), false);
					}
					
					// For styles 5, 6 and 7 a non-empty cached reply never reaches the network: if
					// the style's cached flag is set, handleCachedAd answers the handler;
					// otherwise the cached reply becomes the response and counts as success.
					if(Integer.parseInt(adStyle)==5){
						String adResponse = CacheStore.getString(AppContext, Constants.AD_CACHE_PREFIX + adStyle);
						AppLogger.log("查看视频Ad缓存response："+adResponse );
						if(!(TextUtils.isEmpty(adResponse))){
							if(CacheStore.getBoolean(AppContext, Constants.VIDEO_CACHED)){
								// Style 5 passes an empty response, so its cache message carries
								// no payload, while styles 6 and 7 pass the cached reply.
								return handleCachedAd(5,Constants.VIDEO_CACHED,"");
							}else{
								response = adResponse;
								issuccess=true;
								return issuccess;
							}
						}
					}
					if (Integer.parseInt(adStyle) == 6) {
						String adResponse = CacheStore.getString(AppContext, Constants.AD_CACHE_PREFIX + adStyle);
						AppLogger.log("查看开屏视频缓存response："+adResponse );
						if(!(TextUtils.isEmpty(adResponse))){
							if(CacheStore.getBoolean(AppContext, Constants.SPLASH_VIDEO_CACHED)){
								return handleCachedAd(6,Constants.SPLASH_VIDEO_CACHED,adResponse);
							}else{
								response = adResponse;
								issuccess=true;
								return issuccess;
							}
						}
					}
					
					if(Integer.parseInt(adStyle)==7){
						String adResponse = CacheStore.getString(AppContext, Constants.AD_CACHE_PREFIX + adStyle);
						AppLogger.log("查看视频中心Ad缓存response："+adResponse );
						if(!(TextUtils.isEmpty(adResponse))){
							if(CacheStore.getBoolean(AppContext, Constants.VIDEO_CENTER_CACHED)){
								return handleCachedAd(7,Constants.VIDEO_CENTER_CACHED,adResponse);
							}else{
								response = adResponse;
								issuccess=true;
								return issuccess;
							}
						}
					}
					
					// Style 9 reads the video URL from the first element of the cached reply's
					// "result" array. A false DREAM_VIDEO_CACHED flag goes to handleCachedAd with
					// the local video path, and a true flag reuses the cached reply without a
					// network call.
					if(Integer.parseInt(adStyle)==9){
						String adResponse = CacheStore.getString(AppContext, Constants.AD_CACHE_PREFIX + adStyle);
						AppLogger.log("查看做梦视频Ad缓存response："+adResponse );
						if(!(TextUtils.isEmpty(adResponse))){
							// A cached reply that is not in that shape throws JSONException, which
							// the catch below turns into a failed attempt.
							String arrString = new JSONObject(adResponse).getString("result");
							String videoUrl = new JSONArray(arrString).getJSONObject(0).getString(Constants.VIDEO_URL);
							if(!CacheStore.getBoolean(AppContext, Constants.DREAM_VIDEO_CACHED)){
								return handleCachedAd(9,Constants.DREAM_VIDEO_CACHED,AdUtils.getVideoPath(videoUrl, AppContext));
							}else{
								response = adResponse;
								issuccess=true;
								return issuccess;
							}
						}
					}
						
					// Reached only when no cache branch above returned, whether because the style
					// has none or because its cache was empty or was just cleared as expired.
					URL url = new URL(Constants.HOST + Constants.AD_PATH);
					AppLogger.log("url=" + url);
					json = adParser.buildRequestJson(adStyle);
					if (json != null) {
						response = httpPostJson(url, json.toString());
						AppLogger.log("response==" + response);
						if (!response.isEmpty()) {
							JSONObject resultJson = new JSONObject(response);
							if (resultJson.getString(Constants.RETURN_CODE).equals(
									Constants.SUCCESS_CODE))
								issuccess = true;
						}
					}
				} catch (Exception e) {
					AppLogger.log("e+" + e);
					e.printStackTrace();
					issuccess = false;
				}
				return issuccess;
			}
		};
		adExecutor.execute(taskRepeat);
	}



	// 检查广告缓存并通知对应的 Handler
	private boolean handleCachedAd(int adStyle, String cacheKey, String response) {
		boolean issucc = false;
		AppLogger.log("getAdsListener() != null："+(HandlerRegistry.get(adStyle) != null));
		if (CacheStore.getBoolean(AppContext, cacheKey)) {
			AppLogger.log("检测有广告缓存");
			// Every style but 6 gets arg1=1, what=-3 with the given response, while style 6 gets a
			// Bundle built from the cached reply.
			if(adStyle!=6){
				postResult(1, -3, response, HandlerRegistry.get(adStyle));
			}else{
				String resp = CacheStore.getString(AppContext, Constants.AD_CACHE_PREFIX + adStyle);
				AppLogger.log("getVideoCache  " + "response" + "  " + resp);
				try {
					// If the cached reply has no "result" field, resp stays the whole cached
					// string and is parsed as is.
					resp = new JSONObject(resp).getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AdBase adBase = adParser.parseAd(resp, AppContext);
				if (adBase == null) {
					return issucc;
				}
				// The local video file path is stored in CacheStore under the video URL itself as
				// key.
				String videoPath = CacheStore.getString(AppContext, adBase.videoUrl);
				Bundle bundle = new Bundle();
				bundle.putString("data", resp);
				bundle.putString("videoPath", videoPath);
				bundle.putString("imagePath", adBase.imagePath);
				bundle.putString("closeTime", adBase.closeTime);
				bundle.putString("linkurl",	adBase.linkUrl);
				bundle.putInt("advertiserID", adBase.advertiserId);
				dispatchBundle(bundle,6);
				AppLogger.log(" 检测有广告缓存 " + " videoPath" + "  " + videoPath);
			}
		} else {
			AppLogger.log("检测没有广告缓存");
			// With the flag unset the handler gets arg1=-1, what=-3 and the cached reply is
			// blanked, so the next request for this style goes to the network.
			postResult(-1, -3, "", HandlerRegistry.get(adStyle));
			CacheStore.putString(AppContext, Constants.AD_CACHE_PREFIX + adStyle, "");
		}
		issucc = true;
		return issucc;
	}

	/**
	 * 发送返回的数据
	 */
	private void dispatchBundle(Bundle bundle, int adStyle) {
		Handler handler = HandlerRegistry.get(adStyle);

		if (handler != null && CacheStore.getBoolean(AppContext, Constants.SPLASH_VIDEO_CACHED)) {
			Message msg = Message.obtain();
			AppLogger.log(" returnBundleHandler  " + "" + bundle.getString("videoPath")
					+ "  " + "adstyle : " + adStyle + "   "
					+ bundle.getString("imagePath") + "  "
					+ bundle.getString("closeTime") + "  "
					+ bundle.getString("linkurl"));
			msg.setData(bundle);
			msg.arg1 = 1;
			msg.what = 0;
			handler.sendMessage(msg);
		}else{
			Message msg = Message.obtain();
			AppLogger.log(" returnBundleHandler  " + "" + bundle.getString("videoPath")
					+ "  " + "adstyle : " + adStyle);
			msg.setData(bundle);
			msg.arg1 = -1;
			msg.what = 0;
			if (handler != null)
				handler.sendMessage(msg);
		}
	}

	/**
	 * Sends arg1 as the success flag (1 or -1) and what as a code: 0 ad ready, -1 request failed,
	 * -2 server refused the ad, -3 cache outcome. A null handler drops the result silently.
	 */
	private void postResult(int arg, int what, String response, Handler handler) {
		if (handler != null) {
			AppLogger.logInfo("getSendMessage arg1 = " + arg + "  what = " + what);
			Message message = new Message();
			message.obj = response;
			message.arg1 = arg;
			message.what = what;
			handler.sendMessage(message);
		}
	}

	/**
	 * 从网络上获取图片
	 */
	public void downloadImage(final String url) {
		Runnable task = new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url)
							.openConnection();
					conn.setRequestMethod(Constants.IMAGE_REQUEST_METHOD);
					// Only the connect timeout is set, so a stalled read can hold the single
					// adExecutor thread until the platform default timeout ends it.
					conn.setConnectTimeout(10000);
					Bitmap bitmap = null;
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
					}
					if (bitmap != null)
						new ImageSaver().save(bitmap, url, AppContext);
				} catch (Exception e) {
					AppLogger.log("dowloadImage:" + e);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		};
		adExecutor.execute(task);
	}

	/**
	 * Posts an event of type 10 with the install id and state. There is no onSuccess override and
	 * onFail only logs, so a failed activation is not resubmitted from here.
	 */
	public void sendActivationToServer(final String installID, final int state) {
		RetryTask retryTask = new RetryTask() {
			String response;
			@Override
			public void onFail() {
				AppLogger.log("sendActivationToServer  onFail");
			}

			@Override
			public boolean onRepeat() {
				boolean issuccess = false;
				JSONObject object = new JSONObject();
				try {
					object.put(Constants.INSTALL_ID, installID);
					object.put("adstate", state);
					object.put(Constants.EVENT_TYPE, 10);
					URL url = new URL(Constants.HOST
							+ Constants.EVENT_PATH);
					response = httpPostJson(url, object.toString());
					// An empty reply from httpPostJson fails to parse and lands in the catch,
					// which leaves issuccess false.
					JSONObject result = new JSONObject(response);
					String returnCode = result.getString(Constants.RETURN_CODE);
					if (returnCode.equals(Constants.SUCCESS_CODE)) {
						AppLogger.log("sendActivationToServer success");
						issuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return issuccess;
			}
		};
		requestExecutor.execute(retryTask);
	}

	// 上报事件
	public void uploadEventData(final JSONObject data, final String keyname,
			final Handler handler) {
		RetryTask taskRepeat = new RetryTask() {
			String response;

			@Override
			public void onSuccess() {
				AppLogger.log("onSuccess");
				if (response != null) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = response;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFail() {
				requestExecutor.execute(this);
			}

			@Override
			public boolean onRepeat() {
				JSONObject json;
				boolean issuccess = false;
				try {
					json = adParser.buildRequestJson(keyname);
					// Each key of data except EVENT_TYPE is copied in as its string value and
					// overwrites any field of the same name in the base request JSON.
					if (json != null) {// 保证广告存在时再上报事件有的广告不存在时不用统计该广告
						Iterator<String> it = data.keys();
						while (it.hasNext()) {
							String name = it.next();
							if (!name.equals(Constants.EVENT_TYPE))
								json.put(name, data.getString(name));
						}
						URL url = new URL(Constants.HOST
								+ Constants.EVENT_PATH);
						response = httpPostJson(url, json.toString());
						// An empty reply returns false at once; an exception also returns false
						// rather than reaching the final return.
						if (TextUtils.isEmpty(response)) {
							return false;
						} else {
							JSONObject jsonResponse = new JSONObject(response);
							String returnCode = jsonResponse
									.getString(Constants.RETURN_CODE);
							if (returnCode.equals(Constants.SUCCESS_CODE))
								issuccess = true;
						}
					}
				} catch (Exception e) {
					AppLogger.log("Exception:" + e);
					return false;
				}
				return issuccess;
			}
		};
		requestExecutor.execute(taskRepeat);
	}

	// 发送统计错误
	public void sendError(final String error, final String errorTime) {
		RetryTask taskRepeat = new RetryTask() {
			String response;
			@Override
			public boolean onRepeat() {
				boolean isSuccess = false;
				try {
					// buildErrorJson returns null when a put fails; the null then throws on
					// toString and the attempt counts as a failure.
					JSONObject data = buildErrorJson(error, errorTime);
					AppLogger.log("data=" + data);
					URL url = new URL(Constants.HOST
							+ Constants.ERROR_PATH);
					response = httpPostJson(url, data.toString());
					if (!TextUtils.isEmpty(response)) {
						JSONObject result = new JSONObject(response);
						String returnCode = result
								.getString(Constants.RETURN_CODE);
						if (returnCode.equals(Constants.SUCCESS_CODE))
							isSuccess = true;
					}
				} catch (Exception e) {
					AppLogger.log("sendError Exception:" + e);
				}
				return isSuccess;
			}

			@Override
			public void onSuccess() {
				AppLogger.log("sendError onSuccess");
				AppLogger.log("errorTime=" + errorTime);
				// 发送成功，删除本地日志文件
				File log = new File(AppContext.getFilesDir()
						.getPath()
						+ File.separator
						+ ".qiji"
						+ File.separator
						+ "error"
						+ File.separator + errorTime + ".log");
				if (log.exists()) {
					log.delete();
				}
			}

			@Override
			public void onFail() {
				AppLogger.log("sendError onFail");
				requestExecutor.execute(this);
			}
		};
		requestExecutor.execute(taskRepeat);
	}

	/**
	 * Queues the event upload with the style number as keyname, then at once sends the style's
	 * registered handler an empty message for the state, without waiting for the upload. The reply
	 * handler runs on the main looper, reads the "result" field, reports each listed URL only when
	 * a caller handler is given, and passes the result to adParser.handleEventResponse.
	 */
	private void sendEventInternal(Context context, AdEvent event, final Handler handler) {
		// 视频广告状态为 0 或 1 时，先额外上报一次 88888 状态
		if (event.getAdStyle() == 5 && (event.getAdState() == 0 || event.getAdState() == 1)) {
			// The extra upload is built at 88888 and the original state is put back for the normal
			// upload and the handler dispatch. Because 88888 is neither 0 nor 1, the recursive call
			// does not recurse again.
			int state = event.getAdState();
			event.setAdState(88888);
			// The extra upload passes a null handler, so its reply never starts third-party
			// reports.
			sendEventInternal(AppContext, event, null);
			event.setAdState(state);
		}

		JSONObject json = event.toJson(event);
		getInstance(context).uploadEventData(json, event.getAdStyle() + "",
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						String response = (String) msg.obj;
						try {
							JSONObject jsonObject = new JSONObject(response);
							// If the reply is not JSON with a "result" field, response keeps the
							// raw reply and is still passed to handleEventResponse below.
							response = jsonObject.getString("result");
							AppLogger.log("sendEventToServer response = " + response);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// 解析地址创建第三方上报请求
						if (handler != null) {
							try {
								JSONArray arr = new JSONArray(response);
								for (int i = 0; i < arr.length(); i++) {
									JSONObject json = arr.getJSONObject(i);
									String url = null;
									if (json.has("url")) {
										url = json.getString("url");
									}
									if (TextUtils.isEmpty(url)) {
										// The loop stops at the first entry without a non-empty
										// "url", so later entries are not reported.
										break;
									} else {
										AppLogger.log("url:" + url);
										getInstance(AppContext).reportThirdPartyUrl(url, handler);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						adParser.handleEventResponse(AppContext, response, event);
						super.handleMessage(msg);
					}
				});
		if (HandlerRegistry.get(event.getAdStyle()) != null) {
			// Style 5 maps start, complete and close to what 0, 2 and 6 and passes any other state
			// through. Style 6 sends only close, as what 6, and every other style sends the state
			// itself as what.
			if (event.getAdStyle() == 5) {
				if (event.getAdState() == AdEvent.STATE_START) {
					HandlerRegistry.get(event.getAdStyle()).sendEmptyMessage(0);
				} else if (event.getAdState() == AdEvent.STATE_COMPLETE) {
					HandlerRegistry.get(event.getAdStyle())
							.sendEmptyMessage(2);
				} else if (event.getAdState() == AdEvent.STATE_CLOSE) {
					HandlerRegistry.get(event.getAdStyle())
							.sendEmptyMessage(6);
				} else {
					HandlerRegistry.get(event.getAdStyle())
							.sendEmptyMessage(event.getAdState());
				}
			} else if (event.getAdStyle() == 6) {
				if (event.getAdState() == AdEvent.STATE_CLOSE) {
					HandlerRegistry.get(event.getAdStyle())
							.sendEmptyMessage(6);
				}
			} else {
				HandlerRegistry.get(event.getAdStyle()).sendEmptyMessage(
						event.getAdState());
			}
			AppLogger.log("sendEmptyMessage Adstate = " + event.getAdState());
		}
	}


	/**
	 * Builds an AdEvent from the arguments and sends it with no caller handler, so URLs in the
	 * reply are not reported to third parties.
	 */
	public void sendEvent(Context context, String name, String time, int adState, int adStyle, String adId,
			String adInstallName, String adContent, String adUrl, String ip, int currentPosition, int videoTime, String installUrl) {

		AppLogger.log("sendEvent");
		AdEvent event = new AdEvent();
		event.setName(name);
		event.setTime(time);
		event.setAdState(adState);
		event.setAdStyle(adStyle);
		event.setCurrentPosition(currentPosition);
		event.setAdId(adId);
		event.setAdInstallName(adInstallName);
		event.setAdContent(adContent);
		event.setAdUrl(adUrl);
		event.setIp(ip);
		event.setVideoTime(videoTime);
		event.setInstallUrl(installUrl);
		sendEventInternal(context, event, null);

	}

	/**
	 * Same as sendEvent except that installUrl is not set and the given handler receives the
	 * results of the third-party URL reports.
	 */
	public void sendEventWithHandler(Context context, String name, String time, int adState, int adStyle, String adId,
			String adInstallName, String adContent, String adUrl, String ip, int currentPosition, int videoTime, AdBase ad, Handler handler) {

		AppLogger.log("sendEvent");
		AdEvent event = new AdEvent();
		event.setName(name);
		event.setTime(time);
		event.setAdState(adState);
		event.setAdStyle(adStyle);
		event.setCurrentPosition(currentPosition);
		event.setAdId(adId);
		event.setAdInstallName(adInstallName);
		event.setAdContent(adContent);
		event.setAdUrl(adUrl);
		event.setIp(ip);
		event.setVideoTime(videoTime);
		sendEventInternal(context, event, handler);
	}

	// 接口回调
	public interface AdCallback {
		void onResult(String jsonData);
	}

	/**
	 * Collects brand, device id, screen size as "width,height" from the two DeviceInfo values,
	 * network type, the error, its time and the SDK version. Returns null if any put throws.
	 */
	private JSONObject buildErrorJson(String error, String errorTime) {
		JSONObject data = new JSONObject();
		AppLogger.log("error==" + error);
		AppLogger.log("errorTime==" + errorTime);
		try {
			data.put(Constants.BRAND, Build.BRAND); // 品牌
			data.put(Constants.DEVICE_ID,
					DeviceInfo.getDeviceId());
			data.put(Constants.SCREEN_SIZE, DeviceInfo
					.getScreenSize()[0]
					+ ","
					+ DeviceInfo.getScreenSize()
					[1]);
			data.put(Constants.NETWORK_TYPE, DeviceInfo.getNetworkType());
			data.put(Constants.ERROR, error);
			data.put(Constants.ERROR_TIME, errorTime);
			data.put(Constants.SDK_VERSION_KEY, Constants.SDK_VERSION);
			return data;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 上报第三方统计服务器
	 */
	private void reportThirdPartyUrl(final String url, final Handler handler) {
		Runnable task = new RetryTask() {

			private String response;

			@Override
			public void onSuccess() {
				AppLogger.log("thirdParty  onSuccess");
				if (response != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = response;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFail() {
				AppLogger.log("thirdParty   onFail");
				// Failures are queued again on requestExecutor, not adExecutor where the first
				// attempt ran.
				requestExecutor.execute(this);
			}

			@Override
			public boolean onRepeat() {
				boolean isSuccess = false;
				try {
					AppLogger.log("thirdParty  onRepeat");
					AppLogger.log("adBase.apkUrl:" + url);
					URL downloadUrl = new URL(url);
					response = httpGet(downloadUrl);
					if (!response.isEmpty()) {
						AppLogger.log("response:" + response);
						JSONObject result = new JSONObject(response);
						String returnCode = result
								.getString(Constants.THIRD_PARTY_CODE);
						if (returnCode.equals("0"))
							isSuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return isSuccess;
			}
		};
		adExecutor.execute(task);
	}

	/**
	 * Uses a 5 s connect and 2 s read timeout. A 200 or 201 body is returned with a "\n" after
	 * every line, and any other status, an empty body or an exception gives "".
	 */
	public String httpGet(URL url) {
		AppLogger.log("thirdPartyPostServer url=" + url);
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(5 * 1000);
			urlConnection.setReadTimeout(2 * 1000);
			urlConnection.connect();
			AppLogger.log("thirdParty  ResponseCode:  "
					+ urlConnection.getResponseCode());
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
					|| urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								urlConnection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				reader.close();
				AppLogger.log("thirdPartyPostServer  string="
						+ builder.toString());
				if (!builder.toString().isEmpty()) {
					return builder.toString();
				}
			}
		} catch (Exception e) {
			AppLogger.log("出错" + e);
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return "";
	}

	/**
	 * Encrypts the JSON with DataCipher under ENCRYPT_KEY, POSTs it, and decrypts a 200 or 201
	 * body. It returns "" on other statuses, an empty body or an exception, so callers test for
	 * empty.
	 */
	private String httpPostJson(URL url, String dataString) {
		AppLogger.log("getServerjson  url==" + url);
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod(Constants.POST_METHOD);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(50 * 1000);
			urlConnection.setReadTimeout(10 * 1000);
			urlConnection.setRequestProperty(Constants.CONTENT_TYPE,
					Constants.JSON_CONTENT_TYPE);
			urlConnection.connect();
			DataCipher encryptUtil = new DataCipher(Constants.ENCRYPT_KEY);
			String newData = encryptUtil.encrypt(dataString);
			AppLogger.log("data = " + dataString);
			AppLogger.log("s = " + newData);
			byte[] body = new byte[0];
			// A null result from encrypt sends an empty body instead of failing the request.
			if (newData != null) {
				body = newData.getBytes();
			}
			urlConnection.getOutputStream().write(body);
			urlConnection.getOutputStream().flush();
			urlConnection.getOutputStream().close();
			// TIME_BIAS is the local clock minus the server's Date header. For example, local
			// 1,000,500 ms and server 1,000,000 ms give 500. Video expiry checks in requestVideoAd
			// subtract this value from the current time.
			CacheStore.putLong(AppContext, Constants.TIME_BIAS, System.currentTimeMillis()
					- urlConnection.getDate());
			AppLogger.log("ResponseCode = " + urlConnection.getResponseCode());
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
					|| urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								urlConnection.getInputStream()));
				StringBuilder builder = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				reader.close();
				if (!builder.toString().isEmpty()) {
					return encryptUtil.decrypt(builder
							.toString());
				}
			}
		} catch (Exception e) {
			AppLogger.log("getServerjson===" + e);
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return "";
	}

	/**
	 * Sends a tracking GET on reportExecutor. On failure it reports the failure as a new event,
	 * unless the event already is a failure report.
	 */
	protected void reportToThirdParty(final String url, final AdEvent event) {
		AppLogger.log(event.getAdState() + "   第三方上报 url = " + url);
		reportExecutor.execute(new RetryTask() {
			int code;

			@Override
			public void onFail() {
				AppLogger.log("SendGetToServer   onFail ");
				// A state that already starts with FAIL_PREFIX is treated as a failure report and is
				// not reported again. This stops a failed failure report from looping back through
				// sendEvent.
				if (String.valueOf(event.getAdState()).startsWith(String.valueOf(AdEvent.FAIL_PREFIX))) {
					AppLogger.logInfo("重复失败上报, 不再上报");
				} else {
					// The new state is the digits of FAIL_PREFIX followed by the old state's
					// digits. The resent event puts the failed URL in the adId slot and the last
					// HTTP status in the adInstallName slot; code stays 0 if no status was read.
					event.setAdState(Integer.parseInt("" + AdEvent.FAIL_PREFIX
							+ event.getAdState()));
					sendEvent(AppContext, event.getName(),
							event.getTime(), event.getAdState(),
							event.getAdStyle(), url, String.valueOf(code),
							event.getAdContent(), event.getAdUrl(),
							event.getIp(), event.getCurrentPosition(),
							event.getVideoTime(), event.getInstallUrl());
				}
			}

			@Override
			public boolean onRepeat() {
				// 创建URL
				String realUrl = url.replace("\"", "");
				AppLogger.log("Url=====" + realUrl);
				boolean isSuccess = false;
				HttpURLConnection urlConnection = null;
				try {
					// Reinstalled before every report, since the default socket factory is
					// process-wide and affects every later HttpsURLConnection that uses it.
					initDefaultSsl();
					urlConnection = (HttpURLConnection) new URL(realUrl)
							.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setRequestProperty("Charset", "UTF-8");
					urlConnection.setRequestProperty(
							"User-Agent", DeviceInfo.getUserAgent());
					urlConnection.setRequestProperty(
							"Content-Type", "text/xml; charset=UTF-8");
					urlConnection.setConnectTimeout(50 * 1000);
					urlConnection.setReadTimeout(10 * 1000);
					urlConnection.connect();
					AppLogger.log("getServer  ResponseCode:"
							+ urlConnection.getResponseCode());
					code = urlConnection.getResponseCode();
					// Any status below 206 counts as success, so 200 and 204 pass while 206 and
					// 404 fail.
					if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_PARTIAL)
						isSuccess = true;
				} catch (IOException e) {
					e.printStackTrace();
					AppLogger.log("IOException===" + e);
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
				}
				return isSuccess;
			}

			@Override
			public void onSuccess() {
				AppLogger.log("SendGetToServer   onSuccess ");
				super.onSuccess();
			}

		});

	}

	/**
	 * 使用系统默认的证书校验初始化 HTTPS 连接
	 */
	private static void initDefaultSsl() {
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取百度广告信息
	public void requestBaiduInfo(final String imei, final String channelId) {
		RetryTask taskRepeat = new RetryTask() {
			String response;

			@Override
			public void onSuccess() {
				adParser.parseBaiduInfo(response, AppContext);
			}

			@Override
			public void onFail() {

			}

			@Override
			public boolean onRepeat() {
				boolean issuccess = false;
				response = fetchBaiduInfo(imei, channelId);
				if (!TextUtils.isEmpty(response)) {
					issuccess = true;
					AppLogger.log("getBaiDuInfo  respons=" + response);
				}
				return issuccess;
			}
		};
		reportExecutor.execute(taskRepeat);
	}

	/**
	 * 获取爱奇艺广告信息
	 */
	public void requestAiqiyiInfo() {
		RetryTask taskRepeat = new RetryTask() {
			String response;

			@Override
			public void onSuccess() {
				adParser.parseAiqiyiInfo(response, AppContext);
			}

			@Override
			public void onFail() {

			}

			@Override
			public boolean onRepeat() {
				boolean issuccess = false;
				response = fetchAiqiyiInfo();
				if (!TextUtils.isEmpty(response)) {
					issuccess = true;
					AppLogger.log("getAiqiyiInfo  respons=" + response);
				}
				return issuccess;
			}
		};
		reportExecutor.execute(taskRepeat);
	}

	// 从百度获取信息
	private String fetchBaiduInfo(String imei, String channelId) {
		String url = "http://api.data.baidu.com/channel/api/checkimei";
		long requestTime = System.currentTimeMillis();
		String sign = buildBaiduSign(imei, channelId, String.valueOf(requestTime));
		String params = "imeis=" + AdUtils.hash(imei) + "&channel_name=" + channelId
				+ "&request_time=" + requestTime + "&sign=" + sign;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url)
					.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod(Constants.POST_METHOD);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(50 * 1000);
			urlConnection.setReadTimeout(10 * 1000);
			urlConnection.setRequestProperty(Constants.CONTENT_TYPE,
					Constants.FORM_CONTENT_TYPE);
			urlConnection.connect();
			AppLogger.log("date=" + params);
			urlConnection.getOutputStream().write(params.getBytes());
			urlConnection.getOutputStream().flush();
			urlConnection.getOutputStream().close();
			AppLogger.log("ResponseCode = " + urlConnection.getResponseCode());
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
					|| urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								urlConnection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				reader.close();
				if (!builder.toString().isEmpty()) {
					return builder.toString();
				}
			}
		} catch (Exception e) {
			AppLogger.log("getServerjson===" + e);
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return "";
	}

	// 爱奇艺广告信息
	private String fetchAiqiyiInfo() {
		// A random UUID without its hyphens gives a fresh 32-character hex transaction id for each
		// call, and the id is part of the signed string.
		String transid = UUID.randomUUID().toString().replace("-", "");
		String params = "merid=YOUR_MERCHANT_ID&transid="
				+ transid + "&params=" + DeviceInfo.getDeviceId()
				+ "&sign=" + AdUtils.hash("YOUR_MERCHANT_ID" + transid + "YOUR_SIGN_KEY")
				+ "&encode=1";
		String url = "http://203.0.113.10/apis/isSilent.htm?" + params;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url)
					.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("Content-Type",
					"application/json");
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(50 * 1000);
			urlConnection.setReadTimeout(10 * 1000);
			urlConnection.connect();
			AppLogger.log("ResponseCode = " + urlConnection.getResponseCode());
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
					|| urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								urlConnection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line + "\n");
				}
				reader.close();
				if (!builder.toString().isEmpty()) {
					return builder.toString();
				}
			}
		} catch (Exception e) {
			AppLogger.log("getServerjson===" + e);
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return "";
	}

	// 生成百度请求签名
	private String buildBaiduSign(String imei, String channelId, String requestTime) {
		String str = "channel_name=" + channelId + "imeis=" + (AdUtils.hash(imei))
				+ "request_time=" + requestTime + "YOUR_CHANNEL_SECRET";
		return AdUtils.hash(str);
	}
}
