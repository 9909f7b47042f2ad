package ru.rp5.rp5weather.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

import java.util.Arrays;
import java.util.Map;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.FieldLookup;
import ru.rp5.rp5weather.resources.ResourceMaps;

/**
 * Рисуем экран настроек приложения
 */
public class AppSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Находим текстовое значение из массива, связанное с типом значение для данного элемента настроек
     *
     * @param value getString(prefs..)
     * @param entries resource.array.Entries
     * @param entryValues resource.array.Values
     * @return String
     */
    private String findDisplayValue(String value, int entries, int entryValues) {
        // The callers pass ResourceMaps' pairs, codes first and labels second, so flatEntries holds
        // codes and flatEntryValues labels at the same positions. The result is the label of the
        // stored code, or the input unchanged if nothing matches.
        final String[] flatEntries = this.getResources().getStringArray(entries);
        final String[] flatEntryValues = this.getResources().getStringArray(entryValues);
        String currentEntry = value;

        for (String entry : flatEntries) {
            if (entry.equals(value)) {
                // Возвращаем значение по позиции у соответствующей метки
                currentEntry = flatEntryValues[Arrays.asList(flatEntries).indexOf(value)];
            }
        }

        return currentEntry;
    }

    /**
     * Изменяет значение summary для элементов ListPreference
     */
    private void updateListSummary(String key, SharedPreferences sp, int entries, int entryValues) {
        Preference connectionPref = findPreference(key);
        // The chosen value is copied into the "RP5_APP_SETTINGS" file, which the rest of the app
        // reads, besides the default preference file the screen writes to.
        SharedPreferences spLocation = this.getSharedPreferences("RP5_APP_SETTINGS", 0);
        SharedPreferences.Editor locationSPE = spLocation.edit();

        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            // A null value (key absent) is also stored as null, and findDisplayValue returns null
            // for it.
            String value = sp.getString(key, null);

            // Находим значение из пары константа-значение.
            // Требуется для корректного формирования значения summary
            String visibleValue = findDisplayValue(value, entries, entryValues);

            // Сохраняем выбор пользователя в хранилище
            locationSPE.putString(key, value);
            locationSPE.commit();

            listPref.setSummary(visibleValue);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.rp5_app_preferences);
        setContentView(R.layout.rp5_app_preferences);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Context ctx = getApplicationContext();

        SharedPreferences spLocation = ctx.getSharedPreferences("RP5_APP_SETTINGS", 0);

        // Заполняем summary списков текущими значениями
        Map<String, int[]> preferences = ResourceMaps.getParameterMap();
        for (Map.Entry<String, int[]> entry : preferences.entrySet()) {
            try {
                String key = entry.getKey();
                // FieldLookup.getFieldValue can throw reflection exceptions. They skip only this
                // key, and the remaining summaries are still filled.
                String defaultValue = FieldLookup.getFieldValue(key);
                String store = spLocation.getString(key, defaultValue);
                Preference pref = findPreference(key);

                // A first resource id of 0 marks a setting with no list arrays, so its summary is
                // left alone.
                if (entry.getValue()[0] != 0) {
                    pref.setSummary(findDisplayValue(store, entry.getValue()[0], entry.getValue()[1]));
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Leaving the screen for any reason sets the changed flag and closes it, so changes apply
        // without pressing save.
        AppConfig.reloadOnResume = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Map<String, int[]> preferences = ResourceMaps.getParameterMap();

        for (Map.Entry<String, int[]> entry : preferences.entrySet()) {
            if (key.equals(entry.getKey())) {
                if (entry.getValue()[0] != 0) {
                    this.updateListSummary(key, sharedPreferences, entry.getValue()[0], entry.getValue()[1]);
                }
            }
        }

    }

    @Override
    public void onStop(){
        super.onStop();
        AppConfig.reloadOnResume = true;
        finish();
    }

    public void saveSharedPreferences(View view) {
        AppConfig.reloadOnResume = true;
        finish();
    }
}
