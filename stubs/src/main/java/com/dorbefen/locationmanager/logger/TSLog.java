/*
 * Stand-in for the background-location library's log (the library can't be had): writes through
 * android.util.Log; warn and error mark a message for it.
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

public class TSLog {
    public static final Logger logger = new Logger();

    public static String warn(String message) {
        return "WARN: " + message;
    }

    public static String error(String message) {
        return "ERROR: " + message;
    }

    public static class Logger {
        private static final String TAG = "TSLocationManager";

        public void debug(String message) {
            Log.d(TAG, message);
        }

        public void warn(String message) {
            Log.w(TAG, message);
        }

        public void error(String message) {
            Log.e(TAG, message);
        }
    }
}
