/*
 * Singleton whose createBaseJson returns a new JSONObject on every call, prefilled with the
 * platform name and Build.VERSION.RELEASE, so callers such as ActionTracker can add fields freely.
 */
package abbi.io.abbisdk;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands out the JSON that each report and tracked action starts from.
 */
public class JsonPool {
    private static final JsonPool instance = new JsonPool();

    public static JsonPool getInstance() {
        return instance;
    }

    public JSONObject createBaseJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("platform", "android");
            json.put("os_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Logger.exception(e);
        }
        return json;
    }
}
