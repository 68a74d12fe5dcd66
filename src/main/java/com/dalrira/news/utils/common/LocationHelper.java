/*
 * Returns a cached device position as a shared three-slot array of altitude, latitude and
 * longitude, filled from location providers. Each getLocation call checks that fine or coarse
 * permission is held, re-registers a one-shot listener on every provider at most once an hour,
 * then copies the first available last-known fix over the cache. The listeners write into the same
 * static array when a fix arrives, so values can change between calls. Without permission,
 * providers or any fix, the zeros set on the first call are returned.
 */
package com.dalrira.news.utils.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.dalrira.news.utils.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 获取定位数据
 *
 */
public class LocationHelper {
    private static String TAG = "LocationUtil";
    /**
     * Time of the last listener registration in epoch milliseconds; zero makes the first call
     * register.
     */
    public static long lastUpdateTime = 0L;
    /**
     * Slots are [0] altitude, [1] latitude, [2] longitude; null until the first getLocation call.
     * Callers receive this array itself, not a copy.
     */
    public static double[] lastLocation = null;
    /**
     * Listeners registered in the current hour, kept so the next hourly refresh can unregister
     * them.
     */
    private static final List<LocationListener> listeners = new CopyOnWriteArrayList<>();


    public static double getLatitude(Context context) {
        return getLocation(context)[1];
    }

    public static double getLongitude(Context context) {
        return getLocation(context)[2];
    }

    public static double[] getLocation(Context context) {
        if (lastLocation == null)
            lastLocation = new double[]{0.0D, 0.0D, 0.0D};
        try {
            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return lastLocation;
            }

            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            if ((providers == null) || (providers.isEmpty()))
                return lastLocation;

            // 3600000 ms is one hour, so a call 59 minutes after the last registration only reads
            // last-known fixes.
            if (System.currentTimeMillis() - lastUpdateTime > 3600000L) {
                lastUpdateTime = System.currentTimeMillis();
                // The last hour's listeners that got no fix are dropped before the new set.
                for (LocationListener listener : listeners) {
                    locationManager.removeUpdates(listener);
                }
                listeners.clear();
                for (String provider : providers) {
                    LocationListener listener = new LocationListener() {
                        public void onLocationChanged(Location location) {
                            Logger.logDebugWithTag(TAG, "onLocationChanged location = " + location);
                            if (location != null) {
                                double myLatitude = location.getLatitude();
                                double myAltitude = location.getAltitude();
                                double myLongitude = location.getLongitude();
                                LocationHelper.lastLocation[0] = myAltitude;
                                LocationHelper.lastLocation[1] = myLatitude;
                                LocationHelper.lastLocation[2] = myLongitude;
                            }
                            // Removes itself after the first callback, so each provider delivers
                            // at most one fix per hourly registration.
                            locationManager.removeUpdates(this);
                        }

                        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
                        }

                        public void onProviderEnabled(String provider) {
                        }

                        public void onProviderDisabled(String provider) {
                            locationManager.removeUpdates(this);
                        }
                    };
                    listeners.add(listener);
                    // minTime 60000 ms and minDistance 0: at most one update a minute, whatever
                    // the distance moved.
                    locationManager.requestLocationUpdates(provider, 60000L, 0.0F, listener);
                }
            }
            // Providers are tried in getAllProviders order and the first with a non-null fix wins;
            // its values overwrite whatever a listener stored.
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    double myLatitude = location.getLatitude();
                    double myAltitude = location.getAltitude();
                    double myLongitude = location.getLongitude();
                    lastLocation[0] = myAltitude;
                    lastLocation[1] = myLatitude;
                    lastLocation[2] = myLongitude;
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception leaves the cache as it was, and it is still returned.
            e.printStackTrace();
        }
        return lastLocation;
    }
}
