package host;

import android.view.KeyEvent;

import app.social.facebook2.LeaderboardServer;

import dk.progressivemedia.android.PMAudioAPI;
import dk.progressivemedia.android.PMGraphics;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game on {@link GameHost} and plays a script of input (-Dscript=file; one command a
 * line: wait N frames, tap X Y, key CODE, back, pause, resume (the activity's); # starts a comment)
 * on a device of the given Robolectric qualifiers (-Dqualifiers=de-rDE, default en-rUS). It prints
 * each state change, each sound started, each music started and stopped and each request the
 * leaderboard stand-in answered, and saves the last frame as PNG (-Dshot=file). Not a test: plain
 * `mvn test` skips it; run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Last state printed; starting at -2, the first report prints the game's state unless that is
     * also -2.
     */
    private int state = -2;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Players that were STARTED at the last report; membership tells a new start or stop from one
     * already printed.
     */
    private final Set<ShadowMediaPlayer> playing = new HashSet<>();
    /**
     * Handles already printed; a sound stays listed for its nominal second, so without this it
     * would print every frame.
     */
    private final Set<Long> sounds = new HashSet<>();
    private List<long[]> soundList;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        LeaderboardServer server = new LeaderboardServer();
        server.listener = op -> System.out.println("server answered " + op);
        System.setProperty("leaderboard.url", server.start());
        // The sounds playing in the mixer stand-in, read between frames.
        Field f = PMAudioAPI.class.getDeclaredField("playing");
        // The field is private; this is the live list, read later under the class lock.
        f.setAccessible(true);
        soundList = (List<long[]>) f.get(null);
        // Set before GameHost.start so players made during the activity's set-up are caught too.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        String script = System.getProperty("script");
        // Without -Dscript the session just runs 300 frames.
        List<String> lines = script == null ? Collections.singletonList("wait 300") : Files.readAllLines(Paths.get(script));
        if (System.getProperty("qualifiers") != null) {
            // Must come before GameHost.start so the activity is built with these qualifiers.
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        GameHost host = GameHost.start();
        host.onFrame = () -> report(host);
        for (String line : lines) {
            // A blank or comment-only line leaves {""}, giving no arguments and the key "/0",
            // which does nothing.
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            int[] a;
            try {
                // Any non-numeric argument makes a null, which dispatches as "?" to the default
                // case; "tap 10 x" is skipped.
                a = Arrays.stream(w).skip(1).mapToInt(Integer::parseInt).toArray();
            } catch (NumberFormatException e) {
                a = null;
            }
            if (!w[0].isEmpty()) {
                System.out.println("> " + line);
            }
            // "tap 400 240" becomes "tap/2"; "wait" with no count becomes "wait/0" and is reported
            // unknown.
            switch (a == null ? "?" : w[0] + "/" + a.length) {
                case "/0":
                    break;
                case "wait/1":
                    host.frames(a[0]);
                    break;
                case "tap/2":
                    host.tap(a[0], a[1]);
                    break;
                case "key/1":
                    host.key(a[0]);
                    break;
                case "back/0":
                    // Sent through the activity, not the surface, so the activity's own key
                    // handling runs.
                    host.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    host.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    host.frames(1);
                    break;
                case "pause/0":
                    // Pause and resume draw no frames; a following wait shows their effect.
                    ShadowInstrumentation.getInstrumentation().callActivityOnPause(host.activity());
                    break;
                case "resume/0":
                    ShadowInstrumentation.getInstrumentation().callActivityOnResume(host.activity());
                    break;
                default:
                    System.out.println("unknown command, skipped: " + line);
            }
            // Stops the script once the game has closed its activity.
            if (host.activity().isFinishing()) {
                System.out.println("the activity has finished");
                break;
            }
        }
        String shot = System.getProperty("shot");
        if (shot != null) {
            File file = new File(shot);
            // getAbsoluteFile gives a bare file name a parent directory to create.
            file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(PMGraphics.getImage(), "png", file);
            System.out.println("last frame: " + file);
        }
    }

    /** Prints what changed in the last frame. */
    private void report(GameHost host) {
        if (host.state() != state) {
            System.out.println("state " + state + " -> " + host.state());
            state = host.state();
        }
        for (ShadowMediaPlayer p : players) {
            // A player no longer STARTED prints its lowercased state, like "music paused", only if
            // it was playing before.
            if (p.getState() != ShadowMediaPlayer.State.STARTED) {
                if (playing.remove(p)) {
                    System.out.println("music " + p.getState().name().toLowerCase());
                }
            } else if (playing.add(p)) {
                // A started player whose source matches none of the game's music is tracked but
                // prints nothing.
                for (String name : GameHost.MUSIC) {
                    if (GameHost.music(name).equals(p.getDataSource())) {
                        System.out.println("music " + name);
                    }
                }
            }
        }
        // PMAudioAPI's static synchronized methods hold this same lock, so the list cannot change
        // mid-loop.
        synchronized (PMAudioAPI.class) {
            for (long[] sound : soundList) {
                // Each entry is {handle, sound id, end time}; the sound id is what gets printed.
                if (sounds.add(sound[0])) {
                    System.out.println("sound " + sound[1]);
                }
            }
        }
    }
}
