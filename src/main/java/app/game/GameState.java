/*
 * Drives one round of the game. The constructor seeds the particle emitter with twelve slots and
 * loads the speed curve. advance is then called once per tick to step the board and emitter,
 * scroll the viewport, run screen shake, flashing and camera easing, and track the score against a
 * social leaderboard. Each time the scroll value passes 65536, a new slot is pushed, events are
 * handled and speed may rise. handleEvent awards points or ends the round by event code, and
 * render draws the emitter, the score and the current rank line.
 */
package app.game;

import app.graphics.texture.Canvas;
import app.graphics.texture.Font;
import app.social.facebook.SubmitScoreTask;
import app.locale.RandomSource;
import app.locale.SineTable;
import app.sound.Achievements;
import app.sound.RankTable;
import app.sound.SfxPlayer;
import app.sound.SocialManager;

import app.data.DataReader;

public final class GameState {
	private RankTable levelTable;
	private int levelIndex;
	private int currentLevel;
	private int levelHold;
	private String levelText;
	private int levelType;
	private boolean shaking;
	private boolean flashing;
	private int flashTimer;
	private int flashCount;
	private int shakeIntensity;
	private int offsetX;
	private int offsetY;
	private int smoothX;
	private int targetX;
	private SpawnSequencer spawner;
	private Viewport metrics;
	private GameFlow board;
	private ParticleEmitter emitter;
	private int score;
	private int[] speedTable;
	private int speedIndex;
	private int speedTimer;
	private int speed;
	private int maxSpeed;

	public GameState() {
		super();
		GameConstants.init();
		spawner = new SpawnSequencer();
		metrics = new Viewport();
		board = new GameFlow();
		emitter = new ParticleEmitter(this.board);
		this.score = 0;
		speedTable = DataReader.readIntArray();
		speedIndex = 0;
		speedTimer = 0;
		speed = 75;
		maxSpeed = 175;

		// The first six slots are always type 1; the other six come from the spawn sequencer.
		for (int i = 0; i < 12; i++) {
			int type;

			if (i < 6) {
				type = 1;
			} else {
				type = spawner.nextSpawn();
			}

			emitter.pushSlot(type);
		}

		this.initLevel();
	}

	/**
	 * Always starts a full-strength shake that drains 2000 per tick and so lasts 33 ticks; the
	 * flag also starts a flash of 15 bursts.
	 */
	private void reset(boolean shaking) {
		this.shakeIntensity = 65536;
		this.shaking = true;

		if (shaking) {
			this.flashing = true;
			this.flashTimer = 0;
			this.flashCount = 15;
		}
	}

	private void addScore(int value) {
		int previous = this.score;
		this.score += value;
		// Each achievement fires only on the call that crosses its threshold, so further additions
		// above it do not trigger it again.
		if (previous < 50000 && this.score >= 50000) {
			Achievements.checkAchievement(18);
		}

		if (previous < 100000 && this.score >= 100000) {
			Achievements.checkAchievement(19);
		}

		if (previous < 250000 && this.score >= 250000) {
			Achievements.checkAchievement(20);
		}

		// Fires once for each 5000-point boundary crossed: 4990 plus 50 gives 5040, and 4990/5000
		// = 0 differs from 5040/5000 = 1.
		if (previous / 5000 != this.score / 5000) {
			SfxPlayer.findSound(15);
			this.reset(true);
		}
	}

	private void initLevel() {
		if (SocialManager.isEnabled()) {
			levelTable = SocialManager.getBoard(false);
			// Starts at the board's last row with no current rank (-1).
			levelIndex = levelTable.getCount() - 1;
			currentLevel = -1;
			this.levelHold = 0;
		}
	}

	public final void clearState() {
		this.board.resetSprites();
	}

