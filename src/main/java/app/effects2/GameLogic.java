/*
 * Runs one game session. The constructor builds the spawn table, viewport, player and track,
 * queues twelve opening tile events and fetches the leaderboard once the social layer is ready.
 * Each update call advances a fixed 20 ms: it moves the player and track, scrolls the viewport
 * phase, decays camera shake, slides the rank banner and, whenever the phase wraps, feeds the
 * track a new tile, scores the row and steps the speed from a data table. handleEvent turns event
 * codes into point awards or crashes. handleInput and handleAction take player input, and render
 * draws the track, the score and the banner.
 */
package app.effects2;

import app.game.main.engine.data.DataReader;
import app.game.main.engine.graphics.Canvas;
import app.game.main.engine.graphics.Font;
import app.util.LcgRandom;
import app.util.TrigTables;
import app.game.main.play.social.Achievements;
import app.social.flow.Joypad;
import app.social.flow.ScoreBoard;
import app.social.flow.SocialFlow;
import app.network.social.ReportScoreAction;

public final class GameLogic {
    private ScoreBoard scoreTable;
    /**
     * This is the highest leaderboard index whose score still exceeds the current score, or -1
     * when no entry does. update recomputes it every step.
     */
    private int rankIndex;
    /**
     * This is the rank the banner text currently reflects. It only catches up with rankIndex after
     * bannerSlide has been run down to 0.
     */
    private int shownRank;
    /**
     * Ranges from 0 to 65536 and moves 2000 per update step in either direction.
     */
    private int bannerSlide;
    private String scoreDisplay;
    /**
     * Crash kind from 0 to 7, written by handleEvent and read through getPlayerState.
     */
    private int playerState;
    private boolean isPlaying;
    private boolean alive;
    /**
     * shakeTimer and shakeFrames drive the pulse run while alive is set. shakeStrength drives the
     * random jitter while isPlaying is set.
     */
    private int shakeTimer;
    private int shakeFrames;
    private int shakeStrength;
    private int shakeX;
    private int shakeY;
    private int offsetX;
    private int targetOffsetX;
    private SpawnTable tileset;
    private Viewport viewport;
    private Player player;
    private Track track;
    private int score;
    /**
     * Holds pairs of speed increment and row count read from data. speedIndex points at the
     * current pair.
     */
    private int[] speedTable;
    private int speedIndex;
    private int speedCountdown;
    private int speed;
    private int maxSpeed;

    public GameLogic() {
        GameConfig.init();
        this.tileset = new SpawnTable();
        this.viewport = new Viewport();
        this.player = new Player();
        this.track = new Track(this.player);
        this.score = 0;
        this.speedTable = DataReader.readIntArray();
        this.speedIndex = 0;
        this.speedCountdown = 0;
        this.speed = 75;
        this.maxSpeed = 175;

        // The first six queued tile events are fixed at 1, and the next six come from the spawn
        // table.
        for(int i = 0; i < 12; ++i) {
            if(i < 6) {
                this.track.addTileEvent(1);
            } else {
                this.track.addTileEvent(this.tileset.nextValue());
            }
        }

        this.loadScoreTable();
    }

    /**
     * Resets jitter to full strength. With full set, it also starts a run of 15 track pulses that
     * update spaces 30 ms apart.
     */
    private void startShake(boolean full) {
        this.shakeStrength = 65536;
        this.isPlaying = true;
        if(full) {
            this.alive = true;
            this.shakeTimer = 0;
            this.shakeFrames = 15;
        }

    }

    /**
     * Each threshold check fires only on the step that crosses it, so each unlock is attempted
     * once however large points is. Crossing any multiple of 5000, for example 4990 + 50 = 5040,
     * also calls Joypad.readButton(15) and starts a full shake with pulses.
     */
    private void updateScore(int points) {
        int oldScore = this.score;
        this.score += points;
        if(oldScore < 50000 && this.score >= 50000) {
            Achievements.unlock(18);
        }

        if(oldScore < 100000 && this.score >= 100000) {
            Achievements.unlock(19);
        }

        if(oldScore < 250000 && this.score >= 250000) {
            Achievements.unlock(20);
        }

        if(oldScore / 5000 != this.score / 5000) {
            Joypad.readButton(15);
            this.startShake(true);
        }

    }

    /**
     * Does nothing until SocialFlow is ready, so update retries it every step while scoreTable is
     * null. shownRank starts at -1, so the first rank found counts as a change and builds the
     * banner text.
     */
    private void loadScoreTable() {
        if(SocialFlow.isReady()) {
            this.scoreTable = SocialFlow.getScoreBoard(false);
            this.rankIndex = this.scoreTable.size() - 1;
            this.shownRank = -1;
            this.bannerSlide = 0;
        }
    }

