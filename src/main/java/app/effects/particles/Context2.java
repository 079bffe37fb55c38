package app.effects.particles;

import app.data.DataCodec;
import app.graphics.BitmapFont;
import app.graphics.Graphics;
import app.network.social.AuthenticateTask;
import app.sound3.ScoreTable;
import app.sound3.Scores;
import app.sound3.SfxPlayer;
import app.sound3.SocialFlow;
import app.tables.Random;
import app.tables.TrigTable;

/**
 * Runs one fixed 20 ms step per update() call. It owns score, speed, level progression, camera
 * shake and the score-table banner.
 */
public final class Context2 {

	/** Time step of one update, in ms. */
	private static final int LAP_MS = 20;

	/** Collectible A event. */
	private static final int EVT_COLLECT_A = 1;

	/** Power-up B event. */
	private static final int EVT_POWERUP_B = 13;

	/** Game mode state. */
	private int mode;

	/** Accumulated score. */
	private int score;

	/** Decoded level progression data. */
	private int[] levelTable;

	/** Current index into levelTable. */
	private int levelIndex;

	/** Countdown of depth wraps until the next levelTable step. */
	private int levelTimer;

	/** Current road speed. */
	private int speed;

	/** Maximum road speed (capped level limit). */
	private int maxSpeed;

	/** Generates the values added to the scene. */
	private RoadGenerator roadGenerator;

	/** Camera. */
	private Camera camera;

	/** Active player actor. */
	private Actor player;

	/** Scene that holds the track slots. */
	private ParticleSystem sceneRenderer;

	/** True while the camera shakes. */
	private boolean shaking;

	/** Strength of the current shake impulse in fixed-point (0-65536). */
	private int shakeStrength;

	/** Accumulated horizontal shake offset in fixed-point. */
	private int shakeX;

	/** Accumulated vertical shake offset in fixed-point. */
	private int shakeY;

	/** Current camera X offset (eases toward targetOffset). */
	private int currentOffset;

	/** Target camera X offset — half the target lane's offset. */
	private int targetOffset;

	/** Text of the score table entry being shown. */
	private String hudText;
	/** True when wobbling. */
	private boolean wobbling;

	/** Time counter for wobble animation. */
	private int wobbleTimer;

	/** Remaining wobble bounces. */
	private int wobbleCount;
	/** Score table whose entries are the next targets. */
	private ScoreTable checkpoints;
	/** Index of the next table entry above the score (-1 = none). */
	private int checkpointIndex;
	/** Entry currently shown, or -1. */
	private int lastCheckpoint;
	/** Slide-in level of the entry text (0-65536). */
	private int warningLevel;
	public Context2() {
		// Must run before the Actor and Emitter are built, because both read Settings.ceiling in
		// their constructors.
		Settings.init();
		roadGenerator = new RoadGenerator();
		camera = new Camera();
		player = new Actor();
		sceneRenderer = new ParticleSystem(player);
		score = 0;
		levelTable = DataCodec.decodeInts();
		levelIndex = 0;
		levelTimer = 0;
		speed = 75;
		maxSpeed = 175;

		// The first six slots always get value 1. Only the later six come from the generator.
		for (int i = 0; i < 12; ++i) {
			if (i < 6) {
				sceneRenderer.addSlot(1);
			} else {
				sceneRenderer.addSlot(roadGenerator.nextSegment());
			}
		}

		loadTrack();
	}

	/**
	 * Every impact restarts the shake at full strength. The wobble variant also restarts a
	 * 15-bounce particle burst.
	 */
	private void startImpact(boolean wobble) {
		shakeStrength = 65536;
		shaking = true;
		if (wobble) {
			wobbling = true;
			wobbleTimer = 0;
			wobbleCount = 15;
		}
	}

	/**
	 * Each unlock fires only on the call that moves the score across its threshold, never again
	 * after that.
	 */
	private void addScore(int points) {
		int old = score;
		score += points;

		// Achievement unlocks
		if (old < 50000 && score >= 50000)
			Scores.unlock(18);
		if (old < 100000 && score >= 100000)
			Scores.unlock(19);
		if (old < 250000 && score >= 250000)
			Scores.unlock(20);

		// Every 5000 points: sound and impact
		if (old / 5000 != score / 5000) {
			// Compares bands rather than remainders. 4950 + 50 fires. A single add that crosses
			// several multiples of 5000 still fires once.
			SfxPlayer.lookupSound(15);
			startImpact(true);
		}
	}

