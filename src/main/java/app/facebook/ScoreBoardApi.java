package app.facebook;

import app.task.ArgsTask;
import app.task.Task;

/**
 * Defines application interface methods for score transmitting and retrieval.
 *
 */
public interface ScoreBoardApi
{
    /**
     * Submits the player profile to the server.
     * 
     * @param profile Players collected score, achievement and profile data.
     * @return Task
     */
    Task submitProfile(PlayerProfile profile);
    
    /**
     * Submits the score value and specifies the leaderboard to publish to.
     * 
     * @param publicId Leaderboard public id
     * @param value Score value or the points to be recorded.
     * @return Task
     */
    Task submitScore(String publicId, long value);
    
    /**
     * Fetches scores from a leaderboard.
     * @param leaderboard The public id of the leaderboard.
     * @param start The index to start at.
     * @param range The number of results to return.
     * @param nearby Specifies if results should be centered on the user.
     * 
     * @return ArgsTask Task object for processing the server request and returning the results.
     */
    ArgsTask fetchScores(String leaderboard, int start, int range, boolean nearby);
}
