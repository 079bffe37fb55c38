/*
 * Receives the outcome of the authorization dialog and reports it on the login task held by
 * LoginRunnable. On success it saves the new access token and expiry under the "facebook-session"
 * preferences, which SessionResumer reads later. It then fetches "me" to fill in the service's
 * name and id. Every failure, including cancel, ends in setResult instead of markRunning.
 */
package app.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.facebook.sdk.DialogError;
import app.facebook.sdk.DialogListener;
import app.facebook.sdk.FacebookError;
import app.facebook.sdk.FacebookSession;
import app.task.Task;
import dk.progressivemedia.android.PMActivity;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

final class LoginListener implements DialogListener {

    private LoginRunnable runnable;

    LoginListener(LoginRunnable runnable) {
        this.runnable = runnable;
    }

    @Override public final void onCancel() {
        // Cancellation uses code 3, distinct from the code 0 used for errors.
        this.runnable.response.setResult(3, "User cancelled login");
    }

    @Override public final void onComplete(Bundle values) {
        FacebookSession session = this.runnable.starter.service.facebook;
        SharedPreferences.Editor editor = PMActivity.instance.getSharedPreferences("facebook-session",
                Context.MODE_PRIVATE).edit();
        editor.putString("access_token", session.getAccessToken());
        editor.putLong("expires_in", session.getExpiresIn());
        editor.commit();

        // Begin obtaining user info
        FacebookService service = this.runnable.starter.service;
        Task response = this.runnable.response;

        try {
            String resp = service.facebook.request("me");

            // The raw strings "false" and "true" are not JSON objects, so they are handled first.
            // "true" becomes an object without a name field, so getString("name") later throws a
            // JSONException and the login fails.
            if (resp.equals("false")) {
                throw new FacebookError("request failed", (byte) 0);
            }

            if (resp.equals("true")) {
                resp = "{value : true}";
            }

            JSONObject json = new JSONObject(resp);

            // Error shapes are checked in a fixed order: an "error" object, error_code with
            // error_msg, error_code alone, error_msg alone, then error_reason. The first one
            // present decides the message.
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

            // The name is stored before the id. If only the id lookup throws, the name stays set
            // while the service remains unauthenticated.
            service.userName = json.getString("name");
            service.userId = json.getString("id");
            response.markRunning();
        } catch (IOException ex) {
            response.setResult(0, "PMFacebookAuthenticator.requestMe(): " +
                    "IOException " + ex);
        } catch (JSONException ex) {
            response.setResult(0, "PMFacebookAuthenticator.requestMe(): " +
                    "JSONException " + ex);
        } catch (FacebookError ex) {
            response.setResult(0, "PMFacebookAuthenticator.requestMe(): " +
                    "FacebookError " + ex);
        }
    }

    @Override public final void onError(DialogError e) {
        this.runnable.response.setResult(0, e.getMessage());
    }

    @Override public final void onFacebookError(FacebookError e) {
        this.runnable.response.setResult(0, e.getMessage());
    }

}