	private void loadTrack() {
		// Checkpoints stay null unless isMuted() returns true. update() retries every tick while
		// they are null.
		if (SocialFlow.isMuted()) {
			checkpoints = SocialFlow.pickScores(false);
			checkpointIndex = checkpoints.getCount() - 1;
			lastCheckpoint = -1;
			warningLevel = 0;
		}
	}

	public final void updatePlayer() {
		player.resetAnims();
	}

	public final void update(int delta) {
		// ── Score table progression ──────────────────────────────
		if (checkpoints == null) {
			loadTrack();
		}

		if (checkpoints != null) {
			// Finds the highest index whose value is still above the score. When the score has
			// passed every entry, the index is -1.
			checkpointIndex = -1;
			for (int b = checkpoints.getCount() - 1; b >= 0; --b) {
				if (score < checkpoints.getValue(b)) {
					checkpointIndex = b;
					break;
				}
			}

			// When the target changes, the text first slides out at 2000 per tick (about 33 ticks
			// from full). Only then does it switch.
			if (checkpointIndex != lastCheckpoint) {
				if ((warningLevel -= 2000) <= 0) {
					warningLevel = 0;
					// A lower index means an entry was passed. The sound plays only when neither
					// unlock reports true.
					if (checkpointIndex < lastCheckpoint) {
						boolean unlocked = false;
						unlocked |= Scores.unlock(21);
						if (checkpointIndex == -1) {
							unlocked |= Scores.unlock(22);
						}
						if (!unlocked) {
							SfxPlayer.lookupSound(21);
						}
					}
					lastCheckpoint = checkpointIndex;
					if (lastCheckpoint >= 0) {
						hudText = checkpoints.getName(lastCheckpoint) + ". "
								+ checkpoints.getLabel(lastCheckpoint) + " "
								+ AuthenticateTask.formatWithSeparators(checkpoints.getValue(lastCheckpoint));
					}
				}
			} else if (warningLevel < 65536 && lastCheckpoint >= 0) {
				warningLevel += 2000;
				if (warningLevel > 65536) {
					warningLevel = 65536;
				}
			}
		}
		player.advance(LAP_MS);
		sceneRenderer.advance(LAP_MS, this);
		// At speed 75 depth grows by 1500 per tick, so it wraps after 44 ticks. A speed under 3277
		// (the cap is 175) wraps at most once per tick.
		int newDepth = camera.getDepth() + speed * LAP_MS;
		boolean lapComplete = newDepth >= 65536;
		// Masking keeps the remainder past 65536, so the overshoot carries into the next lap.
		camera.setDepth(newDepth & 0xFFFF);
		// Shake offsets decay by 0.875 each tick, including after shaking stops.
		shakeX = (int) (shakeX * 57344L >> 16);
		shakeY = (int) (shakeY * 57344L >> 16);

		if (shaking) {
			shakeX += (int) ((long) (Random.nextFixed() - 32768) * shakeStrength * 10 >> 16);
			shakeY += (int) ((long) (Random.nextFixed() - 32768) * shakeStrength * 10 >> 16);
			// At 2000 per tick a full-strength shake lasts 33 ticks.
			shakeStrength -= 2000;
			if (shakeStrength <= 0) {
				shakeStrength = 0;
				shaking = false;
			}
		}

		if (wobbling) {
			wobbleTimer -= LAP_MS;
			if (wobbleTimer <= 0) {
				// A 30 ms interval against 20 ms ticks fires a bounce on alternating ticks, with
				// the surplus carried over.
				wobbleTimer += 30;
				--wobbleCount;
				if (wobbleCount <= 0) {
					wobbling = false;
				}
				sceneRenderer.seedParticles();
			}
		}

		// Moves 8/256 (1/32) of the remaining gap each tick, so the camera eases toward the lane
		// without overshooting.
		currentOffset += (targetOffset - currentOffset) * 8 >> 8;
		camera.setOriginX(currentOffset + shakeX);
		camera.setOriginY(shakeY);
		if (lapComplete) {
			sceneRenderer.addSlot(roadGenerator.nextSegment());
			sceneRenderer.triggerEvents(this);

			if (!player.isFinished()) {
				addScore(50);
			}
			// levelTable holds pairs of [speedDelta, duration]. The timer starts at 0, so the
			// first pair applies on the first wrap. A negative value after the current pair keeps
			// that pair repeating.
			--levelTimer;
			if (levelTimer < 0) {
				int speedDelta = levelTable[levelIndex + 0];
				int duration = levelTable[levelIndex + 1];
				if (levelTable[levelIndex + 2] >= 0) {
					levelIndex += 2;
				}
				levelTimer = duration;
				speed += speedDelta;
				if (speed > maxSpeed) {
					speed = maxSpeed;
				}
			}
		}
	}

