/*
 * Publishes a post through one service. It takes the publisher of the first service that has one
 * and is logged in, runs its publish call to completion, and mirrors that call's success or error
 * onto the parent.
 */
package app.social.facebook;

import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

public final class PublishTask implements RemoteCallback
{
    private String title;
    private String description;
    private String imageUrl;
    private String tag;
    
    private Services[] services;
    
    public PublishTask()
    {
        
    }
    
    public PublishTask(Services[] services, String title, String url, String description, String tag)
    {
        this.title = title;
        this.description = description;
        this.imageUrl = url;
        this.tag = tag;
        this.services = services;
    }

    @Override
    public final void execute(RemoteCall parent)
    {
        Publisher2 publish = null;
        for(int i = 0; i < services.length; i++)
        {
            // The break keeps the earliest match. A service whose publisher exists but is logged
            // out is skipped rather than failing the task.
            if (services[i].publisher != null && services[i].session.isLoggedIn())
            {
                publish = services[i].publisher;
                break;
            }
        }
        // Check if any authenticated service supports publishing
        if(publish == null)
        {
            parent.fail(2, "No authenticated services support publishing.");
        }
        else
        {
            // The constructor's url becomes the second argument and its caption, stored as tag,
            // the last.
            RemoteCall publishCall = publish.publish(title, imageUrl, description, tag);
            publishCall.run();
            
            if (publishCall.isSuccess())
            {
                parent.complete();
            }
            else
            {
                parent.fail(publishCall.getErrorCode(), publishCall.getErrorMessage());
            }
        }
    }

}
