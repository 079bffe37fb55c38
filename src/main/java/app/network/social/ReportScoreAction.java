/*
 * Holds two groups of code. The first is static sprite-drawing helpers for sliders, framed panels
 * and backgrounds, which share alignToStep and read sprite sizes from SpriteRenderer on every
 * call. The second is a completion handler that wraps a ReportScore body in SoapRequestFactory's
 * header and footer and posts it to the factory's baseUrl. That handler accepts the reply only
 * when ReportScoreResult holds an integer.
 */
package app.network.social;

import app.task.TaskAlpha;
import app.task.NameTask;
import net.jalvovia.PostRequest;
import net.jalvovia.HttpMethod;
import app.xml.XmlReader;
import app.task.CompletionHandler;
import app.task.Task;

public final class ReportScoreAction implements CompletionHandler
{
      public ReportScoreAction ()
      {
      }

      public ReportScoreAction (final SoapRequestFactory factory_, final String userId_, final int score_, final int leaderboardId_)
      {
            factory = factory_;
            userId = userId_;
            score = score_;
            leaderboardId = leaderboardId_;
      }

      /**
       * Returns what remains of width after the widths of sprites 147 and 148; totalWidth adds the
       * same two widths back onto a rounded width.
       */
      public static int centerOffset (final int width) 
      {
            return width - (engine.graphics.SpriteRenderer.getWidth (147) +
                    engine.graphics.SpriteRenderer.getWidth (148));
      }
      
      /**
       * Rounds width up to whole rail tiles, the tile being sprite 149 + sliderType * 6, with a
       * negative type clamped to 0. With a 10-pixel tile, a width of 25 gives 10 * ((9 + 25) / 10)
       * = 30, and a width of 0 gives 0.
       */
      private static int alignToStep (final int sliderType, final int width) 
      {
            final int widthStep = engine.graphics.SpriteRenderer.getWidth (((sliderType < 0 ? 0 : sliderType) * 6) + 
                        149);
            
            return widthStep * (((widthStep - 1) + width) / widthStep);
      }
      
      public static void drawSprite (final int x, final int y, 
                  final int width, final int height) 
      {
            // Scale factors are 16.16 fixed point measured against sprite 194. A width of 200
            // against a 100-wide sprite gives 131072 (2.0).
            engine.graphics.SpriteRenderer.drawScaled (194, x, y, 
                        false, 0, 0xFF, (int) ((float) width / engine.graphics.SpriteRenderer.getWidth (194) * 65536.0f),
                        (int) ((float) height / engine.graphics.SpriteRenderer.getHeight (194) * 65536.0f));
      }
      
      /**
       * Draws a framed panel from the nine-sprite group starting at 129 + frame * 9: first the
       * interior tiles, then the top and bottom edges, then the left and right edges, and last the
       * four corners. The width of the first sprite serves as the step in both directions.
       */
      public static void drawTiledFrame (final int frame, final int x, final int y, 
                  final int width, final int height)
      {
            final int atlasBase = frame * 9;
            final int step = engine.graphics.SpriteRenderer.getWidth (atlasBase + 129);
            // Tile counts round up, so with a step of 32 a width of 100 needs 4 tiles covering 128
            // pixels; the clip set next cuts off the 28-pixel overshoot.
            final int stepsX = ((step - 1) + width) / step; 
            final int stepsY = ((step - 1) + height) / step;
            
            engine.graphics.Canvas.setClip (x, y, width, height);
            
            int pos = y;
            
            for (int i = 0; i < stepsY; i++ )
            {
                  int tileX = x;

                  for (int j = 0; j < stepsX; j++ )
                  {
                        engine.graphics.SpriteRenderer.draw (129 + atlasBase, tileX, pos);
                        tileX += step;
                  }

                  pos += step;
            }
            
            // Each edge clip is bounded only along that edge's own length, so the top and bottom
            // pieces drawn at y and y + height stay visible outside the panel's height.
            engine.graphics.Canvas.setClip (x, 0, width, 752);
            
            pos = x;
             
            for (int i = 0; i < stepsX; i++ )
            {
                  engine.graphics.SpriteRenderer.draw (137 + atlasBase, pos, y);
                  engine.graphics.SpriteRenderer.draw (130 + atlasBase, pos, y + height);
                  
                  pos += step;
            }
            
            engine.graphics.Canvas.setClip (0, y, 1280, height);

            pos = y;
             
            for (int i = 0; i < stepsY; i++ ) 
            {
                  engine.graphics.SpriteRenderer.draw (131 + atlasBase, x, pos);
                  engine.graphics.SpriteRenderer.draw (134 + atlasBase, x + width, pos);
                  
                  pos += step;
            }

            // The clip is widened to the whole 1280 by 752 area before the corners, which come
            // last so they cover the edge ends.
            engine.graphics.Canvas.setClip (0, 0, 1280, 752);
            engine.graphics.SpriteRenderer.draw (133 + atlasBase, x, y);
            engine.graphics.SpriteRenderer.draw (136 + atlasBase, x + width, y);
            engine.graphics.SpriteRenderer.draw (132 + atlasBase, x, y + height);
            engine.graphics.SpriteRenderer.draw (135 + atlasBase, x + width, y + height);
      }
      
