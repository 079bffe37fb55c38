/*
 * Logs out each logged-in service in array order, running each logout to completion. It then
 * clears the current achievement profile and reports only the primary service's logout result to
 * the parent.
 */
package app.social.facebook;

import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

public final class SignOutTask implements RemoteCallback
{
    private Services[] services;
    
    public SignOutTask()
    {
        
    }
    
    public SignOutTask(Services[] services)
    {
        this.services = services; 
    }

    @Override
    public final void execute(RemoteCall parent)
    {
        // Start the sign out.
        RemoteCall[] calls = new RemoteCall[services.length];
        RemoteCall serviceSignOut = null;
        for(int i = 0; i < services.length; i++)
        {
            if (services[i].session.isLoggedIn())
            {
                calls[i] = services[i].session.logout();
                // Only the primary session's call is kept, so failed logouts of other services are
                // ignored. If the primary was already logged out, the task completes.
                if (services[i].session == AchievementManager.primaryService)
                {
                    serviceSignOut = calls[i];
                }
                calls[i].run();
            }
        }
        
        // Clear the current achievement profile.
        AchievementManager.clearCurrent();
        
        // Fail if the primary sign out failed
        if (serviceSignOut != null && !serviceSignOut.isSuccess()) 
        {
            parent.fail(serviceSignOut.getErrorCode(), serviceSignOut.getErrorMessage());
        }
        else
        {
            parent.complete();
        }
    }

}
