/*
 * Receives the outcome of the authorization dialog and settles the login call that LoginAction
 * holds open. Cancel fails with code 3, and dialog or API errors fail with code 0. On success the
 * token and its expiry are saved to the facebook-session preferences that ResumeAction reads. Then
 * the user's own profile is requested, and its name and id are stored on the session before the
 * call completes.
 */
package app.social.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.social.facebook.sdk.DialogException;
import app.social.facebook.sdk.FacebookApi;
import app.social.facebook.sdk.FacebookException;
import app.social.facebook.sdk.FacebookListener;
import dk.progressivemedia.android.PMActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginListener implements FacebookListener
{
	private AuthorizeTask task;
	
	LoginListener(AuthorizeTask task)
	{
		this.task = task;
	}
	
	@Override
	public final void onCancel()
	{
		// Code 3 marks a cancel, the same code PublishListener uses, so callers can tell it apart
		// from code 0 errors.
		task.task.fail(3, "User cancelled login");
	}
	@Override
	public final void onDialogError(DialogException e)
	{
		task.task.fail(0, e.getMessage());
	}
	@Override
	public final void onFacebookError(FacebookException e)
	{
		task.task.fail(0, e.getMessage());
	}

	@Override
	public final void onComplete(Bundle values)
	{
		final FacebookApi facebook = task.owner.client.facebook;
	
		// save authentication
		SharedPreferences.Editor editor = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
		// Saved before the profile request, so the token stays stored even if that request fails
		// below.
		editor.putString("access_token", facebook.getAccessToken());
		editor.putLong("expires_in", facebook.getAccessExpires());
		editor.commit();

		try 
		{
			String json = task.owner.client.facebook.request("me");
			if (json.equals("false")) 
			{
				throw new FacebookException("request failed", (byte) 0);
			}
			else if (json.equals("true")) 
			{
				// The rewritten reply has no error keys and no name field, so getString("name")
				// below throws JSONException and the call fails.
				json = "{value : true}";
			}
	        JSONObject jsonObject;
	        jsonObject = new JSONObject(json);
	        
	        // Check for errors/exceptions
	        if (jsonObject.has("error")) 
	        {
	        	// The branches differ only in where the message comes from. A thrown
	        	// FacebookException is caught below and fails the call with code 0.
	        	JSONObject jsonError = jsonObject.getJSONObject("error");
	        	String message = jsonError.getString("message");
	        	jsonError.getString("type");
	        	throw new FacebookException(message);
	        }
	        else if (jsonObject.has("error_code") && jsonObject.has("error_msg")) 
	        {
	            String message = jsonObject.getString("error_msg");
	            Integer.parseInt(jsonObject.getString("error_code"));
	            throw new FacebookException(message);
	        }
	        else if (jsonObject.has("error_code")) 
	        {
	            Integer.parseInt(jsonObject.getString("error_code"));
	            throw new FacebookException("request failed");
	        }
	        else if (jsonObject.has("error_msg")) 
	        {
	            throw new FacebookException(jsonObject.getString("error_msg"), (byte) 0);
	        }
	        else if (jsonObject.has("error_reason")) 
	        {
	            throw new FacebookException(jsonObject.getString("error_reason"), (byte) 0);
	        }
	        
	        // read data
	        this.task.owner.client.userName = jsonObject.getString("name");
	        // isLoggedIn checks userId, so if reading "id" throws, userName is already set but the
	        // session still counts as logged out.
	        this.task.owner.client.userId = jsonObject.getString("id");
	        task.task.complete();
		}
		catch (IOException e) 
		{
	        task.task.fail(0,  "PMFacebookAuthenticator.requestMe(): IOException " + e);
		}
		catch (JSONException e) 
		{
			task.task.fail(0,  "PMFacebookAuthenticator.requestMe(): JSONException " + e);
		}		
		catch (FacebookException e) 
		{
			task.task.fail(0,  "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
		}
	}
	
	
}
