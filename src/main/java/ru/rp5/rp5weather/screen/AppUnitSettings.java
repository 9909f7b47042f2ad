/*
 * Shows a settings screen where each measurement parameter gets a unit, and the chosen unit
 * appears as the summary under its entry. The activity hosts SettingsFragment, which reads units
 * from the RP5_APP_SETTINGS file. The fragment refreshes a summary when the change listener
 * reports a key found in ResourceMaps.getParameterMap(). Any route that pauses the screen also
 * finishes it and flags AppWeatherScreen to reload its pages without cache on its next resume.
 */
package ru.rp5.rp5weather.screen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Map;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.MeasureType;
import ru.rp5.rp5weather.resources.ResourceMaps;
import ru.rp5.rp5weather.view.Rp5ListPreference;

public class AppUnitSettings extends Activity {
	/**
	 * Set by markExit so that onPause followed by onStop raises the reload flags and calls
	 * finish() once, not twice.
	 */
	boolean exitRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rp5_app_unit_preferences);

		getFragmentManager().beginTransaction()
				.add(R.id.preference_content, new SettingsFragment()).commit();

		findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing counts as leaving: the screen finishes itself rather than staying on the back
		// stack.
		if (!exitRequested) markExit();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!exitRequested) markExit();
	}

	private void markExit() {
		// AppWeatherScreen.onResume checks reloadOnResume and reloadReason 999999. On that match it resets
		// point state, turns the page cache off and reloads the pages.
		AppConfig.reloadOnResume = true;
		AppConfig.reloadReason = 999999;
		exitRequested = true;
		finish();
	}

	public static class SettingsFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		Context appContext;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			appContext = getActivity();

			sharedPreferences = appContext.getSharedPreferences("RP5_APP_SETTINGS",
					Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();

			addPreferencesFromResource(R.xml.rp5_app_unit_preferences);

			// Called with an empty key, so it only updates a summary if the parameter map holds an
			// empty key; the initial summaries are set in onCreateView.
			onSharedPreferenceChanged(null, "");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			if (view != null) {
				ListView list = view.findViewById(android.R.id.list);
				list.setPadding(0, 0, 0, 0);

				// Each entry pairs a preference key with two resource ids passed to
				// translateValue; a first id of 0 marks a key whose summary is left as it is. The
				// stored unit wins, and MeasureType.unitForKey supplies the value when nothing is
				// stored yet.
				Map<String, int[]> groupIds = ResourceMaps.getParameterMap();

				for (Map.Entry<String, int[]> item : groupIds.entrySet()) {
					int[] names = item.getValue();
					String key = item.getKey();
					String currentUnit = MeasureType.unitForKey(key);
					currentUnit = sharedPreferences.getString(key, currentUnit);
					Preference _pref = findPreference(key);
					if (names[0] != 0) {
						_pref.setSummary(AppUtils.translateValue(
								currentUnit, names[0], names[1], appContext));
					}
				}

				// Replaces the entry labels of the cloud cover list with another array once the
				// summaries are set.
				Rp5ListPreference cloud = (Rp5ListPreference) findPreference("CLOUD_COVER");
				cloud.setEntries(R.array.cloud_cover_names_another);

			}
			return view;
		}

		@Override
		public void onPause() {
			super.onPause();
			// Unregistered here and registered again in onResume, so changes are only handled
			// while the fragment is in the foreground.
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			AppUtils.logInfo("------ NOTS onResume");
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Map<String, int[]> groupIds = ResourceMaps.getParameterMap();

			for (Map.Entry<String, int[]> item : groupIds.entrySet()) {
				// Only the entry whose key equals the changed key is handled; keys outside the map
				// are ignored.
				if (key.equals(item.getKey())) {
					int[] names = item.getValue();
					if (names[0] != 0) {
						updateSummary(key, sharedPreferences, names[0], names[1]);
					}
				}
			}
		}

		private void updateSummary(String key, SharedPreferences sharedPreferences,
								   int rawValues, int translatedValues) {

			Preference _pref = findPreference(key);
			if (_pref instanceof Rp5ListPreference) {
				Rp5ListPreference listPref = (Rp5ListPreference) _pref;
				String currentUnit = sharedPreferences.getString(key, null);
				String preferenceName = AppUtils.translateValue(currentUnit,
						rawValues, translatedValues, appContext);

				// The value just read is written back with commit() before the summary is set, so
				// it is stored synchronously through this fragment's editor.
				editor.putString(key, currentUnit);
				editor.commit();

				listPref.setSummary(preferenceName);
			}

		}

	}
}
