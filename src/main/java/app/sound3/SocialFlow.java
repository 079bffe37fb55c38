/*
 * Drives the social session and leaderboard flow by queuing opcode scripts into an EventQueue,
 * which runScript executes on every update. Public entry points check state and enqueue a script.
 * Opcodes start Notifications requests held in request, and opcode 0 holds the queue until update
 * sees that request finish and clears it. state is 0 before start, 2 after start, 3 while waiting
 * on beginLoad, 1 or 4 depending on whether a session exists, 5 once shown and 6 with a board
 * open; opcode 13 can also set it from a script. script is created only by start, so the other
 * enqueuing methods need start to have run first.
 */
package app.sound3;

import app.facebook.Notifications;
import app.facebook.ScoreItem;
import app.tables.Language;
import app.tables.StringTable;
import app.tasks.ObjectArrayTask;
import app.tasks.Task;

public final class SocialFlow {
    private static EventQueue script;
    /**
     * The single request in flight. update clears it once it finishes, which releases any opcode-0
     * wait.
     */
    private static Task request;
    private static ObjectArrayTask leaderboardRequest;
    private static ScoreTable localScores;
    private static ScoreTable friendScores;
    private static String playerName;
    private static String lastError;
    private static int state;
    private static int boardId;
    private static boolean muted;
    private static boolean suppressError;
    private static boolean submitPending;

    // Opcode scripts executed by runScript
    private static final int[] scriptMain = new int[] {
        11, 0, 0, 0, 0, 12, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 14, 0,
        4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0
    };

    private static final int[] scriptWait = new int[] {
        11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0
    };

    private static final int[] scriptCheck = new int[] {
        11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0
    };

    private static final int[] scriptShown = new int[] {
        11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0
    };

    private static final int[] scriptBoard = new int[] {
        11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0
    };

    private static final int[] scriptSubmit = new int[] {
        0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0
    };

    /**
     * state becomes 4 when a session exists and 1 when it does not.
     */
    private static void updateState() {
        if (Notifications.hasSession()) {
            state = 4;
        } else {
            state = 1;
        }
    }

    public static void start() {
        if (state == 0) {
            script = new EventQueue();
            script.enqueue(scriptMain);
            script.start();
            lastError = null;
            state = 2;
        }
    }

    public static void beginLoad() {
        // Allowed only before a session exists (0 or 1), so beginLoad cannot run on top of a ready
        // session.
        if (state <= 1) {
            state = 3;
            script.enqueue(scriptWait);
            script.start();
        }
    }

    public static void submitPlayerName(String nick) {
        // Only one post can be pending at a time. The flag is cleared by opcode 17 or by reset.
        if (state == 4 && !submitPending) {
            playerName = nick;
            submitPending = true;
            script.enqueue(scriptSubmit);
            script.start();
        }
    }

    /**
     * Unlike submitPlayerName, there is no state check; the wait script is queued ahead of the
     * post.
     */
    public static void queueSubmit(String nick) {
        if (!submitPending) {
            playerName = nick;
            submitPending = true;
            script.enqueue(scriptWait);
            script.enqueue(scriptSubmit);
            script.start();
        }
    }

    public static void openBoard(int id) {
        if (state == 4) {
            boardId = id;
            script.enqueue(scriptBoard);
            script.start();
            state = 6;
        }
    }

    public static void finish() {
        script.enqueue(scriptCheck);
        script.start();
    }

    public static void update(int dt) {
        // A request that has finished but is not running has its message recorded as lastError,
        // unless opcode 12 has turned errors off.
        if (request != null && request.isFinished()) {
            if (!request.isRunning()) {
                if (!suppressError) {
                    lastError = request.getMessage();
                }

                String msg = "Social error: " + request.getMessage();
            }
            request = null;
        }

        runScript(script, dt);

        // A load begun by beginLoad resolves to state 1 or 4 only once no request is pending.
        if (request == null && state == 3) {
            updateState();
        }
    }

