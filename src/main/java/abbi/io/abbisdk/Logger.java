/*
 * Wraps android.util.Log with the fixed tag AbbiSDK at info, debug and error levels, and logs
 * exceptions with their stack trace.
 */
package abbi.io.abbisdk;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log. A message is formatted only when arguments are
 * given, so a plain message may hold "%".
 */
public class Logger {
    private static final String TAG = "AbbiSDK";

    public static void log(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void exception(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    private static String format(String message, Object... args) {
        // With arguments the message is a format string, so a literal "%" must then be written
        // "%%"; log("%s not sent", "x") gives "x not sent".
        return args.length == 0 ? String.valueOf(message) : String.format(message, args);
    }
}
