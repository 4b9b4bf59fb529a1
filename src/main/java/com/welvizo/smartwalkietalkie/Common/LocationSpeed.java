/*
 * Reports the device's speed in km/h from GPS fixes and turns the latest fix into a readable
 * address. One lazily created instance registers itself as the LocationListener when start() is
 * called. Each fix is stored and its speed is converted from m/s to whole km/h, then pushed to the
 * one registered listener. getAddress() reverse-geocodes the stored fix. If no update has arrived
 * yet, it first falls back to the newer of the last known GPS and network fixes.
 */
package com.welvizo.smartwalkietalkie.Common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.welvizo.smartwalkietalkie.General.WsLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationSpeed implements LocationListener {
    static public LocationSpeed instance;
    boolean flagRunning = false;
    /**
     * Updates are requested at most every 10000 ms, and a zero distance means fixes are not
     * filtered by how far the device moved.
     */
    int minTime = 1000 * 10;
    int minDistance = 0;
    LocationManager locationManager;
    Location lastLocation;

    public interface OnChangeSpeedListener {
        void onChangeSpeed(int speedKmPerHour);
    }
    OnChangeSpeedListener listener;
    int speed;



    private LocationSpeed() {
       locationManager = (LocationManager) BaseApplication.getApplication().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static public LocationSpeed getInstance()
    {
        // The instance is created on the first call and then reused, so every caller shares the
        // same listener, speed and last location.
        if (instance == null) instance = new LocationSpeed();
        return instance;
    }

    public void setOnChangeSpeedListener(OnChangeSpeedListener listener) {
        this.listener = listener;
    }

    public OnChangeSpeedListener getOnChangeSpeedListener() {
        return listener;
    }

    public void start() {
        // The constructor already fetches the manager; this repeats the lookup only if it came
        // back null.
        if (locationManager == null) locationManager = (LocationManager) BaseApplication.getApplication().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
        flagRunning = true;
    }

    public void stop() {
        if (locationManager != null) locationManager.removeUpdates(this);
        flagRunning = false;
    }

    public boolean isRunning() {
        return flagRunning;
    }

    @Override
    public void onLocationChanged(Location location) {
        setLastLocation(location);
        // The speed is rounded twice: once inside transKilometersPerHour and again here to get an
        // int. For example, 5.2 m/s becomes 18.72 km/h, which rounds to 19.
        speed = Math.round(transKilometersPerHour(location.getSpeed()));
        // Only one listener is kept; setting a new one replaces the old, and with none set the
        // speed is only stored.
        if (listener != null) listener.onChangeSpeed(speed);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    // (m/s)를 (km/h)로 변경
    static public float transKilometersPerHour (float speed) {
        // Multiplying by 3600 and dividing by 1000 turns m/s into km/h; e.g. 10 m/s gives 36.
        return Math.round(speed * 3600 / 1000);
    }

    void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public int getSpeed() {
        return speed;
    }

    public String getAddress() {
        if (lastLocation == null) {
            lastLocation = getLastBestLocation();
            // Returns null only when there is no fix at all. A failed or empty lookup returns an
            // empty string instead.
            if (lastLocation == null) return null;
        }

        String currentLocationAddress = "";

        //geocoder
        Geocoder gcd = new Geocoder(BaseApplication.getApplication().getBaseContext(), Locale.getDefault());

        List<Address> addresses;
        try {
            // Up to two candidates are requested, and the last one in the returned list is used.
            addresses = gcd.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 2);
            WsLog.w("lat:" + lastLocation.getLatitude() + "lng:" + lastLocation.getLongitude());
            if (addresses.size() > 0) {
                Address a = addresses.get(addresses.size() - 1);
                if (a.getAdminArea() != null)
                    currentLocationAddress += a.getAdminArea();

                if (a.getLocality() != null)
                    currentLocationAddress += " " + a.getLocality();

                if (a.getThoroughfare() != null)
                    currentLocationAddress += " " + a.getThoroughfare();

                // The feature name is skipped when it equals the thoroughfare, so the street is
                // not printed twice.
                if (a.getFeatureName() != null && !a.getFeatureName().equals(a.getThoroughfare()))
                    currentLocationAddress += " " + a.getFeatureName();
            }
            for (Address a : addresses) {
                WsLog.w("address:" + a.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        WsLog.w("address:" + currentLocationAddress);
        return currentLocationAddress;
    }

    public Location getLastBestLocation() {
        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;
        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        // A missing fix counts as time 0, and GPS wins only when it is strictly newer. For
        // example, GPS 1000 and network 900 picks GPS. Ties, or both missing, return the network
        // fix, which may be null.
        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNet;
        }
    }
}
