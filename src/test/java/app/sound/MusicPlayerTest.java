/*
 * Plays the title track through MusicPlayer on Robolectric's media player shadow and checks that
 * pause, resume, the activity-level Audio pause and resume, and turning the music flag off each
 * leave playback in the expected state.
 */
package app.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import app.system.Audio;
import com.soldefen.hugoretromania.android.all.PMGameActivity;
import dk.progressivemedia.android.PMActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    @Test
    public void trackPlaysPausesAndResumes() {
        // The activity is only built, not created, and is stored in PMActivity.instance by hand.
        PMActivity.instance = Robolectric.buildActivity(PMGameActivity.class).get();
        Uri title = Uri.parse("android.resource://" + PMActivity.instance.getPackageName()
                + "/raw/title");
        // The shadow media player needs media info for the data source before it can play it: a
        // 60000 ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PMActivity.instance, title),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Flags.setFlag(0x2, true);
        Audio.init();
        MusicPlayer.switchSet(1);
        MusicPlayer.playTrack(0);
        assertTrue(MusicPlayer.isPlaying());
        MusicPlayer.pauseTrack();
        assertFalse(MusicPlayer.isPlaying());
        MusicPlayer.resumeIfNeeded();
        assertTrue(MusicPlayer.isPlaying());
        // The activity's pause and resume restart only what was playing.
        Audio.pause();
        assertFalse(Audio.isPlaying(0));
        Audio.resume();
        assertTrue(Audio.isPlaying(0));
        // Turning music off stops the track.
        Flags.setFlag(0x2, false);
        MusicPlayer.checkFocus();
        assertFalse(Audio.isPlaying(0));
    }
}
