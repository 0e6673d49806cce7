/*
 * Android log helpers that put "TRuntime." before every tag, so tag("Upload") gives
 * "TRuntime.Upload". debugFormat fills its one argument into the format before logging.
 */
package logging;

import android.util.Log;

public final class Logging {
    public static String tag(String name) {
        return "TRuntime." + name;
    }

    public static void error(String name, String message, Throwable e) {
        Log.e(tag(name), message, e);
    }

    public static void debug(String name, String message) {
        Log.d(tag(name), message);
    }

    public static void debugFormat(String name, String format, Object arg) {
        debug(name, String.format(format, arg));
    }
}
