/*
 * Models the runner. Its x eases toward the target lane's offset, its y falls under constant
 * gravity until clamped at GameConfig.maxHeight, and an integer state selects the Timeline that
 * plays. State 1 plays runAnim, 2 slideAnim, 3 jumpAnim and 4 landAnim, while 5 is set by crash.
 * jump, tryStartSlide and crash change state from outside, and update handles landing and the
 * return to state 1. It also owns a 32-slot spark ParticlePool that it advances and draws with
 * itself.
 */
package app.effects2;

import app.game.main.engine.audio.Saves;
import app.util.LcgRandom;
import app.timeline.Timeline;
import app.game.main.play.social.Achievements;
import app.social.flow.Joypad;

public final class Player {
    private Timeline currentAnim;
    private Timeline shadowAnim;
    /**
     * A lane change only sets targetLane. currentLane follows once x is close enough, and until
     * then alive is false.
     */
    private int currentLane;
    private int targetLane;
    /**
     * Handle returned by Joypad.readButton(11) when a slide starts, or -1. crash stops it through
     * Saves.
     */
    private int soundHandle;
    private int x;
    private int y;
    /**
     * Positive values move y toward maxHeight, and a jump sets this value negative.
     */
    private int velocityY;
    private int state;
    private Timeline runAnim;
    private Timeline slideAnim;
    private Timeline jumpAnim;
    private Timeline jumpShadow;
    private Timeline landAnim;
    private Timeline landShadow;
    private ParticlePool sparks;

    public Player() {
        this.currentLane = 1;
        this.targetLane = 1;
        this.soundHandle = -1;
        this.x = 0;
        this.y = GameConfig.maxHeight;
        this.velocityY = 0;
        this.state = 1;
        this.runAnim = Timeline.load((short)3692);
        this.slideAnim = Timeline.load((short)-3404);
        this.jumpAnim = Timeline.load((short)-25488);
        this.jumpShadow = Timeline.load((short)-21924);
        this.landAnim = Timeline.load((short)-4375);
        this.landShadow = Timeline.load((short)-29098);
        // All six timelines get dispatchReverse here, and rewindAll calls dispatchForward on the
        // same six.
        this.runAnim.dispatchReverse();
        this.slideAnim.dispatchReverse();
        this.jumpAnim.dispatchReverse();
        this.jumpShadow.dispatchReverse();
        this.landAnim.dispatchReverse();
        this.landShadow.dispatchReverse();
        this.setAnimation(this.runAnim, (Timeline)null);
        this.sparks = new ParticlePool(32);
    }

    /**
     * Does nothing when anim is already current, so repeated calls never restart it. Otherwise
     * both timelines seek to 0, and shadow may be null.
     */
    private void setAnimation(Timeline anim, Timeline shadow) {
        if(this.currentAnim != anim) {
            this.currentAnim = anim;
            this.currentAnim.seek(0);
            this.shadowAnim = shadow;
            if(this.shadowAnim != null) {
                this.shadowAnim.seek(0);
            }
        }

    }

    public final void rewindAll() {
        this.runAnim.dispatchForward();
        this.slideAnim.dispatchForward();
        this.jumpAnim.dispatchForward();
        this.jumpShadow.dispatchForward();
        this.landAnim.dispatchForward();
        this.landShadow.dispatchForward();
    }

    public final void render(Viewport vp) {
        // The viewport angle cancels inside scaleForDepth, leaving depth 32768, projected 94208
        // and a scale of 45590 before pixelScale is applied, so the player's size does not change
        // with scrolling.
        int scale = (int)((long)vp.scaleForDepth(vp.getAngle() + 131072 - 32768) * GameConfig.pixelScale >> 16);
        int playerX = vp.projectX(this.x, scale);
        int playerY = vp.projectY(this.y, scale);
        int groundY = vp.projectY(GameConfig.maxHeight, scale);
        int animScale = (int)(scale * 16384L >> 16);
        if(this.shadowAnim != null) {
            // The shadow shrinks as the player rises above the ground
            int shadowScale = (int)((this.y - GameConfig.maxHeight) * 850L >> 16) + 65536;
            if(shadowScale < 16384) {
                shadowScale = 16384;
            }

            int clampedScale = shadowScale > 65536 ? 65536 : shadowScale;
            this.shadowAnim.drawStretched(playerX, groundY, clampedScale, animScale);
        }

        this.currentAnim.drawScaled(playerX, playerY, animScale);
        this.sparks.drawAt(vp, scale, 255);
    }

