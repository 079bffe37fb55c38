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
    
    private static int alignToTile(int i, int width)
    {
        // Negative indexes use group 0.
        if (i < 0)
        {
            i = 0;
        }
        // Each index owns a group of six textures starting at 149, so index 1 reads texture 155.
        int len = TextureManager.getWidth(149 + 6 * i);
        
        // Rounds width up to a whole number of tiles. With tile width 32, width 100 gives 128 and
        // width 0 gives 0. A tile width of 0 would divide by zero.
        return ((len + width - 1) / len) * len;
    }
    
    /**
     * Draws texture 194 at the given position, scaled to the given width and height.
     */
    public static void drawPanel(
        int deltaX, int offsetY,
        int sy, int frame)
    {
        // Scales are 16.16 fixed point (65536 = 1.0), taken from texture 194's size. A width of
        // 256 against a texture width of 128 gives 131072, which is 2.0.
        TextureManager.draw(
            194, deltaX, offsetY, false, 0, 255,
            (int)((float)sy / TextureManager.getWidth(194) * 65536),
            (int)((float)frame / TextureManager.getHeight(194) * 65536));
    }

    public static void drawFramedBox(int n, int a, int firstOffset, int i,
                                     int thirdOffset)
    {
        // Each n uses a block of nine textures from 129 to 137. The tile width also serves as the
        // row height.
        int tileW  = TextureManager.getWidth(n * 9 + 129);
        // Ceiling division: 100 px with 32 px tiles gives 4 columns (128 px). The clip trims the
        // excess.
        int columns = (i + tileW - 1) / tileW;
        int rows    = (thirdOffset + tileW - 1) / tileW;

        // ---- fill interior ----
        Canvas.setClipRect(a, firstOffset, i, thirdOffset);
        int offsetY = firstOffset;
        for (int row = 0; row < rows; row++)
        {
            int offsetX = a;
            for (int col = 0; col < columns; col++)
            {
                TextureManager.draw(n * 9 + 129, offsetX, offsetY);
                offsetX += tileW;
            }
            offsetY += tileW;
        }

        // ---- top and bottom edges ----
        Canvas.setClipRect(a, 0, i, 480);
        // Edges are clipped horizontally to the box width over the full screen height.
        int offsetX = a;
        for (int col = 0; col < columns; col++)
        {
            TextureManager.draw(n * 9 + 137, offsetX, firstOffset);
            TextureManager.draw(n * 9 + 130, offsetX,
                                firstOffset + thirdOffset);
            offsetX += tileW;
        }

        // ---- left and right edges ----
        Canvas.setClipRect(0, firstOffset, 800, thirdOffset);
        // Side edges are clipped vertically to the box height.
        offsetY  = firstOffset;
        for (int row = 0; row < rows; row++)
        {
            TextureManager.draw(n * 9 + 131, a, offsetY);
            TextureManager.draw(n * 9 + 134, a + i, offsetY);
            offsetY += tileW;
        }

        // ---- four corner tiles ----
        Canvas.setClipRect(0, 0, 800, 480);
        // Corners are drawn last with the full-screen clip, so they cover the ends of the edges
        // untrimmed.
        TextureManager.draw(n * 9 + 133, a,     firstOffset);      // top-left
        TextureManager.draw(n * 9 + 136, a + i, firstOffset);      // top-right
        TextureManager.draw(n * 9 + 132, a,     firstOffset + thirdOffset); // bottom-left
        TextureManager.draw(n * 9 + 135, a + i,  firstOffset + thirdOffset); // bottom-right
    }
    
    /**
     * Draws a tiled strip with end caps.
     */
    public static void drawTile(int cls, int x, int y, int w,
                                boolean highlight,
                                boolean alignRight)
    {
        // A negative cls draws nothing.
        if (cls >= 0) {
            int adjWidth = alignToTile(cls, w);
            int baseId   = cls * 6;
            // Highlight picks the second half of the six-texture group.
            if (highlight) baseId += 3;
            int tileWidth = TextureManager.getWidth(baseId + 149);
            int startX;
            if (alignRight) {
                // With alignRight set, the strip is centered on x; otherwise it starts one
                // left-cap width to the right of x.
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
    
    public static void drawMark(int x, int y, int writeX, boolean readX) {
        // Always measures with the group 0 tile.
        int w       = alignToTile(0, writeX);
        int centerX = x - (w >> 1);
        int startX  = w + centerX;
        // Texture 170 sits at the right end of the centered strip. Texture 171 is drawn on top at
        // the same spot.
        TextureManager.draw(170, startX, y);
        if (readX) {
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
    public static void drawButton(int param, int a, int b, int w,
                                  boolean rotate, boolean largeHeight)
    {

        if (param >= 0)
        {
            // This is the rounded total width; tileSize is the width of a single tile.
            int tileWidth  = alignToTile(param, w);
            int centerX    = a;
            int base       = param * 6;
            // End pieces use groups of five textures (165 to 169), while tiles use groups of six.
            int bracketBase = param * 5;
            if (rotate)  base += 3;

            int tileSize = TextureManager.getWidth(base + 149);
            int startX = centerX - (tileWidth >> 1);
            int cursorX = startX;
            for (int i = 0; i < tileWidth; i += tileSize)
            {
                TextureManager.draw(base + 149, cursorX, b);
                cursorX += tileSize;
            }
            // End pieces
            if (!rotate) {
            	TextureManager.draw(bracketBase + 168, startX, b);
            	TextureManager.draw(bracketBase + 165, cursorX, b);
            } else {
            	TextureManager.draw(bracketBase + 169, startX, b);
            	TextureManager.draw(bracketBase + 166, cursorX, b);    
            }
            // Extra piece at the right end
            if (largeHeight)
            {
            	// Drawn at the same x as the right end piece, on top of it.
            	TextureManager.draw(bracketBase + 167, cursorX, b);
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
    public static void fillScreen(int clip)
    {
        // Stretches texture 195 to exactly 800×480. A width of 400 gives 131072, which is 2.0.
        int scaleX = (int)((float)800 / TextureManager.getWidth(195) * 65536);
        int scaleY = (int)((float)480 / TextureManager.getHeight(195) * 65536);
        TextureManager.draw(195, 0, 0,
            false, 0, clip, scaleX, scaleY);
    }
    
    /**
     * Formats an integer with '.' as thousands separator.
     */
    public static String formatNumber(int len)
    {
        String sign = len < 0 ? "-" : "";
        String len2 = ("" + len).substring(sign.length());
        if (len2.length() > 3)
        {
            // g is the number of three-digit groups after the leading digits. 12345 gives g = 1, j
            // = 2 and "12.345"; 1234567 gives "1.234.567".
            int g = (len2.length() - 1) / 3;
            if (g < 0) g = 0;
            int j = len2.length() - g * 3;
            String g2 = len2.substring(0, j);
            for (int i = 0; i < g; i++)
            {
                g2 = g2 + "." + len2.substring(j, j + 3);
                j += 3;
            }
            len2 = g2;
        }
        return sign + len2;
    }
    @Override
    public final void execute(RemoteCall parent)
    {
        // When the stored score is already better, this succeeds without any service call.
        if (leaderboard.isBetterThan(score))
        {
            parent.complete();
        }
        else
        {
            // The score counts as submitted from here on, whatever the calls below return. The
            // parent always succeeds.
            leaderboard.setValue(score);
            // Submit the score to each service.
            RemoteCall[] authenticateCalls = new RemoteCall[services.length];
            for(int i = 0; i < services.length; i++)
            {
                if (services[i].scores != null && services[i].session.isLoggedIn())
                {
                    authenticateCalls[i] = services[i].scores.submitScore(leaderboard.getId(), score);
                    // Every call is submitted before any is joined.
                    authenticateCalls[i].start();
                }
            }
            // Wait for these calls to complete
            for(int i = 0; i < authenticateCalls.length; i++)
            {
                // Null for services that have no score support or are logged out.
                if (authenticateCalls[i] != null)
                {
                    authenticateCalls[i].join();
                }
            }
            // Save the achievements.
            AchievementManager.saveAchievements();
            parent.complete();
        }
    }

}