    private static void runScript(EventQueue queue, int dt) {
        if (queue == null) return;
        queue.advance(dt);

        // Opcodes run back to back in one update until the queue is not ready or step reports no
        // more. A pause from opcode 0 is what stops the loop while a request runs.
        while (queue.isReady()) {
            switch (queue.getCurrent()) {
                case 0:
                    // Wait for the running request
                    if (request != null) {
                        queue.setPaused(true);
                        break;
                    }
                    // A recorded error abandons the rest of the queued scripts.
                    if (hasError()) {
                        queue.clear();
                        queue.reset();
                        return;
                    }
                    queue.setPaused(false);
                    break;

                case 1:
                    loadLeaderboard(false);
                    break;

                case 2:
                    loadLeaderboard(true);
                    break;

                case 3:
                    // Without a session the rest of the queue is dropped and state becomes 1.
                    if (!Notifications.hasSession()) {
                        state = 1;
                        queue.clear();
                        queue.reset();
                        return;
                    }
                    state = 4;
                    break;

                case 4:
                    request = Notifications.openSession();
                    request.start2();
                    break;

                case 5:
                    request = Notifications.closeSession();
                    request.start2();
                    break;

                case 6:
                    muted = false;
                    break;

                case 7:
                    muted = true;
                    break;

                case 8: {
                    boolean friends = queue.getCurrentParam() != 0;
                    // Results are copied only when isRunning is true, the same test whose false
                    // value update treats as an error. The parameter picks the friends table or
                    // the local table.
                    if (leaderboardRequest.isRunning()) {
                        if (friends) {
                            friendScores = new ScoreTable();
                            friendScores.load((ScoreItem[])leaderboardRequest.getValues());
                        } else {
                            localScores = new ScoreTable();
                            localScores.load((ScoreItem[])leaderboardRequest.getValues());
                        }
                    }
                    break;
                }

                case 9:
                    updateState();
                    break;

                case 10:
                    request = Notifications.restoreSession();
                    request.start2();
                    break;

                case 11:
                    reset();
                    break;

                case 12:
                    suppressError = true;
                    break;

                case 13:
                    // Opcode 13 sets state from its parameter. Opcode 14 then aborts the queue
                    // unless state matches its parameter.
                    state = queue.getCurrentParam();
                    break;

                case 14:
                    if (state != queue.getCurrentParam()) {
                        queue.clear();
                        queue.reset();
                        return;
                    }
                    break;

                case 15:
                    // Opens the leaderboard for the boardId that openBoard stored.
                    request = Notifications.openLeaderboard("com.osao.iphone.hugoclassic.leaderboard", boardId);
                    request.start2();
                    break;

                case 16:
                    // Posts a story that includes the name stored by submitPlayerName or
                    // queueSubmit.
                    request = Notifications.postStory(
                        "http://media.example/mobilestorelink/hugoretromania.aspx?locale=" + Language.getLanguageCode() + "&appid=feature.SocialConstants.AppID",
                        StringTable.getString(90),
                        playerName,
                        "http://media.example/mobilestorelink/HugoClassicFacebookIcon.png");
                    request.start2();
                    break;

                case 17:
                    submitPending = false;
                    break;

                default:
                    break;
            }

            if (!queue.step()) break;
        }
        queue.clampHead();
    }

    /**
     * The load is also stored in request, so a following opcode 0 waits for it before opcode 8
     * reads the scores.
     */
    private static void loadLeaderboard(boolean friends) {
        leaderboardRequest = Notifications.loadScores("com.osao.iphone.hugoclassic.leaderboard", friends);
        leaderboardRequest.start2();
        request = leaderboardRequest;
    }

    public static void confirmShown() {
        // Runs at state 4 or from 6 upward. Only state 4 moves to 5, so a second call made in
        // state 5 is ignored.
        if (state >= 4 && state != 5) {
            script.enqueue(scriptShown);
            script.start();
            if (state == 4) {
                state = 5;
            }
        }
    }

    /**
     * Clears only the error and submit flags; state and queued scripts are kept.
     */
    public static void reset() {
        suppressError = false;
        lastError = null;
        submitPending = false;
    }

    /**
     * Returns null until opcode 8 has loaded the chosen table.
     */
    public static ScoreTable pickScores(boolean friends) {
        if (friends) {
            return friendScores;
        }
        return localScores;
    }

    public static boolean isActive() {
        return state > 0;
    }

    public static boolean isReady() {
        return state >= 4;
    }

    public static boolean isLoading() {
        return state == 3 || state == 2;
    }

    public static boolean isSocialReady() {
        return isReady() && Notifications.isAvailable();
    }

    public static boolean isDone() {
        return state == 5;
    }

    /**
     * True while a request is pending or the script queue still reports activity.
     */
    public static boolean hasData() {
        if (request != null) return true;
        return script.isActive();
    }

    public static boolean hasError() {
        return lastError != null;
    }

    public static String getError() {
        return lastError;
    }

    public static boolean isMuted() {
        return muted;
    }
}
