package app.facebook;

import app.social.facebook2.LeaderboardEntry;
import app.xml.XmlReader;

/**
 * 
 * Contains information about a particular score instance comprised
 * of a value and sort order.
 *
 */
public final class Score
{
    /** Leaderboard id for this score. */
    private String id;
    
    /** Score value. */
    private long value;
    
    /** Indicates if the current value is set. It has to be explicitly set at least once to be considered set. */ 
    private boolean set;
    
    /** Sort order. 0 when lower values are better, 1 when higher values are better. */
    private int order;

    /** Constructs an empty score instance. */
    public Score() {}
    
    /**
     * Creates a new score instance for the given leaderboard which value can be set
     * and retrieved later.
     * @param nId Leaderboard id this score is valid for.
     * @param nAscending Sort order.
     */
    public Score(String nId, boolean nAscending)
    {
        // Ascending maps to order 1, where higher is better. Otherwise order is 0, where lower is
        // better. isBetterThan depends on exactly these two values.
        this.id = nId;
        if (nAscending)
            this.order = 1;
        else
            this.order = 0;
    }
    
    /** Parses a list of ranked scores from the reader. */
    public static final LeaderboardEntry[] parseScores(XmlReader reader)
    {
        // A null reader yields an empty array, never null.
        if (reader == null)
            return new LeaderboardEntry[0];

        // Allocate the temporary array
        LeaderboardEntry[] array = new LeaderboardEntry[10];
        int count = 0;

        // Process the list of scores
        while (reader.hasNext())
        {
            // Check if there is space left in the array ...
            if (count == array.length)
            {
                // Increase the array size
                LeaderboardEntry[] temp = new LeaderboardEntry[array.length * 2];

                // Copy the contents over
                for (int c = 0; c < array.length; c++)
                    temp[c] = array[c];
                
                // Use the new array
                array = temp;
            }
            
            // Parse the score info and store it in the array
            XmlReader entry = reader.enterElement();
            // An entry that is not an object is stored as null, so the result can contain null
            // elements.
            LeaderboardEntry score = null;
            if (entry != null)
            {
                score = new LeaderboardEntry();
                while (entry.hasNext())
                {
                    // Rank and Score must be integer text, or parseInt throws and the whole parse
                    // fails. Unlisted field names set nothing.
                    String field = entry.getElementName();
                    if (field.equals("OsaoId"))
                        score.osaoId = entry.getText();
                    else if (field.equals("Rank"))
                        score.rank = Integer.parseInt(entry.getText());
                    else if (field.equals("UserName"))
                        score.userName = entry.getText();
                    else if (field.equals("Score"))
                        score.score = Integer.parseInt(entry.getText());
                }
            }
            array[count++] = score;
        }

        // Check if we need to shrink the array ...
        if (count < array.length)
        {
            // Create an array with the size we need
            LeaderboardEntry[] temp = new LeaderboardEntry[count];
            for (int a = 0; a < count; a++)
                temp[a] = array[a];

            // Use the new array
            array = temp;
        }
        
        return array;
    }
    
    /**
     * Retrieves the leaderboard id the score is valid for.
     * 
     * @return Leaderboard id.
     */
    public final String getId() {
        return this.id;
    }
    
    /**
     * Stores the points value.
     * 
     * @param nValue Points value.
     */
    public final void setValue(long nValue)
    {
        // Any value, including 0, marks the score as set.
        this.value = nValue;
        this.set = true;
    }
    
    /**
     * Retrieves the score value.
     * 
     * @return Score value
     */
    public final long getValue() {
        return this.value;
    }

    /**
     * Compares the supplied points value with the current to determine if the value is better.
     * 
     * @param nValue Points value.
     * @return boolean Indicates if the supplied value is better than the current.
     */
    public final boolean isBetterThan(long nValue)
    {
        // Nothing is better than a score that has not been set
        if (!this.set)
            return false;
        
        // Ties never count as better. For example, with order 0 and value 100, 90 is better, while
        // 100 and 110 are not.
        return (this.order == 0 && nValue < this.value) || 
                (this.order == 1 && nValue > this.value);
    }
    
    /**
     * Checks to see if the score has been set.
     * @return boolean Indicates a set score.
     */
    public final boolean isSet() {
        return this.set;
    }
}
