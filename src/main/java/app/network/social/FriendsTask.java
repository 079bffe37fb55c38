/*
 * Fetches the player's friends from the platform, reports them to the game server and returns them
 * as the task's args, and parses numeric id lists from XML. The args are set even when the
 * platform fetch fails or is skipped, and then hold the contents of an empty FriendList.
 */
package app.network.social;

import app.facebook.Friend;
import app.facebook.FriendList;
import app.facebook.GameServices;
import app.facebook.ServiceFactory;
import app.facebook.ServiceHolder;
import app.task.ArgsTask;
import app.task.CompletionHandler;
import app.task.Task;
import app.xml.XmlScanner;

public final class FriendsTask implements CompletionHandler {
   private FriendsProvider session;

   public FriendsTask() {
   }

   public FriendsTask(FriendsProvider session) {
      this.session = session;
   }

   public static int[] parseIds(XmlScanner scanner) {
      if(scanner == null) {
         return new int[0];
      } else {
         // Starts at 10 slots, doubles when full, then trims: 25 ids grow the array to 20 and 40
         // and return a copy of 25. Non-numeric text throws NumberFormatException.
         int[] ids = new int[10];

         int count;
         int index;
         for(count = 0; scanner.hasNext(); ++count) {
            int[] grown;
            if(count == ids.length) {
               grown = new int[ids.length * 2];

               for(index = 0; index < ids.length; ++index) {
                  grown[index] = ids[index];
               }

               ids = grown;
            }

            ids[count] = Integer.parseInt(scanner.text());
         }

         if(count < ids.length) {
            int[] result = new int[count];

            for(index = 0; index < count; ++index) {
               result[index] = ids[index];
            }

            return result;
         } else {
            return ids;
         }
      }
   }

   @Override
   public final void onFinished(Task task) {
      GameServices services = ServiceHolder.getCurrent();
      // Fails with code 1 when the provider's session holds no token.
      if(!this.session.session.isAuthenticated()) {
         task.setResult(1, "Could not get friends, not authenticated.");
      } else {
         FriendList friendList = new FriendList();
         if(services != null && services.service.isAuthenticated()) {
            ArgsTask request = services.profile.fetchFriends();
            request.finish();
            if(request.isRunning()) {
               friendList.append((Friend[])request.getArgs());
            }
         }

         Friend[] friends = friendList.toArray();
         // The server update is sent even with an empty list.
         ServiceFactory.server.newFriendsUpdateRequest(this.session.session.getUserId(), friends).finish();
         ((ArgsTask)task).setArgs(friends);
         task.markRunning();
      }
   }
}
