/*
 * Stand-in for the background-location library (which can't be had): the state of the device's
 * location providers, read from Android's LocationManager when the event is made.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderChangeEvent {
    private final boolean gps;
    private final boolean network;

    public LocationProviderChangeEvent(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", gps || network);
            json.put("gps", gps);
            json.put("network", network);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }
}