    public final void resetPlayer() {
        this.player.rewindAll();
    }

    /** Advances the game by one fixed 20 ms step. */
    public final void update(int deltaTime) {
        if(this.scoreTable == null) {
            this.loadScoreTable();
        }

        if(this.scoreTable != null) {
            this.rankIndex = -1;

            // Scans from the last entry toward the first, so the first hit is the highest index
            // still beating the score.
            for(int index = this.scoreTable.size() - 1; index >= 0; --index) {
                if(this.score < this.scoreTable.getScore(index)) {
                    this.rankIndex = index;
                    break;
                }
            }

            // On a rank change the banner first runs down to 0. Only then is the new rank adopted
            // and its text rebuilt, after which the else branch runs it back up to 65536. The text
            // is rebuilt only for a rank of 0 or more.
            if(this.rankIndex != this.shownRank) {
                this.bannerSlide -= 2000;
                if(this.bannerSlide <= 0) {
                    this.bannerSlide = 0;
                    // A smaller index means at least one entry was passed, and -1 means none
                    // remain above. Joypad.readButton(21) runs only when neither unlock call
                    // returns true.
                    if(this.rankIndex < this.shownRank) {
                        boolean unlocked = false | Achievements.unlock(21);
                        if(this.rankIndex == -1) {
                            unlocked |= Achievements.unlock(22);
                        }

                        if(!unlocked) {
                            Joypad.readButton(21);
                        }
                    }

                    this.shownRank = this.rankIndex;
                    if(this.shownRank >= 0) {
                        this.scoreDisplay = this.scoreTable.getPosition(this.shownRank) + ". " + this.scoreTable.getName(this.shownRank) + " " + ReportScoreAction.formatThousands(this.scoreTable.getScore(this.shownRank));
                    }
                }
            } else if(this.bannerSlide < 65536 && this.shownRank >= 0) {
                this.bannerSlide += 2000;
                if(this.bannerSlide > 65536) {
                    this.bannerSlide = 65536;
                }
            }
        }

        this.player.update(20);
        this.track.update(20, this);
        // The phase gains speed*20 per step. Reaching 65536 marks one row passed, and only the low
        // 16 bits are kept. At speed 75 that is 1500 per step, so a row passes about every 44
        // steps.
        int phase = this.viewport.getAngle() + this.speed * 20;
        boolean rowPassed = phase >= 65536;
        this.viewport.setAngle(phase & 0xffff);
        // Shake offsets decay to 57344/65536, or 7/8, each step before any new jitter is added.
        this.shakeX = (int) (this.shakeX * 57344L >> 16);
        this.shakeY = (int) (this.shakeY * 57344L >> 16);
        if(this.isPlaying) {
            // Jitter is a zero-centred random value scaled by ten times the strength. Strength
            // drops 2000 per step, so a full 65536 shake adds jitter for 33 steps.
            this.shakeX += (int) ((long) (LcgRandom.nextFraction() - 32768) * this.shakeStrength * 10L >> 16);
            this.shakeY += (int) ((long) (LcgRandom.nextFraction() - 32768) * this.shakeStrength * 10L >> 16);
            this.shakeStrength -= 2000;
            if(this.shakeStrength <= 0) {
                this.shakeStrength = 0;
                this.isPlaying = false;
            }
        }

        if(this.alive) {
            // Each 20 ms step drains the timer, and each refill adds 30, so pulses fall on a 30 ms
            // rhythm. track.pulse also runs on the refill that ends the sequence, giving 15 pulses
            // for shakeFrames 15.
            this.shakeTimer -= 20;
            if(this.shakeTimer <= 0) {
                this.shakeTimer += 30;
                --this.shakeFrames;
                if(this.shakeFrames <= 0) {
                    this.alive = false;
                }

                this.track.pulse();
            }
        }

        // Eases offsetX toward the target by 8/256 of the remaining gap per step. The jitter is
        // added only to what the viewport receives.
        this.offsetX += (this.targetOffsetX - this.offsetX) * 8 >> 8;
        this.viewport.setOffsetX(this.offsetX + this.shakeX);
        this.viewport.setOffsetY(this.shakeY);
        // A passed row queues the next tile before the track advances, then awards 50 points
        // unless the player has crashed.
        if(rowPassed) {
            this.track.addTileEvent(this.tileset.nextValue());
            this.track.advanceRow(this);
            if(!this.player.isFinished()) {
                this.updateScore(50);
            }

            // The countdown counts rows, and the current pair applies when it goes negative.
            // Starting from 0, the first row applies pair 0. A pair (10, 5) then adds 10 and waits
            // six rows before the next change, and speed is capped at maxSpeed.
            --this.speedCountdown;
            if(this.speedCountdown < 0) {
                int step = this.speedTable[this.speedIndex];
                int duration = this.speedTable[this.speedIndex + 1];
                // The index moves on only when the next pair's increment is non-negative.
                // Otherwise the current pair keeps being applied.
                if(this.speedTable[this.speedIndex + 2] >= 0) {
                    this.speedIndex += 2;
                }

                this.speedCountdown = duration;
                this.speed = step + this.speed;
                if(this.speed > this.maxSpeed) {
                    this.speed = this.maxSpeed;
                }
            }
        }

    }

