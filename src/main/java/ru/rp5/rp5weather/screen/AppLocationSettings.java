/*
 * Lists every saved location as a checkbox and deletes the checked ones from the stored "IDS"
 * array when the user saves. onCreate loads each id from "IDS", reads its weather data through
 * WeatherLoader and adds a checkbox under the "locations" category. While the screen is resumed,
 * the preference listener toggles the id behind each changed checkbox in selectedIds.
 * saveSharedPreferences rebuilds the id array without those ids, removes their per-location keys
 * from "RP5_APP_SETTINGS", updates AppConfig and closes the screen.
 */
package ru.rp5.rp5weather.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.view.Rp5CheckBoxPreference;
import ru.rp5.rp5weather.view.Rp5PreferenceCategory;

/**
 * Экран для управления списком закладок основного экрана
 */
public class AppLocationSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds the ids whose checkbox changed an odd number of times, since each change adds a
     * missing id and removes a present one.
     */
    ArrayList selectedIds = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.rp5_app_location_preferences);
        setContentView(R.layout.rp5_app_location_preferences);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        int[] ids = AppUtils.loadIntArray("IDS", getApplicationContext());
        Rp5PreferenceCategory pc = (Rp5PreferenceCategory) findPreference("locations");

        for (int id: ids) {
            try {
                WeatherLoader loader = new WeatherLoader(getApplicationContext(), id, true, false, "");
                WeatherData weatherInfo = loader.getWeather();
                Rp5CheckBoxPreference pref = new Rp5CheckBoxPreference(this);

                // The key gets a random suffix, so each screen creation makes new keys and no
                // checked state stored under earlier keys is reused; for id 1234 the key looks
                // like "1234_0.5678".
                pref.setKey(id + "_" + Math.random());
                pref.setTitle(weatherInfo.updateInfo.getStatus());
                // The summary is set only for a non-empty message and is shown in parentheses.
                if (!weatherInfo.updateInfo.getMessage().equals("")) {
                    pref.setSummary("(" + weatherInfo.updateInfo.getMessage() + ")");
                }
                pc.addPreference(pref);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is attached only between onResume and onPause.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The regex strips everything from the first underscore, so "1234_0.5678" becomes "1234".
        int id = Integer.valueOf(key.replaceAll("_(.*)", ""));

        if (!selectedIds.contains(id)) {
            selectedIds.add(id);
        } else {
            // remove from ArrayList
            Iterator<Integer> iter = selectedIds.iterator();
            while (iter.hasNext()) {
                // Unboxing the Integer makes this a value comparison with the int id.
                if (iter.next() == id) {
                    iter.remove();
                }
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Finishing on stop drops any toggles that were not saved.
        finish();
    }

    public void saveSharedPreferences(View view) {
        Context ctx = getApplicationContext();
        int[] ids = AppUtils.loadIntArray("IDS", getApplicationContext());

        // The size assumes each selected id appears exactly once in ids: ids {10, 20, 30} with 20
        // selected gives {10, 30}.
        int[] newIds = new int[ids.length - selectedIds.size()];
        int i = 0;
        for (int id: ids) {
            if (!selectedIds.contains(id)) {
                newIds[i] = id;
                i++;
            } else {
                // Each removed id's cached weather and update keys are deleted and committed
                // separately.
                SharedPreferences spLocation = ctx.getSharedPreferences("RP5_APP_SETTINGS", 0);
                SharedPreferences.Editor locationSPE = spLocation.edit();
                locationSPE.remove(AppConfig.weatherKeyPrefix + id);
                locationSPE.remove("last_update_" + id);
                locationSPE.remove("delta_time_" + id);
                locationSPE.remove("locale_" + id);
                locationSPE.remove(id + "_ARCHIVE_UPDATED");
                locationSPE.remove(id + "_FORECAST_UPDATED");

                locationSPE.commit();
            }
        }

        AppUtils.saveIntArray(newIds, "IDS", getApplicationContext());
        // pointCount is kept equal to the new array length.
        AppConfig.pointCount = newIds.length;
        AppConfig.reloadOnResume = true;
        finish();
    }
}
