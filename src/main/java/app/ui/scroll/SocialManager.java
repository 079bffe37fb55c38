/*
 * Runs sign-in, leaderboard loading, score submission and link sharing as scripts of numbered
 * commands on one ScriptTrack, driven by update. Only one platform request is tracked at a time:
 * update clears it once it is done and records its error, and command 0 holds the script until the
 * request is gone. state follows the sign-in flow: 2 while starting, 3 while signing in, 4 when
 * signed in, 1 when signed out, and 5 or 6 while a finish or submit script runs. start creates the
 * track that the other entry points append to.
 */
package app.ui.scroll;

import game.app.core.platform.net.RankRequest;
import game.app.core.platform.net.Reply;
import game.app.core.platform.social.LeaderboardEntry;
import game.app.core.platform.social.SocialService;
import app.locale2.LanguageManager;
import app.locale2.StringTable;

public final class SocialManager {
    private static int state;
    private static ScriptTrack script;
    private static Reply request;
    private static RankRequest leaderboardRequest;
    private static boolean sharing;
    private static ScoreList allBoard;
    private static ScoreList friendsBoard;
    private static int boardId;
    private static String shareText;
    private static boolean shareSent;
    private static boolean errorSeen;
    private static String errorMessage;
    /**
     * Each script is a list of five-int steps, and only the command and the argument at offset 2
     * are nonzero. scriptStart clears errors, sets errorSeen, resumes a session and waits, sets
     * state from sign-in status, and stops unless that state is 4. It then sets state 5, loads the
     * all-players board and then the friends board, and re-derives state at the end.
     */
    private static final int[] scriptStart = {11, 0, 0, 0, 0, 12, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0};
    private static final int[] scriptSignIn = {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0};
    private static final int[] scriptCheck = {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0};
    private static final int[] scriptFinish = {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0};
    private static final int[] scriptSubmit = {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0};
    private static final int[] scriptShare = {0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0};

    public static ScoreList getBoard(boolean friends) {
        return friends ? friendsBoard : allBoard;
    }

    public static void start() {
        if (state == 0) {
            script = new ScriptTrack();
            script.load(scriptStart);
            script.begin();
            errorMessage = null;
            // begin only arms the timer, so the commands run on later update calls and see state
            // 2.
            state = 2;
        }
    }

    public static void submitScore(int id) {
        // Runs only when state is 4. State 6 blocks the other state-4 entry points until the
        // script's final command 9 sets state back to 4 or 1.
        if (state == 4) {
            boardId = id;
            script.load(scriptSubmit);
            script.begin();
            state = 6;
        }
    }

    private static void runScript(ScriptTrack track, int ticks) {
        if (track == null) {
            return;
        }
        track.tick(ticks);
        // All delays here are 0, so one call runs steps until a command 0 pauses or the script
        // ends.
        while (track.isReady()) {
            switch (track.currentValue()) {
                case 0:
                    // Wait for the pending request; abort the script on error
                    if (request != null) {
                        track.setPaused(true);
                        break;
                    } else if (hasError()) {
                        track.stop();
                        track.reset();
                        return;
                    } else {
                        track.setPaused(false);
                        break;
                    }
                case 1:
                    openLeaderboard(false);
                    break;
                case 2:
                    openLeaderboard(true);
                    break;
                case 3:
                    if (!SocialService.isSignedIn()) {
                        state = 1;
                        track.stop();
                        track.reset();
                        return;
                    }
                    state = 4;
                    break;
                case 4:
                    request = SocialService.login();
                    request.send();
                    break;
                case 5:
                    request = SocialService.logout();
                    request.send();
                    break;
                case 6:
                    sharing = false;
                    break;
                case 7:
                    sharing = true;
                    break;
                case 8:
                    // The argument picks which board is filled from the last leaderboard request;
                    // a failed request leaves the old board in place.
                    boolean friendsFlag = track.peekValue() != 0;
                    if (leaderboardRequest.isSuccessful()) {
                        if (friendsFlag) {
                            friendsBoard = new ScoreList();
                            friendsBoard.load((LeaderboardEntry[]) leaderboardRequest.getResult());
                            break;
                        } else {
                            allBoard = new ScoreList();
                            allBoard.load((LeaderboardEntry[]) leaderboardRequest.getResult());
                            break;
                        }
                    }
                    break;
                case 9:
                    updateState();
                    break;
                case 10:
                    request = SocialService.resumeSession();
                    request.send();
                    break;
                case 11:
                    clearError();
                    break;
                case 12:
                    errorSeen = true;
                    break;
                case 13:
                    // Sets state straight from the step's argument.
                    state = track.peekValue();
                    break;
                case 14:
                    // Drops the rest of the script unless state equals the argument.
                    if (state != track.peekValue()) {
                        track.stop();
                        track.reset();
                        return;
                    }
                    break;
                case 15:
                    // Passes the value given to submitScore, stored in boardId.
                    request = SocialService.submitScore("com.osao.iphone.hugoclassic.leaderboard", boardId);
                    request.send();
                    break;
                case 16:
                    // Builds the link from the current language code and posts it with StringTable
                    // entry 90 and shareText.
                    request = SocialService.postLink("http://links.example/mobilestorelink/game.aspx?locale=" + LanguageManager.getLanguageCode() + "&appid=" + "feature.SocialConstants.AppID", StringTable.getString(90), shareText, "http://links.example/mobilestorelink/GameFacebookIcon.png");
                    request.send();
                    break;
                case 17:
                    shareSent = false;
                    break;
                default:
                    break;
            }
            // The loop ends when advance fails: the track is paused, the script has ended, or the
            // next step's delay has not run out.
            if (!track.advance()) {
                break;
            }
        }
        track.clampCursor();
    }