    public final Viewport getViewport() {
        return this.viewport;
    }

    /**
     * Codes 1, 2, 10 and 13 award 750, 1250, 1000 or 2500 points and offer a slide with chance 0,
     * 0, 64 or 256. The other listed codes record a playerState value, crash the player and unlock
     * an achievement. Code 11 and unlisted codes do nothing.
     */
    public final void handleEvent(int event) {
        switch(event) {
            case 1:
                Joypad.readButton(25);
                this.updateScore(750);
                this.player.tryStartSlide(0);
                break;
            case 2:
                Joypad.readButton(25);
                this.updateScore(1250);
                this.player.tryStartSlide(0);
                break;
            case 3:
                this.playerState = 4;
                this.player.crash();
                Achievements.unlock(7);
                break;
            case 4:
                this.playerState = 3;
                this.player.crash();
                Achievements.unlock(9);
                break;
            case 5:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                this.playerState = 2;
                this.player.crash();
                Achievements.unlock(10);
                break;
            case 6:
                this.playerState = 1;
                this.player.crash();
                Achievements.unlock(11);
                break;
            case 7:
                this.playerState = 0;
                this.player.crash();
                Achievements.unlock(8);
                break;
            case 8:
            case 9:
                this.playerState = 5;
                this.player.crash();
                Achievements.unlock(12);
                break;
            case 10:
                Joypad.readButton(25);
                this.updateScore(1000);
                this.player.tryStartSlide(64);
                break;
            case 12:
                this.playerState = 6;
                this.player.crash();
                Achievements.unlock(15);
                break;
            case 13:
                Joypad.readButton(25);
                this.updateScore(2500);
                this.player.tryStartSlide(256);
                break;
            case 14:
            case 20:
                this.playerState = 7;
                this.player.crash();
                Joypad.readButton(2);
                Achievements.unlock(17);
                break;
            default:
                break;
        }

    }

    public final int getSpeed() {
        return this.speed;
    }

    /**
     * Only action 3 has an effect, a shake without pulses, and only while the player has not
     * crashed.
     */
    public final void handleAction(int action) {
        if(!this.player.isFinished()) {
            switch(action) {
                case 3:
                    this.startShake(false);
                    break;
                default:
                    break;
            }
        }

    }

    public final Player getPlayer() {
        return this.player;
    }

    public final void spawnSparks(int side) {
        if(this.player != null) {
            this.player.spawnSparks(side);
        }

    }

    public final int getPlayerState() {
        return this.playerState;
    }

    /**
     * Directions 0 and 1 move the target lane down or up by one, and direction 2 jumps. All three
     * need the player settled in its lane. The camera target becomes half the new lane's offset,
     * so lane 0 gives (-74 << 16) >> 1, which is -37 units.
     */
    public final void handleInput(int direction) {
        boolean inLane = this.player.alive();
        switch(direction) {
            case 0:
                if(inLane && this.player.setFrameIndex(this.player.getTargetLane() - 1)) {
                    this.targetOffsetX = GameConfig.laneOffset(this.player.getTargetLane()) >> 1;
                }
                break;
            case 1:
                if(inLane && this.player.setFrameIndex(this.player.getTargetLane() + 1)) {
                    this.targetOffsetX = GameConfig.laneOffset(this.player.getTargetLane()) >> 1;
                }
                break;
            case 2:
                if(inLane) {
                    this.player.jump();
                }
                break;
            default:
                break;
        }

    }

    public final int getScore() {
        return this.score;
    }

    /**
     * The score is drawn after the track so it sits on top. The banner is drawn only once both the
     * board and its text exist.
     */
    public final void render() {
        Font.setColor(9135662);
        Font.fill(0, 1280);
        this.track.render(this.viewport);
        Font.drawString(10, 0, "" + ReportScoreAction.formatThousands(this.score), 0);
        if(this.scoreTable != null && this.scoreDisplay != null) {
            // The rank banner slides in from the left as bannerSlide grows
            Font.drawString((-(65536 - TrigTables.cos(this.bannerSlide * 90 >> 16)) * 1280 >> 16) + 10, Canvas.rowY[0], this.scoreDisplay, 2);
        }

    }

    /**
     * Only restarts the shake and pulse run. Score, speed, track and player state are left
     * unchanged.
     */
    public final void restart() {
        this.startShake(true);
    }
}
