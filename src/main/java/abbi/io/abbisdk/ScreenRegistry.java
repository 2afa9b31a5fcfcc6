/*
 * Names the current screen by the simple class name of SdkRuntime's current activity.
 */
package abbi.io.abbisdk;

import android.app.Activity;

/**
 * Knows which screen shows: the SDK's current activity.
 */
public class ScreenRegistry {
    private static final ScreenRegistry instance = new ScreenRegistry();

    public static ScreenRegistry getInstance() {
        return instance;
    }

    public String getCurrentScreenName() {
        Activity activity = SdkRuntime.getInstance().getCurrentActivity();
        // Null before SdkContext.start; for SdkExample's plain activity the name is "Activity".
        return activity == null ? null : activity.getClass().getSimpleName();
    }
}
