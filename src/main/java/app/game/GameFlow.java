/*
 * Drives one object that eases between the three GameConstants columns, is launched by start and
 * is pulled back by constant acceleration until it rests at scrollLimit. A phase number ties the
 * parts together. Phase 1 shows the idle timeline, 2 the active timeline while a sound handle is
 * held, 3 runs from launch to landing, 4 plays the exit timelines after landing, and stop sets 5.
 * update moves position and phase; render draws the main timeline, an optional overlay at the
 * resting line, and the owned particle pool.
 */
package app.game;

import animation.Timeline;
import app.locale.RandomSource;
import app.net.Network;
import app.sound.Achievements;
import app.sound.SfxPlayer;

public final class GameFlow {
  private int selectedChoice;
  private int settledChoice;
  private int phase;
  /**
   * Horizontal position in 16.16, eased toward the selected column on each update.
   */
  private int scrollOffset;
  /**
   * Vertical position in 16.16; update never lets it exceed scrollLimit, and start makes it
   * decrease.
   */
  private int progress;
  private int velocity;
  /**
   * Sound handle held during the active phase, or -1 when none is held.
   */
  private int soundHandle;
  private Timeline idleSprite;
  private Timeline activeSprite;
  private Timeline enterSprite;
  private Timeline enterSpriteAlt;
  private Timeline exitSprite;
  private Timeline exitSpriteAlt;
  private Timeline mainLayer;
  private Timeline overlayLayer;
  private Particle particles;

  public GameFlow() {
    selectedChoice = 1;
    settledChoice = 1;
    soundHandle = -1;
    scrollOffset = 0;
    progress = GameConstants.scrollLimit;
    velocity = 0;
    phase = 1;
    idleSprite = Timeline.parse((short) 3692);
    activeSprite = Timeline.parse((short) -3404);
    enterSprite = Timeline.parse((short) -25488);
    enterSpriteAlt = Timeline.parse((short) -21924);
    exitSprite = Timeline.parse((short) -4375);
    exitSpriteAlt = Timeline.parse((short) -29098);
    idleSprite.fireBackward();
    activeSprite.fireBackward();
    enterSprite.fireBackward();
    enterSpriteAlt.fireBackward();
    exitSprite.fireBackward();
    exitSpriteAlt.fireBackward();
    setMainLayer(idleSprite, null);
    particles = new Particle(32);
  }

  /**
   * Rewinds only when the main layer actually changes, so repeated calls with the current layer
   * leave both timelines running; the overlay is replaced, or cleared with null, only in that
   * case.
   */
  private void setMainLayer(Timeline layer, Timeline secondary) {
    if (mainLayer != layer) {
      mainLayer = layer;
      mainLayer.seek(0);
      overlayLayer = secondary;
      if (overlayLayer != null) overlayLayer.seek(0);
    }
  }

  public final void resetSprites() {
    idleSprite.fireForward();
    activeSprite.fireForward();
    enterSprite.fireForward();
    enterSpriteAlt.fireForward();
    exitSprite.fireForward();
    exitSpriteAlt.fireForward();
  }

  public final void render(Viewport camera) {
    int depth = (int) ((long) camera.inverseScale(camera.getValue() + 131072 - 32768) * GameConstants.frameScale >> 16);
    int cx = camera.scaledX(scrollOffset, depth);
    int cy = camera.scaledY(progress, depth);
    int baseY = camera.scaledY(GameConstants.scrollLimit, depth);
    // Sprites draw at a quarter of the depth factor.
    int scale = (int) ((long) depth * 16384 >> 16);
    if (overlayLayer != null) {
      int gap = progress - GameConstants.scrollLimit;
      // progress is capped at scrollLimit, so gap is at most 0 and the overlay fades as the
      // object rises. For example, gap -655360 (10.0 up) gives 65536 - 8500 = 57036. The clamp
      // keeps the alpha between 0.25 and 1.0.
      int overlayAlpha = (int) ((long) gap * 850 >> 16) + 65536;
      if (overlayAlpha < 16384) overlayAlpha = 16384;
      else if (overlayAlpha > 65536) overlayAlpha = 65536;
      // The overlay is pinned to the resting line, while the main layer follows progress.
      overlayLayer.drawScaledXY(cx, baseY, overlayAlpha, scale);
    }
    mainLayer.drawScaled(cx, cy, scale);
    particles.drawWith(camera, depth, 255);
  }