      /**
       * Draws a rail of tiles between two end caps. A negative sliderType draws nothing, and
       * selection adds 3 to the frame, so type 1 selected uses rail sprite 158.
       */
      public static void drawSlider (final int sliderType, final int destX, final int destY, 
                  final int destWidth, final boolean isSelected, final boolean isCentered) 
      {
            if (sliderType < 0)
            {
                  return;
            }
            
            final int alignedPx = alignToStep (sliderType, destWidth);
            final int frame = sliderType * 6 + (isSelected ? 3 : 0);
            final int widthStep = engine.graphics.SpriteRenderer.getWidth (149 + frame);
            
            int x0 = 0;
            
            // A centered rail starts half the rounded width left of destX; otherwise it starts one
            // left-cap width to the right of destX.
            if (isCentered) 
            {
                  x0 = destX - (alignedPx >> 1);
            }
            else
            {
                  x0 = destX + engine.graphics.SpriteRenderer.getWidth (147);
            }
            
            // remainingPx walks along the rail and, after the loop, holds the x just past the last
            // tile, where the right cap is drawn.
            int remainingPx = x0;
            
            // Draw rail
            for (int i = 0; i < alignedPx; i += widthStep) 
            {
                  engine.graphics.SpriteRenderer.draw (149 + frame, remainingPx, destY);
                  remainingPx += widthStep;
            }
            
            // Draw end caps
            engine.graphics.SpriteRenderer.draw (147 + frame, x0, destY);
            // The caps are drawn after the rail, so the left cap at x0 paints over the start of
            // the first tile.
            engine.graphics.SpriteRenderer.draw (148 + frame, remainingPx, destY);
      }
      
      /**
       * Draws sprite 170, with sprite 171 over it when isPrimary, at destX plus half the rounded
       * type-0 width, which is where a type-0 rail centered on destX ends.
       */
      public static void drawMarker (final int destX, final int destY, final int destWidth, final boolean isPrimary)
      {
            final int alignedPx = alignToStep (0, destWidth);
            final int x0 = destX - (alignedPx >> 1) + alignedPx;

            engine.graphics.SpriteRenderer.draw (170, x0, destY);

            if (isPrimary)
            {
                  engine.graphics.SpriteRenderer.draw (171, x0, destY);
            }
      }
      
      public static int totalWidth (final int destWidth) 
      {
            return alignToStep (0, destWidth) + engine.graphics.SpriteRenderer.getWidth (147) + 
                        engine.graphics.SpriteRenderer.getWidth (148);
      }
      
      /**
       * Like drawSlider but always centered on destX, with caps from the group at 165 + sliderType
       * * 5 instead of the slider's own. Here isCentered only adds sprite 167 + sliderType * 5 at
       * the rail's right end.
       */
      public static void drawSliderFill (final int sliderType, final int destX, final int destY, 
                  final int destWidth, boolean isSelected, final boolean isCentered) 
      {
            if (sliderType < 0)
            {
                  return;
            }
            
            final int alignedPx = alignToStep (sliderType, destWidth);
            final int frame = sliderType * 6 + (isSelected ? 3 : 0);
            final int fillFrame = sliderType * 5;
            final int widthStep = engine.graphics.SpriteRenderer.getWidth (149 + frame);
            
            int x0 = destX - (alignedPx >> 1);
            int remainingPx = x0;
            
            // Draw rail
            for (int i = 0; i < alignedPx; i += widthStep) 
            {
                  engine.graphics.SpriteRenderer.draw (149 + frame, remainingPx, destY);
                  remainingPx += widthStep;
            }
            
            // Draw end caps
            if (!isSelected) 
            {
                  // Unselected uses 168 on the left and 165 on the right; selected uses 169 and
                  // 166, each offset by sliderType * 5.
                  engine.graphics.SpriteRenderer.draw (168 + fillFrame, x0, destY);
                  engine.graphics.SpriteRenderer.draw (165 + fillFrame, remainingPx, destY);
            }
            else 
            {
                  engine.graphics.SpriteRenderer.draw (169 + fillFrame, x0, destY);
                  engine.graphics.SpriteRenderer.draw (166 + fillFrame, remainingPx, destY);
            }
            
            if (isCentered) 
            {
                  engine.graphics.SpriteRenderer.draw (167 + fillFrame, 
                              remainingPx, destY);
            }
      }
      
