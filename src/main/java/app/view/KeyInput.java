package app.view;

import android.view.KeyEvent;

/**
 * Key input. A key that goes down on the UI thread is latched and reads as pressed for one game
 * frame.
 */
public final class KeyInput {
    private static volatile boolean pending;
    private static boolean pressed;

    /**
     * Latches a fresh press (not a repeat). Returns false for the back and volume keys, so the
     * system handles them, and true for the rest.
     */
    public static boolean handleKeyDown(KeyEvent e) {
        if (e.getRepeatCount() == 0) {
            synchronized (KeyInput.class) {
                pending = true;
            }
        }
        return isGameKey(e.getKeyCode());
    }

    public static boolean handleKeyUp(KeyEvent e) {
        return isGameKey(e.getKeyCode());
    }

    private static boolean isGameKey(int keyCode) {
        return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    /**
     * True during the frame after a key went down.
     */
    public static boolean isAnyPressed() {
        return pressed;
    }

    /**
     * Called once a frame: takes over the latched press and clears the latch.
     */
    public static synchronized void update() {
        pressed = pending;
        pending = false;
    }
}
