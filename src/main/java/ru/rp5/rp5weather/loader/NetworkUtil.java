package ru.rp5.rp5weather.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utility class to perform simple internet connectivity check.
 */
public class NetworkUtil {

    /**
     * Queries the active network; a failed lookup counts as available.
     * @param context activity context
     * @return true if connected
     */
    public static boolean isNetworkAvailable(Context context) {

        try {

            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    return true;
                }
            }

        } catch (Exception e) {
            return true;
        }

        return false;

    }

    /**
     * Checks whether the weather server is reachable.
     * @return true if reachable
     */
    public static boolean isServerReachable() {

        HostPinger pinger = new HostPinger("weather.example");
        Thread t = new Thread(pinger);
        boolean reachable = false;

        try {
            t.start();
            // Waits at most 1500 ms, matching the socket timeout; if the thread has not finished,
            // the result read is still false.
            t.join(1500);
            reachable = pinger.isReachable();
        } catch (InterruptedException tie) {
            t.interrupt();
        }

        return reachable;

    }

}
