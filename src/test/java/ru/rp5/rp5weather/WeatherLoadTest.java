/*
 * Runs WeatherLoader against WeatherServer and checks two things. First, each parsed field of
 * WeatherData must equal the value in the reply the loader caches under "WEATHER_174" in the app
 * settings, and a second load with the server stopped must return the same data. Second,
 * ForecastSync's hash check, driven by WeatherServer.clockShift, must report which parts are stale
 * through upToDate and pendingUpdates. Each fresh ForecastSync sees what the previous one checked,
 * so that state is kept outside the instance.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

import ru.rp5.rp5weather.appinfo.ForecastSync;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.WeatherData;
import weatherserver.WeatherServer;

/** Issue 3: the app's loader and hash check against the weather server stand-in. */
public class WeatherLoadTest extends AppTestBase {

    @Test
    public void loadFillsCurrentHoursAndForecastAndKeepsTheCache() throws Exception {
        // The loader saves the raw reply in the settings under "WEATHER_" plus the point id, so
        // the expected values are read from that copy rather than written out.
        WeatherData w = new WeatherLoader(app, 174, false, false, "a,f").getWeather();
        JSONObject r = new JSONObject(app.getSharedPreferences("RP5_APP_SETTINGS", 0)
                .getString("WEATHER_174", null)).getJSONObject("response");
        JSONObject cur = r.getJSONObject("current_weather");
        // Each assertion fixes which WeatherData field receives a given JSON value, so remapping a
        // field in the loader fails here.
        assertEquals("Moscow", w.updateInfo.getStatus());
        assertEquals(r.getString("where_unique"), w.updateInfo.getMessage());
        assertEquals(cur.getLong("last"), w.updateInfo.getExpiresAt());
        assertEquals(cur.getJSONObject("temperature").getInt("c"), w.temperature.getValue());
        assertEquals(cur.getJSONObject("pressure").getInt("mmhg"), w.cloud.getCover());
        assertEquals(cur.getInt("humidity"), w.humidity.getPercent());
        assertEquals(cur.getJSONObject("wind_velocity").getInt("ms"), w.wind.getSpeed());
        assertEquals(cur.getJSONObject("wind_velocity").getInt("ms"), w.wind.getGust());
        assertEquals(cur.getJSONObject("archive").getString("archive_string"), w.forecast.getSummary());

        JSONObject hour = r.getJSONArray("hours").getJSONObject(5);
        // days holds five parallel lists, each with one entry per element of the "hours" array,
        // and index 5 is the same hour in every list.
        assertEquals(5, w.days.size());
        assertEquals(r.getJSONArray("hours").length(), w.days.get(0).size());
        assertEquals(hour.getInt("gmt"), w.days.get(0).get(5).updateInfo.getUpdateTime());
        assertEquals(hour.getJSONObject("temperature").getInt("c"), w.days.get(1).get(5).temperature.getFeelsLike());
        assertEquals(hour.getInt("humidity"), w.days.get(3).get(5).humidity.getPercent());
        assertEquals(hour.getJSONObject("wind_velocity").getInt("ms"), w.days.get(4).get(5).wind.getGust());

        JSONObject step = r.getJSONObject("forecast").getJSONArray("items").getJSONArray(2).getJSONObject(4);
        // A forecast day is 15 rows, each a list with one WeatherData per forecast step. Row 12
        // carries sunrise and sunset, and row 14 the moon phase hint.
        ArrayList<ArrayList<WeatherData>> day = w.dayGroups.get(2);
        assertEquals(r.getJSONObject("forecast").getJSONArray("items").length(), w.dayGroups.size());
        assertEquals(15, day.size());
        assertEquals(step.getInt("gmt"), day.get(0).get(4).updateInfo.getUpdateTime());
        assertEquals(step.getJSONObject("cloud_cover").getInt("pct"), day.get(1).get(4).condition.getCode());
        assertEquals(step.getJSONObject("temperature").getInt("c"), day.get(4).get(4).temperature.getValue());
        assertEquals(step.getJSONObject("wind_gusts").getInt("ms"), day.get(8).get(4).precipitation.getAmount());
        assertEquals(step.getInt("wind_direction"), day.get(9).get(4).pressure.getValue());
        assertEquals(step.getJSONObject("pressure").getInt("mmhg"), day.get(11).get(4).cloud.getCover());
        assertEquals(step.getLong("sunset"), day.get(12).get(4).timeRange.getEnd());
        assertEquals(step.getString("moon_phase_hint"), day.get(14).get(4).description.getIcon());

        // With the server stopped, both cache settings must still give the first load's values
        // from the saved copy. The finally block restarts the server so later tests can reach it.
        WeatherServer.stop();
        try {
            for (boolean cacheOn : new boolean[]{true, false}) {
                WeatherData again = new WeatherLoader(app, 174, cacheOn, false, "a,f").getWeather();
                assertEquals(w.temperature.getValue(), again.temperature.getValue());
                assertEquals(w.updateInfo.getExpiresAt(), again.updateInfo.getExpiresAt());
                assertEquals(day.get(4).get(4).temperature.getValue(),
                        again.dayGroups.get(2).get(4).get(4).temperature.getValue());
            }
        } finally {
            WeatherServer.start();
        }
    }

    @Test
    public void hashCheckMarksTheChangedPartsStale() throws Exception {
        // If now mod 21600 is 5000, the shift is 21600 - 5000 + 1800 = 18400, so the server's time
        // is 1800 s into a 6-hour run.
        long now = System.currentTimeMillis() / 1000;
        // the server's clock at half past the first hour of a forecast run (runs every 6 hours)
        WeatherServer.clockShift = 21600 - Math.floorMod(now, 21600) + 1800;
        new ForecastSync(app, 174).checkHashes(app, true);
        // Loading exactly the pending parts and checking again leaves nothing pending.
        new WeatherLoader(app, 174, false, false, new ForecastSync(app, 174).pendingUpdates);
        new ForecastSync(app, 174).checkHashes(app, true);
        assertTrue(new ForecastSync(app, 174).upToDate);

        // 1800 + 3600 = 5400 s is still inside the same 21600 s run, so only the "a" part goes
        // stale.
        WeatherServer.clockShift += 3600; // a new observation, the same forecast run
        new ForecastSync(app, 174).checkHashes(app, true);
        ForecastSync sync = new ForecastSync(app, 174);
        assertFalse(sync.upToDate);
        assertEquals("a,", sync.pendingUpdates);

        // Adding 6 hours moves into the next run, so the forecast hash changes as well.
        WeatherServer.clockShift += 6 * 3600; // both change
        new ForecastSync(app, 174).checkHashes(app, true);
        assertEquals("a,f", new ForecastSync(app, 174).pendingUpdates);
    }
}
