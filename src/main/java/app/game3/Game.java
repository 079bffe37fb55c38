/*
 * Runs one game session. The constructor fills the emitter with twelve starting effects. Each
 * advance call updates the leaderboard banner, ticks the runner and emitter, and turns a 16-bit
 * phase kept in the camera's zoom by speed times 20. Each time that phase wraps past 65536, a
 * spawner value becomes a new effect, 50 points are added while the runner is unfinished, and a
 * table-driven schedule may raise the speed. Input arrives through onMove, onButton and onAction;
 * onAction either adds score or stops the runner and sets a mode. Score milestones start a shake
 * with flashes, which later advance calls play out and decay.
 */
package app.game3;

import app.facebook.HudDrawer;

import c.a.a.a.c.Palette;
import c.a.a.a.c.Screen;
import c.a.a.a.e.BitStream;
import app.locale2.Random;
import app.locale2.TrigTables;

import app.ui.scroll.AchievementTracker;
import app.ui.scroll.KeyBindings;
import app.ui.scroll.ScoreList;
import app.ui.scroll.SocialManager;

public final class Game {
   private ParticleEmitter emitter;
   private int score;
   private Projection camera;
   private Spawner spawner;
   private int[] speedSteps;
   private int stepCountdown;
   private int stepIndex;
   private int targetX;
   private int speed;
   private Runner runner;
   private boolean shaking;
   private int flashCount;
   private int cameraX;
   private int shakeStrength;
   private int flashTimer;
   private boolean flashing;
   private ScoreList board;
   private int rankIndex;
   private int bannerSlide;
   private int shownRank;
   private String bannerText;
   private int shakeX;
   private int shakeY;
   private int maxSpeed;
   private int mode;

   /**
    * EffectConstants.init runs before the spawner and emitter are built. The first six of the
    * twelve starting effects are type 1, and the other six come from the spawner.
    */
   public Game() {
      EffectConstants.init();
      this.spawner = new Spawner();
      this.camera = new Projection();
      this.runner = new Runner();
      this.emitter = new ParticleEmitter(this.runner);
      this.score = 0;
      this.speedSteps = BitStream.readInts();
      this.stepIndex = 0;
      this.stepCountdown = 0;
      this.speed = 75;
      this.maxSpeed = 175;

      for(int index = 0; index < 12; ++index) {
         if(index < 6) {
            this.emitter.spawnEffect(1);
         } else {
            this.emitter.spawnEffect(this.spawner.next());
         }
      }

      this.initTrack();
   }

   /**
    * Restarts the shake at full strength 65536, which advance lowers by 2000 per call, so it lasts
    * 33 calls. With a flash it also schedules 15 emitter re-initializations, and zeroing
    * flashTimer makes the first one happen on the next call.
    */
   private void startBoost(boolean withFlash) {
      this.shakeStrength = 65536;
      this.shaking = true;
      if(withFlash) {
         this.flashing = true;
         this.flashTimer = 0;
         this.flashCount = 15;
      }

   }

   /**
    * Each milestone test compares the old and new score, so a milestone fires only on the call
    * that crosses it, and one large award can record several events. Crossing any multiple of 5000
    * starts a boost with flashes: 4990 plus 50 gives 5040, and 4990 / 5000 is 0 while 5040 / 5000
    * is 1.
    */
   private void addScore(int points) {
      int previous = this.score;
      this.score += points;
      if(previous < 50000 && this.score >= 50000) {
         AchievementTracker.recordEvent(18);
      }

      if(previous < 100000 && this.score >= 100000) {
         AchievementTracker.recordEvent(19);
      }

      if(previous < 250000 && this.score >= 250000) {
         AchievementTracker.recordEvent(20);
      }

      if(previous / 5000 != this.score / 5000) {
         KeyBindings.lookup(15);
         this.startBoost(true);
      }

   }

   /**
    * The board is fetched only while SocialManager.isSharing is true; otherwise board stays null
    * and advance retries on every call. Starting shownRank at -1 means any found rank other than
    * -1 counts as a change on the next advance.
    */
   private void initTrack() {
      if(SocialManager.isSharing()) {
         this.board = SocialManager.getBoard(false);
         this.rankIndex = this.board.getCount() - 1;
         this.shownRank = -1;
         this.bannerSlide = 0;
      }

   }

   public final void update() {
      this.runner.stopAnimations();
   }

