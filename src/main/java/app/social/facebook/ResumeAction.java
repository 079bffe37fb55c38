/*
 * Restores a login from the token and expiry saved in the facebook-session preferences, without
 * showing any dialog. If the API judges the restored session valid, it requests the user's
 * profile, checks the reply for error fields, stores name and id on the session, and completes.
 * Otherwise it fails with code 4.
 */
package app.social.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import app.social.facebook.sdk.FacebookApi;
import app.social.facebook.sdk.FacebookException;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import dk.progressivemedia.android.PMActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class ResumeAction implements RemoteCallback
{
	private FacebookSession client;
	
	ResumeAction(FacebookSession client)
	{
		this.client = client;
	}
	
	@Override
	public final void execute(RemoteCall task)
	{
		final FacebookApi facebook = client.facebook;

		SharedPreferences savedSession = PMActivity.instance.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		// Missing keys fall back to a null token and an expiry of 0, and the API's validity check
		// below decides whether those are usable.
		facebook.setAccessToken(savedSession.getString("access_token", null));
		facebook.setAccessExpires(savedSession.getLong("expires_in", 0));

		if (facebook.isSessionValid()) 
		{ 
			try 
			{
				// Confirms the restored token by asking for the current user's profile. A rejected
				// token shows up as one of the error shapes checked below.
				String json = client.facebook.request("me");
				if (json.equals("false")) 
				{
					throw new FacebookException("request failed", (byte) 0);
				}
				else if (json.equals("true")) 
				{
					// The rewritten reply has no name field, so the read below throws
					// JSONException and the call fails.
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
		        client.userName = jsonObject.getString("name");
		        // isLoggedIn checks userId, so the session counts as logged in only once this line
		        // runs.
		        client.userId = jsonObject.getString("id");
		        task.complete();
			}
			catch (IOException e) 
			{
		        task.fail(0,  "PMFacebookAuthenticator.requestMe(): IOException " + e);
			}
			catch (JSONException e) 
			{
				task.fail(0,  "PMFacebookAuthenticator.requestMe(): JSONException " + e);
			}		
			catch (FacebookException e) 
			{
				task.fail(0,  "PMFacebookAuthenticator.requestMe(): FacebookError " + e);
			}
		}
		else
		{
			task.fail(4, "Unable to resume, no credentials saved.");
		}
	}
}
