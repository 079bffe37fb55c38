package dk.progressivemedia.android;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import game.view.GameSurface;

/**
 * The launcher activity: it shows the game's GL surface and forwards its lifecycle to it.
 * All game state is static, so the process ends when the activity is finished.
 */
public class PMActivity extends Activity {
    /** The running activity; set first in onCreate. */
    public static PMActivity instance;
    private static boolean exiting;
    private PMGLSurface surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        surface = new GameSurface(this);
        setContentView(surface);
    }

    @Override
    protected void onPause() {
        super.onPause();
        surface.setPaused(true);
        surface.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surface.onResume();
        surface.setPaused(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        surface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        surface.onActivityDestroy();
        super.onDestroy();
        if (isFinishing()) {
            System.exit(0);
        }
    }

    /**
     * Finishes the activity on the UI thread. The surface calls again once the game has shut down;
     * that call stops the game's updates.
     */
    public static void exit() {
        if (!exiting) {
            exiting = true;
            instance.runOnUiThread(new Runnable() {
                public void run() {
                    instance.finish();
                }
            });
        } else {
            instance.surface.setPaused(true);
        }
    }
}
