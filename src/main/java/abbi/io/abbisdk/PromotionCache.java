/*
 * Process-wide map from promotion id to promotion object, with every access synchronized on the
 * cache.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The promotions that the SDK holds, by id.
 */
public class PromotionCache {
    private static final PromotionCache instance = new PromotionCache();
    private final Map<Long, WMPromotionObject> promotions = new HashMap<>();

    public static PromotionCache getInstance() {
        return instance;
    }

    public synchronized void put(WMPromotionObject promotion) {
        // A promotion whose id is already present replaces the earlier one, and one without _id is
        // stored under 0.
        promotions.put(promotion.getId(), promotion);
    }

    public synchronized WMPromotionObject get(long id) {
        // Returns null for an id that was never put.
        return promotions.get(id);
    }
}
