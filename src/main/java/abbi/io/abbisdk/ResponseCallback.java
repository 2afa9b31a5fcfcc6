/*
 * Receives how one HttpRequestTask ended: onSuccess with body and headers, or onComplete
 * otherwise; ApiClient maps both onto its ApiCallback.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The outcome of one HttpRequestTask.
 */
public interface ResponseCallback {
    /**
     * The request ended without a success body: json is the error body when the path hands it on,
     * else null.
     */
    void onComplete(JSONObject json);

    void onSuccess(JSONObject json, Map<String, List<String>> headers);
}
