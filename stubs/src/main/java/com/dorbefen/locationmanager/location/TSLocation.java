/*
 * Stand-in for the background-location library (which can't be had): one position of the device.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    private final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }

    /**
     * {"timestamp": <millis>, "coords": {"latitude", "longitude", "accuracy"}}
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            json.put("timestamp", location.getTime());
            json.put("coords", coords);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }
}
