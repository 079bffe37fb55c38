/*
 * A job that, when a Reply runs it, posts through the current session's sharer and copies that
 * inner request's outcome onto the outer reply. Both availability checks fail with code 1 and a
 * fixed message before any request is made.
 */
package app.social.facebook3;

import app.game.engine.core.request.Job;
import app.game.engine.core.request.Reply;
import app.game.engine.core.social.FacebookSession;
import app.game.engine.core.social.FacebookSessions;

public final class PostTask implements Job {
    private FacebookShare owner;
    private String token;
    private String secret;
    private String title;
    private String caption;

    public PostTask(FacebookShare owner, String token, String secret, String title, String caption) {
        this.owner = owner;
        this.token = token;
        this.secret = secret;
        this.title = title;
        this.caption = caption;
    }

    @Override
    public final void run(Reply reply) {
        // The session is read once here and reused for the check and the post below.
        FacebookSession session = FacebookSessions.get();
        if (!owner.service.isAvailable()) {
            reply.fail(1, "Could not post to facebook.");
            return;
        }
        if (session == null || !session.shareService.isAvailable()) {
            reply.fail(1, "Could not post to facebook.");
            return;
        }
        Reply sub = session.sharer.createPostRequest(token, secret, title, caption);
        // The inner request is executed here, within run, and its result is read right after.
        sub.execute();
        if (sub.isOk()) {
            reply.complete();
        } else {
            // The inner failure's code and message are passed on unchanged.
            reply.fail(sub.getCode(), sub.getMessage());
        }
    }
}
