package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.core.timing.EngineBootstrap;
import com.soldefen.hugoretromania.android.all.PMGameActivity;
import game.view.GameSurface;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device the game runs on under Robolectric: it builds the activity, stands in for the GL
 * thread (a GL10 made by Proxy, the renderer callbacks called in turn) and for the touch screen
 * and keys. Call from a Robolectric test.
 */
public final class GameHost {
    /** Raw resources of the music: MusicPlayer's Title.mp3 and Music01.mp3 as Audio.load names them. */
    static final String[] MUSIC = {"title", "music01"};
    /** Length of one frame in ms, on both the looper's clock and the wall clock. */
    static final int FRAME_MS = 16;

    /** Called after every frame, or null. */
    public Runnable onFrame;
    private final PMGameActivity activity;
    private final GameSurface surface;
    private final GL10 gl = gl();

    private GameHost(PMGameActivity a) {
        activity = a;
        surface = (GameSurface) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Builds the activity with the music registered and calls the surface's GL set-up once. */
    public static GameHost start() {
        for (String name : MUSIC) {
            ShadowMediaPlayer.addMediaInfo(music(name), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        GameHost h = new GameHost(Robolectric.buildActivity(PMGameActivity.class).setup().get());
        h.surface.onSurfaceCreated(h.gl, null);
        h.surface.onSurfaceChanged(h.gl, 800, 480);
        return h;
    }

    /** The source of the game's music of this name. */
    static DataSource music(String name) {
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/" + name);
    }

    /** Draws n frames, running the main looper's due work after each, one frame apart in time. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            long end = System.currentTimeMillis() + FRAME_MS;
            surface.onDrawFrame(gl);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            if (onFrame != null) {
                onFrame.run();
            }
            long left = end - System.currentTimeMillis();
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Touches (x, y) of the 800x480 screen for a few frames. */
    public void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        surface.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(3);
        surface.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    /** Presses and releases a key on the surface. */
    public void key(int code) {
        surface.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        surface.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(1);
    }

    /** The state of the game's state machine. */
    public int state() {
        return EngineBootstrap.currentState;
    }

    public GameSurface surface() {
        return surface;
    }

    public PMGameActivity activity() {
        return activity;
    }

    /** A GL10 that names textures in turn, names a renderer with no quirks and reports no error. */
    private static GL10 gl() {
        int[] next = {1};
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, args) -> {
            switch (m.getName()) {
                case "glGenTextures":
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        names[(Integer) args[2] + i] = next[0]++;
                    }
                    return null;
                case "glGetString":
                    return "host";
                case "glGetError":
                    return 0;
                default:
                    return null;
            }
        });
    }
}
