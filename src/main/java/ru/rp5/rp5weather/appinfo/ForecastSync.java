/*
 * Tracks per-city "updated" flags and content hashes in the RP5_APP_SETTINGS preferences. The
 * constructor reads the flags once into upToDate and pendingUpdates, checkHashes fetches fresh
 * hashes and clears a flag when its hash changed, and markUpdated sets both flags back to true.
 * The public fields are not recomputed after construction, so a new instance is needed to see
 * changes.
 */
package ru.rp5.rp5weather.appinfo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.TextCodec;
import ru.rp5.rp5weather.loader.UrlFetchTask;
import ru.rp5.rp5weather.model.AppConfig;

public class ForecastSync {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	public boolean upToDate = true;
	public String pendingUpdates;
	private int cityId;

	public ForecastSync(Context context, int cityId) {
		prefs = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// Codes for stale parts: both stale gives "a,f", archive alone "a,", forecast alone "f". A
		// city never marked counts as stale because the default is false.
		pendingUpdates = "";
		this.cityId = cityId;

		if (!prefs.getBoolean(cityId + "_ARCHIVE_UPDATED", false)) {
			pendingUpdates += "a,";
			upToDate = false;
		}
		if (!prefs.getBoolean(cityId + "_FORECAST_UPDATED", false)) {
			pendingUpdates += "f";
			upToDate = false;
		}
	}

	public void markUpdated() {
		editor.putBoolean(cityId + "_ARCHIVE_UPDATED", true);
		editor.putBoolean(cityId + "_FORECAST_UPDATED", true);
		editor.commit();
	}

	public void checkHashes(Context context, boolean showPreloader) {
		SignedRequest request = new SignedRequest(AppConfig.serverUrlRu + AppConfig.cityCode, AppConfig.infoScriptPath, cityId);
		request.addParam("v", String.valueOf(AppConfig.maxRetries));
		if (showPreloader) {
			// The request carries an empty sp or p flag, chosen by showPreloader.
			request.addParam("sp", "");
		} else {
			request.addParam("p", "");
		}
		String resp = UrlFetchTask.fetchUrl(request.buildUrl());

		// A null response or unparseable JSON writes nothing, and a hash that is missing or not a
		// string leaves its part untouched.
		if (resp != null) {
			resp = TextCodec.decodeChunks(resp);
			AppUtils.logInfo("Apt get " + cityId + " " + resp);
			try {
				JSONObject data = new JSONObject(resp);
				if (AppUtils.hasTypedValue(data, "archive_hash", "String")) {
					String res = data.getString("archive_hash");
					String current = prefs.getString(cityId + "_ARCHIVE_HASH", "");
					// The first check compares against "", so any received hash is stored and its
					// flag cleared.
					if (!current.equals(res)) {
						editor.putString(cityId + "_ARCHIVE_HASH", res);
						editor.putBoolean(cityId + "_ARCHIVE_UPDATED", false);
					}
				}

				if (AppUtils.hasTypedValue(data, "forecast_hash", "String")) {
					String res = data.getString("forecast_hash");
					String current = prefs.getString(cityId + "_FORECAST_HASH", "");
					if (!current.equals(res)) {
						editor.putString(cityId + "_FORECAST_HASH", res);
						editor.putBoolean(cityId + "_FORECAST_UPDATED", false);
					}
				}

				editor.commit();

			} catch (JSONException e) {
			}
		}
	}

}
