/*
 * Gets the user's friends who also use the app by sending an FQL query through the service's
 * facebook client, then completes the given ArgsTask. A JSON array reply becomes a Friend array,
 * which is set as the task's args before markRunning. Every other reply, including error objects,
 * becomes a failure reported through setResult with code 0. The task passed to onFinished must be
 * an ArgsTask, because the cast happens before the try block.
 */
package app.facebook;

import android.os.Bundle;

import app.facebook.sdk.FacebookError;
import app.task.ArgsTask;
import app.task.CompletionHandler;
import app.task.Task;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Completion handler for getting the users friend list.
 *
 */
final class FriendsTask implements CompletionHandler
{
    /** Reference to the facebook service. Used in conjunction with setCompletionHandler. */
    private FacebookService session;

    /** Constructs a friend task for accessing the FB api and stores the reference to the service. */
    FriendsTask(FacebookService s) {
        session = s;
    }

    /** Request friends implementation. */
    @Override
    public final void onFinished(Task task)
    {   
        ArgsTask friendTask = (ArgsTask)task;
        try
        {
            Bundle params = new Bundle();
            
            // Retrieve all friends of the user who are also users of the application
            String query = "SELECT name,uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me() )";
                    
            // The method being called.
            params.putString("method", "fql.query");
            // The query parameter
            params.putString("query", query);
            
            // Send the query as a POST request
            String res = session.facebook.request(null, params, "POST");
            
            // The literal reply "false" counts as a failed request.
            if (res.equals("false"))
                throw new FacebookError("request failed", (byte) 0);
            
            // A "true" reply is rewritten as an object, so it takes the object branch below and
            // ends in the not-an-array error.
            if (res.equals("true"))
                res = "{value : true}";

            // Any reply that does not start with "{" is parsed as an array of rows, each needing
            // "uid" and "name"; a missing key throws and is reported as a failure.
            if ( !res.startsWith("{") )
            {
                JSONArray array = new JSONArray(res);
                    
                Friend[] f = new Friend[array.length()];
                for (int a = 0; a < array.length(); a++)
                {
                    JSONObject jobj = array.getJSONObject(a);
                    String id = jobj.getString("uid");
                    String name = jobj.getString("name");
                    f[a] = new Friend(id, name, 1);
                }
                
                // The args are set before markRunning so the results are in place when the task is
                // marked.
                friendTask.setArgs(f);
                friendTask.markRunning();
            }
            else
            {
                JSONObject json = new JSONObject(res);
    
                // json check
                if ( json.has("error") )
                {
                    // An "error" object must carry both "message" and "type"; only the message is
                    // passed on.
                    JSONObject error = json.getJSONObject("error");
                    String msg = error.getString("message");
                    String type = error.getString("type");
                    throw new FacebookError(msg);
                }
            
                // These error fields are checked in this order, and the first match supplies the
                // message; an object with none of them still fails below.
                if ( json.has("error_code") && json.has("error_msg") )
                {
                    String msg = json.getString("error_msg");
                    Integer.parseInt(json.getString("error_code"));
                    throw new FacebookError(msg);
                }
                else if ( json.has("error_code") )
                {
                    int w = Integer.parseInt(json.getString("error_code"));
                    throw new FacebookError("request failed");
                }
                else if ( json.has("error_msg") )
                {
                    String msg = json.getString("error_msg");
                    throw new FacebookError(msg, (byte) 0);
                }
                else if ( json.has("error_reason") )
                {
                    String msg = json.getString("error_reason");
                    throw new FacebookError(msg, (byte) 0);
                }
                
                throw new FacebookError("Returned JSON response was not an array", (byte) 0);
            }
        }
        catch (Exception err) {
            // Both catch blocks report code 0, with the error text added after a fixed prefix.
            String message = "Failed to get friends. " + "Exception: " + err;
            task.setResult(0, message);
        }
        catch (FacebookError fberr) {
            String message = "Failed to get friends. " + "FacebookError: " + fberr;
            task.setResult(0, message);
        }
    }
}
