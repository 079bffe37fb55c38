/*
 * Parallel arrays matched by index: each leaderboard id with its sort direction.
 */
package app.facebook;

public final class LeaderboardConfig
{
	public static final String[] leaderboardIds = { "com.osao.iphone.hugoclassic.leaderboard"};
  	public static final boolean[] leaderboardAscending = { false };
}
