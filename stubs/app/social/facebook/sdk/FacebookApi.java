package app.social.facebook.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK client, offline: signing in always succeeds for the stand-in's
 * own user, whose friends are the rest of its short user list. Replies are the JSON the Graph
 * and REST calls give.
 */
public final class FacebookApi
{
	/** The stand-in's users as {uid, name}: the first signs in, the others are the friends. */
	private static final String[][] USERS = { { "1001", "User 1001" }, { "1002", "User 1002" }, { "1003", "User 1003" } };
	/** How long a token lasts, in milliseconds. */
	private static final long TOKEN_LIFETIME = 60L * 60 * 1000;

	private String accessToken;
	private long accessExpires;
	private int posts;

	public FacebookApi(String appId) {}

	/** Signs in at once: a new token that expires after TOKEN_LIFETIME. */
	public void authorize(Activity activity, String[] permissions, FacebookListener listener)
	{
		accessToken = USERS[0][0] + "-" + Long.toHexString(System.nanoTime());
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", Long.toString(TOKEN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	/** Completes the "feed" dialog with a new post id; needs a valid session. */
	public void dialog(Context context, String action, Bundle params, FacebookListener listener)
	{
		if (!"feed".equals(action))
			listener.onDialogError(new DialogException("Unknown dialog: " + action));
		else if (!isSessionValid())
			listener.onFacebookError(new FacebookException("Not logged in"));
		else
		{
			Bundle values = new Bundle();
			values.putString("post_id", USERS[0][0] + "_" + (++posts));
			listener.onComplete(values);
		}
	}

	/** Clears the session. */
	public void logout(Context context)
	{
		accessToken = null;
		accessExpires = 0;
	}

	/** Answers the Graph path "me" with the user's id and name, or an error without a session. */
	public String request(String graphPath) throws IOException
	{
		try
		{
			if (!isSessionValid())
				return error();
			return user(USERS[0]).toString();
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/** Answers the REST query (params "method", "query") with the friends as [{uid, name}]. */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException
	{
		try
		{
			if (!isSessionValid())
				return error();
			JSONArray friends = new JSONArray();
			for (int i = 1; i < USERS.length; i++)
				friends.put(user(USERS[i]));
			return friends.toString();
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/** Does nothing: authorize completes without another activity. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {}

	/** Whether there is a token that has not expired (an expiry of 0 never expires). */
	public boolean isSessionValid()
	{
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() { return accessToken; }
	public long getAccessExpires() { return accessExpires; }
	public void setAccessToken(String token) { accessToken = token; }
	public void setAccessExpires(long time) { accessExpires = time; }

	private static JSONObject user(String[] user) throws JSONException
	{
		return new JSONObject().put("id", user[0]).put("uid", user[0]).put("name", user[1]);
	}

	private static String error() throws JSONException
	{
		return new JSONObject().put("error", new JSONObject().put("message", "Invalid access token").put("type", "OAuthException")).toString();
	}
}
