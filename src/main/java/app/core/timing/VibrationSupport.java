/*
 * Holds the global vibration switch; loading the class requests the vibrator system service.
 */
package app.core.timing;

import dk.progressivemedia.android.PMActivity;

public final class VibrationSupport {
    
    public static boolean vibrationEnabled = true;
    
    static {
        PMActivity.instance.getSystemService("vibrator");
    }
    
}
