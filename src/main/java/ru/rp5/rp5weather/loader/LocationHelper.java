/*
 * Returns the passive provider's last known location, but only when the context holds fine or
 * coarse location permission; otherwise the result is null.
 */
package ru.rp5.rp5weather.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Helper class to perform retrieval of location info.
 */
public class LocationHelper {

    /**
     * Retrieves the last known location.
     * @param c activity context
     * @return location object
     */
    public static android.location.Location lastKnownLocation(Context c) {

        boolean canRequest = true;

        LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // canRequest turns false only when both permissions are missing, so either one is enough.
        if (c.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            canRequest = false;
        }

        Location location = null;
        try {
            // A SecurityException leaves location null, so the method returns null and does not
            // throw.
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException sce) {
        }

        if (location == null || !canRequest) return null;

        return location;

    }

}
