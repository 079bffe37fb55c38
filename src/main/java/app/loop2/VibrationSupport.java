/*
 * Loading the class asks the activity instance for the vibrator service, so that instance must
 * exist before first use; vibrationEnabled starts true.
 */
package app.loop2;

import android.content.Context;
import dk.progressivemedia.android.PMActivity;

public final class VibrationSupport {
    public static boolean vibrationEnabled = true;

    static {
        PMActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
