/*
 * Drives a scene that shows a prompt, slides a panel into place after the first press, and then
 * hands input to the Screen stack until the scene ends. All state is static: init must run before
 * update and the pointer handlers, and release undoes init's texture loads and timeline setup.
 * update runs fixed 20 ms simulation steps that move state from 0 (waiting for a press) through 1
 * (panel ramp) and 2 (interactive) to 3 (result timeline). After the steps it draws the frame and,
 * once finished, picks the next EngineBootstrap state from Screen's pending action.
 */
package app.game.scene;

import animation.Timeline;
import app.core.timing.FrameTimeTracker;
import app.dialog.Screen;
import app.graphics.texture.Canvas;
import app.graphics.texture.Font;
import app.locale.RandomSource;
import app.locale.SineTable;
import app.locale.StringTable;
import app.net.Network;
import app.sound.Flags;
import app.sound.KeyState;
import app.sound.MessagePool;
import app.sound.MusicPlayer;
import app.sound.SfxPlayer;
import app.sound.SocialManager;
import app.sound.Transition;

public final class SceneController {
  /**
   * When set, the next interactive step fires the spawn at once instead of waiting for spawnTimer;
   * the step that consumes it clears it.
   */
  public static boolean skipWait;
  private static long lastTickTime, frameDelta, accumulator;
  /**
   * state is 0 while waiting for the first press, 1 while the panel ramps in, 2 while interactive
   * and 3 while the result timeline shows; progress is the 16.16 ramp fraction (65536 = fully in)
   * that drives panelY.
   */
  private static int state, baseY, maxY, panelX, panelY, progress;
  private static Timeline menuScreen, playScreen, resultScreen;
  private static int screenId;
  private static Timeline activeScreen;
  /**
   * pendingSpawn is -1 when no spawn sound is held; spawnTimer counts simulated milliseconds down
   * in 20 ms steps.
   */
  private static int pendingSpawn, spawnTimer;
  private static boolean finished;
  private static int[] spawnTable = {2, 0, 0, 65535, 65535, 1, 0};

  public static void init() {
    pendingSpawn = -1;
    // The delay is a random term scaled by 5000/256 plus 10000 ms; e.g. a nextShort of 128 gives
    // 2500 + 10000 = 12500 ms.
    spawnTimer = (RandomSource.nextShort() * 5000 >> 8) + 10000;

    app.view.Background.setLayer(0, spawnTable);
    app.graphics.texture.TextureManager.loadRange(208, 32);
    app.graphics.texture.TextureManager.loadRange(197, 32);
    app.graphics.texture.TextureManager.loadRange(240, 90);

    KeyState.clear();

    panelX = -10;
    baseY = -67;
    maxY = 547;
    state = 0;
    progress = 0;
    finished = false;

    menuScreen = Timeline.parse((short) 3609);
    playScreen = Timeline.parse((short) 10685);
    resultScreen = Timeline.parse((short) -21466);
    // Each timeline is fired backward here and forward in release, so the two calls stay paired
    // over the scene's life.
    menuScreen.fireBackward();
    playScreen.fireBackward();
    resultScreen.fireBackward();
    // No timeline shows until setScreen picks one; screenId 0 matches none of its cases.
    activeScreen = null;
    screenId = 0;

    // Starting the clock here keeps load time out of the first update's frameDelta.
    lastTickTime = FrameTimeTracker.currentTime();
    frameDelta = 0;
    accumulator = 0;
    MusicPlayer.switchSet(1);

    Screen.setMode(0);
    Screen.push(0);

    Transition.start(Transition.getMode(), 1, 100, 0);
  }

