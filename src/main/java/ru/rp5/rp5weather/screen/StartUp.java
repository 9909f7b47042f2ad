/*
 * Entry activity that checks saved points, prepares shared settings and routes the user. Each
 * saved point's weather is loaded and its temperature computed; if a point yields no temperature,
 * all app settings are cleared. It then fills AppConfig, copies the point list from the widget
 * settings when the app has none, and refreshes locale and notification. Finally it opens
 * AppWeatherScreen when points exist, AppSearch when none exist and a network is up, or shows a
 * toast otherwise.
 */
package ru.rp5.rp5weather.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.NetworkUtil;
import ru.rp5.rp5weather.loader.TemperatureProvider;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.widget.Rp5Notifier;

public class StartUp extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean reset = false;

		Context appContext = getApplicationContext();
		int[] ids = AppUtils.loadIntArray("IDS", appContext);

		long start = System.currentTimeMillis();
		for (int pid : ids) {
			try {
				WeatherData weatherData = new WeatherLoader(appContext, pid,
						true, true, "a").getWeather();

				long diffMillis = AppUtils.millisSince(weatherData, appContext,
						pid);

				TemperatureProvider provider = new TemperatureProvider(
						appContext, pid);
				TemperatureProvider.TemperatureResult temperature = provider.getTemperatureInfo(weatherData,
						diffMillis);

				// One point without a temperature is enough to clear everything, and the loop
				// stops there; a point that throws is skipped and the loop goes on.
				if (temperature == null) {
					reset = true;
					break;
				}
			} catch (Exception e) {

			}
		}

		if (reset) {
			SharedPreferences settings = appContext.getSharedPreferences(
					"RP5_APP_SETTINGS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// clear() removes every key, IDS_size included, so the check below reads -1 and copies
			// the widget list if it has one.
			editor.clear().apply();
			ids = AppUtils.loadIntArray("IDS", appContext);
		}

		Log.d("----Validation doone: ", System.currentTimeMillis() - start
				+ " ms");

		AppConfig.settings = appContext.getSharedPreferences(
				"RP5_APP_SETTINGS", Context.MODE_PRIVATE);
		AppConfig.settingsEditor = AppConfig.settings.edit();
		AppConfig.isDataLoaded = NetworkUtil.isNetworkAvailable(appContext);
		AppConfig.locale = appContext.getResources().getConfiguration().locale;

		// Widget settings keep the list as IDS_size plus IDS_0 to IDS_(size-1); a size of 0 leaves
		// ids as they are.
		if (AppConfig.settings.getInt("IDS_size", -1) == -1) {
			SharedPreferences prefs = appContext.getSharedPreferences(
					"RP5_WIDGET_SETTINGS", Context.MODE_PRIVATE);

			int size = prefs.getInt("IDS_size", 0);

			if (size != 0) {
				int[] widgetIds = new int[size];
				for (int i = 0; i < size; i++) {
					widgetIds[i] = prefs.getInt("IDS_" + i, 0);
				}

				AppUtils.saveIntArray(widgetIds, "IDS", appContext);
				ids = widgetIds;
			}
		}

		AppUtils.setLocale(appContext, AppUtils.getLocale(appContext));
		Rp5Notifier notifier = Rp5Notifier.getInstance(appContext);
		notifier.refreshNotification();

		int pointIdFromIntent = getIntent().getIntExtra("POINT_ID", 0);

		if (ids.length > 0) {
			// Widget launch: selects that point's page and sets reloadOnResume so AppWeatherScreen
			// reloads on resume.
			if (getIntent().getIntExtra("WIDGET", -1) != -1) {

				ids = AppUtils.loadIntArray("IDS", appContext);
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] == pointIdFromIntent) {
						AppConfig.currentPosition = i;
						AppConfig.reloadOnResume = true;
						break;
					}
				}
			} else {
				try {
					if (AppWeatherScreen.instance != null)
						AppWeatherScreen.instance.onDestroy();
				} catch (Exception ignored) {
				}
			}

			Intent intent = new Intent(appContext, AppWeatherScreen.class);
			// POINT_ID is passed on even when 0, which AppWeatherScreen reads as no request and
			// falls back to the saved POSITION.
			intent.putExtra("POINT_ID", pointIdFromIntent);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {


			if (!NetworkUtil.isNetworkAvailable(appContext)) {
				Toast.makeText(appContext,
						appContext.getString(R.string.internet_error),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Intent intent = new Intent(appContext, AppSearch.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		}



	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
