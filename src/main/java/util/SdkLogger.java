package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log: debug messages only from a debuggable app, errors always
 */
public class SdkLogger {
    public static boolean debugEnabled;

    public static void init(Context context) {
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void debug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
