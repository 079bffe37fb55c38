/*
 * Pairs a friend with one of their scores; only the two-argument constructor sets the fields,
 * otherwise both stay null.
 */
package app.facebook;

public final class UserScoreEntry
{
    private Friend user;
    private Score score;
    
    public UserScoreEntry() {}
    
    public UserScoreEntry(Friend user, Score score) {
        this.user = user;
        this.score = score;
    }
    
    public final Friend getUser() {
        return this.user;
    }
    
    public final Score getScore() {
        return this.score;
    }
}
