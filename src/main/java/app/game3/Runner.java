/*
 * Models a lane-switching runner with simple jump physics, animated sprite layers and a small
 * particle pool. update() eases the horizontal offset toward the target lane and applies gravity
 * to height, with maxHeight as the resting floor. It also moves the state machine (1 idle, 2
 * flying while effect 11 plays, 3 launched, 4 landing, 5 stopped) between sprite pairs through
 * setLayers(). setTargetLane(), launch() and maybeStart() feed it input, and render() projects the
 * current offset and height through the Camera.
 */
package app.game3;

import app.audio.Effects;
import app.locale2.Random;
import app.ui.scroll.AchievementTracker;
import app.ui.scroll.KeyBindings;
import app.ui.timeline.Sequencer;

public final class Runner {
    private int currentLane;
    private int targetLane;
    private int soundHandle;
    private int offset;
    private int height;
    private int velocity;
    private int state;
    private Sequencer idleSprite;
    private Sequencer flySprite;
    private Sequencer landSprite;
    private Sequencer boostSprite;
    private Sequencer fallSprite;
    private Sequencer reboundSprite;
    private Sequencer primaryLayer;
    private Sequencer secondaryLayer;
    private ParticlePool particles;

    public Runner() {
        this.currentLane = 1;
        this.targetLane = 1;
        this.soundHandle = -1;
        this.offset = 0;
        this.height = Settings.maxHeight;
        this.velocity = 0;
        this.state = 1;
        this.idleSprite = Sequencer.load((short) 3692);
        this.flySprite = Sequencer.load((short) -3404);
        this.landSprite = Sequencer.load((short) -25488);
        this.boostSprite = Sequencer.load((short) -21924);
        this.fallSprite = Sequencer.load((short) -4375);
        this.reboundSprite = Sequencer.load((short) -29098);
        this.idleSprite.stop();
        this.flySprite.stop();
        this.landSprite.stop();
        this.boostSprite.stop();
        this.fallSprite.stop();
        this.reboundSprite.stop();
        setLayers(this.idleSprite, null);
        this.particles = new ParticlePool(32);
    }

    private void setLayers(Sequencer primary, Sequencer secondary) {
        // Reselecting the current primary sequencer is a no-op, so an animation already playing is
        // not rewound and the secondary layer is left as it was.
        if (this.primaryLayer == primary) {
            return;
        }
        this.primaryLayer = primary;
        this.primaryLayer.seek(0);
        this.secondaryLayer = secondary;
        Sequencer layer = this.secondaryLayer;
        if (layer != null) {
            layer.seek(0);
        }
    }

    public final void stopAnimations() {
        this.idleSprite.start();
        this.flySprite.start();
        this.landSprite.start();
        this.boostSprite.start();
        this.fallSprite.start();
        this.reboundSprite.start();
    }

    public final void render(Camera camera) {
        // Depth uses the camera's z shifted by 98,304 and is scaled by Settings.speed; sprites are
        // then scaled to a quarter of that depth (16384 >> 16).
        int camZ = camera.getZ() + 131072 - 32768;
        int depth = camera.depthScale(camZ);
        int depth2 = (int)((depth * (long)Settings.speed) >> 16);
        int drawX = camera.projectX(this.offset, depth2);
        int drawY = camera.projectY(this.height, depth2);
        int depthDenom = camera.projectY(Settings.maxHeight, depth2);
        int scaleDown = (int)((depth2 * 16384L) >> 16);
        if (this.secondaryLayer != null) {
            // The secondary layer is drawn at the projected rest height and shrinks as height
            // moves below maxHeight: 3,276,800 below gives lift -42,500 and scale 23,036, clamped
            // to a quarter through full size.
            int lift = (int)(((this.height - Settings.maxHeight) * 850L) >> 16);
            int scale1 = 65536 + lift;
            if (scale1 < 16384) scale1 = 16384;
            if (scale1 > 65536) scale1 = 65536;
            this.secondaryLayer.scaleAllXY(drawX, depthDenom, scale1, scaleDown);
        }
        this.primaryLayer.scaleAll(drawX, drawY, scaleDown);
        this.particles.drawProjected(camera, depth2, 255);
    }

    public final boolean setTargetLane(int lane) {
        // Lane changes are refused mid-move and in states 3 to 5, and only lanes 0..2 exist.
        if (this.isOnLane() && (this.state == 1 || this.state == 2) && lane >= 0 && lane < 3) {
            this.targetLane = lane;
            return true;
        }
        return false;
    }