  /**
   * Acting only on a change keeps a repeated request from rewinding the current timeline; id 3
   * also forces state 3, and an id with no case leaves activeScreen unchanged.
   */
  private static void setScreen(int id) {
    if (screenId != id) {
      screenId = id;
      switch (id) {
        case 1 -> activeScreen = menuScreen;
        case 2 -> activeScreen = playScreen;
        case 3 -> {
          activeScreen = resultScreen;
          state = 3;
        }
      }
      if (activeScreen != null) {
        activeScreen.seek(0);
      }
    }
  }

  public static void pointerPressed(int rawX, int rawY, int index) {
    // Only the primary pointer (index 0 or below) counts, and input is ignored during a Transition
    // or once the scene has finished.
    if (index <= 0
        && !Transition.isActive()
        && !finished) {
      // input arrives as 16.16 fractions of the 800x480 screen
      int x = rawX * 800 >> 16;
      int y = rawY * 480 >> 16;
      // The first press only leaves state 0 and starts the ramp; state is then 1, so that press is
      // not forwarded to Screen.
      if (state == 0) {
        state = 1;
        setScreen(1);
      }
      if (state == 2) {
        Screen.onTouchDown(x, y);
      }
    }
  }

  public static void release() {
    MusicPlayer.unloadAll();
    menuScreen.fireForward();
    playScreen.fireForward();
    resultScreen.fireForward();
    menuScreen = playScreen = resultScreen = null;
    Screen.reset();
    app.graphics.texture.TextureManager.unloadRange(208, 32);
    app.graphics.texture.TextureManager.unloadRange(197, 32);
    app.graphics.texture.TextureManager.unloadRange(240, 90);
    app.view.Background.setLayer(-1, null);
  }

  public static void pointerDragged(int rawX, int rawY, int index) {
    if (index <= 0
        && !Transition.isActive()
        && !finished) {
      int x = rawX * 800 >> 16;
      int y = rawY * 480 >> 16;
      if (state == 2) {
        Screen.onTouchUp(x, y);
      }
    }
  }

  public static void pointerReleased(int rawX, int rawY, int index) {
    if (index <= 0
        && !Transition.isActive()
        && !finished) {
      int x = rawX * 800 >> 16;
      int y = rawY * 480 >> 16;
      if (state == 2) {
        Screen.onTouchMove(x, y);
      }
    }
  }

  public static boolean isPlaying() {
    return state == 2;
  }

