package ru.rp5.rp5weather.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;

import ru.rp5.rp5weather.a.a_2;
import ru.rp5.rp5weather.d.b;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The network-info extra rides in the extras bundle; without a bundle there is nothing to
        // inspect, so the broadcast is ignored.
        if (intent.getExtras() != null) {
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a CONNECTED state triggers work; connecting, disconnecting and disconnected
            // broadcasts fall through.
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                // Once connected, refresh every stored id on its own background thread
                final int[] ids = b.a("IDS", context);
                for (final int id : ids) {
                    // One thread per id, so a slow or failing id does not hold up the others;
                    // threads are not joined or limited.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            a_2 act = new a_2(context, id);
                            act.a(context);
                            b.d("NetworkStateReceiver APT " + id);
                            try {
                                a_2 apt = new a_2(context, id);
                                apt.a(context);
                                b.d("NetworkStateReceiver APT " + id + " " + apt.b_3 + " " + apt.a);
                                new c(context, id, apt.b_3, false, apt.a);
                                b.d("NetworkStateReceiver Client " + id + " UPDATED " + apt.b_3);
                            } catch (JSONException ignored) {
                            }
                        }
                    }).start();
                }
            }
        }
    }
}
