/*
 * Runs one full-screen scene through a fixed-step state machine held entirely in static fields.
 * initialize must run first: it sets clip bands and colours, loads three animations and starts an
 * opening fade; release undoes that setup. Press, drag and release events are scaled to an 854x480
 * space and reach Screen only while state is 2. Each update call runs as many 20 ms logic steps as
 * the elapsed time allows, then draws the frame. Once the screen stops and any fade and finish
 * animation are done, it hands the result to Startup.
 */
package app.game2;

import app.animation.Animation;
import app.audio.SoundManager;
import app.data.AngleTable;
import app.data.RandomSource;
import app.data.StringTable;
import app.display.Display;
import app.loop.FrameClock;
import app.loop.FrameTimer;
import app.loop.Startup;
import app.render.Canvas;
import app.render.FontData;
import app.render.TextRenderer;
import app.scene.BitFlags;
import app.scene.ChannelGroup;
import app.scene.EffectPool;
import app.scene.FadeTransition;
import app.scene.MusicPlayer;
import app.scene.SlotFlags;
import app.scene.SocialService;
import app.screen.Screen;

public final class GameScene {
   /**
    * When set while the scene is running on screen 0 with flag 1 set, fires the alert stage on the
    * next step without waiting for triggerTimer; it is cleared whenever a trigger is checked, even
    * if an alert is already playing.
    */
   public static boolean forceTrigger;
   private static long lastTime;
   private static long elapsed;
   private static long accumulator;
   /**
    * 0 waits for the first press, 1 slides in while progress rises, 2 forwards input to Screen,
    * and 3 is set only by setStage(3) for the finish animation.
    */
   private static int state;
   private static int offsetStart;
   private static int offsetEnd;
   private static int layerX;
   private static int offset;
   /**
    * A 16.16 fraction from 0 to 65536 that grows by 800 per step, so the slide takes 82 steps,
    * about 1640 ms.
    */
   private static int progress;
   private static Animation idleAnimation;
   private static Animation alertAnimation;
   private static Animation finishAnimation;
   private static int stage;
   private static Animation currentAnimation;
   private static int soundChannel;
   /**
    * Milliseconds left before the next alert, counted down only in state 2.
    */
   private static int triggerTimer;
   /**
    * Once true, all input is ignored and update starts watching for the moment it can exit.
    */
   private static boolean finished;
   private static int[] colors;

   static {
      colors = new int[]{2, 0, 0, '\uffff', '\uffff', 1, 0};
   }

   public static void initialize() {
      soundChannel = -1;
      // The random value is scaled by 5000 >> 8 and added to 10000 ms; a value of 128, for
      // example, gives 2500 + 10000 = 12500 ms.
      triggerTimer = (RandomSource.next() * 5000 >> 8) + 10000;
      Display.setColors(0, colors);
      Canvas.setClipBand(208, 32);
      Canvas.setClipBand(197, 32);
      Canvas.setClipBand(240, 90);
      SlotFlags.clear();
      layerX = 17;
      offsetStart = -67;
      offsetEnd = 547;
      state = 0;
      progress = 0;
      finished = false;
      idleAnimation = Animation.load((short)3609);
      alertAnimation = Animation.load((short)10685);
      finishAnimation = Animation.load((short)-21466);
      // All three animations start deactivated; release activates them again before dropping its
      // references.
      idleAnimation.deactivate();
      alertAnimation.deactivate();
      finishAnimation.deactivate();
      currentAnimation = null;
      stage = 0;
      // Starting lastTime here makes the first update measure elapsed time from initialization.
      lastTime = FrameClock.now();
      elapsed = 0L;
      accumulator = 0L;
      MusicPlayer.setMode(1);
      Screen.startMode(0);
      Screen.push(0);
      FadeTransition.start(FadeTransition.getMode(), 1, 100, 0);
   }