   /**
    * The elapsed argument is not read: the runner, emitter, flash timer and phase all step by a
    * fixed 20 per call.
    */
   public final void advance(int elapsed) {
      if(this.board == null) {
         this.initTrack();
      }

      if(this.board != null) {
         // lowest-placed board entry whose score is still above ours
         this.rankIndex = -1;
         for(int index = this.board.getCount() - 1; index >= 0; --index) {
            if(this.score < this.board.getScore(index)) {
               this.rankIndex = index;
               break;
            }
         }

         // A new rank first slides the banner out by 2000 per call, and only when the slide
         // reaches 0 is the new rank shown. A lower index counts as climbing, and -1 means no
         // board score is above ours. KeyBindings.lookup(21) runs only when neither recordEvent
         // call returned true.
         if(this.rankIndex != this.shownRank) {
            this.bannerSlide -= 2000;
            if(this.bannerSlide <= 0) {
               this.bannerSlide = 0;
               if(this.rankIndex < this.shownRank) {
                  boolean unlocked = false;
                  unlocked |= AchievementTracker.recordEvent(21);
                  boolean topUnlocked = false;
                  if(this.rankIndex == -1) {
                     topUnlocked |= AchievementTracker.recordEvent(22);
                  }

                  if(!unlocked && !topUnlocked) {
                     KeyBindings.lookup(21);
                  }
               }

               this.shownRank = this.rankIndex;
               if(this.shownRank >= 0) {
                  this.bannerText = this.board.getLabel(this.shownRank) + ". " + this.board.getName(this.shownRank) + " " + HudDrawer.formatThousands(this.board.getScore(this.shownRank));
               }
            }
         } else if(this.bannerSlide < 65536 && this.shownRank >= 0) {
            this.bannerSlide += 2000;
            if(this.bannerSlide > 65536) {
               this.bannerSlide = 65536;
            }
         }
      }

      this.runner.update(20);
      this.emitter.update(20, this);
      boolean wrapped = false;
      // At speed 75 the phase grows 1500 per call, so it wraps about every 44 calls. At the 175
      // cap it grows 3500 per call and wraps about every 19.
      int phase = this.camera.getZoom() + this.speed * 20;
      if(phase >= 65536) {
         wrapped = true;
      }

      this.camera.setZoom(phase & 0xffff);
      // Multiplying by 57344 and shifting 16 keeps 7/8 of each offset, so the shake decays each
      // call. While shaking, a random kick scaled by the current strength is added on top.
      this.shakeX = (int)((long)this.shakeX * 57344L >> 16);
      this.shakeY = (int)((long)this.shakeY * 57344L >> 16);
      if(this.shaking) {
         this.shakeX += (int)((long)(Random.nextFraction() - 32768) * (long)this.shakeStrength * 10L >> 16);
         this.shakeY += (int)((long)(Random.nextFraction() - 32768) * (long)this.shakeStrength * 10L >> 16);
         this.shakeStrength -= 2000;
         if(this.shakeStrength <= 0) {
            this.shakeStrength = 0;
            this.shaking = false;
         }
      }

      // flashTimer drops 20 per call and is refilled by 30, so after the first three calls two of
      // every three calls fire. The 15 counts started from a zeroed timer take 21 calls.
      if(this.flashing) {
         this.flashTimer -= 20;
         if(this.flashTimer <= 0) {
            this.flashTimer += 30;
            --this.flashCount;
            if(this.flashCount <= 0) {
               this.flashing = false;
            }

            this.emitter.initialize();
         }
      }

      // Shift binds looser than subtraction, so this adds (targetX - cameraX) * 8 / 256, a 1/32
      // step toward the lane target; a gap of 3200 moves 100.
      this.cameraX += this.targetX - this.cameraX << 3 >> 8;
      this.camera.setOffsetX(this.cameraX + this.shakeX);
      this.camera.setOffsetY(this.shakeY);
      // each full phase turn spawns a new effect and steps the speed schedule
      if(wrapped) {
         this.emitter.spawnEffect(this.spawner.next());
         this.emitter.applyOwnerState(this);
         if(!this.runner.isFinished()) {
            this.addScore(50);
         }

         --this.stepCountdown;
         if(this.stepCountdown < 0) {
            // Entries are read as increase then duration. A negative increase in the following
            // entry keeps stepIndex in place, so the last pair repeats. stepCountdown starts at 0,
            // so the first wrap drops it to -1 and applies the first pair at once; after that, a
            // pair with duration d waits d + 1 wraps.
            int increase = this.speedSteps[this.stepIndex + 0];
            int duration = this.speedSteps[this.stepIndex + 1];
            int nextIncrease = this.speedSteps[this.stepIndex + 2];
            if(nextIncrease >= 0) {
               this.stepIndex += 2;
            }

            this.stepCountdown = duration;
            this.speed += increase;
            if(this.speed > this.maxSpeed) {
               this.speed = this.maxSpeed;
            }
         }
      }

   }

