/*
 * Reacts to connectivity broadcasts. When the attached network info reports a connected state, it
 * reads the stored id list and, for each id, runs a ForecastSync hash check, then passes that
 * sync's upToDate and pendingUpdates results to a new WeatherLoader.
 */
package ru.rp5.rp5weather.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;

import ru.rp5.rp5weather.appinfo.ForecastSync;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.WeatherLoader;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Broadcasts without extras carry no network info, so they are ignored.
        if (intent.getExtras() != null) {
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A null info, or any state other than CONNECTED, does nothing.
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                // Once connected, refresh every stored id on its own background thread
                final int[] ids = AppUtils.loadIntArray("IDS", context);
                // An empty stored array starts no threads.
                for (final int id : ids) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ForecastSync hashCheck = new ForecastSync(context, id);
                            hashCheck.checkHashes(context, false);
                            AppUtils.logInfo("NetworkStateReceiver APT " + id);
                            // A JSONException from this block skips the loader for this id only,
                            // while the other ids' threads carry on.
                            try {
                                ForecastSync sync = new ForecastSync(context, id);
                                sync.checkHashes(context, false);
                                AppUtils.logInfo("NetworkStateReceiver APT " + id + " " + sync.upToDate + " " + sync.pendingUpdates);
                                // The loader reads the flag and pending updates set by
                                // checkHashes, so it must be built after that call.
                                new WeatherLoader(context, id, sync.upToDate, false, sync.pendingUpdates);
                                AppUtils.logInfo("NetworkStateReceiver Client " + id + " UPDATED " + sync.upToDate);
                            } catch (JSONException ignored) {
                            }
                        }
                    }).start();
                }
            }
        }
    }
}
