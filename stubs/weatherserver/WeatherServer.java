/*
 * Stand-in for the app's weather server (the real one can't be had): a small working HTTP server on
 * 127.0.0.1 port 80 that answers what the app asks, in the protocol's own encoding. The app's host
 * names reach it through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts). JDK only, so it runs
 * standalone (java -cp target/classes weatherserver.WeatherServer, from the project root) and
 * inside the app's tests (WeatherServer.start() / stop()).
 *
 * GET /i_n.php?api=&city=&io=  (signed as SignedRequest signs; a bad signature gets 403), then
 *   s=<url-encoded query>     -> search: [{"name","id"},..]
 *   g=<Base64 "lat,lon"> or g= -> nearby: [{"name","id"},..]
 *   fields=a,f | a, | f | ""  -> weather of the city id in api: {"response":{..}} (l = Base64 locale)
 *   p= or sp=                 -> {"archive_hash","forecast_hash"}
 * GET /bg/<id>_day|night_<n>.png -> a generated background image (the names come in "backgrounds").
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class WeatherServer {

	public static final int PORT = 80;
	private static HttpServer server;
	static boolean verbose = false;
	/** Seconds added to the server's clock: a test can move it on to see the data (and hashes) change. */
	public static volatile long clockShift = 0;

	/**
	 * Starts the server once per JVM and returns it (the running one on later calls). Returns null
	 * when port 80 is already taken, e.g. by a standalone stand-in, which then serves the app.
	 */
	public static synchronized HttpServer start() throws IOException {
		if (server != null) return server;
		HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 32);
		} catch (BindException e) {
			System.err.println("weatherserver: port " + PORT + " is busy (another stand-in running?): " + e.getMessage());
			return null;
		}
		try {
			WeatherModel.load();
		} catch (IOException e) {
			s.stop(0);
			throw e;
		}
		s.createContext("/", WeatherServer::handle);
		s.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "weatherserver");
			t.setDaemon(true);
			return t;
		}));
		s.start();
		return server = s;
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws IOException {
		verbose = true;
		if (start() == null) System.exit(1);
		System.out.println("weatherserver: stand-in listening on 127.0.0.1:" + PORT + ", cities " + WeatherModel.CITIES.size());
	}

	static void handle(HttpExchange x) throws IOException {
		int code = 200;
		byte[] body;
		String type = "text/plain; charset=us-ascii";
		try {
			String path = x.getRequestURI().getPath();
			Matcher bg = Pattern.compile("/bg/(\\d+)_(day|night)_(\\d+)\\.png").matcher(path);
			if (bg.matches()) {
				body = background(Integer.parseInt(bg.group(1)), bg.group(2).equals("day"), Integer.parseInt(bg.group(3)));
				type = "image/png";
			} else if (!path.equals("/i_n.php")) {
				code = 404;
				body = "not found".getBytes();
			} else {
				Map<String, String> q = query(x.getRequestURI().getRawQuery());
				Integer id = signedId(q);
				String answer = id == null ? null : answer(q, id, System.currentTimeMillis() / 1000 + clockShift);
				code = id == null ? 403 : answer == null ? 404 : 200;
				body = (code == 200 ? encodeChunks(answer) : code == 403 ? "bad signature" : "unknown city").getBytes(StandardCharsets.US_ASCII);
			}
		} catch (Exception e) {
			code = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		if (verbose) System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code + " (" + body.length + " bytes)");
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(body);
		}
	}

	/** The plain JSON answer of a signed request, or null for an unknown city. */
	static String answer(Map<String, String> q, int id, long now) throws Exception {
		String locale = new String(Base64.getDecoder().decode(q.getOrDefault("l", "")), StandardCharsets.UTF_8);
		if (q.containsKey("s")) return WeatherModel.search(URLDecoder.decode(q.get("s"), StandardCharsets.UTF_8), locale);
		if (q.containsKey("g")) {
			String[] ll = new String(Base64.getDecoder().decode(q.get("g")), StandardCharsets.UTF_8).split(",");
			boolean known = ll.length == 2;
			WeatherModel.City moscow = WeatherModel.city(174);
			return WeatherModel.nearby(known ? Double.parseDouble(ll[0]) : moscow.lat, known ? Double.parseDouble(ll[1]) : moscow.lon, known, locale);
		}
		WeatherModel.City c = WeatherModel.city(id);
		if (c == null) return null;
		if (q.containsKey("fields")) return WeatherModel.weather(c, locale, q.get("fields"), now);
		if (q.containsKey("p") || q.containsKey("sp")) return WeatherModel.hashes(c, now);
		throw new IllegalArgumentException("unknown request");
	}

	/** Values are taken as sent (UrlBuilder does not URL-encode: '+' and '/' of Base64 stay). */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
		}
		return q;
	}

	/** The id in "api" when "city" and "io" are what SignedRequest derives from it, else null. */
	static Integer signedId(Map<String, String> q) {
		try {
			int id = Integer.parseInt(new String(Base64.getDecoder().decode(q.get("api")), StandardCharsets.UTF_8));
			String city = encodeChunks(Double.toString(roundTo(3.141 * id, 3)));
			return city.equals(q.get("city")) && encodeChunks(WeatherModel.md5(city)).equals(q.get("io")) ? id : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** AppUtils.roundTo, exactly (int truncation included). */
	static double roundTo(double value, int places) {
		int helper = 10;
		for (int i = 1; i < places; i++) helper *= 10;
		double d = value * helper;
		if (d - (int) d >= 0.5) d++;
		return (double) ((int) d) / helper;
	}

	/**
	 * The protocol's encoding, the inverse of TextCodec.decodeChunks: 512-char pieces, each reversed
	 * and Base64-encoded (no line breaks), joined, the whole reversed, '=' dropped.
	 */
	public static String encodeChunks(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i == 0 || i < s.length(); i += 512) {
			String piece = new StringBuilder(s.substring(i, Math.min(s.length(), i + 512))).reverse().toString();
			b.append(Base64.getEncoder().encodeToString(piece.getBytes(StandardCharsets.UTF_8)));
		}
		return b.reverse().toString().replace("=", "");
	}

	/** A 180x320 vertical gradient PNG, its hue from city and index; day light, night dark. */
	static byte[] background(int id, boolean day, int n) throws IOException {
		int w = 180, h = 320;
		float hue = 0.52f + ((id * 7 + n * 13) % 20) / 100f;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0); // filter: none
			float f = (float) y / h;
			int rgb = Color.HSBtoRGB(hue, day ? 0.55f - 0.35f * f : 0.7f, day ? 0.85f + 0.15f * f : 0.30f - 0.2f * f);
			for (int x = 0; x < w; x++) raw.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}, 0, 3);
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}
}
