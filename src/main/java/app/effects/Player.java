/*
 * Models the player's lateral lane slide, vertical jump motion, main and overlay animation pair,
 * and its own 32-slot spark SpriteSystem, all in 16.16 world units. Game drives it through update
 * each tick, trySwitchLane and startFinish from steer, and maybeSpawnEvent and finish from
 * handleCommand; render projects it through Game's Projector. state rests at
 * STATE_LANE_TRANSITION, goes to STATE_JUMPING on a jump and STATE_FALLING on landing, then
 * returns to rest or to STATE_WAITING_SOUND while a sound id is held; finish sets S_END_1.
 */
package app.effects;

import app.animation.Animation;
import app.audio.SoundManager;
import app.data.RandomSource;
import app.scene.Achievements;
import app.scene.ChannelGroup;

public final class Player {
        private static final int STATE_LANE_TRANSITION = 1;
        private static final int STATE_WAITING_SOUND = 2;
        private static final int STATE_JUMPING = 3;
		private static final int STATE_FALLING = 4;
		private static final int S_END_1 = 5;
		/**
		 * Multiplied by the lane gap and dt, then shifted right by 12, in update.
		 */
		private static final int PLAYER_SLIDE_SPEED = 20 ; // lateral speed factor for sidestep transition

        private Animation idleAnim;
        private Animation runAnim;
        private Animation jumpAnim;
        private Animation landAnim;
        private Animation crashAnim;
        private Animation winAnim;
        private Animation mainAnim;
        private Animation overlayAnim;

        private int state;
        /**
         * Channel id from ChannelGroup.mapIndex(0xB), or -1 when none is held.
         */
        private int soundId;

        private int currentLane;
        private int targetLane;
        /**
         * Lateral world position, eased toward laneOffsets[targetLane].
         */
        private int offset;

        /**
         * Vertical world position; groundLevel at rest, and smaller values are higher.
         */
        private int distance;
        /**
         * Vertical speed, added to distance times dt; negative is upward.
         */
        private int momentum;
        private SpriteSystem particles;

        public Player() {
            currentLane = 1;
            targetLane = 1;
            soundId = -1;
            offset = 0;
            distance = GameConfig.groundLevel;
            momentum = 0;
            state = STATE_LANE_TRANSITION; // settled

            idleAnim = Animation.load((short) 3692);
            runAnim  = Animation.load((short) -3404);
            jumpAnim = Animation.load((short) -25488);
            landAnim = Animation.load((short) -21924);
            crashAnim = Animation.load((short) -4375);
            winAnim = Animation.load((short) -29098);


            // Stop idle and setup as main
            idleAnim.deactivate();
            runAnim.deactivate();
            jumpAnim.deactivate();
            landAnim.deactivate();
            crashAnim.deactivate();
            winAnim.deactivate();
            setAnimations(idleAnim, null);

            particles = new SpriteSystem(32); // Initialize player spritesystem
        }

        /**
         * Only a change of main animation restarts anything; passing the same main with a
         * different overlay keeps the old overlay.
         */
        private void setAnimations(final Animation main, final Animation overlay) {
            if (mainAnim != main) {
                mainAnim = main;
                mainAnim.restart(0);
                overlayAnim = overlay;
                if (overlayAnim != null) {
                    overlayAnim.restart(0);
                }
            }
        }

        public final void stopAnims() {
            idleAnim.activate();
            runAnim.activate();
            jumpAnim.activate();
            landAnim.activate();
            crashAnim.activate();
            winAnim.activate();
        }

        public final void render(final Projector cam) {
            // Inside toScale the z term is 32768 whatever the scroll phase, so zScale is always
            // 2^32 / 94208 = 45590 before the speedScale factor.
            int zScale = cam.toScale(131072 + cam.getZOffset() - 32768);
            zScale = (int)((long)zScale * GameConfig.speedScale >> 16);
            int cx = cam.projectX(offset, zScale);
            int cy = cam.projectY(distance, zScale);
            int groundY = cam.projectY(GameConfig.groundLevel, zScale);
            int animScale = (int)((long)zScale * 16384L >> 16);
            if (overlayAnim != null) {
                // distance never exceeds groundLevel after update, so t is at most 0; for example
                // 1000000 above ground gives t = -12970 and scale 52566, clamped to 16384..65536.
                int t = (int)((long)(distance - GameConfig.groundLevel) * 850L >> 16);
                int scale = 65536 + t;
                if (scale < 16384) {
                    scale = 16384;
                }
                if (scale > 65536) {
                    scale = 65536;
                }
                overlayAnim.drawScaledXY(cx, groundY, scale, animScale);
            }
            mainAnim.drawScaled(cx, cy, animScale);

            particles.drawProjected(cam, zScale, 0xFF);
        }

