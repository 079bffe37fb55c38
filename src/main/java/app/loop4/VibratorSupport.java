/*
 * Keeps a vibration toggle and looks up the vibrator service on load.
 */
package app.loop4;

import dk.progressivemedia.android.PMActivity;

public final class VibratorSupport {
    public static boolean vibrateEnabled = true;

    static {
        PMActivity.instance.getSystemService("vibrator");
    }
}
