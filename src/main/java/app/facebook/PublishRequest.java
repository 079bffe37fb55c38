/*
 * Publishes a feed story through the first service that both has a publisher and is authenticated,
 * then mirrors that sub-task's outcome onto the outer task. Array order decides which publisher
 * wins when several qualify.
 */
package app.facebook;

import app.task.CompletionHandler;
import app.task.Task;

public final class PublishRequest implements CompletionHandler {

    private String caption;
    private String description;
    private GameServices[] services;
    private String name;
    private String link;

    public PublishRequest() {
    }

    public PublishRequest(GameServices[] services, String name, String caption, String description, String link) {
        this.caption = caption;
        this.description = description;
        this.name = name;
        this.link = link;

        this.services = services;
    }

    @Override
    public final void onFinished(Task task) {
        // Pick the first service that supports publishing and is authenticated
        PublishApi publisher = null;

        for (int i = 0; i < services.length; ++i) {
            if (services[i].publisher == null || !services[i].service.isAuthenticated()) {
                continue;
            }

            publisher = services[i].publisher;
            break;
        }

        // If none exist, then we return immediately as a failure with the appropriate error message
        if (publisher == null) {
            // Code 2 marks the case where no service qualifies; no sub-task is created.
            task.setResult(2, "No authenticated services support publishing.");
            return;
        }

        Task subTask = publisher.publishFeed(name, caption, description, link);
        subTask.finish();

        // Running after finish() counts as success; any other state copies the sub-task's code and
        // message.
        if (subTask.isRunning()) {
            task.markRunning();
        } else {
            task.setResult(subTask.getResult(), subTask.getMessage());
        }
    }

}
