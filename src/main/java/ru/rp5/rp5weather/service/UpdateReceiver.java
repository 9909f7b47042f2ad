/*
 * Handles a package broadcast whose data string names this app by clearing each saved point's hash
 * and update keys plus HASH_UPDATED, so the next hash check runs for every point. It then
 * refreshes the notification and starts Rp5Assistant if it is not running.
 */
package ru.rp5.rp5weather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.widget.Rp5Notifier;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Package broadcasts carry a data string such as "package:" plus the package name;
            // other packages' broadcasts are ignored.
            if (intent.getDataString() != null && intent.getDataString().contains("ru.rp5.rp5weather")) {
                AppUtils.logInfo("_-------------- PACKAGE REPLACED!");
                final SharedPreferences preferences = context.getSharedPreferences("RP5_APP_SETTINGS", 0);
                final int[] points = AppUtils.loadIntArray("IDS", context);
                for (int pointId : points) {
                    // For point 123 this removes "123_ARCHIVE_HASH", "123_ARCHIVE_UPDATED",
                    // "123_FORECAST_HASH" and "123_FORECAST_UPDATED".
                    preferences.edit().remove(pointId + "_ARCHIVE_HASH").apply();
                    preferences.edit().remove(pointId + "_ARCHIVE_UPDATED").apply();
                    preferences.edit().remove(pointId + "_FORECAST_HASH").apply();
                    preferences.edit().remove(pointId + "_FORECAST_UPDATED").apply();
                }
                // Without HASH_UPDATED, Rp5Assistant's gap check passes on its next tick.
                preferences.edit().remove("HASH_UPDATED").apply();
                Rp5Notifier rp5Notifier = Rp5Notifier.getInstance(context);
                rp5Notifier.refreshNotification();
                if (!Rp5Assistant.running) {
                    Intent service = new Intent(context, Rp5Assistant.class);
                    context.startService(service);
                }
            }
        } catch (Exception e) {
            // DO NOTHING
        }
    }
}
