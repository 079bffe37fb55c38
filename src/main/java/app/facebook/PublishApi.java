package app.facebook;

import app.task.Task;

/**
 * Defines application interface methods for posting content to the facebook feed.
 *
 */
public interface PublishApi
{
    /**
     * Publishes the story to players profile.
     * 
     * @param link Link to share.
     * @param name Story name.
     * @param caption Story caption.
     * @param picture Picture url.
     * @return Task
     */
    Task publishFeed(String link, String name, String caption, String picture);
    
    /**
     * Checks facebook session status.
     * 
     * @return boolean True if logged in to facebook.
     */
    boolean isLoggedIn();
}
