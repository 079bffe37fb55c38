/*
 * Runs a timed play scene whose static state moves through phases: 0 waits for the first press, 1
 * fades fadeAlpha up, 2 lets StageManager play and occasionally arms a timeline, and 3 follows a
 * zero result. start() must run first, since it loads the three timelines that update(), the input
 * handlers and stop() use. update() is called once per frame. It runs fixed 20 ms simulation
 * steps, then draws, then asks GameLoop for the next mode once the finish transition and any
 * result animation are done. press, release and drag scale pointer coordinates and pass them to
 * StageManager only in phase 2.
 */
package app.play;

import app.display.Screen;
import app.gfx.Canvas;
import app.gfx.Font;
import app.gfx.SpriteRenderer;
import app.loop4.FrameLimiter;
import app.loop4.FrameTimer;
import app.loop4.GameLoop;
import app.social.flow.BannerQueue;
import app.social.flow.BitFlags;
import app.social.flow.Joypad;
import app.social.flow.MusicPlayer;
import app.social.flow.SocialFlow;
import app.social.flow.Transition;
import app.social.flow.Unlocks;
import app.storage.Saves;
import app.timeline.Timeline;
import app.util.LcgRandom;
import app.util.StringTable;
import app.util.TrigTables;
import game.stage.StageManager;

public final class PlayScene
{
   private static long lastTime;
   private static long dt;
   private static long accumulator;
   /**
    * 0 waits for a press, 1 fades in, 2 is active play, and 3 is set only through setStage(3)
    * after a zero result.
    */
   private static int phase;
   private static int velocity;
   private static int startPos;
   private static int endPos;
   public static boolean reloading;
   private static int swayY;
   private static int fadeAlpha;
   private static Timeline tlOut;
   private static Timeline tlIn;
   private static Timeline tlBad;
   private static int badState;
   private static Timeline badAnim;
   private static int pendingId;
   private static int pendingDelay;
   private static int[] cfg = {2, 0, 0, 65535, 65535, 1, 0};
   private static boolean finished;
   
   /**
    * Acts only when the state changes, so repeated calls do not rewind the running timeline. State
    * 0 keeps whatever badAnim already holds. Each other state picks a timeline and rewinds it with
    * seek(0), and state 3 also forces phase 3.
    */
   private static void setStage(int s) {
      if (badState != s)
      {
         badState = s;
         switch (s)
         {
            case 0:
               break;
            case 1:
               badAnim = tlOut;
               break;
            case 2:
               badAnim = tlIn;
               break;
            case 3:
               badAnim = tlBad;
               phase = 3;
               break;
         }
         if (badAnim != null) {
            badAnim.seek(0);
         }
      }
   }
   
   public static void start() {
      pendingId = -1;
      // Random first delay in ms: a byte b becomes b*5000>>8, plus 10000, so b=128 gives
      // 2500+10000 = 12500.
      pendingDelay = LcgRandom.nextByte() * 5000 >> 8;
      pendingDelay = pendingDelay + 10000;
      Screen.setMode(0, cfg);
      SpriteRenderer.show(208, 32);
      SpriteRenderer.show(197, 32);
      SpriteRenderer.show(240, 90);
      Unlocks.clear();
      velocity = 128;
      startPos = -8;
      endPos = 760;
      phase = 0;
      fadeAlpha = 0;
      finished = false;
      tlOut = Timeline.load((short)3609);
      tlIn = Timeline.load((short)10685);
      tlBad = Timeline.load((short)-21466);
      tlOut.dispatchReverse();
      tlIn.dispatchReverse();
      tlBad.dispatchReverse();
      badAnim = null;
      badState = 0;
      lastTime = FrameTimer.now();
      dt = 0L;
      accumulator = 0L;
      MusicPlayer.selectSet(1);
      StageManager.loadStages(0);
      StageManager.activate(0);
      Transition.startTransition(Transition.getMode(), 1, 100, 0);
   }
   
   public static boolean isActive() {
      return phase == 2;
   }
   