        public final void finish() {
            // Sound is released so STATE_WAITING_SOUND logic cannot pick it up again.
            state = S_END_1;
            if (soundId >= 0) {
                SoundManager.stopSound(soundId);
                soundId = -1;
            }
        }

        public final void update(final int dt) {
            int laneWidth = GameConfig.laneOffsets[1] - GameConfig.laneOffsets[0];
            int delta = GameConfig.laneOffsets[targetLane] - offset;
            // Slide towards target lane
            offset += (int)((long)PLAYER_SLIDE_SPEED * (long)delta * dt >> 12);

            // Gravity adds 2000 per tick at dt 20, so a -30000 jump impulse rises for 15 ticks
            // before falling.
            momentum += dt * 100;
            // integrate vertical motion
            distance += (int)((long)dt * momentum);

            // Clamp at ground level
            if (distance > GameConfig.groundLevel) {
                distance = GameConfig.groundLevel;
                momentum = 0;
                if (state == STATE_JUMPING) {
                    state = STATE_FALLING;
                    ChannelGroup.mapIndex(29);
                    setAnimations(crashAnim, winAnim);
                }
            }

            // The lane counts as reached once within half a lane width (half of 74 << 16).
            if (Math.abs(delta) < laneWidth >> 1) {
                currentLane = targetLane;
            }

            if (mainAnim != null) {
                // When the landing animation ends the player either runs while a sound is held or
                // returns to idle at rest.
                if (mainAnim.isFinished() && state == STATE_FALLING) {
                    if (soundId >= 0) {
                        state = STATE_WAITING_SOUND;
                        setAnimations(runAnim, null);
                    } else {
                        setAnimations(idleAnim, null);
                        state = STATE_LANE_TRANSITION;
                    }
                }
                if (state == STATE_WAITING_SOUND) {
                    // Leaves waiting as soon as channel 0xB is no longer playing or the sound was
                    // released.
                    if (soundId == -1 || !SoundManager.isPlaying(0xB)) {
                        soundId = -1;
                        setAnimations(idleAnim, null);
                        state = STATE_LANE_TRANSITION;
                    }
                }
                mainAnim.update(dt);
            }
            if (overlayAnim != null) {
                overlayAnim.update(dt);
            }
            particles.update(dt);
        }

        public final boolean isFinished() { return state == S_END_1; }

        public final void maybeSpawnEvent(final int chance) {
            // Only a resting player can start the event, and only when the random draw falls below
            // chance.
            if (state == STATE_LANE_TRANSITION && RandomSource.nextInt() < chance) {
                state = STATE_WAITING_SOUND;
                setAnimations(runAnim, null);
                soundId = ChannelGroup.mapIndex(0xB);
            }
        }

        public final int getTargetLane() { return targetLane; }

        public final void spawnSparks(final int dir) {
            // Sparks start 16 units (0x100000) to the side named by dir and 0xA0000 above the
            // player's current height.
            int offsetX = (dir == 1 ? 0x100000 : (-0x100000));
            for (int p = 0; p < 3; p++) {
            	int effectKindOffset = 0x0F + (RandomSource.nextInt() & 0x01);
                // Kinds 15 and 16 have no physics flags; size 0x9C40 shrinks by 40 per dt unit, so
                // at dt 20 it reaches 0 after 50 ticks, the same as the 1000 lifetime.
                particles.spawn(effectKindOffset, 1000, (int)offset + (int)offsetX, 
                		(int)distance - 0x0A0000,
                		((int)RandomSource.next()  - 0x8000) * 2100 >> 16,
                		((int)RandomSource.next()) * 2100 >> 16,
                        (int)0x9C40, (int)0xFFFFFFD8, (int)0x10000,
                        0x0, ((int)RandomSource.next()) ,
                        (((int)RandomSource.next() - 0x8000) >> 9));
            }
        }

        public final boolean startFinish() {
            // Requires a finished lane change and contact with the ground; returns false otherwise
            // so steer does nothing.
            if (isStable() && distance >= GameConfig.groundLevel) {
                momentum = -30000; // initial impulse to upward
                state = STATE_JUMPING;
                Achievements.unlock(0);
                ChannelGroup.mapIndex(28);
                setAnimations(jumpAnim, landAnim);
                return true;
            }
            return false;
        }

        public final boolean trySwitchLane(final int laneIdx) {
            // Allowed only while resting or waiting on the sound, and only for lanes 0 to 2;
            // returns false without changing targetLane otherwise.
            if (isStable() && (state == STATE_LANE_TRANSITION || state == STATE_WAITING_SOUND) && laneIdx >= 0 && laneIdx < 3) {
                targetLane = laneIdx;
                return true;
            }
            return false;
        }

        public final boolean isStable() { return currentLane == targetLane; }

        public final boolean isDistanceReached() { return distance == GameConfig.groundLevel; }

        public final int getCurrentLane() { return currentLane; }
    }
