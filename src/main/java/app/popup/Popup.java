/*
 * Shows a modal panel centred on an 854 by 480 screen. show starts it, and update slides it in,
 * waits until a focused widget or setResult supplies a result, then slides it out and returns to
 * idle. Touch calls reach the panel only while the popup is active. The factories build the panel
 * with an image or a text area plus buttons, and post wraps a PostRequestTask in a StringTask.
 */
package app.popup;

import app.data.AngleTable;
import app.data.TextTable;
import app.render.Canvas;
import app.tasks.StringTask;
import app.ui.DraggablePanel;
import app.ui.Widget;

public final class Popup {
	private DraggablePanel view;
	private int progress;
	private int state;
	private int result;
	private boolean resultReady;
	private boolean touched;
	private int tag;
	private boolean initialized;

	public Popup() {
	}

	public static StringTask post(String url, String str, String type) {
		// getBytes uses the platform default charset.
		byte[] bytes = str.getBytes();
		StringTask task = new StringTask();
		task.setHandler(new PostRequestTask(url, bytes, type, null));
		return task;
	}

	private Popup(int tag, DraggablePanel view) {
		this.tag = tag;
		this.view = view;
		state = 0;
		initialized = false;
	}

	public static Popup create(int tag, int imageId, int width, int height) {
		// Shift binds more loosely than minus, so x is (854 - width) / 2; a width of 400 gives
		// 227.
		DraggablePanel view = new DraggablePanel(3, 854 - width >> 1, 480 - height >> 1, width, height, width, height, 16);

		int blurbHeight = Canvas.getFontHeight(149);
		Widget imageWidget = new Widget(-1, 3, imageId, 1);
		// The image area is 224/256 of the width (350 for a width of 400) and leaves room at the
		// bottom for one font-149 line plus 14 pixels.
		imageWidget.initFromResource(width * 224 >> 8, height - (blurbHeight + 14));
		view.addElement(imageWidget, width >> 1, 0, 16);
		// Two buttons, ids 1 and 2, sit 7 pixels in from the bottom-right and bottom-left corners.
		view.addElement(new Widget(1, 1, 24, 1), width - 7, height - 7, 51);
		view.addElement(new Widget(2, 1, 25, 1), 7, height - 7, 49);

		return new Popup(tag, view);
	}

	public static Popup createFromKey(int tag, int stringKey, int width, int height, int buttonId) {
		String str = TextTable.getString(stringKey);
		return createWithString(tag, str, false, width, height, buttonId);
	}

	public static Popup createWithString(int tag, String str, boolean soft, int width, int height, int buttonId) {
		DraggablePanel view = new DraggablePanel(3, 854 - width >> 1, 480 - height >> 1, width, height, width, height, 16);

		int blurbHeight = Canvas.getFontHeight(149);
		Widget blurb = new Widget(-1, 3, -1, 1);
		blurb.initLayout(str, 1, width * 224 >> 8, height - (blurbHeight + 14), 7, 2);
		view.addElement(blurb, width >> 1, 0, 16);

		int imageId = 24;
		// Button id 2 gets image 25; any other id gets 24.
		switch (buttonId) {
		case 2:
			imageId = 25;
			break;
		}
		Widget button = new Widget(buttonId, 1, imageId, 1);
		view.addElement(button, width >> 1, height - 7, 48);

		return new Popup(tag, view);
	}

	public final void show() {
		// Ignored unless the popup is idle, so a popup already on screen is not restarted.
		if (state == 0) {
			state = 1;
			progress = 0;
			resultReady = false;
			touched = false;

			if (view != null) {
				view.setMode(1);
				// The panel starts off the right edge, at x = 854.
				view.setPosition(854, view.getY());
			}
		}
	}

	public final void setResult(int result) {
		resultReady = true;
		this.result = result;
	}

	public final boolean press(int x, int y) {
		boolean consumed = false;

		// press sets touched and forwards to handlePress; release forwards to handleDrag, and
		// cancel forwards to handleRelease.
		if ((isActive()) && (view != null)) {
			touched = true;
			consumed = view.handlePress(x, y);
		}

		return consumed;
	}

	// state 1 slides the panel in, 2 waits for a result, 3 slides it out
	public final void update(int dt) {
		if (state == 0) {
			return;
		}

		int windowY = view.getY();

		switch (state) {
		case 1:
			// progress is 16.16 fixed point, with 65536 meaning done. With dt = 16 it gains 2400
			// per call and finishes on the 28th call.
			if (progress < 65536) {
				progress += dt * 150;
				if (progress >= 65536) {
					progress = 65536;
					if (view != null) {
						view.setMode(2);
					}
					state = 2;
				}
				// Maps progress to 0..90 degrees; 65536 * 90 still fits in an int.
				int halfAngle = progress * 90 >> 16;
				int windowX = 854 - view.getWidth() >> 1;
				// With flag bit 0x8 set, the panel stays at the centred x. Otherwise the offset is
				// 854 * (65536 - cos) / 65536.
				if ((view.getFlags() & 0x8) == 0) {
					windowX += ((65536 - AngleTable.getCos(halfAngle)) * 854 >> 16);
					view.setPosition(windowX, windowY);
				} else {
					view.setPosition(windowX, windowY);
				}
			}
			break;
		case 2:
			if (view != null) {
				Widget w = view.findFocused();

				// A focused widget whose getWidth() is non-negative supplies the result; setResult
				// can also end the wait.
				if ((w != null) && (w.getWidth() >= 0)) {
					result = w.getWidth();
					resultReady = true;
				}
				if (resultReady) {
					state = 3;
				}
			}
			break;
		case 3:
			// Mirrors state 1 with a negative offset; on reaching 0 it sets mode 0 and becomes
			// idle.
			if (progress > 0) {
				progress -= dt * 150;
				if (progress <= 0) {
					progress = 0;
					if (view != null) {
						view.setMode(0);
					}
					state = 0;
				}
				int halfAngle = progress * 90 >> 16;
				int windowX = 854 - view.getWidth() >> 1;
				if ((view.getFlags() & 0x8) == 0) {
					windowX += ((65536 - AngleTable.getCos(halfAngle)) * -854 >> 16);
					view.setPosition(windowX, windowY);
				} else {
					view.setPosition(windowX, windowY);
				}
			}
			break;
		}
		// Scrolling updates on every non-idle call, including the call that ends the slide-out.
		if (view != null) {
			view.updateScroll(dt);
		}
	}

	public final boolean isActive() {
		return state != 0;
	}

	public final boolean release(int x, int y) {
		boolean consumed = false;

		if ((isActive()) && (view != null)) {
			consumed = view.handleDrag(x, y);
		}
		return consumed;
	}

	public final int getTag() {
		return tag;
	}

	public final boolean cancel(int x, int y) {
		boolean handled = false;

		if ((isActive()) && (view != null)) {
			if (touched) {
				touched = false;
			}
			handled = view.handleRelease(x, y);
		}
		return handled;
	}

	public final int getResult() {
		return result;
	}

	public final void dispose() {
		if (view != null) {
			// Only draws the panel; the popup state is unchanged.
			view.render();
		}
	}
}
