package ru.rp5.rp5weather.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.widget.WidgetUpdater;

/**
 * Refreshes the widgets and starts the assistant service again after the app package has been replaced.
 */
public class AppUpdate extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logInfo("SET PACKAGE_REPLACED");
        // Widgets are refreshed on every call, whether or not the assistant is running.
        WidgetUpdater.from(context).update();
        // Starts the service only when its running flag is false, so a replaced package that left
        // the assistant running does not get a second start request.
        if (!Rp5Assistant.running) {
            context.startService(new Intent(context, Rp5Assistant.class));
            AppUtils.logInfo("Rp5Assistant has been started");
        }
    }
}
