/*
 * Decodes a walk-thru promotion once, in its constructor, and then serves the decoded content and
 * the client context. The saved flag starts false and only markSaved sets it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.util.Base64;

import org.json.JSONObject;

/**
 * A walk-thru promotion. Its JSON (steps and the current step) travels as the promotion's content,
 * Base64 of its UTF-8 bytes; its client context as the promotion's context.
 */
public class WalkThrough extends WMPromotionObject {
    private final JSONObject content;
    private final String clientContext;
    private boolean saved;

    public WalkThrough(JSONObject promotion) {
        super(promotion);
        // optString gives "" when the promotion has no context.
        this.clientContext = promotion.optString("context");
        JSONObject content;
        try {
            // Bad Base64 (IllegalArgumentException) or text that is not a JSON object
            // (JSONException) both land in the catch and leave empty content, so getCurrentStep
            // returns 0; SdkExample's promotion decodes to three steps with current_step 1.
            content = new JSONObject(new String(Base64.decode(promotion.optString("content"), Base64.DEFAULT), "UTF-8"));
        } catch (Exception e) {
            Logger.log("walk-thru without content. message: %s", e.getMessage());
            content = new JSONObject();
        }
        this.content = content;
    }

    public JSONObject toJson() {
        // Returns the held object itself, so a caller's changes show up in this walk-thru's
        // content.
        return content;
    }

    public String getClientContext() {
        return clientContext;
    }

    public int getCurrentStep() {
        return content.optInt("current_step");
    }

    public void markSaved() {
        saved = true;
    }

    public boolean isSaved() {
        return saved;
    }
}
