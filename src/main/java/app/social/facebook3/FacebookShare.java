/*
 * Adapts a ShareService into a Sharer. createPostRequest only builds a Reply that carries the
 * service's transport and a PostTask job with the post details. isAvailable checks the service and
 * the current session's sharer together.
 */
package app.social.facebook3;

import app.game.engine.core.request.Reply;
import app.game.engine.core.social.FacebookSession;
import app.game.engine.core.social.FacebookSessions;
import app.game.engine.core.social.Sharer;

public final class FacebookShare implements Sharer {
    public ShareService service;

    public FacebookShare(ShareService service) {
        this.service = service;
    }

    @Override
    public final Reply createPostRequest(String accessToken, String clientId, String title, String message) {
        Reply reply = new Reply();
        reply.setTransport(service.transport);
        reply.setJob(new PostTask(this, accessToken, clientId, title, message));
        return reply;
    }

    @Override
    public final boolean isAvailable() {
        FacebookSession session = FacebookSessions.get();
        // Gives false when no session exists, and this is checked before session.sharer is read.
        return service.isAvailable() && session != null && session.sharer.isAvailable();
    }
}
