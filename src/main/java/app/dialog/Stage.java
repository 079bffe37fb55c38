/*
 * Builds and animates a score screen. startStage creates five text widgets and pushes a container
 * view. It shows the current score and the best score, and picks a rating message by comparing the
 * score with stored achievement stats. updateStage then runs a timed sequence: it emits bursts of
 * particles over the widgets in pairs, then over the centre message, switches each widget's state,
 * and keeps spawning ambient particles. drawStage lays the widgets out on each call and
 * renderFrame draws the particles over the container; all state is static, so startStage must run
 * before updateStage, drawStage or resetStage.
 */
package app.dialog;

import app.social.facebook.SubmitScoreTask;
import app.locale.RandomSource;
import app.locale.StringTable;
import app.game.Particle;
import app.sound.Achievements;
import app.sound.SfxPlayer;
import app.game.widget.ListContainer;
import app.game.widget.UiWidget;

public final class Stage {
    private static UiWidget topSprite;
    private static UiWidget leftSprite;
    private static UiWidget bottomSprite;
    private static UiWidget rightSprite;
    private static UiWidget centerSprite;
    private static Particle particles;
    private static ListContainer background;
    /**
     * Phase to come back to. setPhase copies the outgoing spawnCounter here so that the wait phase
     * 5 can continue with the next phase.
     */
    private static int phaseIndex;
    /**
     * Current phase of updateStage's switch; only setPhase and resetStage change it, and phase 4
     * or any value without a case does nothing.
     */
    private static int spawnCounter;
    /**
     * Countdown for ambient particles. Each update subtracts 20 and each spawn adds 200 back, so
     * one particle is added every ten calls.
     */
    private static int spawnTimer;
    private static int score;
    /**
     * Countdown in the same units, read by phases 0 and 5.
     */
    private static int timeLeft;

    /**
     * score should be set through setScore first, because it feeds both labels and the choice of
     * message.
     */
    public static void startStage() {
        background = new ListContainer(9, 80, 68, 0x27f, 0x157, 0, 0, 0);

        topSprite = new UiWidget(-1, 5, -1, 0);
        topSprite.setFontIndex(0);
        topSprite.setTextWithFont("foo");

        leftSprite = new UiWidget(-1, 5, -1, 0);
        leftSprite.setFontIndex(1);
        leftSprite.setTextWithFont(StringTable.getString(67));

        bottomSprite = new UiWidget(-1, 5, -1, 0);
        bottomSprite.setFontIndex(0);
        bottomSprite.setTextWithFont("foo");

        rightSprite = new UiWidget(-1, 5, -1, 0);
        rightSprite.setFontIndex(1);
        rightSprite.setTextWithFont(StringTable.getString(87));

        centerSprite = new UiWidget(-1, 5, -1, 0);
        centerSprite.setFontIndex(1);
        centerSprite.setTextWithFont("foo");

        Screen.pushView(background);

        particles = new Particle(0x100);
        // Ground level is the container height, shifted left by 16 and then scaled by toFixed.
        particles.setGroundY(toFixed(background.getHeight() << 16));
        topSprite.setTextWithFont(" " + SubmitScoreTask.formatNumber(score));
        ListContainer.placeItem(topSprite, background.getWidth() >> 1, topSprite.getOriginY(), 1);

        // Read before commitPending, so the message compares the score with stats from earlier
        // runs only, not with the value being committed.
        int localLowest = Achievements.getLowest();
        int localHighest = Achievements.getHighest();

        Achievements.commitPending();

        int highLocalScore;
        // The best score shown is the larger of the stored highest and the current score; highest
        // 3000 and score 4500 show 4500.
        if (localHighest > score) {
            highLocalScore = localHighest;
        } else {
            highLocalScore = score;
        }
        bottomSprite.setTextWithFont(" " + SubmitScoreTask.formatNumber(highLocalScore));
        ListContainer.placeItem(bottomSprite, background.getWidth() >> 1, bottomSprite.getOriginY(), 1);

        boolean randomMessage;
        int pickedMessageIndex;
        // A stored highest of 0 means there is no history, so fixed bands decide: 120000 gives 0,
        // 60000 gives 1, 20000 gives 2 and 5000 gives 3.
        if (localHighest == 0) {
            pickedMessageIndex = 3;
            pickedMessageIndex = (score >= 10000) ? 2 : pickedMessageIndex;
            pickedMessageIndex = (score >= 50000) ? 1 : pickedMessageIndex;
            pickedMessageIndex = (score >= 100000) ? 0 : pickedMessageIndex;
            randomMessage = true;
        } else if (score < localLowest) {
            pickedMessageIndex = 3;
            randomMessage = false;
        } else if (score > localHighest) {
            pickedMessageIndex = 0;
            randomMessage = false;
        } else {
            // Addition binds before the shift, so this compares the score with the midpoint
            // (lowest + highest) >> 1. Lowest 1000 and highest 3000 give 2000, so a score of 2500
            // picks 1.
            pickedMessageIndex = (score > localLowest + localHighest >> 1) ? 1 : 2;
            randomMessage = false;
        }

        // Maps the rating index to a base string id: 0 to 80, 1 to 76, 3 to 68, and 2 keeps the
        // default 72.
        int chosenStringId = 72;
        switch (pickedMessageIndex) {
            case 0:
                chosenStringId = 80;
                break;
            case 1:
                chosenStringId = 76;
                break;
            case 3:
                chosenStringId = 68;
                break;
        }
        // with earlier scores one of four variants of the message is picked at random
        int messageId = randomMessage ? chosenStringId : chosenStringId + (RandomSource.nextShort() & 0x3);
        centerSprite.setTextWithFont(StringTable.getString(messageId));

        // Resets the timers and widget states so that updateStage starts again from phase 0.
        resetStage();
    }

