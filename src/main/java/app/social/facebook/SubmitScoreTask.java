package app.social.facebook;

import app.facebook.Score;
import app.graphics.texture.Canvas;
import app.graphics.texture.TextureManager;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;

public final class SubmitScoreTask implements RemoteCallback
{

    private Score leaderboard;
    private long score; 
    private Services[] services;
    public SubmitScoreTask()
    {
        
    }
    
    public SubmitScoreTask(Services[] services, Score leaderboard, long score)
    {
        this.leaderboard = leaderboard;
        this.score = score;
        this.services = services; 
    }
    
    public static int centerOffset(int n)
    {
        return n - (TextureManager.getWidth(147) + TextureManager.getWidth(148));
    }
    
    private static int alignToTile(int style, int width)
    {
        // Negative styles use group 0.
        if (style < 0)
        {
            style = 0;
        }
        // Each style owns a group of six textures starting at 149, so style 1 reads texture 155.
        int tileWidth = TextureManager.getWidth(149 + 6 * style);
        
        // Rounds width up to a whole number of tiles. With tile width 32, width 100 gives 128 and
        // width 0 gives 0. A tile width of 0 would divide by zero.
        return ((tileWidth + width - 1) / tileWidth) * tileWidth;
    }
    
    /**
     * Draws texture 194 at the given position, scaled to the given width and height.
     */
    public static void drawPanel(
        int x, int y,
        int width, int height)
    {
        // Scales are 16.16 fixed point (65536 = 1.0), taken from texture 194's size. A width of
        // 256 against a texture width of 128 gives 131072, which is 2.0.
        TextureManager.draw(
            194, x, y, false, 0, 255,
            (int)((float)width / TextureManager.getWidth(194) * 65536),
            (int)((float)height / TextureManager.getHeight(194) * 65536));
    }

    public static void drawFramedBox(int style, int x, int y, int width,
                                     int height)
    {
        // Each style uses a block of nine textures from 129 to 137. The tile width also serves as
        // the row height.
        int tileW  = TextureManager.getWidth(style * 9 + 129);
        // Ceiling division: 100 px with 32 px tiles gives 4 columns (128 px). The clip trims the
        // excess.
        int columns = (width + tileW - 1) / tileW;
        int rows    = (height + tileW - 1) / tileW;

        // ---- fill interior ----
        Canvas.setClipRect(x, y, width, height);
        int offsetY = y;
        for (int row = 0; row < rows; row++)
        {
            int offsetX = x;
            for (int col = 0; col < columns; col++)
            {
                TextureManager.draw(style * 9 + 129, offsetX, offsetY);
                offsetX += tileW;
            }
            offsetY += tileW;
        }

        // ---- top and bottom edges ----
        Canvas.setClipRect(x, 0, width, 480);
        // Edges are clipped horizontally to the box width over the full screen height.
        int offsetX = x;
        for (int col = 0; col < columns; col++)
        {
            TextureManager.draw(style * 9 + 137, offsetX, y);
            TextureManager.draw(style * 9 + 130, offsetX,
                                y + height);
            offsetX += tileW;
        }

        // ---- left and right edges ----
        Canvas.setClipRect(0, y, 800, height);
        // Side edges are clipped vertically to the box height.
        offsetY  = y;
        for (int row = 0; row < rows; row++)
        {
            TextureManager.draw(style * 9 + 131, x, offsetY);
            TextureManager.draw(style * 9 + 134, x + width, offsetY);
            offsetY += tileW;
        }

        // ---- four corner tiles ----
        Canvas.setClipRect(0, 0, 800, 480);
        // Corners are drawn last with the full-screen clip, so they cover the ends of the edges
        // untrimmed.
        TextureManager.draw(style * 9 + 133, x,     y);      // top-left
        TextureManager.draw(style * 9 + 136, x + width, y);      // top-right
        TextureManager.draw(style * 9 + 132, x,     y + height); // bottom-left
        TextureManager.draw(style * 9 + 135, x + width,  y + height); // bottom-right
    }
    
    /**
     * Draws a tiled strip with end caps.
     */
    public static void drawTile(int cls, int x, int y, int w,
                                boolean highlight,
                                boolean centered)
    {
        // A negative cls draws nothing.
        if (cls >= 0) {
            int adjWidth = alignToTile(cls, w);
            int baseId   = cls * 6;
            // Highlight picks the second half of the six-texture group.
            if (highlight) baseId += 3;
            int tileWidth = TextureManager.getWidth(baseId + 149);
            int startX;
            if (centered) {
                // When centered, the strip is centered on x; otherwise it starts one left-cap
                // width to the right of x.
                startX = x - (adjWidth >> 1);
            } else {
                startX = TextureManager.getWidth(147) + x;
            }
            int drawX = startX;
            // Draws ceil(adjWidth / tileWidth) tiles; drawX ends just past the last one, where the
            // right cap goes.
            for (int col = 0; col < adjWidth; col += tileWidth) {
                TextureManager.draw(baseId + 149, drawX, y);
                drawX += tileWidth;
            }
            // Caps are drawn after the body, so they overlap it.
            TextureManager.draw(baseId + 147, startX, y);
            TextureManager.draw(baseId + 148, drawX, y);

        }
    }
    
