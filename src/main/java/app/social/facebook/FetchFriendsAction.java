/*
 * Fetches the friends of the logged-in user who also use the app, through an FQL query, and turns
 * the reply into a Friend array set as the pending call's result. A JSON array is the only success
 * shape. An object reply is checked for error fields and always ends in failure. Each error thrown
 * inside the try is turned into fail with code 0.
 */
package app.social.facebook;

import android.os.Bundle;

import app.facebook.Friend;
import app.social.task.PendingResult;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.social.facebook.sdk.FacebookException;

import org.json.JSONArray;
import org.json.JSONObject;

final class FetchFriendsAction implements RemoteCallback
{
	private FacebookSession client;

	FetchFriendsAction(FacebookSession client)
	{
		this.client = client;
	}
	
	@Override
	public final void execute(RemoteCall task)
	{
		// The cast sits outside the try, so a call that is not a PendingResult throws
		// ClassCastException instead of failing the call.
		PendingResult pendingTask = (PendingResult)task;
		try
		{
			Bundle params = new Bundle();
			params.putString("method", "fql.query");
			// Selects name and uid of the current user's friends (me()) whose is_app_user flag is
			// 1.
			params.putString("query", "SELECT name,uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me() )");

			String json = client.facebook.request(null, params, "POST");

	        // A bare false body becomes an error. A bare true is rewritten into an object, so it
	        // goes through the object branch below, where it also ends in failure.
	        if (json.equals("false")) 
	        {
	                throw new FacebookException("request failed", (byte) 0);
	        }
	        else if (json.equals("true")) 
	        {
	                json = "{value : true}";
	        }
	        // Any reply starting with a brace is an object, never the expected array, so this
	        // branch throws in every case. The checks only choose the message.
	        if (json.startsWith("{"))
	        {
		        JSONObject jsonObject = new JSONObject(json);
		        
		        // Check for errors/exceptions
		        if (jsonObject.has("error")) 
		        {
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
		        
		        throw new FacebookException("Returned JSON response was not an array", (byte) 0);
	        }
	        
	        // Text that is neither an object nor an array makes this constructor throw
	        // JSONException, which the generic catch turns into a failure.
	        JSONArray jarray = new JSONArray(json);
	        // Sized from the array, so an empty reply yields a zero-length result that still
	        // completes.
	        Friend[] scores = new Friend[jarray.length()];
	        for(int i = 0; i < jarray.length(); i++)
	        {
	            JSONObject object = jarray.getJSONObject(i);
	            String uid = object.getString("uid");
	            String name = object.getString("name");
	            // The third Friend argument is always 1 here.
	            scores[i] = new Friend(uid, name, 1);
	        }
	        // The result is set before complete, so it is in place once the call reports success.
	        pendingTask.setResult(scores);
			pendingTask.complete();
		}
		catch(FacebookException e)  { pendingTask.fail(0, "Failed to get friends. FacebookError: " + e); String message = "Failed to get friends. FacebookError: " + e; }
		catch(Exception e)  { pendingTask.fail(0, "Failed to get friends. Exception: " + e); String message = "Failed to get friends. Exception: " + e; }
	}
}