  public final boolean selectChoice(int choice) {
    // Refused while the object is still moving toward the previous choice, or outside phases 1 and
    // 2.
    if (isChoiceSettled() && (phase == 1 || phase == 2) && choice >= 0 && choice < 3) {
      selectedChoice = choice;
      return true;
    }
    return false;
  }

  public final void stop() {
    phase = 5;
    if (soundHandle >= 0) {
      Network.stopSound(soundHandle);
      soundHandle = -1;
    }
  }

  public final void update(int dt) {
    int columnSpread = GameConstants.columnX[1] - GameConstants.columnX[0];
    int columnGap = GameConstants.columnX[selectedChoice] - scrollOffset;
    // Closes 20 * dt / 4096 of the remaining gap per call: a full 74-unit gap (4849664) with dt 16
    // moves 378880, about 5.8 units.
    scrollOffset += (int) ((long) columnGap * 20 * dt >> 12);
    velocity += dt * 100;
    progress += velocity * dt;
    // Landing clamps progress and zeroes velocity; only a launched object (phase 3) moves on to
    // phase 4, sound 29 and the exit timelines.
    if (progress > GameConstants.scrollLimit) {
      progress = GameConstants.scrollLimit;
      velocity = 0;
      if (phase == 3) {
        phase = 4;
        SfxPlayer.findSound(29);
        setMainLayer(exitSprite, exitSpriteAlt);
      }
    }
    // Counts as settled once within half a column spread, which is 37 units with the init layout.
    if (Math.abs(columnGap) < (columnSpread >> 1)) settledChoice = selectedChoice;
    if (mainLayer != null) {
      // After the exit timeline finishes, a held sound handle leads back to the active phase;
      // otherwise the object returns to idle.
      if (mainLayer.isFinished() && phase == 4) {
        if (soundHandle >= 0) {
          phase = 2;
          setMainLayer(activeSprite, null);
        } else {
          setMainLayer(idleSprite, null);
          phase = 1;
        }
      }
      // The active phase ends once no handle is held or Network reports nothing pending for id 11.
      if (phase == 2 && (soundHandle == -1 || !Network.hasPending(11))) {
        soundHandle = -1;
        setMainLayer(idleSprite, null);
        phase = 1;
      }
      mainLayer.advance(dt);
    }
    if (overlayLayer != null) overlayLayer.advance(dt);
    particles.update(dt);
  }

  public final void tryRandomStart(int threshold) {
    // Only fires from idle; the chance per call depends on threshold against
    // RandomSource.nextShort.
    if (phase == 1 && RandomSource.nextShort() < threshold) {
      phase = 2;
      setMainLayer(activeSprite, null);
      soundHandle = SfxPlayer.findSound(11);
    }
  }

  public final boolean isFinished() {
    return phase == 5;
  }

  public final int getSelectedChoice() {
    return selectedChoice;
  }

  public final void spawnParticles(int direction) {
    // Particles appear 16 units to the right for direction 1 and to the left otherwise, 10 units
    // above progress.
    int side = direction == 1 ? 1048576 : -1048576;
    for (int k = 0; k < 3; k++) {
      // Types 15 and 16 carry no gravity or bounce flags; a scale of 40000 shrinking by 40 per
      // time unit reaches 0 after 1000, the same as the lifetime.
      particles.addParticle(
          15 + (RandomSource.nextShort() & 1),
          1000,
          scrollOffset + side,
          progress - 655360,
          ((RandomSource.nextWord() - 32768) * 2100) >> 16,
          (RandomSource.nextWord() * 2100) >> 16,
          40000,
          -40,
          65536,
          0,
          RandomSource.nextWord(),
          (RandomSource.nextWord() - 32768) >> 9);
    }
  }

  public final boolean start() {
    // A launch needs a settled choice and the object at rest. A velocity of -30000 rising by 1600
    // per call at dt 16 stops climbing after about 19 calls.
    if (isChoiceSettled() && progress >= GameConstants.scrollLimit) {
      velocity = -30000;
      phase = 3;
      Achievements.checkAchievement(0);
      SfxPlayer.findSound(28);
      setMainLayer(enterSprite, enterSpriteAlt);
      return true;
    }
    return false;
  }

  public final boolean isChoiceSettled() {
    return settledChoice == selectedChoice;
  }

  public final boolean isScrollDone() {
    // True exactly when the object rests on the landing line, since update clamps progress there.
    return progress == GameConstants.scrollLimit;
  }

  public final int getSettledChoice() {
    return settledChoice;
  }
}
