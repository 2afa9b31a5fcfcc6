/*
 * Stand-in for the background-location library (which can't be had): only what the headless task
 * calls. The device's position comes from Android's LocationManager.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocation;

public class BackgroundGeolocation {
    public static final String EVENT_HEARTBEAT = "heartbeat";
    public static final String EVENT_PROVIDERCHANGE = "providerchange";
    /** Given to onError when the device has no position. */
    public static final int LOCATION_ERROR_UNKNOWN = 0;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static BackgroundGeolocation getInstance(Context context) {
        return new BackgroundGeolocation(context);
    }

    /**
     * Answers with the device's last known position, gps first, then network.
     */
    public void getCurrentPosition(TSCurrentPositionRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            request.getCallback().onError(LOCATION_ERROR_UNKNOWN);
        } else {
            request.getCallback().onLocation(new TSLocation(location));
        }
    }
}
