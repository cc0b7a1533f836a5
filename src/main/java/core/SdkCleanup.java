package core;

import util.SdkLogger;

/**
 * Clears what the SDK keeps in static fields once a checkout has finished
 */
public class SdkCleanup {

    public static void reset() {
        SdkLogger.debugEnabled = false;
    }
}
