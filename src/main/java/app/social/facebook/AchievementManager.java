package app.social.facebook;

import app.facebook.Friend;
import app.facebook.FriendList;
import app.facebook.HudDrawer;
import app.facebook.PlayerProfile;
import app.facebook.ProfileStore;
import app.facebook.Score;
import app.social.task.PendingResult;
import app.social.task.RemoteCall;

// Static manager for achievements, leaderboards, publishing and
// sign-in/sign-out across all platform services. The first
// service's session is the primary one.
public final class AchievementManager
{
    // Active achievement profile
    private static PlayerProfile       currentAchievement;

    // Platform services
    private static Services[]          services =
    {
        ServiceFactory.create()
    };
    
    /**
     * Static fields initialize in textual order, so services must stay above this line. Primary
     * checks elsewhere compare sessions by reference against this one object.
     */
    public static Session primaryService = services[0].session;

    // Persistent achievement store
    private static ProfileStore        store =
        new ProfileStore();

    // All known achievement profiles (one per user ID)
    private static PlayerProfile[] achievements =
        store.load();

    // === Leaderboard Loading ===

    /**
     * Loads the first 50 entries of a leaderboard asynchronously.
     */
    public static PendingResult loadLeaderboard(String who, boolean social)
    {
        PendingResult loadCall = new PendingResult();
        // The call is returned without running the task; the task later stores the loaded entries
        // in this PendingResult.
        loadCall.setCallback(new LeaderboardTask(services, who, 0, 50, social));
        return loadCall;
    }

    // Logs in all services that are not logged in, then syncs them.
    public static RemoteCall syncAchievements()
    {
        RemoteCall call = new RemoteCall();
        call.setCallback(new SyncTask(services));
        return call;
    }

    // === Score Submission ===

    /**
     * Submits a score to every logged-in service that supports scores.
     */
    public static RemoteCall submitScore(String who, long score)
    {
        // Requires a current profile. Before a sync selects one, or after sign-out clears it, this
        // throws a NullPointerException.
        Score board = currentAchievement.getScore(who);
        RemoteCall call = new RemoteCall();
        call.setCallback(new SubmitScoreTask(services, board, score ));
        return call;
    }

    // === Social Feed ===

    /**
     * Publishes a post through the first authenticated service that supports publishing.
     */
    public static RemoteCall publishScore(String title, String url, String message, String caption)
    {
        RemoteCall call = new RemoteCall();
        call.setCallback(new PublishTask(services, title, url, message, caption));
        return call;
    }

    // Syncs the current achievement profile to a logged-in service
    // that supports scores.
    private static void syncService(Services service)
    {
        // Silently skipped with no profile, when logged out, or when the service has no score
        // support.
        if (currentAchievement != null && service.session.isLoggedIn() && service.scores != null)
        {
            // Blocks until the service has finished syncing.
            service.scores.syncLeaderboards(currentAchievement).run();
        }
    }

    // === Player Scores ===

    /**
     * Selects (or creates) the achievement profile of the primary service's user,
     * syncs each service, collects the friends fetched from each service's profile
     * and finally saves all achievement profiles.
     */
    public static void syncServices(Services[] services)
    {
        String userId;
        FriendList batch = new FriendList();
        
        // Iterates the array passed in, not the static field.
        for(int i = 0; i < services.length; i++)
        {
            Services service = services[i];
            
            // If this is our primary service, select or create a matching achievement profile first
            if (service.session == primaryService)
            {
                // Profiles are matched by equal user ID, not by identity.
                userId = primaryService.getUserId();
                boolean found = false;
                for (int a = 0; a < achievements.length; a++)
                {
                    if (achievements[a].getId().equals(userId))
                    {
                        currentAchievement = achievements[a];
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    // The profile array grows by one element for each previously unseen user,
                    // keeping the existing order.
                    PlayerProfile[] newAchievements = new PlayerProfile[achievements.length + 1];
                    for(int a = 0; a < achievements.length; a++)
                    {
                        newAchievements[a] = achievements[a];
                    }
                    currentAchievement = new PlayerProfile(userId);
                    newAchievements[achievements.length] = currentAchievement;
                    achievements = newAchievements;
                }
                syncService(service);
            }
            else
            {
                // Services that come before the primary service in the array are synced with
                // whatever profile was current before this call, or skipped if there is none.
                syncService(service);
            }
            Friend[] leader;

            // A missing profile, a failed fetch or a null result all add an empty array, so each
            // service adds its friends, possibly none, in array order.
            if (service.profile != null)
            {
                PendingResult loadCall = service.profile.createFriendsTask();
                loadCall.run();
                
                if (loadCall.isSuccess())
                {
                    leader = (Friend[])loadCall.getResult();
                    if (leader == null)
                    {
                        leader = new Friend[0];
                    }
                }
                else
                {
                    leader = new Friend[0];
                }
            }
            else
            {
                leader = new Friend[0];
            }
            batch.append(leader);
        }
        // Copied out only once all services have been processed, then every profile is saved.
        batch.toArray();
        // After updating all services, save achievements
        saveAchievements();
    }

    // === Authentication ===

    public static RemoteCall authenticate()
    {
        RemoteCall call = new RemoteCall();
        call.setCallback(new ProgressSync(services));
        return call;
    }

    // === Sign Out ===

    // Logs out all logged-in services and clears the current
    // achievement profile.
    public static RemoteCall signOut()
    {
        RemoteCall call = new RemoteCall();
        call.setCallback(new SignOutTask(services));
        return call;
    }

    // === Achievement Management ===

    /**
     * Unlocks the achievement with the specified ID by marking it as 100% complete.
     *
     * @param name  the achievement ID to unlock
     */
    public static void unlockAchievement(String name)
    {
        // Does nothing unless a profile exists and the primary session is logged in.
        if (isReady())
        {
            HudDrawer progress =
                currentAchievement.getAchievement(name);
            // An unknown ID changes nothing and saves nothing.
            if (progress == null)
            {
                String message =
                    "Unable to unlock achievement, ID invalid: " +
                    name;
            }
            else
            {
                // Achievement confirmed: proceed with unlock
                    progress.setValue(100);
                    // Every unlock rewrites all stored profiles.
                    saveAchievements();
            }
        }
    }

    // Clears the current achievement profile. Does not save.
    public static void clearCurrent()
    {
        currentAchievement = null;
    }

    // === Persistence ===

    // Saves all known achievement profiles to persistent storage.
    public static void saveAchievements()
    {
        store.save(achievements);
    }

    // === Query Methods ===

    /**
     * Returns whether any service has a publisher that is available.
     */
    public static boolean isPublishing()
    {
        boolean publish = false;
        // Stops at the first available publisher. Login state is not checked here.
        for (int i = 0; i < services.length; i++)
        {
            if (services[i].publisher != null && services[i].publisher.isReady())
            {
                publish = true;
                break;
            }
        }
        return publish;
    }

    /**
     * Returns whether a current achievement profile exists and the
     * primary service is logged in.
     */
    public static boolean isReady()
    {
        return currentAchievement != null && primaryService.isLoggedIn();
    }
}