    /**
     * Acts only while the current screen type is 8, and each call advances every countdown by a
     * fixed 20.
     */
    public static void updateStage(int delta) {
        if (Screen.getCurrentType() != 8) {
            return;
        }

        timeLeft -= 20;

        // With the initial 500, phase 0 waits 25 calls and phase 1 bursts the left and top
        // widgets. Phase 5 waits 1000 (50 calls) and moves to 2, which bursts right and bottom,
        // then waits again. Phase 3 bursts the centre widget and parks in phase 4.
        switch (spawnCounter) {
            case 0:
                if (timeLeft <= 0) {
                    setPhase(1);
                }
                break;
            case 1:
                explodeSprite(leftSprite, 0x40);
                explodeSprite(topSprite, 0x40);
                SfxPlayer.findSound(3);

                leftSprite.setState(1);
                topSprite.setState(1);
                // Phase 5 counts this down, then continues at phaseIndex + 1.
                timeLeft = 1000;
                setPhase(5);
                break;
            case 2:
                explodeSprite(rightSprite, 0x40);
                explodeSprite(bottomSprite, 0x40);
                SfxPlayer.findSound(3);

                rightSprite.setState(1);
                bottomSprite.setState(1);
                timeLeft = 1000;
                setPhase(5);
                break;
            case 3:
                explodeSprite(centerSprite, 0x80);
                SfxPlayer.findSound(3);

                centerSprite.setState(1);
                setPhase(4);
                break;
            case 5:
                if (timeLeft <= 0) {
                    // phaseIndex holds the phase that entered the wait, for example 1, so this
                    // moves on to 2.
                    setPhase(phaseIndex + 1);
                }
                break;
        }

        // The first call starts from 0, so a particle spawns at once and the timer becomes 180.
        spawnTimer -= 20;
        if (spawnTimer <= 0) {
            spawnTimer += 200;
            // The type is 11 to 14, taken from the low two random bits. The position scales the
            // container size by a random word and then applies toFixed.
            particles.addParticle((RandomSource.nextShort() & 0x3) + 0xb, 1000,
                    toFixed(background.getWidth() * RandomSource.nextWord()),
                    toFixed(background.getHeight() * RandomSource.nextWord()), 0, 0, 65536, -112, 65536, 64,
                    RandomSource.nextWord(), RandomSource.nextWord() - 32768 >> 9);
        }

        // Particles advance by the same fixed step as the timers.
        particles.update(20);
    }

