/*
 * Holds a vibration-and-sound flag that defaults to on; loading the class requests the vibrator
 * service.
 */
package app.loop3;

import dk.progressivemedia.android.PMActivity;

public final class Haptics {

	public static boolean vibrationSoundOn = true;

	static {
		PMActivity activity = PMActivity.instance;
		activity.getSystemService("vibrator");
	}
}
