package game.view;

import app.core.timing.EngineBootstrap;
import app.core.timing.FrameTimeTracker;
import app.graphics.texture.Canvas;
import app.graphics.texture.TextureManager;
import app.locale.SineTable;
import app.social.facebook.FacebookSession;
import app.social.facebook.ServiceLocator;
import app.social.facebook.Services;
import app.system.Audio;
import app.net.Network;
import app.view.Background;
import app.view.KeyInput;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dk.progressivemedia.android.PMActivity;
import dk.progressivemedia.android.PMGLSurface;
import dk.progressivemedia.android.PMOS;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// === GameSurface.java — Main GL surface implementation ===
//
// Implements the PMGLSurface callbacks: lifecycle, input events
// and the render loop.
//
// State machine:
//   Phase 0 → 1: Canvas clear, begin first frame
//   Phase 1 → 3: Load background, engine and sine table
//   Phase 3:     Normal operation (update loop)
//
// Input handling:
//   - Touch events forwarded to Background
//   - Key events forwarded to KeyInput
//
// Social integration:
//   - onActivityResult() is forwarded to the Facebook session

public final class GameSurface extends PMGLSurface
{
    private boolean paused;
    /**
     * Only 0, 1 and 3 are ever assigned; every check below tests phase > 1 or phase <= 1, so any
     * value above 1 means loading is done.
     */
    private int     phase = 0;

    // Constructor
    public GameSurface(Context c)
    {
        super(c);
        setEGLConfigChooser(true);
        setRenderer(this);

        // Detect API level and initialize network
        PMOS.determineAPI();
        // Paired with Network.shutdown() in onActivityDestroy.
        Network.init();
    }

    // === Accessors ===

    @Override
    public final boolean isPaused()
    {
        return paused;
    }

    @Override
    public final void setPaused(boolean p)
    {
        paused = p;
    }

    // === Lifecycle Callbacks ===

    // Called when the activity is being destroyed.
    // Releases the canvas and shuts down network.
    @Override
    public final void onActivityDestroy()
    {
        Canvas.deinit();
        Network.shutdown();
    }

    // Called when an activity result is received. Forwards it
    // to the Facebook session, if services exist.
    @Override
    public final void onActivityResult(int request, int result,
                           Intent data)
    {
        // Without services the activity result is dropped.
        Services svc = ServiceLocator.getServices();
        if (svc != null)
        {
            ((FacebookSession) svc.session).facebook.handleActivityResult(
                request, result, data);
        }
    }

    // === Render Loop ===

    // Per-frame callback from OpenGL.
    // Updates the canvas, background and current screen state,
    // then marks the frame clean.
    @Override
    public final void onDrawFrame(GL10 gl)
    {
        // Step 1: Set the clear colour to black (only when not paused)
        if (!paused)
        {
            // Runs before the phase switch, so it also runs on the two loading frames.
            Canvas.setBlack();
        }

        // Phases 0 and 1 last one frame each. Phase 1 jumps straight to 3, so the update loop
        // below already runs in the frame where loading finishes.
        switch (phase)
        {
            case 0:
                // First frame: clear and begin frame
                phase = 1;
                Canvas.clear();
                Canvas.beginFrame();
                break;

            case 1:
                // Second frame: load background, engine, and
                // trigonometric tables
                Background.load();
                EngineBootstrap.initialize();
                SineTable.init();
                phase = 3;
                break;
        }

        if (phase > 1)
        {
            // Within one frame, Background and engine updates repeat until
            // EngineBootstrap.update() returns true. While paused no update runs, but the frame is
            // still ended.
            boolean done = false;

            // Update until the engine reports done (skipped
            // while paused)
            while (!done && !paused)
            {
                Background.update();
                done = EngineBootstrap.update();

                // Check termination condition
                if (EngineBootstrap.initialState == -1
                    || EngineBootstrap.currentState == -1)
                {
                    // Either state being -1 ends the app. The break only leaves the loop, so
                    // clearDirty() still runs for this frame.
                    PMActivity.exit();
                    break;
                }
            }

            // Mark the frame clean (even when paused)
            Canvas.clearDirty();
        }
    }

