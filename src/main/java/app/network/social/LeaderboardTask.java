/*
 * Fetches one range of a leaderboard from a SOAP service: onFinished wraps the stored user, board,
 * range bounds and friends flag in a GetLeaderboardInRange envelope, posts it to the factory's
 * service URL and waits for the reply. On success the parsed rows become the task's args;
 * otherwise the response's error code and message are copied onto the task. parseEntries is a
 * separate helper turning a scanner over row elements into LegacyLeaderboardEntry objects.
 */
package app.network.social;

import app.leaderboard.LegacyLeaderboardEntry;
import app.network.xml.XmlReader;
import app.online.social.LeaderboardParser;
import app.task.ArgsTask;
import app.task.CompletionHandler;
import app.task.NameTask;
import app.task.Task;
import app.xml.XmlScanner;
import net.jalvovia.HttpMethod;
import net.jalvovia.PostRequest;

public final class LeaderboardTask implements CompletionHandler {
   private SoapRequestFactory factory;
   private String userId;
   private int leaderboardId;
   private int range;
   private int start;
   private int end;
   private int friendsOnly;

   public LeaderboardTask() {
   }

   public LeaderboardTask(SoapRequestFactory factory, String userId, int leaderboardId, int range, int start, int end, int friendsOnly) {
      this.factory = factory;
      this.userId = userId;
      this.leaderboardId = leaderboardId;
      // the range is always sent as 0
      this.range = 0;
      this.start = start;
      this.end = end;
      this.friendsOnly = friendsOnly;
   }

   public static LegacyLeaderboardEntry[] parseEntries(XmlScanner scanner) {
      if(scanner == null) {
         return new LegacyLeaderboardEntry[0];
      } else {
         // Grows by doubling from 10 and trims to the exact count at the end, as parseIds in
         // FriendsTask does.
         LegacyLeaderboardEntry[] entries = new LegacyLeaderboardEntry[10];

         int count;
         int index;
         for(count = 0; scanner.hasNext(); ++count) {
            LegacyLeaderboardEntry[] grown;
            if(count == entries.length) {
               grown = new LegacyLeaderboardEntry[entries.length * 2];

               for(index = 0; index < entries.length; ++index) {
                  grown[index] = entries[index];
               }

               entries = grown;
            }

            XmlScanner child = scanner.nextChild();
            LegacyLeaderboardEntry entry = null;
            // Fields are matched by element name, unknown names are skipped and missing ones keep
            // their defaults; a null child leaves a null slot in the result.
            if(child != null) {
               entry = new LegacyLeaderboardEntry();
               while(child.hasNext()) {
                  String name = child.name();
                  if(name.equals("OsaoId")) {
                     entry.osaoId = child.text();
                  } else if(name.equals("Rank")) {
                     // Non-numeric Rank or Score text throws NumberFormatException out of the
                     // method.
                     entry.rank = Integer.parseInt(child.text());
                  } else if(name.equals("UserName")) {
                     entry.userName = child.text();
                  } else if(name.equals("Score")) {
                     entry.score = Integer.parseInt(child.text());
                  }
               }
            }

            entries[count] = entry;
         }

         if(count < entries.length) {
            LegacyLeaderboardEntry[] result = new LegacyLeaderboardEntry[count];

            for(index = 0; index < count; ++index) {
               result[index] = entries[index];
            }

            return result;
         } else {
            return entries;
         }
      }
   }

   @Override
   public final void onFinished(Task task) {
      ArgsTask argsTask = (ArgsTask)task;
      // The request element is wrapped in SoapRequestFactory's header and footer.
      String body = SoapRequestFactory.SOAP_HEADER + "<GetLeaderboardInRange xmlns=\"http://mcms.osao.com/live/\">" + "<OsaoUserId>" + this.userId + "</OsaoUserId>" + "<LeaderboardId>" + this.leaderboardId + "</LeaderboardId>" + "<Range>" + this.range + "</Range>" + "<Start>" + this.start + "</Start>" + "<End>" + this.end + "</End>" + "<friendsOnly>" + this.friendsOnly + "</friendsOnly>" + "</GetLeaderboardInRange>" + SoapRequestFactory.SOAP_FOOTER;
      NameTask response = PostRequest.send(this.factory.serviceUrl, body, HttpMethod.POST);
      // finish() runs the post to completion before the result is checked.
      response.finish();
      if(!response.isRunning()) {
         argsTask.setResult(response.getErrorCode(), response.getMessage());
      } else {
         String xml = response.getName();
         // Parsing starts at the GetLeaderboardInRangeResult element and uses LeaderboardParser,
         // not parseEntries.
         argsTask.setArgs(LeaderboardParser.parse(XmlReader.find(new XmlReader(xml), "GetLeaderboardInRangeResult").scanner()));
         argsTask.markRunning();
      }
   }
}
