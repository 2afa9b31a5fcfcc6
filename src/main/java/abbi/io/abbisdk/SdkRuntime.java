/*
 * Singleton holding the current activity and one Settings object. SdkContext.start sets the
 * activity through the package-private setter, and CaptureDialog and ScreenRegistry read it.
 */
package abbi.io.abbisdk;

import android.app.Activity;

/**
 * What the SDK's dialogs run on: the app's current activity, and the SDK's settings.
 */
public class SdkRuntime {
    private static final SdkRuntime instance = new SdkRuntime();
    private final Settings settings = new Settings();
    /**
     * Null until SdkContext.start runs; readers must cope with null, as ScreenRegistry does.
     */
    private Activity currentActivity;

    public static SdkRuntime getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        /**
         * Starts false, and Settings offers no setter for it.
         */
        private boolean convertToSwt;

        /**
         * Whether a saved walk-thru is to be converted to a smart walk-thru.
         */
        public boolean isConvertToSwt() {
            return convertToSwt;
        }
    }
}
