/*
 * Creates the server request tasks and holds what their handlers share. Each request method
 * returns a fresh task whose completion handler receives this factory and the call's arguments,
 * and no request is sent while a task is being built. When a handler runs, it reads baseUrl for
 * the post target, wraps its body in SOAP_HEADER and SOAP_FOOTER, and escapes string fields with
 * escapeXml.
 */
package app.network.social;

import app.task.TaskAlpha;
import app.task.TaskBeta;
import app.task.ArgsTask;
import app.task.NameTask;
import app.facebook.Friend;

public final class SoapRequestFactory
{
      public SoapRequestFactory (final String url_)
      {
            baseUrl = url_;
      }

      public final TaskAlpha newReportScoreRequest (final String userId_,
                  final int score_, final int leaderboardId_)
      {
            final TaskAlpha task = new TaskAlpha ();
            task.setCompletionHandler (new ReportScoreAction (this, userId_, score_, leaderboardId_));

            return task;
      }

      public final TaskBeta newFriendsUpdateRequest (final String userId_, final Friend [] friends_)
      {
            final TaskBeta task = new TaskBeta ();
            task.setCompletionHandler (new UpdateFriendsAction (this, userId_, friends_));

            return task;
      }

      /**
       * The rank bounds and social flag pass unchanged to FetchLeaderboardAction, together with a
       * 0 argument.
       */
      public final ArgsTask newLeaderboardRequest (final String userId_, final int leaderboardId_,
                  final int startRank_, final int endRank_, final int isSocial_)
      {
            final ArgsTask task = new ArgsTask ();
            task.setCompletionHandler (new FetchLeaderboardAction (this, userId_, leaderboardId_, 0, startRank_, endRank_, isSocial_));

            return task;
      }

      public final NameTask newSignInRequest (final int networkId_, final String networkUserId_, final String networkUsername_,
                  final String existingAccountId_)
      {
            final NameTask task = new NameTask ();
            task.setCompletionHandler (new SignInNetworkAction (this, 1, networkUserId_,
                        networkUsername_, existingAccountId_));

            return task;
      }

      /* Escapes the characters that would break the XML of a request body. */
      static String escapeXml (final Object value_)
      {
            // "&" must be replaced first. Doing it later would turn the ampersands of "&lt;" and
            // "&gt;" into "&amp;". A null value is written as the text "null".
            return String.valueOf (value_).replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;");
      }

      /**
       * Opens a SOAP 1.2 envelope and its Body and declares the XML Schema namespaces; each body
       * built in these handlers starts with it.
       */
      public static String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                  + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                  + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                  + "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>";

      /**
       * Closes the Body and Envelope opened by SOAP_HEADER, so the two must be used as a pair.
       */
      public static String SOAP_FOOTER = "</soap12:Body></soap12:Envelope>";

      /**
       * The post target of each request built from this factory, set by the constructor.
       */
      public String baseUrl;
}
