/*
 * Combines two jobs: static helpers that draw tiled panels, bars, buttons, toggles and stretched
 * overlays from FontTable frames and turn ints into grouped text, and a completion handler that
 * signs the player in. Bars, buttons and toggles, and the outerWidth and paddedWidth measures, all
 * widen the requested width with alignedWidth, so they count the same whole tiles for one width.
 * The handler runs the platform login if needed, trades the platform identity for a server token
 * stored in its SessionState, then reports success or failure on the finished task.
 */
package app.network.social;

import app.facebook.GameService;
import app.facebook.GameServices;
import app.facebook.ServiceFactory;
import app.facebook.ServiceHolder;
import app.graphics.FontTable;
import app.graphics.Graphics;
import app.task.CompletionHandler;
import app.task.NameTask;
import app.task.Task;

public final class AuthenticateTask implements CompletionHandler {
   /**
    * onFinished reads this, and only the one-argument constructor sets it.
    */
   private SessionState session;

   public AuthenticateTask() {
   }

   public AuthenticateTask(SessionState session) {
      this.session = session;
   }

   public static int innerWidth(int width) {
      // Subtracts the widths of the left and right cap frames, 147 and 148; outerWidth adds them
      // back after aligning.
      return width - (FontTable.getWidth(147) + FontTable.getWidth(148));
   }

   // Rounds the width up to a whole number of tiles of the given style.
   private static int alignedWidth(int style, int width) {
      // Negative styles fall back to style 0, and frames are spaced six apart per style. Example:
      // a tile of 10 and width 25 give 10 * ((10 + 25 - 1) / 10) = 30, while width 30 stays 30.
      int tile = FontTable.getWidth((Math.max(0, style) * 6) + 149);
      return tile * ((tile + width - 1) / tile);
   }

   public static void drawOverlay(int x, int y, int width, int height) {
      // The scale factors are 16.16 fixed point, so a 200-pixel box over a 100-pixel frame passes
      // 2.0 * 65536 = 131072; the 255 sits in the slot drawScreenOverlay fills with its alpha.
      FontTable.drawSprite(194, x, y, false, 0, 255, (int)((float)width / (float)FontTable.getWidth(194) * 65536.0F), (int)((float)height / (float)FontTable.getHeight(194) * 65536.0F));
   }

   // Fills the area with tiles, then draws the edges and corners around it.
   public static void drawPanel(int style, int x, int y, int width, int height) {
      // Each style uses nine frames from base + 129: the fill tile, four edges and four corners.
      int base = style * 9;
      int tile = FontTable.getWidth(base + 129);
      // Columns and rows round up, so a 25-pixel width with a 10-pixel tile draws 3 columns; the
      // clip set next trims the overhang.
      int columns = (width + tile - 1) / tile;
      int rows = (height + tile - 1) / tile;
      Graphics.setClip(x, y, width, height);
      int rowY = y;

      int index;
      int position;
      for(index = 0; index < rows; rowY += tile) {
         position = x;

         for(int column = 0; column < columns; ++column) {
            FontTable.drawAt(base + 129, position, rowY);
            position += tile;
         }

         ++index;
      }

      // Top and bottom edges are clipped only horizontally, so they stay within the box's sides.
      Graphics.setClip(x, 0, width, 540);
      position = x;

      for(index = 0; index < columns; position += tile) {
         FontTable.drawAt(base + 137, position, y);
         FontTable.drawAt(base + 130, position, y + height);
         ++index;
      }

      // Side edges are clipped only vertically, to the box's height.
      Graphics.setClip(0, y, 960, height);
      position = y;

      for(index = 0; index < rows; position += tile) {
         FontTable.drawAt(base + 131, x, position);
         FontTable.drawAt(base + 134, x + width, position);
         ++index;
      }

      // The clip goes back to the full 960 by 540 area before the corners, which are drawn last so
      // they cover the edge ends.
      Graphics.setClip(0, 0, 960, 540);
      FontTable.drawAt(base + 133, x, y);
      FontTable.drawAt(base + 136, x + width, y);
      FontTable.drawAt(base + 132, x, y + height);
      FontTable.drawAt(base + 135, x + width, y + height);
   }

   public static void drawBar(int style, int x, int y, int width, boolean highlighted, boolean centered) {
      // A negative style draws nothing.
      if(style >= 0) {
         int barWidth = alignedWidth(style, width);
         int frame = style * 6;
         if(highlighted) {
            // Highlighted bars use the second three frames of the style's block of six.
            frame += 3;
         }

         int tile = FontTable.getWidth(frame + 149);
         // Centered bars start half the aligned width left of x; otherwise they start at x plus
         // the width of frame 147.
         int left = centered?x - (barWidth >> 1):x + FontTable.getWidth(147);
         int position = left;

         for(int drawn = 0; drawn < barWidth; position += tile) {
            FontTable.drawAt(frame + 149, position, y);
            drawn += tile;
         }

         // Caps are drawn after the fill so they sit on top: the left one at the start and the
         // right one where the tile loop stopped, start plus tile count times tile width.
         FontTable.drawAt(frame + 147, left, y);
         FontTable.drawAt(frame + 148, position, y);
      }

   }

