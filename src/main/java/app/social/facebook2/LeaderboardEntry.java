package app.social.facebook2;

/**
 * Represents a single entry into a leaderboard.
 */
public final class LeaderboardEntry {
	/**
	 * One row as read by LoadLeaderboardScoresTask; score is the raw value given to Score.
	 */
	public String osaoId;
	public int rank;
	public String userName;
	public int score;
}
