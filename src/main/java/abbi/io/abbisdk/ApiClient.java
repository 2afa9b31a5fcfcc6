/*
 * Starts each request as an HttpRequestTask on a new thread, so create, replace and update return
 * at once and the ApiCallback fires later. send maps the task's outcomes onto ApiCallback: a
 * success body goes to onSuccess, an end without a body becomes onSuccess(null), and an error body
 * becomes onError with its code. parsePromotion picks the model class for a promotion's JSON.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the SDK's requests off the main thread, on HttpRequestTask's fallback path so that error
 * bodies come back, and reports them through ApiCallback on that thread.
 */
public class ApiClient {

    public interface ApiCallback {
        /**
         * The message is the server's error code, never null.
         */
        void onError(Error error);

        /**
         * response is null when the request ended with no response body.
         */
        void onSuccess(JSONObject response);
    }

    public void create(String url, JSONObject json, ApiCallback callback) {
        send(url, json, HttpRequestTask.HttpMethod.POST, callback);
    }

    public void replace(String url, JSONObject json, ApiCallback callback) {
        send(url, json, HttpRequestTask.HttpMethod.PUT, callback);
    }

    public void update(String url, JSONObject json, ApiCallback callback) {
        // Sends a PUT, exactly as replace does.
        send(url, json, HttpRequestTask.HttpMethod.PUT, callback);
    }

    /**
     * A walk-thru promotion becomes a WalkThrough, any other a WMPromotionObject.
     */
    public static WMPromotionObject parsePromotion(JSONObject json) {
        // optString gives "" when category is missing, so such a promotion becomes a plain
        // WMPromotionObject.
        if ("walkthrough".equals(json.optString("category"))) {
            return new WalkThrough(json);
        }
        return new WMPromotionObject(json);
    }

    private void send(String url, JSONObject json, HttpRequestTask.HttpMethod method, final ApiCallback callback) {
        try {
            new Thread(new HttpRequestTask(new URL(url), null, json, method, true, new ResponseCallback() {
                @Override
                public void onComplete(JSONObject json) {
                    // A body arriving here is an error body: CannedServer's /error answer,
                    // {"code":7}, becomes an Error with message "7", and a body without code gives
                    // an empty message.
                    if (json == null) {
                        callback.onSuccess(null);
                    } else {
                        callback.onError(new Error(json.optString("code")));
                    }
                }

                @Override
                public void onSuccess(JSONObject json, Map<String, List<String>> headers) {
                    callback.onSuccess(json);
                }
            })).start();
        } catch (MalformedURLException e) {
            // A malformed URL fails before any thread starts, so this onError runs on the caller's
            // own thread; its message is "null" when the exception has none.
            callback.onError(new Error(String.valueOf(e.getMessage())));
        }
    }
}
