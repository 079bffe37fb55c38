/*
 * Turns leaderboard entries into parallel arrays of rank label, player name and score, keeping
 * only ranked entries, which are then read back by index. load must run before the getters, and
 * valid indices are 0 to getCount() - 1.
 */
package app.social.flow;

import app.social.service.LeaderboardEntry;
import app.social.service.PlayerInfo;
import app.social.service.ScoreInfo;

public final class ScoreBoard {
	private int count;
	private String[] rankLabels;
	private String[] playerNames;
	private int[] scores;
	public final int getCount() {
		return count;
	}
	public final String getRankLabel(int index) {
		return rankLabels[index];
	}
	public final void load(LeaderboardEntry[] entries) {
		count = 0;
		// For an empty array, count is 0 but the arrays from an earlier load are kept.
		if (entries.length > 0) {
			rankLabels = new String[entries.length];
			playerNames = new String[entries.length];
			scores = new int[entries.length];
			int lastScore = -1;
			for (int idx = 0; idx < entries.length; idx++) {
				PlayerInfo player = entries[idx].getPlayer();
				ScoreInfo score = entries[idx].getScore();
				if (score.isRanked()) {
					// Tied scores share the rank label of the first entry
					if (lastScore != score.getValue()) {
						lastScore = (int) score.getValue();
						// The label is the position in the input (idx + 1), not count + 1, so
						// unranked entries still use up a number; scores 900, 900, 800 give the
						// labels "1", "", "3".
						rankLabels[count] = "" + (idx + 1);
					} else
						rankLabels[count] = "";
					scores[count] = (int) score.getValue();
					playerNames[count] = player.getName();
					count++;
				}
			}
		}
	}
	public final int getScore(int index) {
		return scores[index];
	}
	public final String getPlayerName(int index) {
		return playerNames[index];
	}
}
