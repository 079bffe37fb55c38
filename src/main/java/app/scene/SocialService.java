/*
 * Drives the social login, leaderboard, score and story requests as a state machine fed by scripts
 * that EventScript runs. Public calls queue a script and start the sequencer. update() must be
 * called every frame to drop started requests, record their message and execute due opcodes in
 * runScript(). Only one request is tracked at a time, and opcode 0 pauses a script until that
 * request is gone. State 0 is unstarted, 2 and 3 are waiting, 1 has no selected user, and 4 and
 * above are connected, with 5 set during sync and 6 during score submission.
 */
package app.scene;

import app.data.Language;
import app.data.StringTable;
import app.facebook.AchievementManager;
import app.facebook.UserScoreEntry;
import app.task.ArgsTask;
import app.task.Task;

public final class SocialService {
  private static int state;
  private static EventScript sequencer;
  private static Task request;
  private static ArgsTask leaderboardRequest;
  private static boolean requestDone;
  private static EntryIndex handler;
  private static EntryIndex leaderboardHandler;
  private static int score;
  private static String pendingName;
  private static boolean pendingFlag;
  private static boolean errorShown;
  private static String errorMessage;
  /**
   * Boot order: clear the error, suppress error recording, load, wait, settle the state, and abort
   * unless in state 4. Then set state 5, clear requestDone, fetch both leaderboards into their
   * handlers with a wait after each, set requestDone and settle the state again.
   */
  private static final int[] bootScript = { 11, 0, 0, 0, 0, 12, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0 };
  private static final int[] loginScript = { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0 };
  private static final int[] logoutScript = { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0 };
  private static final int[] syncScript = { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0 };
  private static final int[] scoreScript = { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0 };
  private static final int[] nameScript = { 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0 };

  public static EntryIndex getHandler(boolean isLeaderboard) {
    return isLeaderboard ? leaderboardHandler : handler;
  }

  /**
   * Must run before the other script-loading calls, because it creates the sequencer.
   */
  public static void start() {
    if (state == 0) {
      sequencer = new EventScript();
      sequencer.load(bootScript);
      sequencer.start();
      errorMessage = null;
      state = 2;
    }
  }

  public static void submitScore(int val) {
    if (state == 4) {
      score = val;
      sequencer.load(scoreScript);
      sequencer.start();
      state = 6;
    }
  }

  private static void runScript(EventScript script, int dt) {
    if (script != null) {
      script.advance(dt);
      // Handles every record already due; the loop ends when step() reports the next record is not
      // yet due, the script is paused, or the script has run out.
      while (script.hasCommand()) {
        switch (script.currentOp()) {
          case 0:
            // Pausing freezes both the countdown and step(), so this same record is retried each
            // frame until update() drops the request.
            if (request != null) {
              script.setPaused(true);
            }
            else {
              // While errorShown is set by opcode 12, update() leaves errorMessage null, so no
              // request result can abort the script here.
              if (hasError()) {
                script.stop();
                script.reset();
                return;
              }
              script.setPaused(false);
            }
          break;
          case 1:
            openLeaderboard(false);
          break;
          case 2:
            openLeaderboard(true);
          break;
          case 3:
            if (!AchievementManager.isUserSelected()) {
              state = 1;
              script.stop();
              script.reset();
              return;
            }
            state = 4;
          break;
          case 4:
            request = AchievementManager.createSyncRequest();
            request.enqueue();
          break;
          case 10:
            request = AchievementManager.createLoadRequest();
            request.enqueue();
          break;
          case 5:
            request = AchievementManager.createResetRequest();
            request.enqueue();
          break;
          case 6:
            requestDone = false;
          break;
          case 7:
            requestDone = true;
          break;
          case 8:
            // The argument picks the target: the scripts follow openLeaderboard(false) with
            // argument 0 into handler, and openLeaderboard(true) with argument 1 into
            // leaderboardHandler.
            boolean currentLeaderboard = script.currentArg() != 0;
            if (leaderboardRequest.isRunning()) {
              if (currentLeaderboard) {
                leaderboardHandler = new EntryIndex();
                leaderboardHandler.populate((UserScoreEntry[])leaderboardRequest.getArgs());
              }
              else {
                handler = new EntryIndex();
                handler.populate((UserScoreEntry[])leaderboardRequest.getArgs());
              }
            }
          break;
          case 9:
            updateState();
          break;
          case 11:
            clearError();
          break;
          case 12:
            errorShown = true;
          break;
          case 13:
            state = script.currentArg();
          break;
          case 14:
            // Aborts the rest of the script unless the state equals the argument, for example 4
            // after a load that left no selected user.
            if (state != script.currentArg()) {
              script.stop();
              script.reset();
              return;
            }
          break;
          case 15:
            request = AchievementManager.submitScore("com.example.iphone.hugoclassic.leaderboard", score);
            request.enqueue();
          break;
          case 16:
            request = AchievementManager.publishStory("http://mcms.studio.example/mobilestorelink/hugoretromania.aspx?locale=" + Language.getLanguageCode() + "&appid=" + "feature.SocialConstants.AppID", StringTable.getString(90), pendingName, "http://mcms.studio.example/mobilestorelink/HugoClassicFacebookIcon.png");
            request.enqueue();
          break;
          case 17:
            pendingFlag = false;
          break;
          default:
          }
          if (!script.step())
          break;
      }
      script.rewind();
    }
  }

