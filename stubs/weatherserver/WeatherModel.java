/*
 * Stand-in for the app's weather server (the real one can't be had): the answers' contents.
 * Everything is computed from the request, the clock and cities.tsv (no stored answers); the
 * weather of a city at a time is a smooth function seeded by the city id and the hour.
 * JSON is written by hand, ASCII only (non-ASCII as unicode escapes), so TextCodec's 512-char pieces stay whole.
 * JDK only: it runs standalone as well as inside the app's tests.
 */
package weatherserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class WeatherModel {

	/** One row of cities.tsv; index 0 of the name pairs is Russian, 1 English. */
	public static class City {
		public int id, off; // off: UTC offset in seconds
		public String[] name = new String[2], region = new String[2];
		public double lat, lon, tMean, tSeason, tDay, hum, wet;
		public boolean sea;
	}

	public static final List<City> CITIES = new ArrayList<>();
	public static final int BACKGROUNDS = 5; // the app keeps at most 5 cities: one image per page

	static synchronized void load() throws IOException {
		if (!CITIES.isEmpty()) return;
		Path p = Path.of(System.getProperty("weatherserver.cities", "stubs/weatherserver/cities.tsv"));
		InputStream in = Files.exists(p) ? Files.newInputStream(p) : WeatherModel.class.getResourceAsStream("cities.tsv");
		if (in == null) throw new IOException("cities.tsv not found (run from the project root or set -Dweatherserver.cities)");
		try (in) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] f = line.trim().split("\t");
				City c = new City();
				c.id = Integer.parseInt(f[0]);
				c.name = new String[]{f[1], f[2]};
				c.region = new String[]{f[3], f[4]};
				c.lat = Double.parseDouble(f[5]);
				c.lon = Double.parseDouble(f[6]);
				c.off = (int) Math.round(Double.parseDouble(f[7]) * 3600);
				c.tMean = Double.parseDouble(f[8]);
				c.tSeason = Double.parseDouble(f[9]);
				c.tDay = Double.parseDouble(f[10]);
				c.hum = Double.parseDouble(f[11]);
				c.wet = Double.parseDouble(f[12]);
				c.sea = f[13].equals("1");
				CITIES.add(c);
			}
		}
	}

	public static City city(int id) {
		for (City c : CITIES) if (c.id == id) return c;
		return null;
	}

	/** 0 (Russian) for the locales that read Russian, else 1 (English). */
	static int lang(String locale) {
		return locale.matches("ru|uk|be|kk") ? 0 : 1;
	}

	// ---- JSON by hand ----
	/** Already-written JSON (object, array or number). */
	static final class Raw {
		final String s;
		Raw(String s) { this.s = s; }
		public String toString() { return s; }
	}

	static Raw obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			b.append(i > 0 ? "," : "").append(val(kv[i])).append(':').append(val(kv[i + 1]));
		return new Raw(b.append('}').toString());
	}

	static Raw arr(List<?> items) {
		StringBuilder b = new StringBuilder("[");
		for (Object o : items) b.append(b.length() > 1 ? "," : "").append(val(o));
		return new Raw(b.append(']').toString());
	}

	static String val(Object v) {
		if (!(v instanceof String)) return String.valueOf(v);
		StringBuilder b = new StringBuilder("\"");
		for (char ch : ((String) v).toCharArray()) {
			if (ch == '"' || ch == '\\') b.append('\\').append(ch);
			else if (ch < 0x20 || ch > 0x7e) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		}
		return b.append('"').toString();
	}

	/** A JSON number that org.json reads as Double (it always has a decimal point). */
	static Raw dbl(double x, int places) {
		return new Raw(String.format(Locale.ROOT, "%." + places + "f", x));
	}

	static int r(double x) { return (int) Math.round(x); }

	static double clamp(double x, double lo, double hi) { return Math.max(lo, Math.min(hi, x)); }

	// ---- the weather: a smooth function of city and time (UTC seconds) ----
	static final class Wx {
		double t, hum, cloud, prec, wind, gust, dir, hpa; // degC, %, %, mm/h, m/s, m/s, degrees, hPa
	}

	/** Sum of three slow waves (periods 1.5-6.5 days) seeded by city and kind: about -1.5..1.5. */
	static double wave(City c, int kind, long t) {
		Random rnd = new Random(c.id * 131L + kind);
		double s = 0;
		for (int j = 0; j < 3; j++)
			s += Math.sin(2 * Math.PI * t / ((1.5 + 5 * rnd.nextDouble()) * 86400) + 2 * Math.PI * rnd.nextDouble());
		return s / 2;
	}

	/** Small noise seeded by city id and hour. */
	static double jitter(City c, long t) {
		return new Random(c.id * 1000003L + Math.floorDiv(t, 3600)).nextGaussian();
	}

	static double season(City c, long t) {
		return -Math.cos(2 * Math.PI * ((t / 86400.0) % 365.2425 - 15) / 365.2425) * Math.signum(c.lat);
	}

	static Wx wx(City c, long t) {
		Wx w = new Wx();
		double day = Math.cos(2 * Math.PI * (((t + c.off) / 3600.0) % 24 - 15) / 24); // 1 at 15h local
		w.cloud = clamp(50 + 50 * wave(c, 2, t), 0, 100);
		w.prec = w.cloud > 75 ? Math.max(0, c.wet * (w.cloud - 75) / 25 * (1 + wave(c, 3, t))) : 0;
		w.t = c.tMean + c.tSeason * season(c, t) + c.tDay * day * (1 - w.cloud / 200) + 4 * wave(c, 1, t) + 0.3 * jitter(c, t);
		w.hum = clamp(c.hum + 15 * wave(c, 2, t) - 10 * day, 20, 100);
		w.wind = Math.max(0, 3 + 2.5 * wave(c, 4, t) + day + 0.4 * jitter(c, t + 7));
		w.gust = w.wind * 1.6 + 1;
		w.dir = (540 + 150 * wave(c, 5, t)) % 360;
		w.hpa = 1013 + 10 * wave(c, 6, t) - 0.1 * (w.cloud - 50);
		return w;
	}

	static double feel(Wx w) {
		if (w.t <= 10 && w.wind > 1.3) {
			double k = Math.pow(w.wind * 3.6, 0.16);
			return 13.12 + 0.6215 * w.t - 11.37 * k + 0.3965 * w.t * k;
		}
		return w.t >= 27 && w.hum >= 40 ? w.t + (w.hum - 40) / 10 : w.t;
	}

	static int beaufort(double ms) {
		double[] lim = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
		int b = 0;
		while (b < lim.length && ms >= lim[b]) b++;
		return b;
	}

	// ---- values in every unit code the app can ask ----
	static final String[][] UNIT = {{"мм", "mm"}, {"дюйм", "in"}, {"м/с", "m/s"},
			{"км/ч", "km/h"}, {"миль/ч", "mph"}, {"уз", "kn"}, {"Бфт", "Bft"}};

	static Raw temp(double c) { return obj("c", r(c), "f", r(c * 1.8 + 32)); }

	static Raw tempD(double c) { return obj("c", dbl(c, 1), "f", dbl(c * 1.8 + 32, 1)); }

	static Raw pres(double hpa) { return obj("mmhg", r(hpa * 0.750062), "hpa", r(hpa), "inhg", r(hpa * 0.02953)); }

	static double[] winds(double ms) { return new double[]{ms, ms * 3.6, ms * 2.23694, ms * 1.94384, beaufort(ms)}; }

	static Raw wind(double ms) {
		double[] v = winds(ms);
		return obj("ms", r(v[0]), "kmh", r(v[1]), "mph", r(v[2]), "knots", r(v[3]), "bft", r(v[4]));
	}

	static Raw windText(double ms, int l) {
		double[] v = winds(ms);
		return obj("ms", r(v[0]) + " " + UNIT[2][l], "kmh", r(v[1]) + " " + UNIT[3][l], "mph", r(v[2]) + " " + UNIT[4][l],
				"knots", r(v[3]) + " " + UNIT[5][l], "bft", r(v[4]) + " " + UNIT[6][l]);
	}

	static Raw prec(double mm) { return obj("mm", dbl(mm, 1), "in", dbl(mm / 25.4, 3)); }

	static Raw precText(double mm, int l) {
		if (mm < 0.05) return obj("mm", l == 0 ? "нет" : "none", "in", l == 0 ? "нет" : "none");
		return obj("mm", String.format(Locale.ROOT, "%.1f %s", mm, UNIT[0][l]), "in", String.format(Locale.ROOT, "%.2f %s", mm / 25.4, UNIT[1][l]));
	}

	static final String[][] CLOUDS = {
			{"Ясно", "Малооблачно", "Переменная облачность",
					"Облачно", "Пасмурно"},
			{"Clear", "Few clouds", "Partly cloudy", "Mostly cloudy", "Overcast"}};

	/** Current cloud cover code 0..4 (clear .. overcast). */
	static int cloudCode(double pct) { return pct < 10 ? 0 : pct < 40 ? 1 : pct < 70 ? 2 : pct < 95 ? 3 : 4; }

	/** 0 very dry, 1 dry, 2 normal, 3 humid, 4 very humid. */
	static int humHint(double h) { return h < 30 ? 0 : h < 50 ? 1 : h < 70 ? 2 : h < 90 ? 3 : 4; }

	/** 0 very low, 1 low, 2 normal, 3 high, 4 very high. */
	static int presHint(double hpa) { return hpa < 995 ? 0 : hpa < 1008 ? 1 : hpa < 1018 ? 2 : hpa < 1030 ? 3 : 4; }

	/** Compass point 0..7 (N, NE, E, SE, S, SW, W, NW) the wind blows from. */
	static int point8(double deg) { return (int) Math.round(deg / 45) % 8; }

	static String hhmm(long cityClock) {
		long m = Math.floorMod(cityClock, 86400) / 60;
		return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60);
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- sun and moon ----
	/** {sunrise, sunset} on the city's clock (s) for the local day starting at midnight (city clock); 462/463 polar day/night. */
	static long[] sun(City c, long midnight) {
		double n = (midnight / 86400.0) % 365.2425 + 0.5, b = 2 * Math.PI * (n - 81) / 364;
		double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (n + 10) / 365)), lat = Math.toRadians(c.lat);
		double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b); // minutes
		double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
		if (cosH < -1) return new long[]{462, 462};
		if (cosH > 1) return new long[]{463, 463};
		double noon = 720 - 4 * c.lon - eot + c.off / 60.0, h = 4 * Math.toDegrees(Math.acos(cosH)); // local minutes
		return new long[]{midnight + r((noon - h) * 60), midnight + r((noon + h) * 60)};
	}

	static final String[][] MOON = {
			{"Новолуние", "Растущий серп", "Первая четверть",
					"Растущая Луна", "Полнолуние", "Убывающая Луна",
					"Последняя четверть", "Старый серп"},
			{"New moon", "Waxing crescent", "First quarter", "Waxing gibbous", "Full moon", "Waning gibbous", "Last quarter", "Waning crescent"}};

	/** Moon age in days at a UTC time (new moon of 2000-01-06 18:14 UTC, synodic month). */
	static double moonAge(long utc) {
		return Math.floorMod(utc - 947182440L, 2551443L) / 86400.0;
	}

	// ---- answers ----
	public static String hashes(City c, long now) {
		return obj("archive_hash", md5(c.id + ":a:" + obsTime(now)), "forecast_hash", md5(c.id + ":f:" + runStart(now))).s;
	}

	/** The last observation (hourly, UTC seconds) and the start of the forecast run (every 6 hours). */
	static long obsTime(long now) { return Math.floorDiv(now, 3600) * 3600; }

	static long runStart(long now) { return Math.floorDiv(now, 21600) * 21600; }

	/** fields: "a" asks the archive part (current weather), "f" the forecast part (hours, forecast); empty asks both. */
	public static String weather(City c, String locale, String fields, long now) {
		int l = lang(locale);
		boolean a = fields.isEmpty() || fields.contains("a"), f = fields.isEmpty() || fields.contains("f");
		List<Object> kv = new ArrayList<>(List.of("created", (int) now, "local_time", (int) now, "gmt_add", c.off,
				"where", c.name[l], "where_unique", c.region[l], "backgrounds", backgrounds(c)));
		if (a) kv.addAll(List.of("current_weather", current(c, l, now)));
		if (f) kv.addAll(List.of("hours", hours(c, now), "forecast", obj("items", forecast(c, l, now))));
		return obj("response", obj(kv.toArray())).s;
	}

	static Raw backgrounds(City c) {
		List<String> day = new ArrayList<>(), night = new ArrayList<>();
		for (int i = 0; i < BACKGROUNDS; i++) {
			day.add("bg/" + c.id + "_day_" + i + ".png");
			night.add("bg/" + c.id + "_night_" + i + ".png");
		}
		return obj("day", arr(day), "night", arr(night), "update", 1);
	}

	static Raw current(City c, int l, long now) {
		long t = obsTime(now);
		Wx w = wx(c, t);
		double dp = w.hpa - wx(c, t - 3 * 3600).hpa;
		int tendency = Math.abs(dp) < 0.5 ? 0 : dp > 0 ? (dp > 2 ? 2 : 1) : (dp < -2 ? 4 : 3);
		double snow = Math.max(0, -(c.tMean + c.tSeason * season(c, t)) * 3);
		// codes of the fact_phenomenon arrays: 1 rain, 2 heavy rain, 4 snow, 5 heavy snow, 7 sleet, 9 fog, 10 mist
		int phen = w.prec > 0.05 ? (w.t < -1 ? (w.prec > 1.5 ? 5 : 4) : w.t < 2 ? 7 : (w.prec > 1.5 ? 2 : 1))
				: w.hum > 96 && w.wind < 2 ? 9 : w.hum > 90 ? 10 : -1;
		double vis = phen == 9 ? 0.4 : phen == 10 ? 3 : w.prec > 0.05 ? 6 : 10 + 20 * (1 - w.hum / 100);
		// the archive line opens with the observation's age (no space after it), which the app replaces by its own and a space
		String tpl = (now - t) / 60 + (l == 0 ? " мин. назад" : " min ago") + (l == 0
				? "Температура #t" + (c.sea ? ", вода #tw_sea" : "")
						+ ", видимость #hv, нижняя граница облаков #vv, осадки #pr, ветер #wv, порывы #wg"
						+ (snow >= 1 ? ", снежный покров #sss" : "") + "."
				: "Temperature #t" + (c.sea ? ", sea #tw_sea" : "") + ", visibility #hv, cloud base #vv, precipitation #pr, wind #wv, gusts #wg"
						+ (snow >= 1 ? ", snow depth #sss" : "") + ".");
		Raw archive = obj("archive_string", tpl, "temperature", tempD(w.t), "temperature_sea", tempD(Math.max(0.5, c.tMean + 0.7 * c.tSeason * season(c, t - 30 * 86400L))),
				"horizontal_v", dbl(vis, 1), "vertical_c", w.cloud < 10 ? 2500 : r(300 + (100 - w.hum) * 25), "sss", r(snow),
				"pr", precText(w.prec * 3, l), "wind_velocity", r(w.wind));
		return obj("temperature", temp(w.t), "feel_temperature", temp(feel(w)), "archive", archive,
				"distance", c.id % 23, "last", (int) (t + c.off), "source", "synop",
				"cloud_cover", cloudCode(w.cloud), "phenomenon", phen,
				"pressure", pres(w.hpa), "pressure_icon", tendency, "pressure_hint", presHint(w.hpa),
				"humidity", r(w.hum), "humidity_hint", humHint(w.hum),
				"wind_velocity", wind(w.wind), "wind_velocity_hint", beaufort(w.wind),
				// synop codes: 0 calm, 1..16 = N, NNE, .. NNW
				"wind_direction", r(w.wind) == 0 ? 0 : 1 + (int) Math.round(w.dir / 22.5) % 16,
				"wind_direction_hint", r(w.wind) == 0 ? 8 : point8(w.dir),
				"wind_gusts", windText(w.gust, l));
	}

	/** Hourly values from the start of the forecast run for 54 hours. */
	static Raw hours(City c, long now) {
		List<Object> out = new ArrayList<>();
		for (long t = runStart(now); t <= runStart(now) + 54 * 3600; t += 3600) {
			Wx w = wx(c, t);
			out.add(obj("gmt", (int) (t + c.off), "gmt_string", hhmm(t + c.off), "temperature", temp(w.t),
					"feel_temperature", temp(feel(w)), "humidity", r(w.hum), "wind_velocity", wind(w.wind)));
		}
		return arr(out);
	}

	/** Seven local days from the run's day, one entry per 3 hours (00, 03, .. 21 local). */
	static Raw forecast(City c, int l, long now) {
		final int[] windCode = {361, 360, 359, 366, 365, 364, 363, 362}; // N, NE, E, SE, S, SW, W, NW; 400 calm
		List<Object> days = new ArrayList<>();
		long midnight = Math.floorDiv(runStart(now) + c.off, 86400) * 86400;
		for (int d = 0; d < 7; d++, midnight += 86400) {
			long[] sun = sun(c, midnight);
			double age = moonAge(midnight + 43200 - c.off), lit = (1 - Math.cos(2 * Math.PI * age / 29.530589)) / 2;
			int phase = (int) Math.round(age / 29.530589 * 8) % 8;
			double rise = (6 + age / 29.530589 * 24 + c.id % 3 * 0.3) % 24;
			List<Object> steps = new ArrayList<>();
			for (int h = 0; h < 24; h += 3) {
				long gmt = midnight + h * 3600L, t = gmt - c.off;
				Wx w = wx(c, t);
				double mm = 0;
				for (int k = 0; k < 3; k++) mm += wx(c, t + k * 3600L).prec;
				mm = Math.round(mm * 10) / 10.0;
				boolean shower = w.cloud < 92;
				int state = mm < 0.1 ? 0 : w.t < -1 ? (shower ? 2 : 1) : w.t < 2 ? 5 : (shower ? 8 : 4);
				int storm = w.t > 18 && mm > 1 ? (mm > 6 ? 2 : mm > 3 ? 1 : 0) : 3; // thunderstorm chance, 3 none
				int cat = cloudCode(w.cloud), calm = r(w.wind) == 0 ? 1 : 0;
				steps.add(obj("gmt", (int) gmt, "gmt_string", hhmm(gmt),
						"cloud_cover", obj("pct", r(w.cloud)),
						"cloud_cover_hint", obj("pct", CLOUDS[l][cat] + " (" + r(w.cloud) + "%)", "oktas", CLOUDS[l][cat] + " (" + r(w.cloud * 0.08) + "/8)"),
						"sunrise", (int) sun[0], "sunset", (int) sun[1],
						"phenomenon", obj("code", state, "count", prec(mm), "fraction", storm),
						"temperature", temp(w.t), "feel_temperature", temp(feel(w)),
						"wind_velocity", wind(w.wind), "wind_velocity_hint", beaufort(w.wind), "wind_gusts", wind(w.gust),
						"wind_direction", calm == 1 ? 400 : windCode[point8(w.dir)], "wind_direction_hint", calm == 1 ? 8 : point8(w.dir),
						"humidity", r(w.hum), "humidity_hint", humHint(w.hum),
						"pressure", pres(w.hpa), "pressure_hint", presHint(w.hpa),
						"moonrise", hhmm(r(rise * 3600)), "moonset", hhmm(r((rise + 12.4) * 3600)),
						"moon_phase", phase, "moon_phase_hint", MOON[l][phase] + ", " + r(lit * 100) + "%"));
			}
			days.add(arr(steps));
		}
		return arr(days);
	}

	/** Nearby: the 5 cities nearest to lat,lon (all when no position is given, nearest to Moscow first). */
	public static String nearby(double lat, double lon, boolean known, String locale) {
		List<City> list = new ArrayList<>(CITIES);
		list.sort(Comparator.comparingDouble(c -> distanceKm(lat, lon, c.lat, c.lon)));
		return cityList(known ? list.subList(0, Math.min(5, list.size())) : list, lang(locale), null);
	}

	/** Search: cities whose name in either language contains the query (case-insensitive). */
	public static String search(String query, String locale) {
		String q = query.trim().toLowerCase(Locale.ROOT);
		List<City> list = new ArrayList<>();
		for (City c : CITIES)
			if (!q.isEmpty() && (c.name[0].toLowerCase(Locale.ROOT).contains(q) || c.name[1].toLowerCase(Locale.ROOT).contains(q))) list.add(c);
		int l = lang(locale);
		list.sort(Comparator.comparing((City c) -> !c.name[l].toLowerCase(Locale.ROOT).startsWith(q)).thenComparing(c -> c.name[l]));
		return cityList(list, l, q);
	}

	/** [{"name": "City, Region", "id": n}, ..]; a search match only in the other language is named in that language. */
	static String cityList(List<City> list, int l, String q) {
		List<Object> out = new ArrayList<>();
		for (City c : list) {
			int k = q != null && !c.name[l].toLowerCase(Locale.ROOT).contains(q) ? 1 - l : l;
			out.add(obj("name", c.name[k] + ", " + c.region[k], "id", c.id));
		}
		return arr(out).s;
	}

	static double distanceKm(double la1, double lo1, double la2, double lo2) {
		double p1 = Math.toRadians(la1), p2 = Math.toRadians(la2), dl = Math.toRadians(lo2 - lo1);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}
}
