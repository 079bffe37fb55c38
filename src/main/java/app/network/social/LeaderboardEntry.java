package app.network.social;

/**
 * Holds one leaderboard row's score, rank, user name and id.
 */
public final class LeaderboardEntry {
	public int score;
	public String osaoId;
	public int rank;
	public String userName;
}
