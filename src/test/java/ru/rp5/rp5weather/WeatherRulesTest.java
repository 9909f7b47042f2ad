package ru.rp5.rp5weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.rp5.rp5weather.appinfo.ForecastSync;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.BackgroundCache;
import ru.rp5.rp5weather.loader.ForecastTable;
import ru.rp5.rp5weather.loader.TemperatureProvider;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.screen.AppWeatherScreen;
import weatherserver.WeatherServer;

/** Issue 4: the rules the weather screen rests on. */
public class WeatherRulesTest extends AppTestBase {
    static final long L = 1_000_000; // the observation's time (s, city clock)

    /** Current weather observed at L (°C, m/s) and hourly rows {gmt, °C, humidity, m/s}, parsed by the loader. */
    WeatherData weather(int c, int ms, int[]... hours) throws Exception {
        // The hourly rows are joined with commas, with none before the first.
        StringBuilder h = new StringBuilder();
        for (int[] x : hours)
            h.append(h.length() > 0 ? "," : "").append(String.format("{\"gmt\":%d,\"temperature\":%s,\"humidity\":%d,"
                    + "\"wind_velocity\":{\"ms\":%d}}", x[0], temp(x[1]), x[2], x[3]));
        // Only current_weather and hours are present. "last" is the observation time L.
        String json = String.format("{\"response\":{\"current_weather\":{\"temperature\":%s,\"humidity\":50,"
                + "\"wind_velocity\":{\"ms\":%d},\"last\":%d},\"hours\":[%s]}}", temp(c), ms, L, h);
        // This only parses the given text; no request is made. City 0 is not one of the cities the
        // other tests load.
        return new WeatherLoader(app, 0, true, false, "").parseWeather(json, app, false);
    }

    static String temp(int c) {
        // Fahrenheit is rounded from the Celsius value, for example 7 °C gives 44.6, which rounds
        // to 45.
        return "{\"c\":" + c + ",\"f\":" + Math.round(c * 1.8 + 32) + "}";
    }

    /**
     * Returns null when the provider gives no result. The feels-like text is added after a space
     * only when there is one.
     */
    String shown(int city, WeatherData w, long seconds) {
        TemperatureProvider.TemperatureResult r = new TemperatureProvider(app, city).getTemperatureInfo(w, seconds * 1000);
        return r == null ? null : r.temperatureText + (r.feelsLike == null ? "" : " " + r.feelsLikeText);
    }

    /**
     * At L + 5400, halfway between (0 °C, 2 m/s) and (6 °C, 6 m/s), the values are 3 °C and 4 m/s,
     * and the wind chill gives -1°. Each case uses its own city id because a city's last shown
     * value affects what is accepted next.
     */
    @Test
    public void temperatureIsInterpolatedToNowAndFeelsLikeUsesTheWind() throws Exception {
        // both forecast hours after the observation: between them, wind chill from the interpolated wind
        assertEquals("3° -1°", shown(1, weather(5, 2, new int[]{(int) L + 3600, 0, 50, 2}, new int[]{(int) L + 7200, 6, 50, 6}), L + 5400));
        // from the observation (its wind in m/s) to the next hour
        WeatherData near = weather(4, 6, new int[]{(int) L + 3600, 10, 50, 6});
        // At L + 1800, halfway from the observation (4 °C) to the next hour (10 °C), the shown
        // value is 7 °C.
        assertEquals("7° 3°", shown(2, near, L + 1800));
        // next hour more than 3 h away, or none: the observation as it is
        assertEquals("4°", shown(3, weather(4, 6, new int[]{(int) L + 4 * 3600, 10, 50, 6}), L + 1800));
        // The only hourly row here lies before the observation, so there is no next hour to
        // interpolate toward.
        assertEquals("4°", shown(3, weather(4, 6, new int[]{(int) L - 3600, 10, 50, 6}), L + 1800));
        app.getSharedPreferences("RP5_APP_SETTINGS", 0).edit().putString("TEMPERATURE", "f").commit();
        // The feels-like 3 °C is 37.4 °F, which is shown as 37°.
        assertEquals("45° 37°", shown(4, near, L + 1800)); // 7 °C is 44.6 °F
    }

    @Test
    public void implausibleTemperaturesAreRejected() throws Exception {
        // These readings are rejected: a time before the observation, and 72 and -95, which lie
        // outside the accepted range.
        assertNull(shown(5, weather(4, 0), L - 60)); // before the observation
        assertNull(shown(5, weather(72, 0), L));
        assertNull(shown(5, weather(-95, 0), L));
        // 30 becomes city 6's last shown value. -28 would be a fall of 58, so it is rejected. -20
        // is a fall of 50 and is shown, and after it 50 is accepted.
        assertEquals("30°", shown(6, weather(30, 0), L));
        assertNull(shown(6, weather(-28, 0), L)); // a fall of more than 57 degrees from the last shown
        assertEquals("-20°", shown(6, weather(-20, 0), L));
        assertEquals("50°", shown(6, weather(50, 0), L));
    }

    @Test
    public void negativeValuesRoundAwayFromZeroAsPositiveOnesDo() {
        // -1.26 becomes -1.3, the mirror of 1.26 becoming 1.3, rather than -1.2.
        assertEquals(-1.3, AppUtils.roundTo(-1.26, 1), 1e-9);
    }

