package app.facebook;

import app.io.DataReader;
import app.io.DataWriter;

/**
 * Profile storage class for writing and reading back a collection of profile data.
 *
 */
public final class ProfileStore
{
    /** 
     * Stores the supplied list of profiles to the profile file.
     * 
     * @param profiles List of profiles to store.
     */
    public final synchronized void save(PlayerProfile[] profiles)
    {
        // If the file cannot be opened, the save is skipped without any signal to the caller.
        DataWriter writer = DataWriter.open("pmprofiles.bin");
        if (writer == null)
            return;
        
        // Store the number of profiles
        writer.writeShort((short)profiles.length);
        
        // Save the profile data
        for (int a = 0; a < profiles.length; a++)
        {
            writer.writeString(profiles[a].getId());
            
            HudDrawer[] achievements = profiles[a].getAchievements();
            
            // Store the number of achievements for this profile
            writer.writeShort((short)achievements.length);

            // Store the achievements
            for (int b = 0; b < achievements.length; b++)
            {
                writer.writeString(achievements[b].getLabel());
                // Points are cut to 16 bits, so values above 32767 do not round-trip.
                writer.writeShort((short)achievements[b].getValue());
            }
            Score[] scores = profiles[a].getScores();
            
            // Store the number of scores set for this profile
            short scoreCount = 0;
            // Set scores are counted first because the count precedes them. Unset scores are not
            // written and stay unset after load.
            for (int b = 0; b < scores.length; b++)
            {
                if (scores[b].isSet())
                    scoreCount++;
            }
            writer.writeShort(scoreCount);
            
            // Store the scores                
            for (int b = 0; b < scores.length; b++)
            {
                if (scores[b].isSet())
                {
                    writer.writeString(scores[b].getId());
                    writer.writeLong(scores[b].getValue());
                }
            }
        }
        
        writer.close();
    }
    
    /** 
     * Loads a list of profiles from the profile file.
     * 
     * @return List of profiles
     */
    public final synchronized PlayerProfile[] load()
    {
        DataReader reader = DataReader.open("pmprofiles.bin");
        // A missing file gives an empty array, not null.
        if (reader == null)
	        return new PlayerProfile[0];
        
        // Allocate the profiles based on the number of entries in the input data
        PlayerProfile[] profiles = new PlayerProfile[reader.readShort()];
        
        // Read the profile data
        for (int a = 0; a < profiles.length; a++)
        {
            // Create a new profile for the given id
            String profileId = reader.readString();
            // Each profile starts from the current default achievements and leaderboards. Stored
            // ids no longer listed are read and dropped, and new ones keep their defaults.
            profiles[a] = new PlayerProfile(profileId);
            
            // Restore the achievements
            short achievementCount = reader.readShort();
            for (int b = 0; b < achievementCount; b++)
            {
                String achievementId = reader.readString();
                // The stored value is always read, even when its id is unknown, so the reader
                // stays aligned with the next entry.
                short achievementValue = reader.readShort();
                
                HudDrawer achievement = profiles[a].getAchievement(achievementId);
                if (achievement != null)
                    achievement.setValue(achievementValue);
            }
            
            // Restore the scores
            short scoreCount = reader.readShort();
            
            for (int b = 0; b < scoreCount; b++)
            {
                String scoreId = reader.readString();
                long scoreValue = reader.readLong();
                
                Score score = profiles[a].getScore(scoreId);
                if (score != null)
                    score.setValue(scoreValue);
            }
        }
        
        reader.close();
        
        return profiles;
    }
}