   /**
    * Does nothing when the stage is unchanged, so an animation already playing is never restarted
    * by a repeat call. Stage 3 also forces state 3, which ends input forwarding and makes update
    * stop the alert sound.
    */
   private static void setStage(int newStage) {
      if(stage != newStage) {
         stage = newStage;
         switch (newStage){
            case 1: {
               currentAnimation = idleAnimation;
               break;
            }
            case 2: {
               currentAnimation = alertAnimation;
               break;
            }
            case 3: {
               currentAnimation = finishAnimation;
               state = 3;
               break;
            }
         }

         if(currentAnimation != null) {
            currentAnimation.restart(0);
         }
      }

   }

   /**
    * Only pointer 0 or lower is handled, and nothing happens during a fade or after the scene
    * finishes.
    */
   public static void pressAt(int x, int y, int pointer) {
      if(pointer <= 0 && !FadeTransition.isActive() && !finished) {
         // scale 16.16 input coordinates to the 854x480 screen
         x = x * 854 >> 16;
         y = y * 480 >> 16;
         // The first press only starts the slide and the idle animation; because state becomes 1
         // rather than 2, that press is not passed on to Screen.
         if(state == 0) {
            state = 1;
            setStage(1);
         }

         if(state == 2) {
            Screen.pressedAt(x, y);
         }
      }

   }

   public static void release() {
      MusicPlayer.unloadTracks();
      idleAnimation.activate();
      alertAnimation.activate();
      finishAnimation.activate();
      idleAnimation = null;
      alertAnimation = null;
      finishAnimation = null;
      Screen.clearAll();
      Canvas.clearClipBand(208, 32);
      Canvas.clearClipBand(197, 32);
      Canvas.clearClipBand(240, 90);
      Display.setColors(-1, null);
   }

   public static void dragAt(int x, int y, int pointer) {
      if(pointer <= 0 && !FadeTransition.isActive() && !finished) {
         x = x * 854 >> 16;
         y = y * 480 >> 16;
         if(state == 2) {
            Screen.draggedAt(x, y);
         }

      }
   }

   public static void releaseAt(int x, int y, int pointer) {
      if(pointer <= 0 && !FadeTransition.isActive() && !finished) {
         x = x * 854 >> 16;
         y = y * 480 >> 16;
         if(state == 2) {
            Screen.releasedAt(x, y);
         }

      }
   }

   /**
    * True only in state 2, when input reaches Screen.
    */
   public static boolean isRunning() {
      return state == 2;
   }

