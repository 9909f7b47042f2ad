/*
 * Hosts a preference fragment for the weather notification: an on/off switch and a list of saved
 * points to choose the notification target from. The list is filled in onCreateView from the ids
 * stored under "IDS", each labelled from its WeatherLoader data. Changes to either key reach
 * onSharedPreferenceChanged only between onResume and onPause; it copies them into
 * RP5_APP_SETTINGS with the fragment's editor and asks Rp5Notifier to refresh. onResume also
 * forces a pass for the target list, and that pass relies on targetIds having been set in
 * onCreateView.
 */
package ru.rp5.rp5weather.screen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONException;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.view.Rp5CheckBoxPreference;
import ru.rp5.rp5weather.view.Rp5ListPreference;
import ru.rp5.rp5weather.widget.Rp5Notifier;

public class AppNotificationSettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp5_app_notification_preferences);
        getFragmentManager().beginTransaction()
                .add(R.id.preference_content, new NotificationSettingsFragment())
                .commit();

        ImageView close = findViewById(R.id.backward);
        close.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 AppNotificationSettings.this.finish();
             }

            })
        ;

    }

    /**
     * Only closes the screen; each change was already committed when it happened.
     */
    public void saveSharedPreferences(View theButton) {
        finish();
    }



    public static class NotificationSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener   {
        Context context;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        Rp5ListPreference targetsPreference;
        Rp5CheckBoxPreference statusPreference;
        int[] targetIds;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            context = getActivity();

            preferences =  context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
            editor = preferences.edit();


            addPreferencesFromResource(R.xml.rp5_app_notification_preferences);
            // The empty key matches neither branch of the handler, so this call changes nothing
            // and the null store is never read.
            onSharedPreferenceChanged(null, "");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View parentView = super.onCreateView(inflater, container, savedInstanceState);


            if (parentView != null) {
                ListView lv = parentView.findViewById(android.R.id.list);
                // Removes the default padding around the preference list.
                lv.setPadding(0, 0, 0, 0);

                targetsPreference = (Rp5ListPreference) findPreference("NOTIFICATION_TARGETS_LIST");
                statusPreference = (Rp5CheckBoxPreference) findPreference("NOTIFICATION_STATUS");

                // Initial states follow Rp5Notifier.notificationStatus rather than the stored
                // preference; the target list is usable only while notifications are on.
                if (Rp5Notifier.notificationStatus) {
                    targetsPreference.setEnabled(true);
                    statusPreference.setChecked(true);
                } else {
                    targetsPreference.setEnabled(false);
                    statusPreference.setChecked(false);
                }


                // These ids give both the list choices and the single-point fallback used when no
                // target was chosen.
                targetIds = AppUtils.loadIntArray("IDS", getActivity());


                String[] cities = new String[targetIds.length];
                String[] ids = new String[targetIds.length];
                for (int i = 0; i < targetIds.length; i++) {
                    try {
                        AppUtils.logInfo("-----------" + targetIds[i]);
                        WeatherData weatherData = new WeatherLoader(getActivity(), targetIds[i], true, false, "").getWeather();
                        // The updateInfo status is shown as the city and its message as the
                        // country: status "Tver" with message "" gives "Tver", with message
                        // "Russia" it gives "Tver (Russia)".
                        String cityName = weatherData.updateInfo.getStatus();
                        String countryName = weatherData.updateInfo.getMessage();
                        if (countryName.equals("")) {
                            cities[i] = cityName;
                        } else {
                            cities[i] = cityName + " (" + countryName + ")";
                        }
                        ids[i] = String.valueOf(targetIds[i]);

                        AppUtils.logInfo("------ NOTS " + targetIds[i]);
                    } catch (JSONException e) {
                        // A point whose weather fails to parse is listed by its id.
                        cities[i] = ids[i] = String.valueOf(targetIds[i]);
                    }

                }
                targetsPreference.setEntries(cities);
                targetsPreference.setEntryValues(ids);
                // Marks Rp5Notifier's current target as selected and shows its stored name as the
                // summary.
                targetsPreference.setValue( String.valueOf(Rp5Notifier.targetPointId));
                targetsPreference.setSummary(Rp5Notifier.targetName );
            }

            return parentView;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so changes made while the fragment is
            // paused are not handled.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            AppUtils.logInfo("------ NOTS onResume");
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Runs the target branch on each resume so the summary and NOTIFICATION_TARGET match
            // the current choice.
            onSharedPreferenceChanged(getPreferenceScreen().getSharedPreferences(), "NOTIFICATION_TARGETS_LIST");
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            AppUtils.logInfo("------ NOTS onSharedPreferenceChanged");



            if (key.equals("NOTIFICATION_STATUS")) {
                Rp5ListPreference targetsPreference = (Rp5ListPreference) findPreference("NOTIFICATION_TARGETS_LIST");
                if (sharedPreferences.getBoolean("NOTIFICATION_STATUS", false)) {
                    targetsPreference.setEnabled(true);
                } else {
                    targetsPreference.setEnabled(false);
                }

                // The value is copied from the preference screen's store into RP5_APP_SETTINGS
                // before the notifier refreshes.
                editor.putBoolean( "NOTIFICATION_STATUS", sharedPreferences.getBoolean("NOTIFICATION_STATUS", false));
                editor.commit();
                Rp5Notifier.getInstance(context).refreshNotification();
            } else if (key.equals("NOTIFICATION_TARGETS_LIST")) {
                AppUtils.logInfo("------ NOTS NOTIFICATION_TARGETS_LIST");

                // An unchosen list reads as "0". With one saved point, say id 27612, 0 becomes
                // 27612; with several points and none chosen, pointId stays 0.
                int pointId = Integer.parseInt(sharedPreferences.getString("NOTIFICATION_TARGETS_LIST", "0"));
                AppUtils.logInfo("------ NOTS NOTIFICATION_TARGETS_LIST " + pointId);
                if (pointId == 0 && targetIds.length == 1) {
                    pointId = targetIds[0];
                }
                AppUtils.logInfo("------ NOTS NOTIFICATION_TARGETS_LIST " + pointId);
                // Zero means no target: nothing is stored, the summary is left as it was and the
                // notification is not refreshed.
                if (pointId != 0) {
                    editor.putInt( "NOTIFICATION_TARGET", pointId);
                    editor.commit();

                    try {
                        // Same labelling as the list entries, applied to the summary; a JSON
                        // failure falls back to the bare id.
                        WeatherData weatherData = new WeatherLoader(context, pointId, true, false, "").getWeather();
                        String cityName = weatherData.updateInfo.getStatus();
                        String countryName = weatherData.updateInfo.getMessage();
                        if (countryName.equals("")) {
                            targetsPreference.setSummary(cityName);
                        } else {
                            targetsPreference.setSummary(cityName + " (" + countryName + ")");
                        }
                    } catch (JSONException e) {
                        targetsPreference.setSummary(String.valueOf(pointId));
                    }

                    Rp5Notifier.getInstance(context).refreshNotification();


                }

                AppUtils.logInfo(sharedPreferences.getInt( "NOTIFICATION_TARGET", 0) + "");

            }

        }

    }


}
