/*
 * Reads a promotion's _id once; optLong gives 0 when _id is missing or not a number.
 */
package abbi.io.abbisdk.model;

import org.json.JSONObject;

/**
 * A promotion that the SDK's backend holds, known by its _id.
 */
public class WMPromotionObject {
    private final long id;

    public WMPromotionObject(JSONObject json) {
        this.id = json.optLong("_id");
    }

    public long getId() {
        return id;
    }
}
