package app.view;

import android.view.MotionEvent;
import app.core.timing.EngineBootstrap;
import app.game.scene.FadeScreen;
import app.game.scene.GameFlow;
import app.game.scene.LevelScreen;
import app.game.scene.SceneController;
import dk.progressivemedia.android.PMOS;
import java.util.ArrayList;

/**
 * Touch input layer. Touches arrive on the UI thread and are queued; on the GL thread they go to
 * the current scene as 16.16 fractions of the 800x480 area (65536 spans it).
 */
public final class Background {
    /** Where the 800x480 area starts on the surface; set when the surface changes size. */
    public static int offsetX, offsetY;

    private static final int DOWN = 0, MOVE = 1, UP = 2;
    private static final ArrayList<int[]> queue = new ArrayList<int[]>();
    private static int layer = -1;
    private static int[] zone;

    /** Drops queued touches and turns delivery off; the offsets stay. */
    public static void load() {
        synchronized (queue) {
            queue.clear();
        }
        setLayer(-1, null);
    }

    /**
     * Turns delivery on (layer >= 0) for the zone {kind, x0, y0, x1, y1, ...} in 16.16 fractions,
     * or off (-1).
     */
    public static void setLayer(int layer, int[] zone) {
        Background.layer = layer;
        Background.zone = zone;
    }

    /** Queues each pointer of the event as {kind, pid, x, y}; runs on the UI thread. */
    public static void handleTouch(MotionEvent me) {
        boolean multi = PMOS.API_LEVEL >= 5;
        int action = multi ? me.getAction() & 0xff : me.getAction();
        int kind;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                kind = DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                kind = MOVE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                kind = UP;
                break;
            default:
                return;
        }
        // A move or a cancel concerns every pointer, the others only the one the action names.
        boolean all = multi && (kind == MOVE || action == MotionEvent.ACTION_CANCEL);
        int count = all ? me.getPointerCount() : 1;
        for (int i = 0; i < count; i++) {
            int p = all ? i : multi ? (me.getAction() & 0xff00) >> 8 : 0;
            int x = (int) (multi ? me.getX(p) : me.getX());
            int y = (int) (multi ? me.getY(p) : me.getY());
            int[] e = {kind, multi ? me.getPointerId(p) : 0, (x - offsetX) * 65536 / 800,
                    (y - offsetY) * 65536 / 480};
            synchronized (queue) {
                queue.add(e);
            }
        }
    }

    /**
     * Hands the queued touches to the scene of EngineBootstrap.currentState; runs on the GL thread.
     * Presses outside the zone are dropped.
     */
    public static void update() {
        int[][] events;
        synchronized (queue) {
            events = queue.toArray(new int[queue.size()][]);
            queue.clear();
        }
        for (int[] e : events) {
            int kind = e[0], pid = e[1], x = e[2], y = e[3];
            if (layer < 0 || kind == DOWN && (x < zone[1] || y < zone[2] || x > zone[3] || y > zone[4])) {
                continue;
            }
            switch (EngineBootstrap.currentState) {
                case 0:
                    if (kind == DOWN) LevelScreen.onTouchDown(x, y, pid);
                    else if (kind == MOVE) LevelScreen.onTouchMove(x, y, pid);
                    else LevelScreen.onTouchUp(x, y, pid);
                    break;
                case 1:
                    if (kind == DOWN) SceneController.pointerPressed(x, y, pid);
                    else if (kind == MOVE) SceneController.pointerDragged(x, y, pid);
                    else SceneController.pointerReleased(x, y, pid);
                    break;
                case 2:
                    if (kind == DOWN) FadeScreen.onTouchDown(pid);
                    break;
                case 3:
                    if (kind == DOWN) GameFlow.onTouchDown(x, y, pid);
                    else if (kind == MOVE) GameFlow.onTouchMove(x, y, pid);
                    else GameFlow.onTouchUp(x, y, pid);
                    break;
            }
        }
    }
}
