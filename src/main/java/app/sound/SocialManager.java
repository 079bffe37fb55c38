/*
 * Drives an online leaderboard and achievement session by running small command scripts through an
 * EventQueue. Public calls such as start, requestLeaderboard, update, submitName, submitUrl, close
 * and finish append a script and start the queue. tick, called each frame, clears a finished
 * request and records its error, then runCommands executes due commands until one has to wait for
 * a request. state moves between the STATE_ constants as scripts and updateState run, and the
 * loaded rows end up in two RankTable fields; start must come first because it creates the queue.
 */
package app.sound;

import app.social.task.PendingResult;
import app.social.task.RemoteCall;
import app.social.facebook.AchievementManager;
import app.facebook.UserScoreEntry;
import app.locale.Language;
import app.locale.StringTable;

public final class SocialManager {

    /**
     * Identifier used both to load and to submit scores.
     */
    private static final String LEADERBOARD_ID = "com.osao.iphone.hugoclassic.leaderboard";

    /**
     * Filled by command 8: onlineBoard when its parameter is nonzero, leaderboardOn when it is 0.
     */
    private static RankTable onlineBoard, leaderboardOn;
    private static RemoteCall request;
    private static PendingResult board;
    private static String url, errorText;
    /**
     * hasError, set by command 12, stops tick from recording a failed request's message. pending
     * blocks a second name or link submission until clearError runs.
     */
    private static boolean enabled, hasError, pending;
    private static int state, score;

    private static EventQueue commands;

    // command scripts: five ints per entry, the command first, its delay second and its parameter third
    private static final int[] startCommands = new int[] {11, 0, 0, 0, 0, 12, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0};

    /**
     * Like startCommands, but it signs out and then syncs achievements instead of authenticating.
     */
    private static final int[] boardCommands = new int[] {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0,
            0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0,
            0, 0, 9, 0, 0, 0, 0};

    /**
     * Clears errors, signs out, then runs updateState.
     */
    private static final int[] closeCommands = new int[] {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 9, 0, 0, 0, 0};

    /**
     * Sets state 5, reloads both boards and re-enables, matching the end of the start and board
     * scripts.
     */
    private static final int[] finishCommands = new int[] {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0,
            0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0,
            0, 0, 9, 0, 0, 0, 0};

    /**
     * Submits score to the leaderboard between two waits.
     */
    private static final int[] scoreCommands = new int[] {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 9, 0, 0, 0, 0};

    /**
     * Waits for any running request, publishes, waits again, then runs updateState.
     */
    private static final int[] nameCommands = new int[] {0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0,
            0};

    private static final int STATE_NONE = 0;
    private static final int STATE_IDLE = 1;
    private static final int STATE_FETCHING_SCORES = 2;
    private static final int STATE_POSTING_SCORE = 3;
    private static final int STATE_INITIALIZING = 4;
    private static final int STATE_FINISHED = 5;
    private static final int STATE_READY = 6;

    /**
     * true returns the table filled by command 8 with parameter 1, after openBoard(true).
     */
    public static RankTable getBoard(boolean loading) {
        return loading ? onlineBoard : leaderboardOn;
    }

    public static void start() {
        // Acts only while state is STATE_NONE.
        if (state == STATE_NONE) {
            commands = new EventQueue();
            commands.load(startCommands);
            commands.start();
            errorText = null;
            state = STATE_FETCHING_SCORES;
        }
    }

    public static void update(int setScore) {
        // Acts only in STATE_INITIALIZING; command 15 reads the stored score later.
        if (state == STATE_INITIALIZING) {
            score = setScore;
            commands.load(scoreCommands);
            commands.start();
            state = STATE_READY;
        }
    }

    private static void runCommands(EventQueue queue, int dt) {
        if (queue != null) {
            queue.advance(dt);

            // Keeps executing due commands within one call. A zero-delay step returns true and
            // loops, while a pause or a positive delay falls through to rewind and ends the call.
            commands_loop:
            while (true) {
                if (queue.isReady()) {
                    switch (queue.currentValue()) {
                        default:
                            break;

                        case 0:
                            // wait for a running request
                            if (request != null) {
                                // While paused, step does nothing and returns false, so the same
                                // wait is checked again next tick. tick clears a finished request
                                // first, so the wait clears in the tick where the request
                                // finishes.
                                queue.setPaused(true);
                                break;
                            } else if (hasError()) {
                                // cancel all commands
                                queue.stop();
                                // hasError() tests errorText, not the hasError field, and reset
                                // after stop also clears the pause.
                                queue.reset();
                                break commands_loop;
                            } else {
                                // unpause
                                queue.setPaused(false);
                                break;
                            }

                        case 1:
                            openBoard(false);
                            break;

                        case 2:
                            openBoard(true);
                            break;

                        case 3:
                            // Cancels the script and leaves STATE_IDLE when the manager is not
                            // ready.
                            if (!AchievementManager.isReady()) {
                                state = STATE_IDLE;
                                // cancel all commands
                                queue.stop();
                                queue.reset();
                                break commands_loop;
                            } else {
                                state = STATE_INITIALIZING;
                                break;
                            }

                        case 4:
                            request = AchievementManager.syncAchievements();
                            request.start();
                            break;

                        case 5:
                            request = AchievementManager.signOut();
                            request.start();
                            break;

                        case 6:
                            enabled = false;
                            break;

                        case 7:
                            enabled = true;
                            break;

                        case 8:
                            // Needs an earlier openBoard command so that board is set; a failed
                            // load keeps the previous table.
                            int commandParam = queue.currentParam();
                            //noinspection UnaryPlus
                            boolean commandParamSet = (+commandParam) != 0x0;

                            if (board.isSuccess()) {
                                if (commandParamSet) {
                                    onlineBoard = new RankTable();
                                    onlineBoard.load((UserScoreEntry[]) board.getResult());
                                } else {
                                    leaderboardOn = new RankTable();
                                    leaderboardOn.load((UserScoreEntry[]) board.getResult());
                                }
                            }
                            break;

                        case 9:
                            updateState();
                            break;

                        case 10:
                            request = AchievementManager.authenticate();
                            request.start();
                            break;

                        case 11:
                            clearError();
                            break;

                        case 12:
                            hasError = true;
                            break;

                        case 13:
                            // Sets state directly from the parameter, for example 5 in the start
                            // and finish scripts.
                            state = queue.currentParam();
                            break;

                        case 14:
                            // With parameter 4, the rest of the script runs only if updateState
                            // found the manager ready.
                            if (state != queue.currentParam()) {
                                // cancel all commands
                                queue.stop();
                                queue.reset();
                                break commands_loop;
                            } else {
                                break;
                            }

                        case 15:
                            request = AchievementManager.submitScore(LEADERBOARD_ID, score);
                            request.start();
                            break;

                        case 16:
                            request = AchievementManager.publishScore(compileUrl(), StringTable.getString(90), url, compileIconUrl());
                            request.start();
                            break;

                        case 17:
                            pending = false;
                            break;
                    }

                    if (queue.step()) {
                        continue;
                    }
                }

                queue.rewind();
                break;
            }
        }
    }

