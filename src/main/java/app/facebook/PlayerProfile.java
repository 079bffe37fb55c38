package app.facebook;

import app.social.facebook.AchievementData;
import app.xml.XmlReader;

/**
 * 
 * Contains information about the player including achievements 
 * and best score values.
 *
 */
public final class PlayerProfile
{
    /** The player's id. */
    private String id;
    
    /** List of achievements for this user. */
    private HudDrawer[] achievements;
    
    /** Best recorded scores for this user, one per leaderboard. */
    private Score[] scores;

    /** Constructs an empty profile instance. */
    public PlayerProfile() {}
    
    /**
     * Constructs a blank profile instance with default achievements and score set.
     * 
     * @param nId Players id.
     */
    public PlayerProfile(String nId)
    {
        id = nId;

        // Create default achievements and score set for this profile
        achievements = new HudDrawer[AchievementData.names.length];
        // A profile always holds one achievement per AchievementData.names entry and one score
        // per leaderboard, in the same order. Lookups by id never add entries.
        for (int a = 0; a < achievements.length; a++) {
            achievements[a] = new HudDrawer(AchievementData.names[a]);
        }

        scores = new Score[LeaderboardConfig.leaderboardIds.length];
        for (int a = 0; a < scores.length; a++) {
            // Needs at least as many leaderboardAscending entries as leaderboardIds, or this index
            // throws.
            scores[a] = new Score(LeaderboardConfig.leaderboardIds[a], LeaderboardConfig.leaderboardAscending[a]);
        }
    }
    
    /** Parses a list of integer values from the reader. */
    public static final int[] parseIntArray(XmlReader reader)
    {
        // A null reader yields an empty array, never null.
        if (reader == null)
            return new int[0];

        // Allocate the temporary array
        int[] array = new int[10];
        // The capacity starts at 10 and doubles as needed. For example, 25 values grow it to 20,
        // then 40, and it is then trimmed to 25.
        int count = 0;

        // Process the list of values
        while (reader.hasNext())
        {
            // Check if there is space left in the array ...
            if (count == array.length)
            {
                // Increase the array size
                int[] temp = new int[array.length * 2];

                // Copy the contents over
                for (int c = 0; c < array.length; c++)
                    temp[c] = array[c];
                
                // Use the new array
                array = temp;
            }
            
            // Parse the value and store it in the array
            String value = reader.getText();
            // A value that is not integer text throws NumberFormatException out of this method. No
            // value is skipped.
            array[count++] = Integer.parseInt(value);
        }

        // Check if we need to shrink the array ...
        if (count < array.length)
        {
            // Create an array with the size we need
            int[] temp = new int[count];
            // When the count equals the capacity exactly (10, 20, 40 and so on), the working array
            // is returned uncopied.
            for (int a = 0; a < count; a++)
                temp[a] = array[a];

            // Use the new array
            array = temp;
        }
        return array;
    }
    
    /**
     * Retrieves the players score for the leaderboard specified by the 
     * supplied leaderboard id.
     * 
     * @param nId Leaderboard id.
     * @return Players score value.
     */
    public final Score getScore(String nId)
    {
        // Profiles made with the no-argument constructor have null arrays, so lookups on them
        // throw NullPointerException.
        for (int a = 0; a < this.scores.length; a++) {
            if (this.scores[a].getId().equals(nId))
                return this.scores[a];
        }

        // In case we don't find the requested score id.
        String message = "PMProfile.getScore: Attempt to get non-existing score id: " + nId;
        // Unknown ids give null, and callers must check for it, as ProfileStore.load does.
        return null;
    }
    
    /**
     * Retrieves the player profiles id.
     * 
     * @return Profile id
     */
    public final String getId() {
        return this.id;
    }
    
    /**
     * Retrieves the player profiles achievement data for the achievement
     * specified by the supplied achievement id.
     * 
     * @param nId Achievement id.
     * @return Profile achievement data
     */
    public final HudDrawer getAchievement(String nId)
    {
        for (int a = 0; a < this.achievements.length; a++) {
            if (this.achievements[a].getLabel().equals(nId))
                return this.achievements[a];
        }
        
        // In case we don't find the requested achievement id.
        String message = "PMProfile.getAchievement: Attempt to get non-existing achievement id: " + nId;
        return null;
    }
    
    /**
     * Retrieves the profiles associated scores.
     * 
     * @return Players scores
     */
    public final  Score[] getScores() {
        // Returns the internal array, so changes made through it alter this profile.
        return this.scores;
    }
    
    /**
     * Retrieves the achievement data associated with this profile.
     * 
     * @return Players achievements
     */
    public final HudDrawer[] getAchievements() {
        return this.achievements;
    }
}
