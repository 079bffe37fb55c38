/*
 * Three parallel tables describe fifteen achievements. Entry i of names, ids and scores belongs to
 * the same achievement, so any addition or reordering must touch all three arrays at the same
 * index.
 */
package app.social.facebook;

public final class AchievementData
{
	/**
	 * Achievement identifiers, one per index. The index is the key shared with ids and scores.
	 */
	public static final String names[] =
	{
		"com.soldefen.hugoretromania.android.all.jump",
		"com.soldefen.hugoretromania.android.all.jumpDynamite",
		"com.soldefen.hugoretromania.android.all.avoidDynamite",
		"com.soldefen.hugoretromania.android.all.jumpChasm",
		"com.soldefen.hugoretromania.android.all.avoidStalagmite",
		"com.soldefen.hugoretromania.android.all.avoidDonKroko",
		"com.soldefen.hugoretromania.android.all.avoidRock",
		"com.soldefen.hugoretromania.android.all.avoidWagon",
		"com.soldefen.hugoretromania.android.all.avoidSpider",
		"com.soldefen.hugoretromania.android.all.avoidAfskylia",
		"com.soldefen.hugoretromania.android.all.score1",
		"com.soldefen.hugoretromania.android.all.score2",
		"com.soldefen.hugoretromania.android.all.score3",
		"com.soldefen.hugoretromania.android.all.beatAFriend",
		"com.soldefen.hugoretromania.android.all.beatAllFriends"
	};
	/**
	 * Numeric ids 36 to 50, in the same order as names.
	 */
	public static final int ids[] =
	{
		36, 37, 38, 39, 40,
		41, 42, 43, 44, 45,
		46, 47, 48, 49, 50
	};
	/**
	 * Point value per achievement. For example, index 12 (score3) is worth 30.
	 */
	public static final int scores[] =
	{
		10, 10, 10, 20, 20,
		20, 20, 20, 20, 20,
		10, 20, 30, 10, 20
	};
}