    public final void stop() {
        this.state = 5;
        if (this.soundHandle >= 0) {
            Effects.stop(this.soundHandle);
            this.soundHandle = -1;
        }
    }

    public final void update(int stepScaled) {
        int laneSpacing = Settings.lanePositions[1] - Settings.lanePositions[0];

        int targetOffset = Settings.lanePositions[this.targetLane] - this.offset;
        // The offset closes 20/4096 of the remaining gap per step unit, e.g. about 7.8% per call
        // with stepScaled 16.
        this.offset += (int)((targetOffset * 20L * stepScaled) >> 12);
        this.velocity += 100 * stepScaled;
        this.height += this.velocity * stepScaled;
        // maxHeight is the floor: reaching it stops the fall, and ending a launch switches to the
        // landing state and its fall/rebound layers.
        if (this.height > Settings.maxHeight) {
            this.height = Settings.maxHeight;
            this.velocity = 0;
            if (this.state == 3) {
                this.state = 4;
                KeyBindings.lookup(29);
                setLayers(this.fallSprite, this.reboundSprite);
            }
        }

        // currentLane flips once less than half a lane spacing (37 << 16) remains, so isOnLane()
        // turns true before the offset fully settles.
        if (Math.abs(targetOffset) < laneSpacing >> 1) {
            this.currentLane = this.targetLane;
        }

        if (this.primaryLayer != null) {
            // After the landing animation, state 4 resumes flying if the effect handle is still
            // held and otherwise returns to idle.
            if (this.primaryLayer.isFinished() && this.state == 4) {
                if (this.soundHandle >= 0) {
                    this.state = 2;
                    setLayers(this.flySprite, null);
                } else {
                    setLayers(this.idleSprite, null);
                    this.state = 1;
                }
            }

            // Flying ends as soon as the handle is gone or effect 11 stops playing.
            if (this.state == 2 && (this.soundHandle == -1 || !Effects.isPlaying(11))) {
                this.soundHandle = -1;
                setLayers(this.idleSprite, null);
                this.state = 1;
            }

            this.primaryLayer.advance(stepScaled);
        }

        if (this.secondaryLayer != null) {
            this.secondaryLayer.advance(stepScaled);
        }

        this.particles.update(stepScaled);
    }

    public final void maybeStart(int maxRoll) {
        if (this.state == 1) {
            if (Random.nextInt() < maxRoll) {
                this.state = 2;
                setLayers(this.flySprite, null);
                this.soundHandle = KeyBindings.lookup(11);
            }
        }
    }

    public final boolean isFinished() {
        return this.state == 5;
    }

    public final int getTargetLane() {
        return this.targetLane;
    }

    public final void burst(int dir) {
        // 16 << 16 and 10 << 16 place three particles of kind 15 or 16 beside the runner, on the
        // side chosen by dir.
        int sign = dir == 1 ? 1048576 : -1048576;
        for (int i = 0; i < 3; i++) {
            int kind = 15 + (Random.nextInt() & 1);
            int life = 1000;
            int px = this.offset + sign;
            int py = this.height - 655360;
            int vx = ((Random.nextFraction() - 32768) * 2100) >> 16;
            int vy = (Random.nextFraction() * 2100) >> 16;
            int g = 40000;
            int drag = -40;
            int scale = 65536;
            int spin = 0;
            int phase = Random.nextFraction();
            int rot = (Random.nextFraction() - 32768) >> 9;
            this.particles.spawn(kind, life, px, py, vx, vy, g, drag, scale, spin, phase, rot);
        }
    }

    public final boolean launch() {
        // With stepScaled 1, the -30000 velocity gains 100 per update, so the rise lasts 300
        // updates and climbs about 4,485,000 before falling back.
        if (this.isOnLane() && this.height >= Settings.maxHeight) {
            this.velocity = -30000;
            this.state = 3;
            AchievementTracker.recordEvent(0);
            KeyBindings.lookup(28);
            setLayers(this.landSprite, this.boostSprite);
            return true;
        }
        return false;
    }

    public final boolean isOnLane() {
        return this.currentLane == this.targetLane;
    }

    public final boolean isAtTop() {
        return this.height == Settings.maxHeight;
    }

    public final int getCurrentLane() {
        return this.currentLane;
    }
}