   public static void update() {
      long now = FrameClock.now();
      elapsed = now - lastTime;
      // Capping at 500 ms limits catch-up after a stall to 25 steps; any remainder below 20 ms
      // stays in accumulator for the next frame.
      if(elapsed > 500L) {
         elapsed = 500L;
      }

      lastTime = now;
      accumulator += elapsed;

      // fixed 20 ms logic steps
      while(accumulator >= 20L) {
         switch (state){
            case 1: {
               // When progress reaches 65536 it is clamped and state moves to 2, which starts
               // input forwarding.
               if(progress < 65536) {
                  progress += 800;
                  if(progress >= 65536) {
                     progress = 65536;
                     state = 2;
                  }
               }
               break;
            }
            case 2: {
               // The alert only arms when soundChannel is -1; while one plays, the timer keeps
               // running below zero and fires on the first step after the channel is cleared.
               if(BitFlags.isFlagSet(1) && Screen.getCurrentId() == 0) {
                  triggerTimer -= 20;
                  if(triggerTimer <= 0 || forceTrigger) {
                     forceTrigger = false;
                     if(soundChannel == -1) {
                        // The next delay is 20000 ms plus a random share of 25000 ms; a value of
                        // 128 gives 12500 + 20000 = 32500 ms.
                        triggerTimer = (RandomSource.next() * 25000 >> 8) + 20000;
                        soundChannel = ChannelGroup.mapIndex(8);
                        setStage(2);
                     }
                  }
               }
               break;
            }
            case 3: {
               // Stops the alert sound once and marks the channel free.
               if(soundChannel >= 0) {
                  SoundManager.stopSound(soundChannel);
                  soundChannel = -1;
               }
               break;
            }
         }

         if(currentAnimation != null) {
            currentAnimation.update(20);
            switch (stage){
               case 2: {
                  // When sound slot 8 stops playing, the scene drops back to the idle stage and
                  // frees the channel, so another alert can fire.
                  if(!SoundManager.isPlaying(8)) {
                     soundChannel = -1;
                     setStage(1);
                  }
                  break;
               }
               case 3: {
                  if(currentAnimation.isFinished()) {
                     finished = true;
                  }
                  break;
               }
            }
         }

         // eased slide offset between offsetStart and offsetEnd
         int ease = 65536 - (AngleTable.getSin(progress * 180 >> 16) + 65536 >> 1);
         // An ease of 0 gives offsetStart (-67) and 65536 gives offsetEnd (547); halfway, 32768
         // gives 307 + -67 = 240.
         offset = (ease * (offsetEnd - offsetStart) >> 16) + offsetStart;
         Screen screen = Screen.findById(0);
         if(screen != null) {
            screen.getLayer().setPosition(layerX, 480 - offset);
         }

         Screen.update(20);
         // Checked only in state 2. A result of 0 plays the finish animation and starts a fade
         // with other arguments than any other result.
         if(state == 2 && !Screen.isRunning() && !finished) {
            finished = true;
            if(Screen.getResult() == 0) {
               setStage(3);
               FadeTransition.start(1, 2, 100, 1500);
            } else {
               FadeTransition.start(1, 2, 200, 0);
            }
         }

         FadeTransition.tick(20);
         EffectPool.update(20);
         accumulator -= 20L;
      }

      // These receive the real elapsed time once per frame, not per 20 ms step.
      SocialService.update((int)elapsed);
      MusicPlayer.fade((int)elapsed);
      TextRenderer.setColor(0);
      TextRenderer.clearFrame();
      Canvas.drawSprite(197, 427, 480 - offset);
      Canvas.drawSprite(198, 427, 480 - offset);
      if(state != 2) {
         Canvas.drawSprite(208, 427, 120 - offset);
      }

      if(state != 0 && currentAnimation != null) {
         currentAnimation.draw(427, (Canvas.spriteHeight(198) >> 1) + 480 - offset);
      }

      if(state == 0) {
         String text = StringTable.getString(65536);
         TextRenderer.drawText(427 - (FontData.measureWidth(text, 0) >> 1), 480 - FontData.lineHeight[0] - 12, text, 0);
      }

      // Screen is drawn under sprite 209 and the side bars until offset reaches offsetEnd, and
      // over them after that.
      if(offset < offsetEnd) {
         Screen.draw();
      }

      // The foreground moves 1.375 times the offset across and 1.25 times up; an offset of 256
      // gives shifts of 352 and 320.
      int shiftX = offset * 352 >> 8;
      int shiftY = offset * 320 >> 8;
      Canvas.drawSprite(209, 427 - offset, 720 - shiftX);
      Canvas.drawAt((offset * 240 >> 8) + 427, 690 - shiftY);
      TextRenderer.setColor(0);
      TextRenderer.fillBar(0, 17);
      TextRenderer.fillBar(836, 17);
      if(offset >= offsetEnd) {
         Screen.draw();
      }

      FadeTransition.render();
      EffectPool.draw();
      // Exit waits for the fade to end and, in stage 3, for the finish animation. Result 0 maps to
      // Startup state 0, -2 to -1 and any other value to 2.
      if(finished && !FadeTransition.isActive() && (stage == 3 && currentAnimation.isFinished() || stage != 3)) {
         int result = Screen.getResult();
         if(Screen.getResult() == 0) {
            Startup.setState(0, 0);
         } else if(result == -2) {
            Startup.setState(-1, 0);
         } else {
            Startup.setState(2, 0);
         }
      }

      FrameTimer.limitFrameRate();
   }
}
