/*
 * Starts the Rp5Assistant service whenever this receiver gets a broadcast, ignoring any failure.
 */
package ru.rp5.rp5weather.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Boot extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent service = new Intent(context, Rp5Assistant.class);
            context.startService(service);
        } catch (Exception e) {
            // DO NOTHING
        }
    }
}