    public static void setShareText(String title) {
        // Allowed only in state 4 with no share pending. shareSent stays true until command 11 or
        // 17, or clearError, resets it.
        if (state == 4 && !shareSent) {
            shareText = title;
            shareSent = true;
            script.load(scriptShare);
            script.begin();
        }
    }

    public static void beginSignIn() {
        if (state <= 1) {
            state = 3;
            // scriptSignIn clears errors, logs out and waits, logs in and waits, then proceeds as
            // scriptStart does from setting state onward.
            script.load(scriptSignIn);
            script.begin();
        }
    }

    public static void share(String text) {
        if (!shareSent) {
            shareText = text;
            shareSent = true;
            // Appends the sign-in steps and then the share steps, so the post runs after sign-in;
            // unlike setShareText, this does not check state.
            script.load(scriptSignIn);
            script.load(scriptShare);
            script.begin();
        }
    }

    public static void update(int ticks) {
        // The finished request is cleared before the script runs, so a waiting command 0 moves on
        // in the same call. Its error is kept only when errorSeen is false.
        if (request != null && request.isDone()) {
            if (!request.isSuccessful()) {
                if (!errorSeen) {
                    errorMessage = request.getError();
                }
                String message = "Social error: " + request.getError();
            }
            request = null;
        }
        runScript(script, ticks);
        // In state 3 with no request pending, state is re-derived from the platform's sign-in
        // status on every update.
        if (request == null && state == 3) {
            updateState();
        }
    }

    private static void openLeaderboard(boolean friends) {
        leaderboardRequest = SocialService.loadLeaderboard("com.osao.iphone.hugoclassic.leaderboard", friends);
        leaderboardRequest.send();
        // The leaderboard request also becomes the tracked request, so command 0 waits for it
        // before command 8 reads its result.
        request = leaderboardRequest;
    }

    public static void openProfile() {
        script.load(scriptCheck);
        script.begin();
    }

    public static boolean isActive() {
        return state > 0;
    }

    public static boolean isLoggedIn() {
        // States 4, 5 and 6 all count as logged in.
        return state >= 4;
    }

    public static boolean isSigningIn() {
        return state == 3 || state == 2;
    }

    public static boolean isFeatureAvailable() {
        return isLoggedIn() && SocialService.isFeatureEnabled();
    }

    public static boolean isDone() {
        return state == 5;
    }

    public static boolean isBusy() {
        return request != null ? true : script.isActive();
    }

    public static void finish() {
        // Runs scriptFinish from state 4 or 6, setting state 5 at once only from 4. The script
        // reloads both boards, then ends with command 9, which sets state to 4 or 1.
        if (state >= 4 && state != 5) {
            script.load(scriptFinish);
            script.begin();
            if (state == 4) {
                state = 5;
            }
        }
    }

    public static boolean hasError() {
        return errorMessage != null;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    public static void clearError() {
        errorSeen = false;
        errorMessage = null;
        // Clearing also allows sharing again.
        shareSent = false;
    }

    public static boolean isSharing() {
        return sharing;
    }

    private static void updateState() {
        if (SocialService.isSignedIn()) {
            state = 4;
        } else {
            state = 1;
        }
    }
}