	public final Camera getCamera() {
		return camera;
	}

	/**
	 * Collect events add score and may start a jump. The other listed events set a mode, stop the
	 * engine and unlock once. Unlisted event types are ignored.
	 */
	public final void onEvent(int eventType) {
		switch (eventType) {
		case EVT_COLLECT_A:
			SfxPlayer.lookupSound(25);
			addScore(750);
			player.triggerRandomJump(0);
			break;

		case 5:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			mode = 2;
			player.stopEngine();
			Scores.unlock(10);
			break;

		case 2:
			SfxPlayer.lookupSound(25);
			addScore(1250);
			player.triggerRandomJump(0);
			break;

		case 4:
			mode = 3;
			player.stopEngine();
			Scores.unlock(9);
			break;

		case 10:
			SfxPlayer.lookupSound(25);
			addScore(1000);
			player.triggerRandomJump(64);
			break;

		case EVT_POWERUP_B:
			SfxPlayer.lookupSound(25);
			addScore(2500);
			player.triggerRandomJump(256);
			break;

		case 3:
			mode = 4;
			player.stopEngine();
			Scores.unlock(7);
			break;

		case 6:
			mode = 1;
			player.stopEngine();
			Scores.unlock(11);
			break;

		case 20:
		case 14:
			mode = 7;
			player.stopEngine();
			SfxPlayer.lookupSound(2);
			Scores.unlock(17);
			break;

		case 7:
			mode = 0;
			player.stopEngine();
			Scores.unlock(8);
			break;

		case 8:
		case 9:
			mode = 5;
			player.stopEngine();
			Scores.unlock(12);
			break;

		case 12:
			mode = 6;
			player.stopEngine();
			Scores.unlock(15);
			break;
		}
	}

	public final int getSpeed() {
		return speed;
	}

	public final void onAction(int action) {
		// Input is ignored once the actor has finished. Only action 3 does anything.
		if (!player.isFinished()) {
			switch (action) {
			case 3:
				startImpact(false);
				break;
			}
		}
	}

	public final Actor getPlayer() {
		return player;
	}

	public final void spawnSparks(int side) {
		if (player != null) {
			player.emitSparks(side);
		}
	}

	public final int getMode() {
		return mode;
	}

	public final void steer(int direction) {
		// Steering is accepted only once the previous lane change has settled. The camera follows
		// half of the new lane's offset.
		boolean inLane = player.isInLane();
		switch (direction) {
		case 0: // horizontal movement: left
			if (inLane && player.changeLane(player.getTargetLane() - 1)) {
				targetOffset = Settings.getLaneOffset(player.getTargetLane()) >> 1;
			}
			break;

		case 1: // horizontal movement: right
			if (inLane && player.changeLane(player.getTargetLane() + 1)) {
				targetOffset = Settings.getLaneOffset(player.getTargetLane()) >> 1;
			}
			break;

		case 2: // jump
			if (inLane) {
				player.startBoost();
			}
			break;
		}
	}

	public final int getScore() {
		return score;
	}

	public final void render() {
		Graphics.setColor(0x8b662e);
		Graphics.fillBar(0, 960);
		sceneRenderer.render(camera);
		Graphics.drawText(7, 0, "" + AuthenticateTask.formatWithSeparators(score), 0);

		if (checkpoints != null && hudText != null) {
			// warningLevel 0–65536 maps to 0–90 degrees. The offset is a fraction of the 960 px
			// bar width.
			int wobbleAngle = TrigTable.cos(warningLevel * 90 >> 16);
			int w = 65536 - wobbleAngle;
			int wobbleXOff = -w * 960 >> 16;
			Graphics.drawText(7 + wobbleXOff, BitmapFont.baselines[0], hudText, 2);
		}
	}

	public final void triggerImpact() {
		startImpact(true);
	}
}
