/*
 * Holds two unrelated jobs. The first is a sign-in task that posts a NetworkSignIn SOAP body and
 * stores the text of the NetworkSignInResult element as the PostRequest's result. The second is a
 * set of static drawing helpers built on TextureManager and Canvas. The bar helpers share
 * barWidthOf, which rounds a requested length up to whole segments, and pick images by offsets
 * from a per-type base. drawFrame restores the 854 by 480 clip before drawing its corners.
 */
package app.social.facebook2;

import app.graphics.texture.TextureManager;
import app.graphics.texture.Canvas;
import net.jalvovia.HttpMethod;
import a.a.a.a.j.HttpPostRequest;
import app.social.task.PostRequest;
import app.social.task.RemoteCall;
import app.social.task.RemoteCallback;
import app.xml.XmlReader;

public final class NetworkSignInTask implements RemoteCallback {
	private SoapRequestFactory factory;
	private int networkId;
	private String networkUserId;
	private String userName;
	private String existingOsaoId;
	
	public NetworkSignInTask() {
	}
	
	public NetworkSignInTask(SoapRequestFactory factory, int networkId, String networkUserId, String userName, String existingOsaoId) {
		this.factory = factory;
		this.networkId = networkId;
		this.networkUserId = networkUserId;
		this.userName = userName;
		this.existingOsaoId = existingOsaoId;
	}
	
	@Override
	public void execute(RemoteCall uncast) {
		PostRequest original = (PostRequest) uncast;
		
		String requestContent = SoapRequestFactory.SOAP_HEADER + "<NetworkSignIn xmlns=\"http://mcms.osao.com/live/\">";
		
		requestContent += "<NetworkId>" + networkId + "</NetworkId>";
		// The three string values are escaped; networkId is an int and goes in as plain digits.
		requestContent += "<NetworkUserId>" + escapeXml(networkUserId) + "</NetworkUserId>";
		requestContent += "<NetworkUsername>" + escapeXml(userName) + "</NetworkUsername>";
		requestContent += "<ExistingOsaoId>" + escapeXml(existingOsaoId) + "</ExistingOsaoId>";
		
		requestContent += "</NetworkSignIn>";
		requestContent += SoapRequestFactory.SOAP_FOOTER;
		
		PostRequest requestNetworkSignIn = HttpPostRequest.create(factory.endpoint, requestContent, HttpMethod.POST);
		requestNetworkSignIn.run();
		
		if (!requestNetworkSignIn.isSuccess()) {
			original.fail(requestNetworkSignIn.getErrorCode(), requestNetworkSignIn.getErrorMessage());
		} else {
			String response = requestNetworkSignIn.getResult();
			XmlReader reader = new XmlReader(response);
			reader = XmlReader.findChild(reader, "NetworkSignInResult");
			
			original.setResult(reader.getText());
			original.complete();
		}
	}