  public static void submitName(String name) {
    if ((state == 4) && (!pendingFlag)) {
      pendingName = name;
      pendingFlag = true;
      // The records are appended to whatever is already queued, so a running script finishes
      // before the story is published.
      sequencer.load(nameScript);
      sequencer.start();
    }
  }

  public static void prepareLogin() {
    if (state <= 1) {
      state = 3;
      sequencer.load(loginScript);
      sequencer.start();
    }
  }

  public static void update(int dt) {
    // A request is dropped once it reports started; if it reports not running by then, its message
    // becomes errorMessage unless errorShown is set.
    if ((request != null) && (request.isStarted())) {
      if (!request.isRunning()) {
        if (!errorShown)
          errorMessage = request.getMessage();
        String outError = "Social error: " + request.getMessage();
      }
      request = null;
    }
    runScript(sequencer, dt);
    // While logging in with no request pending, the state settles to 4 or 1 each frame.
    if ((request == null) && (state == 3))
      updateState();
  }

  /**
   * Unlike submitName(), this also queues the login script first and is not limited to state 4;
   * loginScript and nameScript together are 23 records, within the 32-record capacity.
   */
  public static void requestName(String name) {
    if (!pendingFlag) {
      pendingName = name;
      pendingFlag = true;
      sequencer.load(loginScript);
      sequencer.load(nameScript);
      sequencer.start();
    }
  }

  private static void openLeaderboard(boolean local) {
    leaderboardRequest = AchievementManager.fetchLeaderboard("com.example.iphone.hugoclassic.leaderboard", local);
    leaderboardRequest.enqueue();
    // Also stored as request, so opcode 0 waits for the fetch.
    request = leaderboardRequest;
  }

  public static void logout() {
    sequencer.load(logoutScript);
    sequencer.start();
  }

  public static boolean isActive() {
    return state > 0;
  }

  public static boolean isConnected() {
    return state >= 4;
  }

  public static boolean isWaiting() {
    return (state == 3) || (state == 2);
  }

  public static boolean isReady() {
    return (isConnected()) && (AchievementManager.hasPublisher());
  }

  public static boolean isFinished() {
    return state == 5;
  }

  public static boolean hasPending() {
    return request != null ? true : sequencer.isRunning();
  }

  public static void sync() {
    if ((state >= 4) && (state != 5)) {
      sequencer.load(syncScript);
      sequencer.start();
      // State 6 is left as it is; only state 4 moves to 5.
      if (state == 4)
        state = 5;
    }
  }

  public static boolean hasError() {
    return errorMessage != null;
  }

  public static String getError() {
    return errorMessage;
  }

  public static void clearError() {
    errorShown = false;
    errorMessage = null;
    pendingFlag = false;
  }

  public static boolean isEnabled() {
    return requestDone;
  }

  private static void updateState() {
    if (AchievementManager.isUserSelected()) {
      state = 4;
    }
    else
      state = 1;
  }
}