    @Test
    public void weatherIconAndBackgroundAgreeOnDayAndNight() throws Exception {
        WeatherData w = new WeatherLoader(app, 174, false, false, "a,f").getWeather();
        WeatherData sun = w.dayGroups.get(0).get(12).get(0);
        long rise = sun.timeRange.getStart() * 1000, set = sun.timeRange.getEnd() * 1000;
        // The midpoint between sunrise and sunset counts as day, and one hour after sunset counts
        // as night. The daytime check and the background file name must agree on both.
        long[] times = {(rise + set) / 2, set + 3600_000};
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 0, AppUtils.isDaytime(w, times[i]));
            String path = new BackgroundCache(app, 0, 0, new int[]{174}, times[i]).getPath();
            assertTrue(path, path.endsWith(i == 0 ? "_day_0.png" : "_night_0.png"));
        }
        // a cached copy cut short does not parse: no path, so the page takes the bundled image
        SharedPreferences prefs = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        // Keeping only the first 100 characters leaves JSON that cannot be parsed.
        prefs.edit().putString("WEATHER_174", prefs.getString("WEATHER_174", null).substring(0, 100)).commit();
        assertNull(new BackgroundCache(app, 0, 0, new int[]{174}, times[0]).getPath());
    }

    @Test
    public void tableLeavesOutPastStepsAndNamesItsDays() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // as AppWeatherScreen sets it: times are on the city's clock
        AppConfig.settings = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        WeatherData w = new WeatherLoader(app, 174, false, false, "a,f").getWeather();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View page = LayoutInflater.from(activity).inflate(R.layout.rp5_app_weather_page, null);
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.ENGLISH);
        List<String> later = new ArrayList<>();
        // Labels for day 3 onward are weekday names, taken from step 7 of each day.
        for (int d = 3; d < w.dayGroups.size(); d++) later.add(weekday.format(time(w, d, 7)));

        // in the morning of day 1: day 0 is gone, day 1 shows its steps after 09:00
        long morning = time(w, 1, 3) + 1;
        // morning is 1 ms past step 3 (09:00), so that step counts as past and only 12 to 21
        // remain.
        new ForecastTable(activity.getLayoutInflater(), page, page.findViewById(R.id.scroll), w, morning, activity,
                AppConfig.settings, 1, new Handler(), Locale.ENGLISH).run();
        // Day 1 is now "Today" and day 2 "Tomorrow"; the buttons after those are weekdays.
        List<String> buttons = new ArrayList<>(List.of("Now", "Today", "Tomorrow"));
        buttons.addAll(later);
        assertEquals(buttons, StartApp.visibleTexts(page.findViewById(R.id.dayTable)));
        ViewGroup first = (ViewGroup) ((ViewGroup) page.findViewById(R.id.forecast)).getChildAt(0);
        // Index 0 is the row's label cell, so it is skipped.
        assertEquals(List.of("12", "15", "18", "21"), StartApp.visibleTexts(first.getChildAt(0)).subList(1, 5));
        // 5 cells: one label and four remaining steps. The sunrise and sunset row instead holds a
        // label and a single cell.
        assertEquals(5, ((TableRow) first.getChildAt(4)).getChildCount());
        assertEquals(2, ((TableRow) first.getChildAt(12)).getChildCount()); // sunrise and sunset: one cell

        // after the last step of day 1: the first day shown is tomorrow, then weekdays
        new ForecastTable(activity.getLayoutInflater(), page, page.findViewById(R.id.scroll), w, time(w, 1, 7) + 1,
                activity, AppConfig.settings, 1, new Handler(), Locale.ENGLISH).run();
        buttons = new ArrayList<>(List.of("Now", "Tomorrow"));
        buttons.addAll(later);
        assertEquals(buttons, StartApp.visibleTexts(page.findViewById(R.id.dayTable)));
        first = (ViewGroup) ((ViewGroup) page.findViewById(R.id.forecast)).getChildAt(0);
        // 9 cells: one label and all 8 steps.
        assertEquals(9, ((TableRow) first.getChildAt(4)).getChildCount()); // all 8 steps

        // no activity (the screen is gone): nothing is built and the page stays as it is
        new ForecastTable(activity.getLayoutInflater(), page, page.findViewById(R.id.scroll), w, morning, null,
                AppConfig.settings, 1, new Handler(), Locale.ENGLISH).run();
        // The buttons are still those from the previous run.
        assertEquals(buttons, StartApp.visibleTexts(page.findViewById(R.id.dayTable)));
    }

    /** The time (ms) of a forecast step of a day. */
    static long time(WeatherData w, int day, int step) {
        // Row 0 of a day holds the step times in seconds. The 1000L keeps the product in long
        // arithmetic.
        return w.dayGroups.get(day).get(0).get(step).updateInfo.getUpdateTime() * 1000L;
    }

    @Test
    public void pageWithDataOlderThanADaySaysNoData() throws Exception {
        new WeatherLoader(app, 174, false, false, "a,f");
        // The cached observation is now more than a day old. Loading only "f" next leaves the
        // current weather as it was.
        WeatherServer.clockShift = 2 * 86400; // two days on, only a new forecast arrives
        new ForecastSync(app, 174).checkHashes(app, true);
        new WeatherLoader(app, 174, false, false, "f");
        saveCities(174);
        View p = WeatherScreenTest.page(launch(AppWeatherScreen.class, new Intent(app, AppWeatherScreen.class)), 0);
        assertEquals(List.of("No data"), StartApp.visibleTexts(p.findViewById(R.id.archive)));
        // The feels-like text is hidden, not just emptied.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.fwt).getVisibility());
    }
}
