package app.social.facebook;

import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

/**
 * Task to log in to the services that are not logged in.
 * 
 * This task waits for each login to complete, then, unless the primary
 * login failed, runs the score sync (syncServices()).
 */
public final class SyncTask implements RemoteCallback
{

    private Services[] services;
    
    public SyncTask()
    {
        
    }
    
    public SyncTask(Services[] services)
    {
        this.services = services; 
    }
    
    @Override
    public final void execute(RemoteCall parent)
    {
        RemoteCall sessionOp = null;
        for(int i = 0; i < services.length; i++)
        {
            // Only logged-out services try to log in. If the primary is already logged in,
            // sessionOp stays null and counts as success.
            if (!services[i].session.isLoggedIn())
            {
                RemoteCall secondCall = services[i].session.login();
                if (services[i].session == AchievementManager.primaryService)
                {
                    sessionOp = secondCall;
                }
                // Logins run one after another.
                secondCall.run();
            }
        }
        // Fail if the primary login failed
        if (sessionOp != null && !sessionOp.isSuccess())
        {
            // Only a primary login failure stops the sync; failed logins of other services are
            // ignored.
            parent.fail(sessionOp.getErrorCode(), sessionOp.getErrorMessage());
            return;
        }
        // Sync the services.
        AchievementManager.syncServices(services);
        
        parent.complete();
    }

}