   public final Projection getCamera() {
      return this.camera;
   }

   /**
    * Codes 1, 2, 10 and 13 add 750, 1250, 1000 and 2500 points and pass 0, 0, 64 and 256 to
    * runner.maybeStart. The other listed codes stop the runner, set a mode from 0 to 7 that
    * getMode returns, and record an event. Code 11 and unlisted codes change nothing.
    */
   public final void onAction(int action) {
      switch(action) {
      case 1:
         KeyBindings.lookup(25);
         this.addScore(750);
         this.runner.maybeStart(0);
         break;
      case 2:
         KeyBindings.lookup(25);
         this.addScore(1250);
         this.runner.maybeStart(0);
         break;
      case 3:
         this.mode = 4;
         this.runner.stop();
         AchievementTracker.recordEvent(7);
         break;
      case 4:
         this.mode = 3;
         this.runner.stop();
         AchievementTracker.recordEvent(9);
         break;
      case 5:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
         this.mode = 2;
         this.runner.stop();
         AchievementTracker.recordEvent(10);
         break;
      case 6:
         this.mode = 1;
         this.runner.stop();
         AchievementTracker.recordEvent(11);
         break;
      case 7:
         this.mode = 0;
         this.runner.stop();
         AchievementTracker.recordEvent(8);
         break;
      case 8:
      case 9:
         this.mode = 5;
         this.runner.stop();
         AchievementTracker.recordEvent(12);
         break;
      case 10:
         KeyBindings.lookup(25);
         this.addScore(1000);
         this.runner.maybeStart(64);
         break;
      case 11:
      default:
         return;
      case 12:
         this.mode = 6;
         this.runner.stop();
         AchievementTracker.recordEvent(15);
         break;
      case 13:
         KeyBindings.lookup(25);
         this.addScore(2500);
         this.runner.maybeStart(256);
         break;
      case 14:
      case 20:
         this.mode = 7;
         this.runner.stop();
         KeyBindings.lookup(2);
         AchievementTracker.recordEvent(17);
      }

   }

   public final int getScrollSpeed() {
      return this.speed;
   }

   /**
    * Only button 3 has an effect, a shake without flashes, and it is ignored once the runner is
    * finished.
    */
   public final void onButton(int button) {
      if(!this.runner.isFinished()) {
         if(button == 3) {
            this.startBoost(false);
         }
      }

   }

   public final Runner getPlayfield() {
      return this.runner;
   }

   public final void setPlayfieldMode(int value) {
      if(this.runner != null) {
         this.runner.burst(value);
      }

   }

   public final int getMode() {
      return this.mode;
   }

   /**
    * Directions 0 and 1 move the target lane by one; if the runner accepts the lane, the camera
    * target becomes half that lane's position, which advance eases toward. Direction 2 calls
    * launch. All three act only while runner.isOnLane is true.
    */
   public final void onMove(int direction) {
      boolean onLane = this.runner.isOnLane();
      switch(direction) {
      case 0:
         if(onLane && this.runner.setTargetLane(this.runner.getTargetLane() - 1)) {
            this.targetX = EffectConstants.getLanePosition(this.runner.getTargetLane()) >> 1;
         }
         break;
      case 1:
         if(onLane && this.runner.setTargetLane(this.runner.getTargetLane() + 1)) {
            this.targetX = EffectConstants.getLanePosition(this.runner.getTargetLane()) >> 1;
         }
         break;
      case 2:
         if(onLane) {
            this.runner.launch();
         }
      }

   }

   public final int getScore() {
      return this.score;
   }

   /**
    * The score is drawn at (5, 0). The banner's x is 5 when TrigTables.cos returns 65536 for the
    * slide scaled to 0..90, and it moves left by up to 480 as that result falls toward 0.
    */
   public final void render() {
      Screen.setColor(9135662);
      Screen.fillScreen();
      this.emitter.render(this.camera);
      Screen.drawString(5, 0, "" + HudDrawer.formatThousands(this.score), 0);
      if(this.board != null && this.bannerText != null) {
         Screen.drawString((-(65536 - TrigTables.cos(this.bannerSlide * 90 >> 16)) * 480 >> 16) + 5, Palette.heights[0], this.bannerText, 2);
      }

   }

   public final void restart() {
      this.startBoost(true);
   }
}
