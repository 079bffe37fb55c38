/*
 * Simulates the player's car: lane changes, vertical motion under gravity, a small state machine,
 * six animation timelines and a spark emitter. Context2 calls advance once per tick and render
 * once per frame, and forwards input through changeLane and startBoost. advance eases the lateral
 * offset toward the target lane and clamps the vertical position at Settings.ceiling, which is the
 * ground. It also switches the state and animation when a boost lands, a crash timeline finishes
 * or the jump sound stops. The playing sound handle is shared between these steps.
 */
package app.effects.particles;

import app.sound2.SoundEngine;
import app.sound3.Scores;
import app.sound3.SfxPlayer;
import app.tables.Random;
import scene.timeline.Timeline;

public final class Actor {

	/** Player state: normal driving. */
	private static final int STATE_DRIVING = 1;

	/** Player state: airborne / rising. */
	private static final int STATE_AIRBORNE = 2;

	/** Player state: boosted / speed shield. */
	private static final int STATE_BOOSTED = 3;

	/** Player state: knocked / crash. */
	private static final int STATE_CRASHED = 4;

	/** Player state: stopped. */
	private static final int STATE_FINISHED = 5;

	/** Animation nodes. */
	private Timeline idleAnim;
	private Timeline jumpAnim;
	private Timeline boostAnim;
	private Timeline slideAnim;
	private Timeline crashAnim;
	private Timeline recoverAnim;

	/** Current animation and its optional companion. */
	private Timeline currentAnim;
	/**
	 * Companion drawn at the ground under currentAnim with a height-based zoom; advanced alongside
	 * it, null when switchAnim got none.
	 */
	private Timeline nextAnim;

	/** Lane the character is currently in (0-2). */
	private int currentLane;

	/** Lane the character is trying to reach (0-2). */
	private int targetLane;

	/** Lateral position, eased toward the target lane's offset. */
	private int offset;

	/** Vertical position (fixed-point); Settings.ceiling is the ground. */
	private int speed;

	/** Vertical velocity. */
	private int velocity;

	/** Current action state. */
	private int state;

	/** Handle of the playing sound, or -1. */
	private int activeSound;

	/** Particle emitter for sparks. */
	private Emitter particles;
	/**
	 * Starts in the middle lane, on the ground, with no sound. The first switchAnim works because
	 * currentAnim is still null. Settings.init must already have run for ceiling to be set.
	 */
	public Actor() {
		currentLane = 1;
		targetLane = 1;
		activeSound = -1;
		offset = 0;
		speed = Settings.ceiling;
		velocity = 0;
		state = STATE_DRIVING;
		idleAnim = Timeline.create((short) 3692);
		jumpAnim = Timeline.create((short) -3404);
		boostAnim = Timeline.create((short) -25488);
		slideAnim = Timeline.create((short) -21924);
		crashAnim = Timeline.create((short) -4375);
		recoverAnim = Timeline.create((short) -29098);
		idleAnim.runEndEvents();
		jumpAnim.runEndEvents();
		boostAnim.runEndEvents();
		slideAnim.runEndEvents();
		crashAnim.runEndEvents();
		recoverAnim.runEndEvents();
		switchAnim(idleAnim, null);
		particles = new Emitter(32);
	}

	/**
	 * Resets only when the primary timeline changes, so calling it each tick with the same a0
	 * neither restarts it nor replaces the companion.
	 */
	private void switchAnim(Timeline a0, Timeline a1) {
		if (currentAnim != a0) {
			currentAnim = a0;
			currentAnim.reset(0);
			nextAnim = a1;
			if (nextAnim != null) {
				nextAnim.reset(0);
			}
		}
	}

	public final void resetAnims() {
		idleAnim.runStartEvents();
		jumpAnim.runStartEvents();
		boostAnim.runStartEvents();
		slideAnim.runStartEvents();
		crashAnim.runStartEvents();
		recoverAnim.runStartEvents();
	}

	public final void render(Camera camera) {
		// The camera depth cancels inside depthScale, so the scale is constant: z - depth - 65536
		// = 32768, times 57344 >> 16 gives 28672, plus 65536 gives 94208, and 2^32 / 94208 ≈
		// 45590.
		int depth = camera.getDepth() + 131072 - 32768;
		int scale = (int) ((long) camera.depthScale(depth) * Settings.scale >> 16);
		int screenX = camera.projectX(offset, scale);
		int screenY = camera.projectY(speed, scale);
		int groundY = camera.projectY(Settings.ceiling, scale);
		int alphaScale = (int) (scale * 16384L >> 16);
		if (nextAnim != null) {
			// The height above ground is negative, so rising shrinks the shadow. 60 units up gives
			// -3932160 * 850 >> 16 = -51000, so zoom is 14536, clamped to 16384 (0.25).
			int zoom = (int) ((speed - Settings.ceiling) * 850L >> 16) + 65536;
			if (zoom < 16384) {
				zoom = 16384;
			}
			if (zoom > 65536) {
				zoom = 65536;
			}
			nextAnim.drawTransformed(screenX, groundY, zoom, alphaScale);
		}
		currentAnim.drawScaled(screenX, screenY, alphaScale);
		particles.drawProjected(camera, scale, 255);
	}

