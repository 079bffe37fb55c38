/*
 * Three parallel tables describe the same 15 achievements. Index i in every array refers to one
 * achievement, so the arrays must keep the same length and order.
 */
package app.facebook;

public final class AchievementData {

    /**
     * String identifiers, one per achievement; their order fixes the index used by the other two
     * arrays.
     */
    public static final String[] achievementIds = {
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
     * Codes run consecutively from 0x24 to 0x32, one per identifier above.
     */
    public static final int[] achievementCodes = {
        0x24, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2A, 0x2B, 0x2C, 0x2D,
        0x2E, 0x2F, 0x30, 0x31, 0x32
    };

    /**
     * Point values, each 0x0A, 0x14 or 0x1E, aligned by index with the identifiers.
     */
    public static final int[] achievementPoints = {
        0x0A, 0x0A, 0x0A, 0x14, 0x14,
        0x14, 0x14, 0x14, 0x14, 0x14,
        0x0A, 0x14, 0x1E, 0x0A, 0x14
    };

}
