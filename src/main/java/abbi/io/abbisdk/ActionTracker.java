/*
 * Singleton that wraps each tracked action in JsonPool's base JSON, adding its type and
 * properties, and posts it to the config's actions URL through ApiClient. The request runs on its
 * own thread and failures are only logged; success responses are ignored.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each action that the SDK tracks to the backend.
 */
public class ActionTracker {
    private static final ActionTracker instance = new ActionTracker();

    public static ActionTracker getInstance() {
        return instance;
    }

    /**
     * Without an SDK context there is no backend to send to, and the action is only logged.
     */
    public void trackAction(String type, SdkContext ctx, JSONObject action) {
        if (ctx == null) {
            Logger.log("%s not sent: no SDK context. %s", type, action);
            return;
        }
        try {
            // Each call gets a fresh base object, so two actions never share one.
            JSONObject json = JsonPool.getInstance().createBaseJson();
            json.put("type", type);
            json.put("properties", action);
            // The request starts here and trackAction returns before it completes.
            new ApiClient().create(ctx.getConfig().getActionsUrl(), json, new ApiClient.ApiCallback() {
                @Override
                public void onError(Error error) {
                    Logger.error("tracking %s failed. code: %s", type, error.getMessage());
                }

                @Override
                public void onSuccess(JSONObject response) {
                }
            });
        } catch (JSONException e) {
            Logger.exception(e);
        }
    }
}