	public final void advance(int time) {
		// Retried every tick until the social board becomes available.
		if (levelTable == null) {
			this.initLevel();
		}

		if (this.levelTable != null) {
			this.levelIndex = -1;

			// Scans from the last index down and stops at the first level above the score. With
			// levels 1000, 500 and 200 at indexes 0 to 2 and a score of 300, it stops at 1. The
			// index stays -1 when no level exceeds the score.
			for (int i = this.levelTable.getCount() - 1; i >= 0; i--) {
				if (this.score < this.levelTable.getLevel(i)) {
					this.levelIndex = i;
					break;
				}
			}

			if (this.levelIndex != this.currentLevel) {
				// A rank change first slides the old text out at 2000 per tick; only when
				// levelHold reaches 0 is the new rank adopted and its text rebuilt.
				this.levelHold -= 2000;

				if (this.levelHold <= 0) {
					this.levelHold = 0;
					boolean modified;

					// A smaller index counts as passing a rank, and reaching -1 also checks
					// achievement 22. Sound 21 plays only when no achievement check returned true.
					if (levelIndex < currentLevel) {
						modified = Achievements.checkAchievement(21);

						if (this.levelIndex != -1) {
							if (!modified) {
								SfxPlayer.findSound(21);
							}
						} else {
							modified |= Achievements.checkAchievement(22);

							if (!modified) {
								SfxPlayer.findSound(21);
							}
						}
					}

					this.currentLevel = this.levelIndex;

					if (this.currentLevel >= 0) {
						levelText = this.levelTable
								.getLabel(this.currentLevel)
								+ ". "
								+ this.levelTable.getText(this.currentLevel)
								+ " "
								+ SubmitScoreTask.formatNumber(this.levelTable
										.getLevel(this.currentLevel));
					}
				}
			} else if (levelHold < 65536 && this.currentLevel >= 0) {
				// Clamping at 65536 keeps the cosine index used in render at most 90.
				this.levelHold += 2000;

				if (levelHold > 65536) {
					levelHold = 65536;
				}
			}
		}

		// The board and emitter always step by 20, whatever time is passed in.
		board.update(20);
		emitter.update(20, this);

		// At speed 75 the scroll value gains 1500 per tick, so it passes 65536 about every 44
		// ticks. Only the low 16 bits are kept.
		final int offset = this.metrics.getValue() + this.speed * 20;
		final boolean shift = offset >= 65536;
		this.metrics.setValue(offset & 0xffff);

		// Shake offsets decay to 0xE000/65536, or 7/8, of their value each tick before any new
		// shake is added.
		this.offsetX = (int) (this.offsetX * 0xE000L >> 16);
		this.offsetY = (int) (this.offsetY * 0xE000L >> 16);

		if (shaking) {
			this.offsetX += (int) ((long) (RandomSource.nextWord() - 32768)
					* this.shakeIntensity * 10L >> 16);
			this.offsetY += (int) ((long) (RandomSource.nextWord() - 32768)
					* this.shakeIntensity * 10L >> 16);
			this.shakeIntensity -= 2000;
			if (this.shakeIntensity <= 0) {
				this.shakeIntensity = 0;
				this.shaking = false;
			}
		}

		if (flashing) {
			// The timer refills by 30 against a drain of 20 per tick, so bursts come on about two
			// of every three ticks until flashCount runs out.
			this.flashTimer -= 20;

			if (this.flashTimer <= 0) {
				this.flashTimer += 30;
				this.flashCount--;

				if (this.flashCount <= 0) {
					this.flashing = false;
				}

				this.emitter.seedParticles();
			}
		}

		// Eases the camera 8/256 of the remaining gap per tick; a gap of 256 moves it by 8.
		this.smoothX += (this.targetX - this.smoothX) * 8 >> 8;

		this.metrics.setOriginX(this.smoothX + this.offsetX);
		this.metrics.setOriginY(this.offsetY);

		if (shift) {
			this.emitter.pushSlot(spawner.nextSpawn());
			this.emitter.handleEvents(this);

			if (!this.board.isFinished()) {
				this.addScore(50);
			}

			// speedTimer counts scroll wraps, not ticks.
			this.speedTimer--;

			if (speedTimer < 0) {
				// Reads three values from speedIndex: a speed increment, the number of wraps until
				// the next increment, and a value that stops speedIndex advancing once it is
				// negative, so the last increment then repeats.
				final int dSpeed = speedTable[speedIndex + 0];
				final int dTime = speedTable[speedIndex + 1];
				final int cont = speedTable[speedIndex + 2];

				if (cont >= 0) {
					speedIndex += 2;
				}

				this.speedTimer = dTime;
				this.speed += dSpeed;

				// Speed starts at 75 and is capped at 175.
				if (this.speed > this.maxSpeed) {
					this.speed = this.maxSpeed;
				}
			}
		}
	}