    /**
     * Builds the link passed to publishScore from fixed text and Language.getLanguageCode().
     */
    private static String compileUrl() {
        return "http://links.example/mobilestorelink/hugoretromania.aspx?locale=" + Language.getLanguageCode() + "&appid=" + "feature.SocialConstants.AppID";
    }

    private static String compileIconUrl() {
        return "http://links.example/mobilestorelink/HugoClassicFacebookIcon.png";
    }

    public static void submitName(String enteredName) {
        // Needs STATE_INITIALIZING and no submission pending. pending stays set until a later
        // script's command 11 or a call to clearError.
        if (state == STATE_INITIALIZING && !pending) {
            url = enteredName;
            pending = true;
            commands.load(nameCommands);
            commands.start();
        }
    }

    public static void requestLeaderboard() {
        // Accepts STATE_NONE or STATE_IDLE, but the queue exists only after start.
        if (state <= STATE_IDLE) {
            state = STATE_POSTING_SCORE;
            commands.load(boardCommands);
            commands.start();
        }
    }

    private static void openBoard(boolean onlineScores) {
        board = AchievementManager.loadLeaderboard(LEADERBOARD_ID, onlineScores);
        board.start();
        // Also stored as request so that command 0 waits for the load.
        request = board;
    }

    public static void tick(int msec) {
        // Runs before runCommands so that a wait command sees the finished request in the same
        // tick. The message goes to errorText unless the hasError field is set.
        if (request != null && request.isFinished()) {
            if (!request.isSuccess()) {
                if (!hasError) {
                    errorText = request.getErrorMessage();
                }
                String logText = "Social error: " + request.getErrorMessage();
            }
            request = null;
        }
        runCommands(commands, msec);
        // Whenever no request is in flight after the commands ran, this settles
        // STATE_POSTING_SCORE into STATE_INITIALIZING or STATE_IDLE.
        if (request == null && state == STATE_POSTING_SCORE) {
            updateState();
        }
    }

    public static void submitUrl(String enteredUrl) {
        if (!pending) {
            url = enteredUrl;
            pending = true;
            // Both scripts are appended, 23 entries in all, which fit only if at most nine entries
            // are still loaded.
            commands.load(boardCommands);
            commands.load(nameCommands);
            commands.start();
        }
    }

    public static void close() {
        commands.load(closeCommands);
        commands.start();
    }

    public static boolean isActive() {
        return state > STATE_NONE;
    }

    public static boolean isReady() {
        // Covers states 4, 5 and 6.
        return state >= STATE_INITIALIZING;
    }

    public static boolean isLoaded() {
        // True in the states set by start and requestLeaderboard.
        return state == STATE_POSTING_SCORE || state == STATE_FETCHING_SCORES;
    }

    public static boolean isOnline() {
        return isReady() && AchievementManager.isPublishing();
    }

    public static boolean isDone() {
        return state == STATE_FINISHED;
    }

    public static boolean hasBoard() {
        // True while a request is in flight or the queue still has entries to run.
        return request != null ? true : commands.isActive();
    }

    public static void finish() {
        // A state of 4 becomes 5 at once; a state of 6 stays until the script's command 13 sets 5.
        if (state >= STATE_INITIALIZING && state != STATE_FINISHED) {
            commands.load(finishCommands);
            commands.start();
            if (state == STATE_INITIALIZING) {
                state = STATE_FINISHED;
            }
        }
    }

    public static boolean hasError() {
        return errorText != null;
    }

    public static String getError() {
        return errorText;
    }

    public static void clearError() {
        hasError = false;
        errorText = null;
        pending = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Picks STATE_INITIALIZING or STATE_IDLE from the manager's readiness, overriding whatever
     * state was set before.
     */
    private static void updateState() {
        if (AchievementManager.isReady()) {
            state = STATE_INITIALIZING;
        } else {
            state = STATE_IDLE;
        }
    }
}
