package app.scene;

import app.render.Canvas;
import app.social.facebook2.NetworkSignInTask;

/**
 * A class which implements a linear transition.
 */
public final class FadeTransition {

    // The transition state values.
    private static int progress;
    /**
     * progress runs from 0 to 65536, where 65536 means fully covered.
     */
    private static int direction;
    private static int holdFrames;
    private static int mode;
    private static int speed;
    private static boolean active;

    public static void resetFade() {

        // Reset transition state.
        progress = 0;
        mode = 0;
        active = false;

        // Configure the image bank.
        Canvas.set(194, 3);
    }

    /**
     * Updates the transition.
     * 
     * @param dt the elapsed frames.
     */
    public static void tick(int dt) {

        // If the transition is active...
        if (active) {

            // If the hold timer is active...
            if (holdFrames > 0) {
                // The hold countdown drops 20 per tick regardless of dt, so delay uses that unit.
                holdFrames -= 20;
            }
            else {

                // Update the display progress.
                switch (mode) {

                    // No fade effect.
                    case 0: {

                        // Stop transitions.
                        direction = 0;
                        // Mode 0 ends immediately once the hold has passed.
                        active = false;
                        break;
                    }

                    // Transition effects.
                    case 1:
                    case 2:
                    case 3: {
                        // Any other direction leaves progress unchanged and the transition active.
                        switch (direction) {

                            // Fade effect out.
                            case 1: {
                                // At speed 256 a full sweep takes 13 ticks, since 65536 / 5120 is
                                // 12.8.
                                progress -= (speed * 20);
                                if (progress <= 0) {
                                    active = false;
                                    progress = 0;
                                }
                                break;
                            }

                            // Fade effect in.
                            case 2: {
                                progress += (speed * 20);
                                if (progress >= 256 * 256) {
                                    active = false;
                                    progress = 256 * 256;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts a skinned linear transition.
     * 
     * @param mode the transition mode.
     * @param direction the transition type.
     * @param speed the transition speed.
     * @param delay the transition start delay.
     * @return always {@code false}.
     */
    public static boolean start(int mode, int direction, int speed, int delay) {

        // If the transition is not active...
        if (!active) {

            // Initialize transition state.
            FadeTransition.mode = mode;
            FadeTransition.direction = direction;
            FadeTransition.speed = speed;
            FadeTransition.holdFrames = delay;
            active = true;

            // Initialize animation progress.
            switch (FadeTransition.direction) {
                case 1: {
                    if (isComplete()) {
                        progress = 256 * 256;
                    }
                    break;
                }
                case 2: {
                    if (!isComplete()) {
                        progress = 0;
                    }
                    break;
                }
            }
        }
        // The result is always false, whether or not a transition started.
        return false;
    }

    /**
     * Gets the mode of the transition.
     * 
     * @return the mode of the transition.
     */
    public static int getMode() {
        return mode;
    }

    /**
     * Determines if the transition is active.
     * 
     * @return {@code true} if the transition is active, {@code false} otherwise.
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * Determines if the transition has completed.
     * 
     * @return {@code true} if the transition has completed, {@code false} otherwise.
     */
    public static boolean isComplete() {
        return progress == 256 * 256;
    }

    /**
     * Finalizes the transition.
     */
    public static void complete() {
        progress = 256 * 256;
    }

    /**
     * Draws the transition.
     */
    public static void render() {

        // If the animation has started...
        if (progress > 0) {

            // Draw the transition.
            switch (mode) {

                case 1: {
                    // Maps progress 0 to 65536 onto 0 to 255.
                    NetworkSignInTask.fillScreen((progress * 255) >> 16);
                    break;
                }

                case 2: {
                    NetworkSignInTask.setScale((progress * 255) >> 16);
                    break;
                }

                // Background overlay wipe effect.
                case 3: {

                    // Compute the scaling factor.
                    int scale = (int) (((256 * 256 - progress) * 131071L) >> 16) + 1;

                    // Draw the image centred on the screen with the given scale.
                    Canvas.drawScaled(196, 427, 240, false, 0, 255, scale);

                    // Get the dimensions of the sample.
                    int sampleW = (Canvas.get(196) * scale) >> 16;
                    int sampleH = (Canvas.getSize(196) * scale) >> 16;

                    // If the image is narrower than the screen,
                    // fill the left and right borders.
                    if (sampleW < (427 * 2)) {
                        // The screen is 854 × 480 with the image centred at (427, 240). The +1
                        // rounds odd gaps up so no seam column remains.
                        int centerSize = ((427 * 2) - sampleW + 1) >> 1;
                        int centerOrd = (240 * 2) - sampleH;
                        NetworkSignInTask.fillRect(0, (centerOrd >> 1), centerSize, sampleH);
                        // The right border starts at the image's right edge, (sampleW + 854) / 2.
                        NetworkSignInTask.fillRect(((sampleW + (427 * 2)) >> 1), (centerOrd >> 1), centerSize, sampleH);
                    }

                    // If the image is shorter than the screen,
                    // fill the top and bottom borders.
                    if (sampleH < (240 * 2)) {
                        int centerSize = ((240 * 2) - sampleH + 1) >> 1;
                        NetworkSignInTask.fillRect(0, 0, (427 * 2), centerSize);
                        NetworkSignInTask.fillRect(0, ((sampleH + (240 * 2)) >> 1), (427 * 2), centerSize);
                    }
                    break;
                }
            }
        }
    }
}