	public final Viewport getMetrics() {
		return metrics;
	}

	public final void handleEvent(int event) {
		// Codes 1, 2, 10 and 13 award points and call tryRandomStart. The others listed set the
		// ending type returned by getLevel and stop the board. Codes not listed, such as 11, do
		// nothing.
		switch (event) {
		case 1:
			SfxPlayer.findSound(25);
			this.addScore(750);
			this.board.tryRandomStart(0);
			break;

		case 2:
			SfxPlayer.findSound(25);
			this.addScore(1250);
			this.board.tryRandomStart(0);
			break;

		case 3:
			levelType = 4;
			this.board.stop();
			Achievements.checkAchievement(7);
			break;

		case 4:
			levelType = 3;
			this.board.stop();
			Achievements.checkAchievement(9);
			break;

		case 5:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			levelType = 2;
			this.board.stop();
			Achievements.checkAchievement(10);
			break;

		case 6:
			levelType = 1;
			this.board.stop();
			Achievements.checkAchievement(11);
			break;

		case 7:
			levelType = 0;
			this.board.stop();
			Achievements.checkAchievement(8);
			break;

		case 8:
		case 9:
			levelType = 5;
			this.board.stop();
			Achievements.checkAchievement(12);
			break;

		case 10:
			SfxPlayer.findSound(25);
			this.addScore(1000);
			this.board.tryRandomStart(64);
			break;

		case 12:
			levelType = 6;
			this.board.stop();
			Achievements.checkAchievement(15);
			break;

		case 13:
			SfxPlayer.findSound(25);
			this.addScore(2500);
			this.board.tryRandomStart(256);
			break;

		case 14:
		case 20:
			levelType = 7;
			this.board.stop();
			SfxPlayer.findSound(2);
			Achievements.checkAchievement(17);
			break;
		}
	}

	public final int getSpeed() {
		return speed;
	}

	public final void handleCommand(int command) {
		// Commands are ignored once the board is finished; command 3 shakes the screen without
		// flashing.
		if (!this.board.isFinished()) {
			switch (command) {
			case 3:
				this.reset(false);
				break;
			}
		}
	}

	public final GameFlow getBoard() {
		return this.board;
	}

	public final void setDelay(int delay) {
		if (this.board != null) {
			this.board.spawnParticles(delay);
		}
	}

	public final int getLevel() {
		return levelType;
	}

	public final void moveSelection(int direction) {
		// Moves and starts are accepted only while the board reports its choice as settled. The
		// camera target becomes half of the chosen column's x, and it changes only when
		// selectChoice returns true.
		final boolean active = this.board.isChoiceSettled();

		switch (direction) {
		case 0:
			if (active && this.board.selectChoice(this.board
					.getSelectedChoice() - 1)) {
				this.targetX = GameConstants
						.getColumnX(this.board.getSelectedChoice()) >> 1;
			}
			break;

		case 1:
			if (active && this.board.selectChoice(this.board
					.getSelectedChoice() + 1)) {
				this.targetX = GameConstants
						.getColumnX(this.board.getSelectedChoice()) >> 1;
			}
			break;

		case 2:
			if (active) {
				this.board.start();
			}
			break;
		}
	}

	public final int getScore() {
		return score;
	}

	public final void render() {
		Canvas.setColor(0x8B662E);
		Canvas.clearScreen();
		this.emitter.render(this.metrics);
		Canvas.drawText(7, 0,
				"" + SubmitScoreTask.formatNumber(this.score), 0);
		// levelHold 0 to 65536 maps to cosine index 0 to 90 through levelHold*90>>16.
		if (this.levelTable != null && this.levelText != null) {
			// Slides the rank text in as levelHold grows
			Canvas.drawText(7
					+ (-(65536 - SineTable.cos(this.levelHold * 90 >> 16)) * 800 >> 16),
					Font.lineHeights[0], this.levelText, 2);
		}
	}

	public final void restart() {
		this.reset(true);
	}
}
