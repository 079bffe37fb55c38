package dk.progressivemedia.android;

import android.os.Build;

/**
 * The platform's API level, for code that differs between Android versions.
 */
public final class PMOS {
    /** The device's API level; set by determineAPI. */
    public static int API_LEVEL;

    /** Reads the API level of the running system into API_LEVEL. */
    public static void determineAPI() {
        API_LEVEL = Build.VERSION.SDK_INT;
    }
}
