/*
 * Runs the app's periodic background refresh as an unbound service. onCreate registers receivers
 * at runtime for the per-minute time tick, screen-on and connectivity changes. Each tick or
 * screen-on starts one refresh thread that updates widgets and the notification, rechecks data
 * hashes at most once per configured interval, then loads every saved point in turn. A
 * connectivity change with a network available syncs and loads each point on its own thread
 * instead. The static running flag lets UpdateReceiver avoid starting the service again.
 */
package ru.rp5.rp5weather.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;

import ru.rp5.rp5weather.appinfo.ForecastSync;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.WeatherLoader;
import ru.rp5.rp5weather.loader.NetworkUtil;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.widget.WidgetUpdater;
import ru.rp5.rp5weather.widget.Rp5Notifier;

public class Rp5Assistant extends Service {

    /**
     * Set in onCreate; read by UpdateReceiver.
     */
    public static boolean running = false;
    private Context context;
    /**
     * Static so a new tick can interrupt the thread started by the previous one.
     */
    public static Thread refreshThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Application context is kept so the helpers below do not hold the service instance.
        running = true;

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Time ticks arrive once a minute, so this runs at that rate plus once per
                // screen-on.
                Log.i(AppConfig.logInfoPrefix, "----------------------- TIC-TAK");
                // A new thread is made on every tick or screen-on event; a previous run still
                // going is interrupted first.
                if (refreshThread != null && refreshThread.isAlive()) refreshThread.interrupt();
                refreshThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // update widgets
                            refreshWidgets();
                            // update notifications
                            Rp5Notifier rp5Notifier = Rp5Notifier.getInstance(context);
                            rp5Notifier.refreshNotification();
                            // re-check data hashes of all points
                            refreshHashedData();
                            // fetch data of all points from the server
                            fetchAllForecasts();

                        } catch (Exception e) {
                        // DO NOTHING
                        }
                    }
                });

                refreshThread.start();

            }
        };

        // Reacts to connectivity changes; without a network nothing happens.
        BroadcastReceiver broadcastReceiverNetwork = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                try {
                    Log.i(AppConfig.logInfoPrefix, "----------------------- NET-NET");
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        int[] ids = AppUtils.loadIntArray("IDS", context);
                        for (final int pointId : ids) {
                            // One thread per point, all running at once, unlike the sequential
                            // loop in fetchAllForecasts.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        new ForecastSync(context, pointId).checkHashes(context, false);
                                        // A second ForecastSync is built after the hash check, and
                                        // its upToDate and pendingUpdates are what WeatherLoader
                                        // receives.
                                        ForecastSync forecastSync = new ForecastSync(context, pointId);
                                        new WeatherLoader(context, pointId, forecastSync.upToDate,
                                                false, forecastSync.pendingUpdates);
                                    } catch (JSONException e) {}
                                }
                            }).start();
                        }
                    }
                }
                catch (Exception e) {}
            }
        };

        // Time tick and screen-on share one receiver, so both trigger the same refresh path.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(broadcastReceiverNetwork, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Update homescreen widgets
     */
    private void refreshWidgets() {
        WidgetUpdater.from(getApplicationContext()).update();
    }

    private void refreshHashedData() {
        // Example: with HASH_UPDATED unset, lastUpdate is 0, the gap is the full current time and
        // the check runs.
        SharedPreferences preferences = context.getSharedPreferences("RP5_APP_SETTINGS", 0);
        long lastUpdate = preferences.getLong("HASH_UPDATED", 0);
        long currentTimestamp = System.currentTimeMillis();
        long gap = currentTimestamp - lastUpdate;
        // Hashes are rechecked for all points at most once per AppConfig.hashCheckIntervalMillis
        // since the last stored HASH_UPDATED; 0 as default forces a check on first run.
        if (gap > AppConfig.hashCheckIntervalMillis) {
            int[] ids = AppUtils.loadIntArray("IDS", context);
            for (int pointId : ids) {
                ForecastSync forecastSync = new ForecastSync(context, pointId);
                forecastSync.checkHashes(context, false);
            }
            // The timestamp is stored only after all points were checked; a failure in the loop
            // leaves the old value so the next tick tries again.
            preferences.edit().putLong("HASH_UPDATED", System.currentTimeMillis()).apply();
        }
    }

    private void fetchAllForecasts() {
        // Only the WeatherLoader constructor is called and its result is not kept; a 1070 ms pause
        // follows each point, and any exception skips to the next point.
        for (int pointId : AppUtils.loadIntArray("IDS", context)) {
            try {
                ForecastSync forecastSync = new ForecastSync(context, pointId);
                AppUtils.logInfo("dataUpdate APT " + pointId + " " + forecastSync.upToDate + " " + forecastSync.pendingUpdates);
                new WeatherLoader(context,
                        pointId, forecastSync.upToDate, false,
                        forecastSync.pendingUpdates);
                AppUtils.logInfo("dataUpdate Client " + pointId + " UPDATED " + forecastSync.upToDate);
                Thread.sleep(1070);
            } catch (Exception e) {
                // DO NOTHING
            }
        }
    }
}