	/**
	 * Refused while still moving between lanes or while boosted, crashed or finished; on refusal
	 * the target stays unchanged.
	 */
	public final boolean changeLane(int lane) {
		boolean ok = false;
		if (isInLane() && (state == STATE_DRIVING || state == STATE_AIRBORNE) && lane >= 0 && lane < 3) {
			targetLane = lane;
			ok = true;
		}
		return ok;
	}

	public final void stopEngine() {
		state = STATE_FINISHED;
		if (activeSound >= 0) {
			SoundEngine.stopSound(activeSound);
			activeSound = -1;
		}
	}

	/**
	 * With dt = 20 the offset closes 20 * 20 / 4096 ≈ 9.8% of the remaining gap per tick, and
	 * velocity grows by 2000 per tick.
	 */
	public final void advance(int dt) {
		int span = Settings.laneOffsets[1] - Settings.laneOffsets[0];
		int remaining = Settings.laneOffsets[targetLane] - offset;
		offset += (int) (remaining * 20L * dt >> 12);
		velocity += dt * 100;
		speed += velocity * dt;
		if (speed > Settings.ceiling) {
			speed = Settings.ceiling;
			velocity = 0;
			// A boost ends in a crash on landing, with the recover timeline as companion.
			if (state == STATE_BOOSTED) {
				state = STATE_CRASHED;
				SfxPlayer.lookupSound(29);
				switchAnim(crashAnim, recoverAnim);
			}
		}
		// The lane counts as reached once the remaining gap is under half a lane span (74 << 16 /
		// 2 = 2424832).
		if (Math.abs(remaining) < span >> 1) {
			currentLane = targetLane;
		}
		if (currentAnim != null) {
			// After a crash, a held sound handle resumes the airborne state; otherwise the car
			// returns to driving.
			if (currentAnim.isFinished() && state == STATE_CRASHED) {
				if (activeSound >= 0) {
					state = STATE_AIRBORNE;
					switchAnim(jumpAnim, null);
				} else {
					switchAnim(idleAnim, null);
					state = STATE_DRIVING;
				}
			}
			// Airborne lasts only while the jump sound (11) is still playing.
			if (state == STATE_AIRBORNE && (activeSound == -1 || !SoundEngine.isSoundPlaying(11))) {
				activeSound = -1;
				switchAnim(idleAnim, null);
				state = STATE_DRIVING;
			}
			currentAnim.advance(dt);
		}
		if (nextAnim != null) {
			nextAnim.advance(dt);
		}
		particles.update(dt);
	}

	/**
	 * Only from driving; a larger chance makes Random.nextInt() < chance likelier. Context2 passes
	 * 0, 64 or 256. The sound handle is kept so advance can end the jump.
	 */
	public final void triggerRandomJump(int chance) {
		if (state == STATE_DRIVING && Random.nextInt() < chance) {
			state = STATE_AIRBORNE;
			switchAnim(jumpAnim, null);
			activeSound = SfxPlayer.lookupSound(11);
		}
	}

	public final boolean isFinished() {
		return state == STATE_FINISHED;
	}

	public final int getTargetLane() {
		return targetLane;
	}

	public final void emitSparks(int side) {
		// Sparks start 16 units (16 << 16) to the right for side 1, else to the left, and 10 units
		// above the car.
		int ox = side == 1 ? 1048576 : -1048576;
		for (int i = 0; i < 3; ++i) {
			// Sprites 15 and 16 have no gravity or bounce flags. Size 40000 shrinking by 40 per ms
			// reaches zero at 1000 ms, the same as the lifetime.
			particles.spawn(15 + (Random.nextInt() & 1), 1000, offset + ox, speed - 655360,
          (Random.nextFixed() - 32768) * 2100 >> 16,
          Random.nextFixed() * 2100 >> 16, 40000, -40, 65536, 0,
          Random.nextFixed(), Random.nextFixed() - 32768 >> 9);
		}
	}

	/**
	 * Only when settled and on the ground. At dt = 20 the upward velocity of -30000 cancels after
	 * 15 ticks, and the landing then becomes a crash in advance.
	 */
	public final boolean startBoost() {
		boolean ok = false;
		if (isInLane() && speed >= Settings.ceiling) {
			velocity = -30000;
			state = STATE_BOOSTED;
			Scores.unlock(0);
			SfxPlayer.lookupSound(28);
			switchAnim(boostAnim, slideAnim);
			ok = true;
		}
		return ok;
	}

	public final boolean isInLane() {
		return currentLane == targetLane;
	}

	/**
	 * True only after advance has clamped the car to the ground.
	 */
	public final boolean isMaxSpeed() {
		return speed == Settings.ceiling;
	}

	public final int getCurrentLane() {
		return currentLane;
	}
}
