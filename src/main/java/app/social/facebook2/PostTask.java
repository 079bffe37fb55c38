/*
 * Carries the post fields for one FacebookPoster. When its RemoteCall executes, it checks that
 * both the host session and the located service session are logged in. It then runs the
 * publisher's own call and copies that call's success or error onto the outer call.
 */
package app.social.facebook2;

import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.social.facebook.ServiceLocator;
import app.social.facebook.Services;

public final class PostTask implements RemoteCallback {
    
    private String name;
    private String caption;
    private String description;
    private String link;
    
    private FacebookPoster owner;
    
    public PostTask(){
    
    }
    
    public PostTask(FacebookPoster owner, String name, String caption, String description, String link){
        this.owner = owner;
        this.name = name;
        this.caption = caption;
        this.description = description;
        this.link = link;
        
    }

    @Override
    public void execute(RemoteCall call) {
        Services locator = ServiceLocator.getServices();
        if(!owner.host.isLoggedIn()){
            // Both login failures report code 1 with the same message, so a caller cannot tell
            // which session was logged out.
            call.fail(1, "Could not post to facebook.");
        } else if(!locator.session.isLoggedIn()){
            call.fail(1, "Could not post to facebook.");
        } else {
            RemoteCall postCall = locator.publisher.publish(this.name, this.caption, this.description, this.link);
            // The inner call runs synchronously here, so its result is final before isSuccess is
            // checked.
            postCall.run();
            if(!postCall.isSuccess()){
                call.fail(postCall.getErrorCode(), postCall.getErrorMessage());
            } else {
                call.complete();
            }

        }
    }
}
