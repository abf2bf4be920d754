/*
 * Stand-in, not the real service: the ad server, the third-party report URLs,
 * api.data.baidu.com and the 203.0.113.10 service cannot be had here, so this small HTTP server
 * on 127.0.0.1 answers for all of them. Point http.proxyHost and http.proxyPort at it. It
 * decrypts the ad server's bodies with the library's DataCipher and answers from what it got.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.tom.com.ads.Constants;
import sdk.tom.com.ads.DataCipher;

public class AdServer {
	private static final List<String> VIDEO_STYLES = Arrays.asList("5", "6", "7", "9");
	private final HttpServer server;
	private final DataCipher cipher = new DataCipher(Constants.ENCRYPT_KEY);
	private final Map<String, List<String>> received = new ConcurrentHashMap<>();
	// key (a path or an ad style) -> {value, times left}
	private final Map<String, Object[]> statuses = new ConcurrentHashMap<>();
	private final Map<String, Object[]> codes = new ConcurrentHashMap<>();

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Answers the next times requests for key (a path, or an asked ad style) with this HTTP status. */
	public void setStatus(String key, int status, int times) {
		statuses.put(key, new Object[] { status, times });
	}

	/** Answers the next times requests for key (a path, or an asked ad style) with this return code. */
	public void setCode(String key, String code, int times) {
		codes.put(key, new Object[] { code, times });
	}

	/** What each request to path carried: the decrypted JSON, the form, or the query. */
	public List<String> received(String path) {
		synchronized (received) {
			return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
		}
	}

	private static Object take(Map<String, Object[]> map, String... keys) {
		synchronized (map) {
			for (String key : keys) {
				Object[] entry = map.get(key);
				if (entry != null && (int) entry[1] > 0) {
					entry[1] = (int) entry[1] - 1;
					return entry[0];
				}
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean adServer = path.startsWith("/sdk/");
		String text = adServer ? cipher.decrypt(body) : query != null ? query : body;
		synchronized (received) {
			received.computeIfAbsent(path, k -> new ArrayList<>()).add(text);
		}
		JSONObject request = adServer ? new JSONObject(text) : null;
		String style = request == null ? path : request.optString(Constants.EVENT_TYPE);
		Object status = take(statuses, style, path);
		if (status != null) {
			exchange.sendResponseHeaders((int) status, -1);
			return;
		}
		Object code = take(codes, style, path);
		JSONObject reply = new JSONObject();
		reply.put(Constants.RETURN_CODE, code == null ? Constants.SUCCESS_CODE : code);
		String base = "http://127.0.0.1:" + port();
		if (path.equals(Constants.AD_PATH)) {
			reply.put("result", new JSONArray().put(ad(style, base)));
		} else if (path.equals(Constants.EVENT_PATH)) {
			// two report URLs per event: /third/<style>/<n>?state=<state>
			String third = base + "/third/" + request.optString("adStyle") + "/";
			String state = "?state=" + request.optString("adState");
			reply.put("result", new JSONArray()
					.put(new JSONObject().put("url", third + 1 + state))
					.put(new JSONObject().put("url", third + 2 + state)));
		} else if (path.startsWith("/img/")) {
			BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, png.toByteArray());
			return;
		} else if (path.startsWith("/third/")) {
			reply = new JSONObject().put(Constants.THIRD_PARTY_CODE, "0");
		} else if (path.equals("/channel/api/checkimei") || path.equals("/apis/isSilent.htm")) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				reply.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		} else if (!adServer) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		String answer = reply.toString();
		send(exchange, (adServer ? cipher.encrypt(answer) : answer).getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject ad(String style, String base) throws JSONException {
		String res = base + "/img/" + style;
		JSONObject ad = new JSONObject()
				.put("adStyle", Integer.parseInt(style))
				.put("advertiserId", 7)
				.put("resourceUrl1", res + "-1.png")
				.put("resourceUrl2", res + "-2.png")
				.put("resourceUrl3", "")
				.put("imagePath", res + "-1.png")
				.put("closeTime", "5")
				.put("linkUrl", base + "/link/" + style);
		if (VIDEO_STYLES.contains(style)) {
			ad.put(Constants.VIDEO_URL, base + "/video/" + style + ".mp4");
			ad.put(Constants.EXPIRE_TIME, System.currentTimeMillis() + 3600 * 1000);
		}
		return ad;
	}

	private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
