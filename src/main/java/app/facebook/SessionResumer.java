/*
 * Restores a saved login without user interaction. It loads the token and expiry that
 * LoginListener stored in the "facebook-session" preferences, and if the session is valid it
 * repeats the "me" request to recover the user's name and id. Success sets those fields on
 * FacebookService, which makes it authenticated, and marks the task running. Every failure ends in
 * setResult.
 */
package app.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import app.facebook.sdk.FacebookError;
import app.facebook.sdk.FacebookSession;
import app.task.CompletionHandler;
import app.task.Task;
import dk.progressivemedia.android.PMActivity;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionResumer implements CompletionHandler {

    private FacebookService service;

    SessionResumer(FacebookService service) {
        this.service = service;
    }

    @Override public final void onFinished(Task task) {
        FacebookSession session = this.service.facebook;
        SharedPreferences prefs = PMActivity.instance
                .getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        // When nothing was saved, the defaults are a null token and an expiry of 0.
        session.setAccessToken(prefs.getString("access_token", null));
        session.setExpires(prefs.getLong("expires_in", 0));

        if (session.isSessionValid()) {
            // Begin obtaining user info
            FacebookService service = this.service;

            try {
                String resp = service.facebook.request("me");

                // Parsing matches LoginListener.onComplete. "false" fails at once, "true" becomes
                // an object without a name and fails with a JSONException, and the first error
                // field found decides the message.
                if (resp.equals("false")) {
                    throw new FacebookError("request failed", (byte) 0);
                }

                if (resp.equals("true")) {
                    resp = "{value : true}";
                }

                JSONObject json = new JSONObject(resp);

                if (json.has("error")) {
                    JSONObject error = json.getJSONObject("error");
                    String err = error.getString("message");
                    String type = error.getString("type");
                    throw new FacebookError(err);
                }

                if (json.has("error_code") && json.has("error_msg")) {
                    String errorMessage = json.getString("error_msg");
                    int errorCode = Integer.parseInt(json.getString("error_code"));
                    throw new FacebookError(errorMessage);
                }

                if (json.has("error_code")) {
                    int errorCode = Integer.parseInt(json.getString("error_code"));
                    throw new FacebookError("request failed");
                }

                if (json.has("error_msg")) {
                    String error_msg = json.getString("error_msg");
                    throw new FacebookError(error_msg, (byte) 0);
                }

                if (json.has("error_reason")) {
                    String error_reason = json.getString("error_reason");
                    throw new FacebookError(error_reason, (byte) 0);
                }

                // The name is written before the id. If only the id lookup throws, the name stays
                // set while the service is still unauthenticated.
                service.userName = json.getString("name");
                service.userId = json.getString("id");
                task.markRunning();
            } catch (IOException ex) {
                task.setResult(0, "PMFacebookAuthenticator.requestMe(): " +
                        "IOException " + ex);
            } catch (JSONException ex) {
                task.setResult(0, "PMFacebookAuthenticator.requestMe(): " +
                        "JSONException " + ex);
            } catch (FacebookError ex) {
                task.setResult(0, "PMFacebookAuthenticator.requestMe(): " +
                        "FacebookError " + ex);
            }
        } else {
            // Code 4 separates missing or invalid saved credentials from request failures.
            task.setResult(4, "Unable to resume, no credentials saved.");
        }
    }

}
