/*
 * Completion handler that signs a user in with a social network account through the SOAP service.
 * It builds a NetworkSignIn body from the stored network fields and posts it to the factory's
 * baseUrl. On success it stores the NetworkSignInResult text as the outer task's name.
 */
package app.network.social;

import app.task.CompletionHandler;
import app.task.NameTask;
import app.task.Task;
import net.jalvovia.PostRequest;
import net.jalvovia.HttpMethod;
import app.xml.XmlReader;

public final class SignInNetworkAction implements CompletionHandler
{
      public SignInNetworkAction ()
      {
      }

      public SignInNetworkAction (final SoapRequestFactory factory_, final int networkId_, final String networkUserId_, final String networkUsername_,
                  final String existingAccountId_)
      {
            factory = factory_;
            networkId = networkId_;
            networkUserId = networkUserId_;
            networkUsername = networkUsername_;
            existingAccountId = existingAccountId_;
      }

      @Override
      public final void onFinished (final Task task_)
      {
            // The outer task must be a NameTask, which is what newSignInRequest creates.
            final NameTask task = (NameTask) task_;

            String param = SoapRequestFactory.SOAP_HEADER;
            param += "<NetworkSignIn xmlns=\"http://api.service.example/live/\">";
            // The network id is an int written as decimal text, while the three string fields are
            // escaped.
            param += "<NetworkId>" + networkId + "</NetworkId>";
            param += "<NetworkUserId>" + SoapRequestFactory.escapeXml (networkUserId) + "</NetworkUserId>";
            param += "<NetworkUsername>" + SoapRequestFactory.escapeXml (networkUsername) + "</NetworkUsername>";
            param += "<ExistingOsaoId>" + SoapRequestFactory.escapeXml (existingAccountId) + "</ExistingOsaoId>";
            param += "</NetworkSignIn>";
            param += SoapRequestFactory.SOAP_FOOTER;

            final NameTask request = PostRequest.create (factory.baseUrl, param, HttpMethod.POST);
            // A request that is not running after finish() passes its code and message to the
            // outer task, and no response is read.
            request.finish ();

            if (request.isRunning () == false)
            {
                  task.setResult (request.getResult (), request.getMessage ());
                  return;
            }

            XmlReader xml = new XmlReader (request.getName ());
            xml = XmlReader.findChild (xml, "NetworkSignInResult");

            // The sign-in result is kept as raw text with no parsing, for the caller to read
            // through the task's name.
            task.setName (xml.getText ());
            task.markRunning ();
      }

      private String networkUserId;
      private String networkUsername;
      private String existingAccountId;

      private int networkId;

      private SoapRequestFactory factory;
}
