package dk.progressivemedia.android;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

/**
 * The engine's GL view: it is its own renderer and takes touch and keys. The activity forwards
 * its lifecycle to the hooks below.
 */
public abstract class PMGLSurface extends GLSurfaceView implements GLSurfaceView.Renderer {
    public PMGLSurface(Context c) {
        super(c);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Whether the game is paused. */
    public abstract boolean isPaused();

    /** Pauses or resumes the game. */
    public abstract void setPaused(boolean p);

    /** Releases what the surface holds when the activity is destroyed. */
    public abstract void onActivityDestroy();

    /** Takes a result the activity received. */
    public abstract void onActivityResult(int request, int result, Intent data);
}