      /**
       * Rounded type-0 width plus a fixed 0x58 on each side, 176 pixels in all, instead of the cap
       * sprite widths that totalWidth reads.
       */
      public static int paddedWidth (final int destWidth) 
      {
            return alignToStep (0, destWidth) + 0x58 + 0x58;
      }
      
      /**
       * Tiles sprite 194 tinted with rgba across x below 1280 and y below 752; because tiles start
       * on whole steps, the last row and column may run past those bounds.
       */
      public static void fillBackground (final int rgba)
      {
            final int tileWidth = engine.graphics.SpriteRenderer.getWidth (194);
            final int tileHeight = engine.graphics.SpriteRenderer.getHeight (194);
            
            for (int y = 0; y < 752; y += tileHeight) 
            {
                  for (int x = 0; x < 1280; x += tileWidth) 
                  {
                        engine.graphics.SpriteRenderer.drawTinted (194, x, y, 0, rgba);
                   }
            }
      }
      
      /**
       * Stretches sprite 195 to 1280 by 752 with the given alpha, using the 16.16 scale described
       * in drawSprite; a 640-wide sprite gets 131072.
       */
      public static void drawFullScreen (final int alpha)
      {
            engine.graphics.SpriteRenderer.drawScaled (195, 0, 0, 
                        false, 0, alpha, (int) (1280.0f / engine.graphics.SpriteRenderer.getWidth (195) * 65536.0f),
                        (int) (752.0f / engine.graphics.SpriteRenderer.getHeight (195) * 65536.0f));
      }
      
      /**
       * Inserts a dot before each group of three digits, counted from the right. 1234567 gives
       * groups 2 and start 1, so the result is 1.234.567; -1234 gives groups 1 and start 2, so
       * -1.234; -123 has length 4 but groups 0, so it comes back unchanged.
       */
      public static String formatThousands (final int number) 
      {
            String result = "" + number;
            
            if (result.length () > 3) 
            {
                  // Using (digits - 1) / 3, with any minus sign not counted, keeps one to three
                  // digits in the leading group. 7 digits give 2 groups and leading "1".
                  int groups = ((result.length () - (number < 0 ? 2 : 1)) / 3); 

                  if (groups < 0)
                  {
                        groups = 0;
                  }

                  int start = result.length () - groups * 3;
             
                  String tmp = result.substring (0, start);
                  
                  for (int i = 0; i < groups; i++ ) 
                  {
                        tmp += "." + result.substring (start, start + 3);
                        start += 3;
                  }
                  
                  result = tmp;
            }
            
            return result;
      }

      @Override
      public final void onFinished (final Task task_)
      {
            // The outer task must be a TaskAlpha, which is what newReportScoreRequest creates.
            final TaskAlpha task = (TaskAlpha) task_;

            String param = SoapRequestFactory.SOAP_HEADER;
            param += "<ReportScore xmlns=\"http://api.service.example/live/\">";
            // Only the user id is escaped; score and leaderboardId are ints and go in as decimal
            // text.
            param += "<OsaoUserId>" + SoapRequestFactory.escapeXml (userId) + "</OsaoUserId>";
            param += "<myScore>" + score + "</myScore>";
            param += "<LeaderboardId>" + leaderboardId + "</LeaderboardId>";
            param += "</ReportScore>";
            param += SoapRequestFactory.SOAP_FOOTER;

            final NameTask request = PostRequest.create (factory.baseUrl, 
                        param, HttpMethod.POST);
            // After finish(), a request that is not running has its result code and message copied
            // to the outer task, and nothing is parsed.
            request.finish ();

            if (request.isRunning () == false)
            {
                  task.setResult (request.getResult (), request.getMessage ());
                  return;
            }

            // The response body is taken from the request's name, and ReportScoreResult is looked
            // up within it.
            XmlReader xml = new XmlReader (request.getName ());
            xml = XmlReader.findChild (xml, "ReportScoreResult");

            // Text that is not an integer fails the task.
            try
            {
                  // The parsed value is not kept; the call only checks the format. Catching
                  // RuntimeException also covers an exception thrown while the text is read.
                  Integer.parseInt (xml.getText ());
            }
            catch (RuntimeException e)
            {
                  task.setResult (-1, String.valueOf (e));
                  return;
            }
            
            task.markRunning ();
      }
      
      private String userId;

      private int score;
      private int leaderboardId;

      private SoapRequestFactory factory;
}