   public static void update() {
      long now = FrameTimer.now();
      dt = now - lastTime;
      // Caps one frame's catch-up at 500 ms, which is at most 25 fixed steps after a stall.
      if (dt > 500L) {
         dt = 500L;
      }
      lastTime = now;
      accumulator += dt;
      
      // fixed 20 ms simulation steps
      while (accumulator >= 20L) {
         // Each step advances the phase logic, the timeline, the slide position, the stage, the
         // transitions and the banners by exactly 20 ms.
         switch (phase)
         {
            case 0:
               break;
            case 1:
               // At 800 per step, fadeAlpha needs 82 steps (about 1.64 s) to reach 65536, and
               // phase 2 begins on that step.
               if (fadeAlpha < 65536)
               {
                  fadeAlpha += 800;
                  if (fadeAlpha >= 65536)
                  {
                     fadeAlpha = 65536;
                     phase = 2;
                  }
               }
               break;
            case 2:
               // The countdown runs only while flag 1 is set and stage 0 is current. Setting
               // reloading cuts it short, and the flag is cleared whether or not a new id is
               // armed.
               if (BitFlags.isSet(1) && StageManager.getCurrentId() == 0)
               {
                  pendingDelay -= 20;
                  if (pendingDelay <= 0 || reloading)
                  {
                     reloading = false;
                     // A new id is armed only when none is pending, so a second expiry while one
                     // is pending does nothing.
                     if (pendingId == -1)
                     {
                        // The next delay is b*25000>>8 plus 20000, so b=128 gives 12500+20000 =
                        // 32500 ms.
                        pendingDelay = LcgRandom.nextByte() * 25000 >> 8;
                        pendingDelay = pendingDelay + 20000;
                        pendingId = Joypad.readButton(8);
                        setStage(2);
                     }
                  }
               }
               break;
            case 3:
               // The pending save entry is removed once, and pendingId is then set to -1 so later
               // steps skip this.
               if (pendingId >= 0)
               {
                  Saves.remove(pendingId);
                  pendingId = -1;
               }
               break;
         }
         if (badAnim != null)
         {
            badAnim.advance(20);
            switch (badState)
            {
               case 0:
                  break;
               case 1:
                  break;
               case 2:
                  // While the tlIn timeline plays, if save flag 8 is cleared, the pending id is
                  // dropped and the scene switches to the tlOut timeline.
                  if (!Saves.isSet(8))
                  {
                     pendingId = -1;
                     setStage(1);
                  }
                  break;
               case 3:
                  // finished is set here only once the result timeline has played out. It is also
                  // set when the stage ends, further down.
                  if (badAnim.isFinished())
                  {
                     finished = true;
                  }
                  break;
            }
         }
         // eased slide from startPos towards endPos, driven by fadeAlpha
         int t = fadeAlpha * 180 >> 16;
         // fadeAlpha 0..65536 becomes table index 0..180. The sine is shifted up by 65536 and
         // halved, and the result is subtracted from 65536 to give a 16.16 fraction of the
         // start-to-end range.
         int sinVal = TrigTables.sin(t);
         sinVal += 65536;
         int eased = 65536 - (sinVal >> 1);
         int base = startPos;
         int range = endPos - startPos;
         // range is 760-(-8) = 768, so an eased value of 32768 (one half) gives offset 384 and
         // swayY -8+384 = 376.
         int offset = eased * range >> 16;
         swayY = base + offset;
         StageManager stage = StageManager.findStage(0);
         if (stage != null)
         {
            // The stage view sits at x = velocity (128), and its y rises as swayY grows.
            stage.getView().setPosition(velocity, 752 - swayY);
         }
         StageManager.update(20);
         // Fires once, on the first step after the stage stops being active in phase 2. A zero
         // result also starts the result timeline and a longer transition.
         if (phase == 2 && !StageManager.isActive() && !finished)
         {
            finished = true;
            if (StageManager.getResult() == 0)
            {
               setStage(3);
               Transition.startTransition(1, 2, 100, 1500);
            }
            else
            {
               Transition.startTransition(1, 2, 200, 0);
            }
         }
         Transition.tick(20);
         BannerQueue.updateAll(20);
         accumulator -= 20L;
      }
      
      // These two use the clamped frame time, not the fixed steps.
      SocialFlow.tick((int)dt);
      MusicPlayer.tick((int)dt);
      int yBottom = 752 - swayY;
      Canvas.setColor(0);
      Canvas.flush();
      SpriteRenderer.draw(197, 640, yBottom);
      SpriteRenderer.draw(198, 640, yBottom);
      if (phase != 2)
      {
         SpriteRenderer.draw(208, 640, 188 - swayY);
      }
      if (phase != 0 && badAnim != null)
      {
         int midY = 752 - swayY + (SpriteRenderer.getHeight(198) >> 1);
         badAnim.draw(640, midY);
      }
      if (phase == 0)
      {
         String msg = StringTable.getString(65536);
         int msgX = 640 - (Font.width(msg, 0) >> 1);
         int msgY = 752 - Font.widths[0] - 16;
         Canvas.drawText(msgX, msgY, msg, 0);
      }
      // Until the slide reaches endPos the stage is drawn under the sliding sprites. Once it
      // arrives, it is drawn on top of them.
      if (swayY < endPos)
      {
         StageManager.draw();
      }
      int slide = swayY * 352 >> 8;
      int reveal = swayY * 320 >> 8;
      SpriteRenderer.draw(209, 640 - swayY, 1128 - slide);
      SpriteRenderer.drawAt(640 + (swayY * 240 >> 8), 1081 - reveal);
      Canvas.setColor(0);
      Canvas.drawAt(0, 128);
      Canvas.drawAt(1152, 128);
      if (swayY >= endPos)
      {
         StageManager.draw();
      }
      Transition.draw();
      BannerQueue.drawAll();
      
      // Leaves only after finish is flagged and no transition runs. A zero result also waits for
      // its timeline. GameLoop gets mode 0 for result 0, -1 for result -2, and 2 for anything
      // else.
      if (finished && !Transition.isRunning())
      {
         boolean ok;
         if (badState == 3) {
            ok = badAnim.isFinished();
         } else {
            ok = true;
         }
         if (ok)
         {
            int result = StageManager.getResult();
            if (StageManager.getResult() == 0)
            {
               GameLoop.requestMode(0, 0);
            }
            else if (result == -2)
            {
               GameLoop.requestMode(-1, 0);
            }
            else
            {
               GameLoop.requestMode(2, 0);
            }
         }
      }
      
      FrameLimiter.throttle();
   }
   