    /**
     * Adds particleCount particles scattered around the widget's origin, spread in proportion to
     * its width and height, each with random velocity and spin values.
     */
    private static void explodeSprite(UiWidget sprite, int particleCount) {
        // Same scaling as toFixed(origin << 16), but done in 64-bit so the shift cannot overflow
        // an int.
        int midX = (int) (((long) sprite.getOriginX() << 32) / 52428);
        int midY = (int) (((long) sprite.getOriginY() << 32) / 52428);
        for (int i = 0; i < particleCount; i++) {
            int frame = (int) (((long) ((RandomSource.nextWord() - 32768) * sprite.getWidth()) << 16) / 52428);
            int randXIndex = frame + midX;
            frame = (int) (((long) ((RandomSource.nextWord() - 32768) * sprite.getHeight()) << 16) / 52428);
            int randYIndex = frame + midY;
            // Multiplying by 256 and shifting right by 8 cancel out, so velX is nextWord() -
            // 32768; 40000 gives 7232.
            int velX = (RandomSource.nextWord() - 32768) * 256 >> 8;
            // The unary minus applies before the shift, so velY is -nextWord(); 1000 gives -1000.
            int velY = -(RandomSource.nextWord() * 256) >> 8;
            particles.addParticle(6, 2500, randXIndex, randYIndex, velX, velY, 65536, -48, 65536, 320,
                    RandomSource.nextWord(),
                    RandomSource.nextWord() - 32768 >> 9);
        }
    }

    /**
     * Rebuilds the layout on every call: it clears the container, re-adds every widget and creates
     * the four decorative widgets anew.
     */
    public static void drawStage() {
        background.clearItems();

        int centerX = background.getWidth();
        int height = background.getHeight();
        int rowHeight = topSprite.getHeight();
        background.addItem(topSprite, centerX >> 1, (rowHeight >> 1) + 0, 1);
        background.addItem(leftSprite, centerX >> 1, (rowHeight >> 1) + 0, 3);

        // rowHeight * 256 >> 8 equals rowHeight, so the second pair sits one row below the first.
        // Top and left share a position and differ only in the anchor value, and so do bottom and
        // right.
        int centerY = (rowHeight * 256 >> 8) + 0;
        background.addItem(bottomSprite, centerX >> 1, (rowHeight >> 1) + centerY, 1);
        background.addItem(rightSprite, centerX >> 1, (rowHeight >> 1) + centerY, 3);

        centerY = (rowHeight * 256 >> 8) + centerY;
        background.addItem(centerSprite, centerX >> 1, centerY, 16);

        // Each following item goes 1.25 times the previous item's height lower; a centre widget 40
        // high moves the next one down by 50.
        centerY += centerSprite.getHeight() * 320 >> 8;
        UiWidget separator = new UiWidget(3, 4, 186, 1);
        background.addItem(separator, centerX >> 1, centerY, 16);

        centerY += separator.getHeight() * 320 >> 8;
        UiWidget arrowLeft = new UiWidget(4, 1, 16, 1);
        background.addItem(arrowLeft, centerX >> 1, centerY, 16);

        UiWidget diamond = new UiWidget(12, 1, 17, 1);
        diamond.setTint(1);
        // These two sit 4 units in from the bottom corners, the left one at x = 4 and the right
        // one at width - 4.
        background.addItem(diamond, 4, height - 4, 49);

        UiWidget lifeIcon = new UiWidget(13, 1, 15, 1);
        lifeIcon.setTint(2);
        background.addItem(lifeIcon, centerX - 4, height - 4, 51);
    }

    public static int getScore() {
        return score;
    }

    public static void setScore(int newScore) {
        score = newScore;
    }

    /**
     * background stays set, and renderFrame still checks for particles. updateStage, drawStage and
     * resetStage need startStage to run again before use.
     */
    public static void releaseResources() {
        particles = null;
        topSprite = null;
        leftSprite = null;
        rightSprite = null;
        bottomSprite = null;
        centerSprite = null;
    }

    /**
     * Remembers the outgoing phase so that phase 5 knows where to continue.
     */
    private static void setPhase(int newPhase) {
        phaseIndex = spawnCounter;
        spawnCounter = newPhase;
    }

    /**
     * Scales by 65536 / 52428 with truncation: 1 gives 1 and 100 gives 125.
     */
    private static int toFixed(int value) {
        return (int) (((long) value << 16) / 52428);
    }

    /**
     * The opening wait of 500 lasts 25 calls. Only the left, right and centre widgets are set back
     * to state 0; top and bottom keep their state.
     */
    public static void resetStage() {
        spawnCounter = 0;
        spawnTimer = 0;
        phaseIndex = 0;
        timeLeft = 500;
        leftSprite.setState(0);
        rightSprite.setState(0);
        centerSprite.setState(0);
    }

    /**
     * Draws only while both the container and the particle system exist, offset to the container's
     * position.
     */
    public static void renderFrame() {
        if (background != null && particles != null) {
            particles.drawAt(background.getX(), background.getY());
        }
    }
}