    // === Surface Changed ===

    // Recalculates the offsets that center the 800×480 area.
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Update canvas offsets: center 800×480 game area in surface
        Background.offsetX = (width - 800) / 2;
        // Integer division halves the spare space. For example, 1280×720 gives offsets 240 and
        // 120. A surface smaller than 800×480 gives negative offsets, such as -160 for a width of
        // 480.
        Background.offsetY = (height - 480) / 2;

        // Detect high-density display
        DisplayMetrics dm = new DisplayMetrics();
        PMActivity.instance
            .getWindowManager()
            .getDefaultDisplay()
            .getMetrics(dm);
        // Only a density strictly above 1.0 counts as high resolution.
        boolean highRes = dm.density > 1.0F;

        // Resize canvas with new viewport parameters
        Canvas.setScreen(Background.offsetX,
                     Background.offsetY,
                     highRes);
    }

    // === Surface Created ===

    // Recreates renderable GL resources.
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Save GL reference for canvas initialization
        Canvas.setGlContext(gl);
        // Runs after the new GL handle has been stored.
        Canvas.initGraphics();

        // Handle surface recreation after loading has finished
        if (phase == 3)
        {
            // Only after loading has finished; before that, onDrawFrame starts the first frame
            // itself. A new GL context does not keep the texture objects of the old one, so all
            // textures are reloaded.
            Canvas.clear();
            Canvas.beginFrame();

            // Reload all textures into fresh GL objects
            TextureManager.reloadAll();
        }
    }

    // === Input Handling ===

    // Touch event. Forwards to Background.
    @Override
    public final boolean onTouchEvent(MotionEvent me)
    {
        // Touches during loading are dropped but still reported as consumed.
        if (phase > 1)
        {
            Background.handleTouch(me);

            // Throttle touch events below API level 5
            if (PMOS.API_LEVEL < 5)
            {
                try
                {
                    // Blocks the calling thread 10 ms per touch event on API levels below 5. An
                    // interrupt just ends the wait early.
                    Thread.sleep(10);
                }
                catch (InterruptedException ignored)
                {
                }
            }
        }
        return true;
    }

    // Hardware key press.
    // Consumes the search key. Forwards all other keys to KeyInput.
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true marks the key as handled, so keys pressed during loading get no default
        // handling.
        if (phase <= 1)
        {
            // Block input during loading
            return true;
        }

        // Search key: consume
        if (keyCode == 84)
        {
            return true;
        }

        // Forward to game input handler
        return KeyInput.handleKeyDown(event);
    }

    // Hardware key release. Search key suppressed.
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (phase <= 1)
        {
            return true;
        }
        // Same rules as onKeyDown, so key-down and key-up events reach KeyInput as matching pairs.
        if (keyCode == 84)
        {
            return true;
        }
        return KeyInput.handleKeyUp(event);
    }

    // === Activity Lifecycle ===

    // onPause: notifies the network lifecycle, pauses audio and
    // starts frame time sampling.
    @Override
    public final void onPause()
    {
        super.onPause();

        // Notify network lifecycle manager
        if (Network.lifecycle != null)
        {
            Network.lifecycle.pause();
        }

        // Pause audio playback
        Audio.pause();

        // Sampling covers the paused period; onResume stops it.
        FrameTimeTracker.startSampling();
    }

    // onResume: resumes audio, notifies the network lifecycle and
    // stops frame time sampling.
    @Override
    public final void onResume()
    {
        super.onResume();

        // Resume audio playback
        Audio.resume();

        // Notify network lifecycle manager
        if (Network.lifecycle != null)
        {
            Network.lifecycle.resume();
        }

        // Stopped only after audio and network have resumed.
        FrameTimeTracker.stopSampling();
    }
}