   public static void press(int x, int y, int pid) {
      // Only pointer ids of 0 or below are handled, and input is ignored during transitions and
      // after the scene finishes.
      if (pid <= 0 && !Transition.isRunning() && !finished)
      {
         // scale 16.16 input coordinates to screen space
         x = x * 1280 >> 16;
         // Input arrives as a 16.16 fraction of the screen, so x=32768 maps to 640 and y=32768
         // maps to 376.
         y = y * 752 >> 16;
         if (phase == 0)
         {
            // The first press starts the fade-in and the tlOut timeline. Stage input begins only
            // after phase 2 is reached.
            phase = 1;
            setStage(1);
         }
         if (phase == 2)
         {
            StageManager.onPress(x, y);
         }
      }
   }
   
   public static void release(int x, int y, int pid) {
      if (pid <= 0 && !Transition.isRunning() && !finished)
      {
         x = x * 1280 >> 16;
         y = y * 752 >> 16;
         if (phase == 2)
         {
            StageManager.onDrag(x, y);
         }
      }
   }
   
   public static void drag(int x, int y, int pid) {
      if (pid <= 0 && !Transition.isRunning() && !finished)
      {
         x = x * 1280 >> 16;
         y = y * 752 >> 16;
         if (phase == 2)
         {
            StageManager.onRelease(x, y);
         }
      }
   }
   
   /**
    * Needs a prior start(), because the timelines are used here and then set to null. Each
    * dispatchForward pairs with a dispatchReverse in start.
    */
   public static void stop() {
      MusicPlayer.unload();
      tlOut.dispatchForward();
      tlIn.dispatchForward();
      tlBad.dispatchForward();
      tlOut = null;
      tlIn = null;
      tlBad = null;
      StageManager.clearStages();
      SpriteRenderer.hide(208, 32);
      SpriteRenderer.hide(197, 32);
      SpriteRenderer.hide(240, 90);
      Screen.setMode(-1, null);
   }
}