   public static void drawToggle(int x, int y, int width, boolean checked) {
      int barWidth = alignedWidth(0, width);
      // x + barWidth - barWidth / 2 is the right end of a centered style-0 bar; with barWidth 30
      // the toggle lands at x + 15.
      int left = barWidth + (x - (barWidth >> 1));
      FontTable.drawAt(170, left, y);
      // Frame 171 is drawn over frame 170 to show the checked state.
      if(checked) {
         FontTable.drawAt(171, left, y);
      }

   }

   public static int outerWidth(int width) {
      return alignedWidth(0, width) + FontTable.getWidth(147) + FontTable.getWidth(148);
   }

   public static void drawButton(int style, int x, int y, int width, boolean highlighted, boolean marked) {
      if(style >= 0) {
         int barWidth = alignedWidth(style, width);
         int frame = style * 6;
         // Cap frames use a block of five per style from 165, while fill tiles keep drawBar's
         // block of six.
         int capFrame = style * 5;
         if(highlighted) {
            frame += 3;
         }

         int tile = FontTable.getWidth(frame + 149);
         int left = x - (barWidth >> 1);
         int position = left;

         for(int drawn = 0; drawn < barWidth; position += tile) {
            FontTable.drawAt(frame + 149, position, y);
            drawn += tile;
         }

         if(!highlighted) {
            FontTable.drawAt(capFrame + 168, left, y);
            FontTable.drawAt(capFrame + 165, position, y);
         } else {
            FontTable.drawAt(capFrame + 169, left, y);
            FontTable.drawAt(capFrame + 166, position, y);
         }

         // A marked button adds frame capFrame + 167 over the right cap.
         if(marked) {
            FontTable.drawAt(capFrame + 167, position, y);
         }
      }

   }

   public static int paddedWidth(int width) {
      // Adds a fixed 70 pixels on each side instead of the cap widths.
      return alignedWidth(0, width) + 70 + 70;
   }

   public static void fillBackground(int alpha) {
      int tileWidth = FontTable.getWidth(194);
      int tileHeight = FontTable.getHeight(194);

      // Steps by the frame's own size, so the last row and column may run past 960 by 540.
      for(int y = 0; y < 540; y += tileHeight) {
         for(int x = 0; x < 960; x += tileWidth) {
            FontTable.drawTile(194, x, y, 0, alpha);
         }
      }

   }

   public static void drawScreenOverlay(int alpha) {
      // Like drawOverlay, but frame 195 is stretched over the whole 960 by 540 area at the given
      // alpha.
      FontTable.drawSprite(195, 0, 0, false, 0, alpha, (int)((float)960 / (float)FontTable.getWidth(195) * 65536.0F), (int)((float)540 / (float)FontTable.getHeight(195) * 65536.0F));
   }

   // Groups the digits in threes, separated by dots.
   public static String formatNumber(int value) {
      String text;
      if((text = value + "").length() > 3) {
         int groups;
         // The minus sign is left out of the count. 1234567 gives (7 - 0 - 1) / 3 = 2 groups and a
         // one-character head, so 1.234.567; -1234 gives 1 group and -1.234, while -123 gives 0
         // groups and stays -123.
         if((groups = (text.length() - (value < 0 ? 1 : 0) - 1) / 3) < 0) {
            groups = 0;
         }

         int start = text.length() - groups * 3;
         String result = text.substring(0, start);

         for(int group = 0; group < groups; ++group) {
            result = result + "." + text.substring(start, start + 3);
            start += 3;
         }

         return result;
      } else {
         return text;
      }
   }

   @Override
   public final void onFinished(Task task) {
      // Login and sign-in requests are run to completion with finish() before this handler goes
      // on.
      GameServices services = ServiceHolder.getCurrent();
      if(services != null) {
         GameService service = services.service;
         // Starts the platform login only when the platform is not already signed in.
         if(!service.isAuthenticated()) {
            service.createLoginRequest().finish();
         }

         if(service.isAuthenticated()) {
            // Sends the platform user id and name with this session's current id, which is null
            // until a token is stored.
            NameTask request = ServiceFactory.server.newSignInRequest(1, service.getUserId(), service.getUserName(), this.session.getUserId());
            request.finish();
            // Only a finished request with a non-empty name yields a token; setToken also marks
            // the session authenticated.
            if(request.isRunning() && request.getName() != null && !request.getName().equals("")) {
               this.session.setToken(request.getName());
            }
         }
      }

      // Success depends on the session, not on this run, so an earlier token still counts when no
      // platform services are current.
      if(this.session.isAuthenticated()) {
         task.markRunning();
      } else {
         task.setResult(1, "Unable to authenticate.");
      }
   }
}