  public static void update() {
    long now = FrameTimeTracker.currentTime();
    frameDelta = now - lastTickTime;
    // Capping the delta at 500 ms limits catch-up to 25 steps after a stall.
    if (frameDelta > 500) frameDelta = 500;
    lastTickTime = now;
    accumulator += frameDelta;

    // simulation runs in fixed 20 ms steps
    while (accumulator >= 20) {
      switch (state) {
        case 1 -> {
          // Adding 800 per step reaches 65536 after 82 steps, about 1.64 s, and the scene then
          // becomes interactive.
          if (progress < 65536) {
            progress += 800;
            if (progress >= 65536) {
              progress = 65536;
              state = 2;
            }
          }
        }
        case 2 -> {
          // The spawn countdown runs only while flag 1 is set and the current screen has type 0.
          if (Flags.isFlagSet(1)
              && Screen.getCurrentType() == 0) {
            spawnTimer -= 20;
            if (spawnTimer <= 0 || skipWait) {
              skipWait = false;
              // A new spawn is armed only when none is held; otherwise the elapsed timer keeps
              // firing on later steps until pendingSpawn is cleared. The re-armed delay is 20000
              // ms plus a random term scaled by 25000/256.
              if (pendingSpawn == -1) {
                spawnTimer = (RandomSource.nextShort() * 25000 >> 8) + 20000;
                pendingSpawn = SfxPlayer.findSound(8);
                setScreen(2);
              }
            }
          }
        }
        case 3 -> {
          // Reaching the result state stops the pending spawn's sound.
          if (pendingSpawn >= 0) {
            Network.stopSound(pendingSpawn);
            pendingSpawn = -1;
          }
        }
      }

      if (activeScreen != null) {
        activeScreen.advance(20);
        switch (screenId) {
          case 2 -> {
            // The play timeline stays up while hasPending(8) is true; when it turns false the held
            // spawn is dropped and the menu timeline returns.
            if (!Network.hasPending(8)) {
              pendingSpawn = -1;
              setScreen(1);
            }
          }
          case 3 -> {
            if (activeScreen.isFinished()) {
              finished = true;
            }
          }
        }
      }

      // eased slide of the panel from baseY to maxY as progress goes to 1.0
      int t = 65536 - (SineTable.sin(progress * 180 >> 16) + 65536 >> 1);
      panelY = baseY + (t * (maxY - baseY) >> 16);

      // Keeps the type-0 screen's view pinned to the panel, measured up from the bottom of the
      // 480-pixel-high screen.
      Screen top = Screen.findByType(0);
      if (top != null) {
        top.getView().setPosition(panelX, 480 - panelY);
      }
      Screen.update(20);

      // finished latches here, so this block runs at most once; a pending action of 0 goes through
      // the result timeline, and any other action goes straight to a transition.
      if (state == 2
          && !Screen.isTransitioning()
          && !finished) {
        finished = true;
        if (Screen.getPendingAction() == 0) {
          setScreen(3);
          Transition.start(1, 2, 100, 1500);
        } else {
          Transition.start(1, 2, 200, 0);
        }
      }
      Transition.tick(20);
      MessagePool.tick(20);
      accumulator -= 20;
    }

    // These run once per frame on the clamped delta, not once per step.
    SocialManager.tick((int) frameDelta);
    MusicPlayer.fadeOut((int) frameDelta);

    Canvas.setColor(0);
    Canvas.clear();

    app.graphics.texture.TextureManager.draw(197, 400, 480 - panelY);
    app.graphics.texture.TextureManager.draw(198, 400, 480 - panelY);
    if (state != 2) {
      app.graphics.texture.TextureManager.draw(208, 400, 120 - panelY);
    }
    if (state != 0 && activeScreen != null) {
      activeScreen.draw(
          400,
          480 - panelY + (app.graphics.texture.TextureManager.getHeight(198) >> 1));
    }
    if (state == 0) {
      String s = StringTable.getString(65536);
      Canvas.drawText(
          400
              - (Font.measure(s, 0) >> 1),
          480 - Font.lineHeights[0] - 12,
          s,
          0);
    }
    // Screen is drawn beneath the two overlay textures until the panel reaches maxY, and above
    // them after that.
    if (panelY < maxY) {
      Screen.render();
    }

    // Both overlay pieces move in proportion to panelY, by 352/256 and 320/256 pixels for each
    // pixel of panel travel.
    int sLen = panelY * 352 >> 8;
    int tLen = panelY * 320 >> 8;
    app.graphics.texture.TextureManager.draw(209, 400 - panelY, 720 - sLen);
    app.graphics.texture.TextureManager.draw(
        400 + (panelY * 240 >> 8), 690 - tLen);
    if (panelY >= maxY) {
      Screen.render();
    }

    Transition.draw();
    MessagePool.draw();
    // This check repeats every frame while it holds; it waits for the transition to end and, on
    // the result screen, for its timeline to finish.
    if (finished
        && !Transition.isActive()
        && ((screenId == 3 && activeScreen.isFinished())
            || screenId != 3)) {
      // Pending action 0 maps to engine state 0, -2 maps to -1, and any other value maps to 2.
      int res = Screen.getPendingAction();
      if (Screen.getPendingAction() == 0) {
        app.core.timing.EngineBootstrap.setState(0, 0);
      } else {
        if (res == -2) {
          app.core.timing.EngineBootstrap.setState(-1, 0);
        } else {
          app.core.timing.EngineBootstrap.setState(2, 0);
        }
      }
    }
    app.core.timing.FrameLimiter.limitFrameRate();
  }
}
