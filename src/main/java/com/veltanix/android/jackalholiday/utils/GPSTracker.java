/*
 * Takes one snapshot at construction. The fields change only there, so callers get the same
 * position for the tracker's whole life.
 */
package com.veltanix.android.jackalholiday.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * Reads the device's last known position from the enabled location providers (GPS first) when it
 * is created. Without the permission or a known position the coordinates stay 0.0.
 */
public class GPSTracker {

    private final Context context;
    private final LocationManager locationManager;
    private boolean canGetLocation = false;
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Network is read before GPS, so a GPS fix overwrites the network one, while a provider
        // with no fix keeps what came before.
        readLocation(LocationManager.NETWORK_PROVIDER);
        readLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * The suppression rests on the check below, which returns before getLastKnownLocation unless
     * fine location is granted.
     */
    @SuppressLint("MissingPermission")
    private void readLocation(String provider) {
        if (!locationManager.isProviderEnabled(provider)) return;
        // Set before the permission check, so this is true whenever either provider is enabled.
        // That holds even when no position was read and both coordinates are 0.0.
        canGetLocation = true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        Location last = locationManager.getLastKnownLocation(provider);
        if (last != null) location = last;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitudes() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitudes() {
        return location != null ? location.getLongitude() : 0.0;
    }
}