    public static void drawMark(int x, int y, int width, boolean overlay) {
        // Always measures with the group 0 tile.
        int w       = alignToTile(0, width);
        int centerX = x - (w >> 1);
        int startX  = w + centerX;
        // Texture 170 sits at the right end of the centered strip. Texture 171 is drawn on top at
        // the same spot.
        TextureManager.draw(170, startX, y);
        if (overlay) {
            TextureManager.draw(171, startX, y);
        }
    }
    
    /**
     * Returns the width of a tiled strip plus both end caps.
     */
    public static int panelWidth(int width)
    {
        // With 32 px tiles and 20 px caps, a width of 100 gives 128 + 40 = 168.
        return alignToTile(0, width)
               + TextureManager.getWidth(147) + TextureManager.getWidth(148);
    }
    public static void drawButton(int style, int x, int y, int w,
                                  boolean highlight, boolean largeHeight)
    {

        if (style >= 0)
        {
            // This is the rounded total width; tileSize is the width of a single tile.
            int tileWidth  = alignToTile(style, w);
            int centerX    = x;
            int base       = style * 6;
            // End pieces use groups of five textures (165 to 169), while tiles use groups of six.
            int bracketBase = style * 5;
            if (highlight)  base += 3;

            int tileSize = TextureManager.getWidth(base + 149);
            int startX = centerX - (tileWidth >> 1);
            int cursorX = startX;
            for (int i = 0; i < tileWidth; i += tileSize)
            {
                TextureManager.draw(base + 149, cursorX, y);
                cursorX += tileSize;
            }
            // End pieces
            if (!highlight) {
            	TextureManager.draw(bracketBase + 168, startX, y);
            	TextureManager.draw(bracketBase + 165, cursorX, y);
            } else {
            	TextureManager.draw(bracketBase + 169, startX, y);
            	TextureManager.draw(bracketBase + 166, cursorX, y);    
            }
            // Extra piece at the right end
            if (largeHeight)
            {
            	// Drawn at the same x as the right end piece, on top of it.
            	TextureManager.draw(bracketBase + 167, cursorX, y);
            }
        }
    }
    
    /**
     * Returns the width of a tiled strip plus 140 pixels.
     */
    public static int buttonWidth(int width)
    {
        // Uses a fixed 70 px per side, not the cap texture widths.
        return alignToTile(0, width) + 70 + 70;
    }
    
    /**
     * Fills the entire 800×480 screen with tiles of texture 194.
     */
    public static void fillBackground(int imageIndex)
    {
        int tileW = TextureManager.getWidth(194);
        int tileH = TextureManager.getHeight(194);
        // Tiles that do not divide 800 or 480 evenly overrun the right and bottom edges.
        for (int by = 0; by < 480; by += tileH) {
            for (int bx = 0; bx < 800; bx += tileW) {
                TextureManager.draw(194, bx, by, 0, imageIndex);
            }
        }
    }
    
    /**
     * Fills the entire 800×480 screen with a single texture.
     */
    public static void fillScreen(int alpha)
    {
        // Stretches texture 195 to exactly 800×480. A width of 400 gives 131072, which is 2.0.
        int scaleX = (int)((float)800 / TextureManager.getWidth(195) * 65536);
        int scaleY = (int)((float)480 / TextureManager.getHeight(195) * 65536);
        TextureManager.draw(195, 0, 0,
            false, 0, alpha, scaleX, scaleY);
    }
    
    /**
     * Formats an integer with '.' as thousands separator.
     */
    public static String formatNumber(int number)
    {
        String sign = number < 0 ? "-" : "";
        String digits = ("" + number).substring(sign.length());
        if (digits.length() > 3)
        {
            // groups is the number of three-digit groups after the leading digits. 12345 gives
            // groups = 1, head = 2 and "12.345"; 1234567 gives "1.234.567".
            int groups = (digits.length() - 1) / 3;
            if (groups < 0) groups = 0;
            int head = digits.length() - groups * 3;
            String grouped = digits.substring(0, head);
            for (int i = 0; i < groups; i++)
            {
                grouped = grouped + "." + digits.substring(head, head + 3);
                head += 3;
            }
            digits = grouped;
        }
        return sign + digits;
    }
    @Override
    public final void execute(RemoteCall parent)
    {
        // When the stored score is set and the new one is no better, this succeeds without any
        // service call.
        if (leaderboard.isSet() && !leaderboard.isBetterThan(score))
        {
            parent.complete();
        }
        else
        {
            // The score counts as submitted from here on, whatever the calls below return. The
            // parent always succeeds.
            leaderboard.setValue(score);
            // Submit the score to each service.
            RemoteCall[] submitCalls = new RemoteCall[services.length];
            for(int i = 0; i < services.length; i++)
            {
                if (services[i].scores != null && services[i].session.isLoggedIn())
                {
                    submitCalls[i] = services[i].scores.submitScore(leaderboard.getId(), score);
                    // Every call is submitted before any is joined.
                    submitCalls[i].start();
                }
            }
            // Wait for these calls to complete
            for(int i = 0; i < submitCalls.length; i++)
            {
                // Null for services that have no score support or are logged out.
                if (submitCalls[i] != null)
                {
                    submitCalls[i].join();
                }
            }
            // Save the achievements.
            AchievementManager.saveAchievements();
            parent.complete();
        }
    }

}
