/*
 * Completion handler that sends a user's friend list to the SOAP service. It writes one
 * NetworkFriends element per friend inside a NetworkFriendsUpdate body and posts it to the
 * factory's baseUrl. It then passes the NetworkFriendsUpdateResult content through
 * LogOutTask.parseIntArray before marking the outer task running.
 */
package app.network.social;

import app.facebook.Friend;
import app.task.CompletionHandler;
import app.task.TaskBeta;
import app.task.NameTask;
import app.task.Task;
import net.jalvovia.PostRequest;
import net.jalvovia.HttpMethod;
import app.xml.XmlReader;
import app.social.facebook2.LogOutTask;

public final class UpdateFriendsAction implements CompletionHandler
{
      public UpdateFriendsAction ()
      {
      }

      public UpdateFriendsAction (final SoapRequestFactory factory_, final String userId_, final Friend [] friends_)
      {
            factory = factory_;
            userId = userId_;
            friends = friends_;
      }

      @Override
      public final void onFinished (final Task task_)
      {
            // The outer task must be a TaskBeta, which is what newFriendsUpdateRequest creates.
            final TaskBeta task = (TaskBeta) task_;

            String param = SoapRequestFactory.SOAP_HEADER;
            param += "<NetworkFriendsUpdate xmlns=\"http://api.service.example/live/\">";
            param += "<OsaoUserId>" + SoapRequestFactory.escapeXml (userId) + "</OsaoUserId>";
            param += "<friends>";

            // An empty array still sends an empty friends element.
            for (int i = 0; i < friends.length; i++)
            {
                  param += "<NetworkFriends>";
                  param += "<UserName>" + SoapRequestFactory.escapeXml (friends [i].getUserName ()) + "</UserName>";
                  param += "<NetworkId>" + SoapRequestFactory.escapeXml (friends [i].getNetworkId ()) + "</NetworkId>";
                  // The id type is written as returned, without escapeXml, unlike the two fields
                  // above it.
                  param += "<NetworkIdType>" + friends [i].getNetworkIdType () + "</NetworkIdType>";
                  param += "</NetworkFriends>";
            }

            param += "</friends>";
            param += "</NetworkFriendsUpdate>";
            param += SoapRequestFactory.SOAP_FOOTER;

            final NameTask request = PostRequest.create (factory.baseUrl, param, HttpMethod.POST);
            request.finish ();

            // After finish(), a request that is not running passes its code and message up, and
            // nothing is parsed.
            if (request.isRunning () == false)
            {
                  task.setResult (request.getResult (), request.getMessage ());
                  return;
            }

            XmlReader xml = new XmlReader (request.getName ());
            xml = XmlReader.findChild (xml, "NetworkFriendsUpdateResult");

            // The parsed array is not kept; the content is only passed through the call.
            LogOutTask.parseIntArray (xml.getContent ());
            
            task.markRunning ();
      }
      
      private String userId;
      private Friend [] friends;

      private SoapRequestFactory factory;
}