    public final boolean setFrameIndex(int lane) {
        // Accepts only lanes 0..2, only while settled in the current lane and only in state 1 or
        // 2. The return value tells the caller whether to move the camera.
        if(this.alive() && (this.state == 1 || this.state == 2) && lane >= 0 && lane < 3) {
            this.targetLane = lane;
            return true;
        } else {
            return false;
        }
    }

    public final void crash() {
        this.state = 5;
        if(this.soundHandle >= 0) {
            Saves.stop(this.soundHandle);
            this.soundHandle = -1;
        }

    }

    public final void update(int deltaTime) {
        int laneSpread = GameConfig.laneOffsets[1] - GameConfig.laneOffsets[0];
        int laneDist = GameConfig.laneOffsets[this.targetLane] - this.x;
        // Closes 20/4096 of the gap per millisecond, so a 20 ms step covers 400/4096, about a
        // tenth of the remaining distance.
        this.x += (int)((long)deltaTime * laneDist * 20L >> 12);
        // Gravity adds 100 per millisecond. Reaching maxHeight zeroes the velocity, and only state
        // 3 turns into the landing state 4 there.
        this.velocityY += deltaTime * 100;
        this.y += this.velocityY * deltaTime;
        if(this.y > GameConfig.maxHeight) {
            this.y = GameConfig.maxHeight;
            this.velocityY = 0;
            if(this.state == 3) {
                this.state = 4;
                Joypad.readButton(29);
                this.setAnimation(this.landAnim, this.landShadow);
            }
        }

        // Half the lane spread is 37 units, so currentLane switches within that distance, which
        // makes alive true again.
        if(Math.abs(laneDist) < laneSpread >> 1) {
            this.currentLane = this.targetLane;
        }

        if(this.currentAnim != null) {
            // When the landing timeline finishes, state 2 resumes if a slide handle is still held,
            // and state 1 otherwise.
            if(this.currentAnim.isFinished() && this.state == 4) {
                if(this.soundHandle >= 0) {
                    this.state = 2;
                    this.setAnimation(this.slideAnim, (Timeline)null);
                } else {
                    this.setAnimation(this.runAnim, (Timeline)null);
                    this.state = 1;
                }
            }

            // A slide ends once the handle is -1 or Saves.isPlaying(11) reports false.
            if(this.state == 2 && (this.soundHandle == -1 || !Saves.isPlaying(11))) {
                this.soundHandle = -1;
                this.setAnimation(this.runAnim, (Timeline)null);
                this.state = 1;
            }

            this.currentAnim.advance(deltaTime);
        }

        if(this.shadowAnim != null) {
            this.shadowAnim.advance(deltaTime);
        }

        this.sparks.advance(deltaTime);
    }

    /**
     * Starts only from state 1 and only when LcgRandom.nextInt() is below chance. The handle is
     * kept so update can end the slide.
     */
    public final void tryStartSlide(int chance) {
        if(this.state == 1 && LcgRandom.nextInt() < chance) {
            this.state = 2;
            this.setAnimation(this.slideAnim, (Timeline)null);
            this.soundHandle = Joypad.readButton(11);
        }

    }

    public final boolean isFinished() {
        return this.state == 5;
    }

    public final int getTargetLane() {
        return this.targetLane;
    }

    public final void spawnSparks(int side) {
        // Side 1 places the three sparks 16 units toward positive x, and any other value toward
        // negative x, all 10 units up. Height 40000 shrinking by 40 per millisecond reaches zero
        // at 1000 ms, the same as their life.
        int sideOffset = side == 1 ? 1048576 : -1048576;

        for(int index = 0; index < 3; ++index) {
            this.sparks.spawn((LcgRandom.nextInt() & 1) + 15, 1000, this.x + sideOffset, this.y - 655360, (LcgRandom.nextFraction() - 32768) * 2100 >> 16, LcgRandom.nextFraction() * 2100 >> 16, 40000, -40, 65536, 0, LcgRandom.nextFraction(), LcgRandom.nextFraction() - 32768 >> 9);
        }

    }

    /**
     * Needs a settled lane and ground contact. Velocity -30000 with gravity 100 per millisecond
     * rises for 300 ms before falling.
     */
    public final boolean jump() {
        if(this.alive() && this.y >= GameConfig.maxHeight) {
            this.velocityY = -30000;
            this.state = 3;
            Achievements.unlock(0);
            Joypad.readButton(28);
            this.setAnimation(this.jumpAnim, this.jumpShadow);
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when no lane change is in progress. Lane changes and jumps depend on it.
     */
    public final boolean alive() {
        return this.currentLane == this.targetLane;
    }

    public final boolean isOnGround() {
        return this.y == GameConfig.maxHeight;
    }

    public final int getCurrentLane() {
        return this.currentLane;
    }
}
