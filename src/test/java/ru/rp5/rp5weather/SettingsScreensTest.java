/*
 * Tests two settings screens, AppSettings and AppLocationSettings, each launched directly with
 * Robolectric. The first test checks the unit summaries and that each list change is written to
 * RP5_APP_SETTINGS. It also checks that pausing the screen raises AppConfig.reloadOnResume and
 * finishes it. The second test checks one city and presses Save, then checks that the city leaves
 * the saved IDS list along with every key tied to it. The other city's data stays, and the screen
 * finishes with the new point count.
 */
package ru.rp5.rp5weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.screen.AppLocationSettings;
import ru.rp5.rp5weather.screen.AppSettings;

/** The two settings screens from another version, started explicitly (nothing in the app opens them). */
public class SettingsScreensTest extends AppTestBase {

    @Test
    public void appSettingsCopyEachUnitChangeAndFlagTheReloadOnLeaving() throws Exception {
        // Pressure is stored as "hpa" before launch, so its summary must read hPa; the other units
        // show their defaults.
        app.getSharedPreferences("RP5_APP_SETTINGS", 0).edit().putString("PRESSURE", "hpa").commit();
        ActivityController<AppSettings> controller = Robolectric.buildActivity(AppSettings.class).setup();
        AppSettings screen = controller.get();
        assertEquals(List.of("Temperature", "°C", "Pressure", "hPa", "Precipitation", "mm", "Wind speed", "m/s", "Cloud cover", "%"),
                settle(screen).subList(2, 12));
        ListPreference temperature = (ListPreference) screen.findPreference("TEMPERATURE");
        ListPreference wind = (ListPreference) screen.findPreference("WIND");
        temperature.setValue("f");
        wind.setValue("knots");
        assertTrue(settle(screen).containsAll(List.of("°F", "knots")));
        SharedPreferences settings = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        assertEquals("f", settings.getString("TEMPERATURE", null));
        assertEquals("knots", settings.getString("WIND", null));
        // reloadOnResume is still false after the edits and is raised only by the pause below.
        assertFalse(AppConfig.reloadOnResume);
        controller.pause();
        assertTrue(AppConfig.reloadOnResume);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appLocationSettingsRemoveTheCheckedCitiesWithTheirKeys() throws Exception {
        saveCities(174, 2560);
        for (int id : new int[]{174, 2560}) new WeatherLoader(app, id, false, false, "a,f");
        AppLocationSettings screen = Robolectric.buildActivity(AppLocationSettings.class).setup().get();
        assertEquals(List.of("Moscow", "(Russia)", "Tver", "(Tver Oblast, Russia)"), settle(screen).subList(2, 6));

        ListView rows = screen.getListView();
        // getView builds a fresh row for adapter position 1; Save then leaves only 2560, so this
        // is Moscow's row.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
        ArrayList<View> save = new ArrayList<>();
        // The Save button is found by its visible text, since no id is used here.
        screen.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        assertArrayEquals(new int[]{2560}, AppUtils.loadIntArray("IDS", app));
        SharedPreferences settings = app.getSharedPreferences("RP5_APP_SETTINGS", 0);
        // Matches keys ending in 174 after a non-digit, such as WEATHER_174, or starting with
        // 174_, such as 174_FORECAST_HASH. A key like WEATHER_2174 does not match, because the
        // digit before 174 fails \D.
        for (String key : settings.getAll().keySet()) assertFalse(key, key.matches(".*\\D174|174_.*"));
        assertTrue(settings.contains("WEATHER_2560"));
        assertTrue(AppConfig.reloadOnResume);
        assertEquals(1, AppConfig.pointCount);
        assertTrue(screen.isFinishing());
    }
}