	/**
	 * Escapes XML markup characters so that values cannot alter the request document.
	 */
	private static String escapeXml(Object value) {
		// A null value becomes the text null through String.valueOf; e.g. a<b becomes a&lt;b.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Width of a bar of the first type, including both end caps.
	 */
	public static int widthOf(int minItems) {
		// With segments 8 wide, end images 10 and 12 wide and minItems 20, this gives 24 + 10 + 12
		// = 46.
		return barWidthOf(0, minItems) + TextureManager.getWidth(147) + TextureManager.getWidth(148);
	}

	/**
	 * Removes the widths of both bar end caps from the given width.
	 */
	public static int leftOffset(int width) {
		return width - (TextureManager.getWidth(147) + TextureManager.getWidth(148));
	}

	/**
	 * Rounds the width up to a whole number of segments of the given bar type.
	 */
	private static int barWidthOf(int colorID, int minItems) {
		// A negative type is treated as type 0, and types are 6 image IDs apart.
		int segmentWidth = TextureManager.getWidth((colorID < 0 ? 0 : colorID) * 6 + 149);
		// Ceiling division: segment width 8 and minItems 20 give 3 segments, or 24; minItems 0
		// gives 0, and a segment width of 0 throws ArithmeticException.
		return segmentWidth * ((minItems + segmentWidth - 1) / segmentWidth);
	}


	
	public static void drawScaledImage(
			int dstX,
			int dstY,
			int dstWidth,
			int dstHeight) {
		// Scale factors are target size over source size in 16.16; a 50-pixel-wide image drawn 100
		// wide gets 131072, which is 2.0.
		TextureManager.draw(
				194,
				dstX,
				dstY,
				false,
				0,
				255,
				(int)(65536.0f * ((float)dstWidth / (float)TextureManager.getWidth(194))),
				(int)(65536.0f * ((float)dstHeight / (float)TextureManager.getHeight(194))));
	}

	
	
	/**
	 * Draws a tiled frame: the center fill, the edges clipped to the frame's span, then the corners.
	 */
	public static void drawFrame(
			int frameType,
			int x,
			int y,
			int width,
			int height) {
		// Each frame type uses nine images from base + 129. The tile size comes from the center
		// image's width and serves both axes, so counts round up; e.g. width 100 with 32-pixel
		// tiles gives 4 columns.
		int base = frameType * 9;

		int srcRectWidth = TextureManager.getWidth(base + 129);
		int countX = (width + srcRectWidth - 1) / srcRectWidth;
		int countY = (height + srcRectWidth - 1) / srcRectWidth;

		// Clipping to the frame cuts off the last tiles where they overhang the right and bottom.
		Canvas.setClipRect(
		        x,
		        y,
		        width,
		        height);

		int tileY = y;
		for (int row = 0; row < countY; row++) {
		    int tileX = x;
		    for (int col = 0; col < countX; col++) {
		        TextureManager.draw(base + 129, tileX, tileY);
		        tileX += srcRectWidth;
		    }
		    tileY += srcRectWidth;
		}

		// Edges are clipped to the frame's columns only, so the bottom edge drawn at y + height
		// can show outside the frame box.
		Canvas.setClipRect(
		        x,
		        0,
		        width,
		        480);

		int tileX = x;
		for (int col = 0; col < countX; col++) {
		    TextureManager.draw(base + 137, tileX, y);
		    TextureManager.draw(base + 130, tileX, y + height);
		    tileX += srcRectWidth;
		}

		Canvas.setClipRect(
		        0,
		        y,
		        854,
		        height);

		tileY = y;
		for (int row = 0; row < countY; row++) {
		    TextureManager.draw(base + 131, x, tileY);
		    TextureManager.draw(base + 134, x + width, tileY);
		    tileY += srcRectWidth;
		}

		// The clip is reset to the full 854 by 480 area before the corners and is left that way
		// afterwards.
		Canvas.setClipRect(
		        0,
		        0,
		        854,
		        480);

		TextureManager.draw(base + 133, x, y);
		TextureManager.draw(base + 136, x + width, y);
		TextureManager.draw(base + 132, x, y + height);
		TextureManager.draw(base + 135, x + width, y + height);
	}

	
	
	public static void drawBar(
			int colorID,
			int x, int y,
			int minItems,
			boolean isFilled,
			boolean centerInPlace)
	{
		if (0 <= colorID) {
			int width = barWidthOf(colorID, minItems);

			int resID = colorID * 6;
			if (isFilled)
				resID += 3;

			// The loop stops once i reaches width, so a zero step would never end; e.g. width 24,
			// step 8, centred at x 100 puts segments at 88, 96 and 104 and end images at 88 and
			// 112.
			int w = TextureManager.getWidth(resID + 149);

			int barX;
			if (centerInPlace)
				barX = x - (width >> 1);
			else
				barX = TextureManager.getWidth(147) + x;

			int c = barX;
			for (int i = 0; i < width ; i += w) {
				TextureManager.draw(resID + 149, c, y);
				c += w;
			}

			TextureManager.draw(resID + 147, barX, y);
			TextureManager.draw(resID + 148, c, y);
		}
	}

	
	
	public static void drawCenteredBar(
			int x, int y,
			int minItems,
			boolean isMid) {
		int width = barWidthOf(0, minItems);

		// For even widths this is x + width / 2; e.g. width 24 at x 100 places images 170 and 171
		// at 112.
		int barX = width + (x - (width >> 1));

		TextureManager.draw(
		        170,
		        barX,
		        y);

		if (isMid)
		    TextureManager.draw(
		            171,
		            barX, y);
	}

	
	
	public static void drawBarEnd(
			int levelType,
			int x, int y,
			int minItems,
			boolean isFilled,
			boolean centerInPlace)
	{
		if (0 <= levelType) {
			final int width = barWidthOf(levelType, minItems);

			int resID = levelType * 6;
			// End images are five IDs apart per type starting at 165, while segments keep the
			// six-per-type spacing of barWidthOf.
			int endID = levelType * 5;
			if (isFilled)
				resID += 3;

			int w = TextureManager.getWidth(resID + 149);

			// The bar is centred on x whatever centerInPlace holds; that flag here only adds image
			// endID + 167 at the right end.
			int barX = x - (width >> 1);

			int c = barX;
			for (int i = 0; i < width ; i += w) {
				TextureManager.draw(resID + 149, c, y);
				c += w;
			}

			if (!isFilled) {
				// background
				TextureManager.draw(endID + 168, barX, y);
				TextureManager.draw(endID + 165, c, y);
			} else {
				// filled
				TextureManager.draw(endID + 169, barX, y);
				TextureManager.draw(endID + 166, c, y);
			}
			if (centerInPlace)
				TextureManager.draw(endID + 167, c, y);
		}
	}

	public static int scaledWidth(int minItems) {
		// Adds a fixed 70 on each side in place of the end-image widths that widthOf uses.
		return barWidthOf(0, minItems) + 70 + 70;
	}



	public static void fillScreen(int alphaShift) {
		final int w = TextureManager.getWidth(194);
		final int h = TextureManager.getHeight(194);
		// Tiles from the origin until each axis reaches 480 and 854, so the last row and column
		// may overhang; a zero image size would never end the loop.
		for (int y = 0; y < 480; y += h)
		    for (int x = 0; x < 854; x += w) 
		        TextureManager.draw(
		                194,
		                x,
		                y,
		                0,
		                alphaShift);
	}

	/**
	 * Stretches image 195 to 854 by 480 with 16.16 scale factors; alphaShift is passed straight to
	 * TextureManager.draw.
	 */
	public static void setScale(int alphaShift) {
		// E.g. a 427 by 240 source gives 131072 on both axes, a scale of 2.0.
		final int srcRectWidth = TextureManager.getWidth(195);
		final int srcRectHeight = TextureManager.getHeight(195);

		TextureManager.draw(
		        195,
		        0,
		        0,
		        false,
		        0,
		        alphaShift,
		        (int)(65536.0f * ((float)854 / (float)srcRectWidth)),
		        (int)(65536.0f * ((float)480 / (float)srcRectHeight)) );
	}



	public static String formatThousands(int n) {
		String s = "" + n;
		if (3 < s.length()) {
		    // The sign is left out of the digit count: -1234 gives -1.234 and 1234567 gives
		    // 1.234.567, while -123 passes through unchanged.
		    int numSpaces = (s.length() - 1 - (n < 0 ? 1 : 0)) / 3;
		    if (0 > numSpaces) { // test for negative
		        numSpaces = 0;
		    }
		    int position = s.length() - (numSpaces * 3);
		    String buffer = s.substring(0, position);
		    for (int i = 0; i < numSpaces; i++) {
		        buffer = buffer + "." + s.substring(position, position + 3);
		        position += 3;
		    }
		    s = buffer;
		}
		return s;
	}
}
