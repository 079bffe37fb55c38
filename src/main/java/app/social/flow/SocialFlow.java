/*
 * Drives the online leaderboard and sharing flow as a static state machine whose work is done by
 * Sequencer scripts. runScript executes opcodes, starting requests through SocialService, and
 * opcode 0 holds the script until the active request finishes. tick must be called regularly: it
 * clears a finished request, records any error, runs the script and resolves state 3. The public
 * entry points load a new script only when the current state allows it.
 */
package app.social.flow;

import app.social.requests.ScoreRequest;
import app.social.requests.SocialRequest;
import app.social.service.LeaderboardEntry;
import app.social.service.SocialService;
import app.util.Language;
import app.util.StringTable;

public final class SocialFlow {
	/**
	 * Values used here: 0 not started, 1 unavailable, 2 and 3 loading, 4 ready, 5 displayed, 6 set
	 * by submitScore.
	 */
	private static int state;
	private static Sequencer script;
	private static SocialRequest activeRequest;
	private static ScoreRequest pendingRequest;
	private static boolean soundOff;
	private static ScoreBoard boardTable;
	private static ScoreBoard altBoardTable;
	private static int boardId;
	private static String message;
	private static boolean messageSent;
	private static boolean errorReported;
	private static String errorMessage;
	private static final int[] startScript = new int[] { 11, 0, 0, 0, 0, 12, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0, 0, 0, 0 };
	private static final int[] exitScript = new int[] { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 14, 0, 4, 0, 0, 18, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0, 0, 1,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0, 9, 0,
			0, 0, 0 };
	private static final int[] resetScript = new int[] { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			9, 0, 0, 0, 0 };
	private static final int[] displayScript = new int[] { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 5, 0, 0, 6, 0, 0, 0,
			0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 7, 0, 0, 0, 0,
			9, 0, 0, 0, 0 };
	private static final int[] boardScript = new int[] { 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			9, 0, 0, 0, 0 };
	private static final int[] messageScript = new int[] { 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0,
			0 };
	public static ScoreBoard pickTable(boolean alt) {
		return alt ? altBoardTable : boardTable;
	}
	public static void start() {
		// Starting works only from state 0; state 2 stays until a script opcode or resolveState
		// changes it.
		if (state == 0) {
			script = new Sequencer();
			script.load(startScript);
			script.start();
			errorMessage = null;
			state = 2;
		}
	}
	public static void submitScore(int id) {
		if (state == 4) {
			// Opcode 15 later reads boardId to build the score request.
			boardId = id;
			script.load(boardScript);
			script.start();
			state = 6;
		}
	}
	// Executes the queued script commands until one has to wait for a request
	private static void runScript(Sequencer seq, int ticks) {
		if (seq != null) {
			seq.consume(ticks);
			while (seq.hasCommand()) {
				switch (seq.getValue()) {
					case 0 :
						// Opcode 0 is a barrier: it holds while a request is in flight, and if the
						// last request left an error it stops and resets the script, so no later
						// opcode runs.
						if (activeRequest != null)
							seq.setHeld(true);
						else {
							if (hasError()) {
								seq.stop();
								seq.reset();
								return;
							}
							seq.setHeld(false);
						}
						break;
					case 1 :
						fetchBoard(false);
						break;
					case 2 :
						fetchBoard(true);
						break;
					case 3 :
						if (!SocialService.isAvailable()) {
							state = 1;
							seq.stop();
							seq.reset();
							return;
						}
						state = 4;
						break;
					case 4 :
						activeRequest = SocialService.createSession();
						activeRequest.start();
						break;
					case 5 :
						activeRequest = SocialService.createBoardRequest();
						activeRequest.start();
						break;
					case 6 :
						soundOff = false;
						break;
					case 7 :
						soundOff = true;
						break;
					case 8 :
						// The operand picks the table; a table is replaced only when the pending
						// request is ready, otherwise the previous one is kept.
						int alt = seq.getAux() != 0 ? 1 : 0;
						if (pendingRequest.isReady()) {
							if (alt != 0) {
								altBoardTable = new ScoreBoard();
								altBoardTable.load((LeaderboardEntry[]) pendingRequest.getEntries());
							} else {
								boardTable = new ScoreBoard();
								boardTable.load((LeaderboardEntry[]) pendingRequest.getEntries());
							}
						}
						break;
					case 9 :
						resolveState();
						break;
					case 10 :
						activeRequest = SocialService.createProfileRequest();
						activeRequest.start();
						break;
					case 11 :
						reset();
						break;
					case 12 :
						errorReported = true;
						break;
					case 13 :
						state = seq.getAux();
						break;
					case 14 :
						// The rest of the script runs only if the state equals the operand.
						if (state != seq.getAux()) {
							seq.stop();
							seq.reset();
							return;
						}
						break;
					case 15 :
						activeRequest = SocialService
								.createScoreRequest("com.example.iphone.hugoclassic.leaderboard", boardId);
						activeRequest.start();
						break;
					case 16 :
						activeRequest = SocialService.createShareRequest(
								"http://store.example/mobilestorelink/hugoretromania.aspx?locale=" + Language.getLanguageCode() + "&appid=feature.SocialConstants.AppID",
								StringTable.getString(90),
								message,
								"http://store.example/mobilestorelink/HugoClassicFacebookIcon.png");
						activeRequest.start();
						break;
					case 17 :
						messageSent = false;
				}
				if (!seq.advance())
					break;
			}
			seq.clampRead();
		}
	}
	public static void submitMessage(String text) {
		// messageSent blocks a second share until reset or opcode 17 clears it.
		if (state == 4 && !messageSent) {
			message = text;
			messageSent = true;
			script.load(messageScript);
			script.start();
		}
	}
	public static void beginExit() {
		if (state <= 1) {
			state = 3;
			script.load(exitScript);
			script.start();
		}
	}
	public static void tick(int ticks) {
		if (activeRequest != null && activeRequest.isDone()) {
			if (!activeRequest.isSuccess()) {
				// After opcode 12 sets errorReported, later failures no longer overwrite
				// errorMessage.
				if (!errorReported)
					errorMessage = activeRequest.getError();
				String errorText = "Social error: " + activeRequest.getError();
			}
			activeRequest = null;
		}
		runScript(script, ticks);
		// State 3 resolves as soon as no request is in flight, without waiting for opcode 9.
		if (activeRequest == null && state == 3)
			resolveState();
	}
	public static void queueMessage(String text) {
		if (!messageSent) {
			message = text;
			messageSent = true;
			script.load(exitScript);
			script.load(messageScript);
			script.start();
		}
	}
	private static void fetchBoard(boolean alt) {
		pendingRequest = SocialService.createTableRequest("com.example.iphone.hugoclassic.leaderboard", alt);
		// The request is kept in both fields: pendingRequest so that opcode 8 can read its
		// entries, activeRequest so that opcode 0 waits for it.
		activeRequest = pendingRequest;
		activeRequest.start();
	}
	public static void closeScreen() {
		script.load(resetScript);
		script.start();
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
	public static boolean canSubmit() {
		return isReady() && SocialService.isOnline();
	}
	public static boolean isDone() {
		return state == 5;
	}
	public static boolean hasPendingRequest() {
		// True while a request is in flight or the script is still active.
		return activeRequest != null ? true : script.isActive();
	}
	public static void markDisplayed() {
		if (state >= 4 && state != 5) {
			script.load(displayScript);
			script.start();
			// Both 4 and 6 load the display script, but only 4 moves on to 5.
			if (state == 4)
				state = 5;
		}
	}
	public static boolean hasError() {
		return errorMessage != null;
	}
	public static String getErrorMessage() {
		return errorMessage;
	}
	public static void reset() {
		errorReported = false;
		errorMessage = null;
		messageSent = false;
	}
	public static boolean isMuted() {
		return soundOff;
	}
	private static void resolveState() {
		if (SocialService.isAvailable())
			state = 4;
		else
			state = 1;
	}
}
