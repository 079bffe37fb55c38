/*
 * A vibration enable flag; class loading fetches the vibrator service.
 */
package app.loop;

import dk.progressivemedia.android.PMActivity;

public final class Vibration {

	public static boolean			enabled				= true;

	static {
		PMActivity.instance.getSystemService( "vibrator" );
	}
}
