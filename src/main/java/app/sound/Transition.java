/*
 * Runs one global screen transition whose progress goes from 0 to 65536; at 0 draw renders
 * nothing. start arms it only when none is running, tick first waits out the delay, then lowers
 * progress (direction 1) or raises it (direction 2) by speed * 20 per call until an end is
 * reached, and draw renders it according to mode. start returns false in every case, so callers
 * must check isActive.
 */
package app.sound;

import app.graphics.texture.TextureManager;
import app.social.facebook.SubmitScoreTask;

public final class Transition
{
  private static int mode;
  private static boolean active;
  private static int progress;
  private static int delay;
  private static int direction;
  private static int speed;

  public static void reset() {
    progress = 0;
    mode = 0;
    active = false;
    TextureManager.loadRange(194, 3);
  }

  public static void tick(int deltaMs) {
    if (active) {
      if (delay > 0) {
        // Delay counts down in fixed 20 ms steps whatever deltaMs is: a delay of 100 waits five
        // ticks.
        delay -= 20;
      }
      else
        switch (mode) {
        // Mode 0 does no animation and ends as soon as the delay runs out.
        case 0:
          direction = 0;
          active = false;
          break;
        case 1:
        case 2:
        case 3:
          switch (direction)
          {
          case 1:
            progress -= speed * 20;
            if (progress <= 0) {
              active = false;
              progress = 0;
            }
            break;
          case 2:
            progress += speed * 20;
            if (progress >= 65536) {
              active = false;
              progress = 65536;
            }
            break;
          }
        }
    }
  }

  public static boolean start(int mode, int dir, int speed, int delay)
  {
    if (!active) {
      Transition.mode = mode;
      Transition.direction = dir;
      Transition.speed = speed;
      Transition.delay = delay;
      active = true;
      switch (Transition.direction) {
      case 1:
        if (isFull())
          progress = 65536;
        break;
      case 2:
        // A rising transition starts from 0 unless the screen is already fully covered.
        if (!isFull())
          progress = 0;
        break;
      }
    }

    return false;
  }

  public static int getMode() {
    return mode;
  }

  public static boolean isActive()
  {
    return active;
  }

  public static boolean isFull() {
    return progress == 65536;
  }

  public static void setFull()
  {
    progress = 65536;
  }

  public static void draw()
  {
    if (progress > 0)
      switch (mode) {
      case 1:
        SubmitScoreTask.fillBackground(progress * 255 >> 16);
        break;
      case 2:
        SubmitScoreTask.fillScreen(progress * 255 >> 16);
        break;
      case 3:
        // Progress 0 gives scale 131072, twice the image size, and progress 65536 gives 1, so the
        // image shrinks to almost nothing as progress rises.
        int scale = (int)((65536 - progress) * 131071L >> 16) + 1;

        TextureManager.draw(196, 400, 240, false, 0, 255, scale);

        int width = TextureManager.getWidth(196);
        int height = TextureManager.getHeight(196);

        width = width * scale >> 16;
        height = height * scale >> 16;

        // cover the screen area left uncovered by the scaled image
        if (width < 800) {
          // Side strips fill the width the image leaves uncovered: width 400 gives gap 200, with
          // the right strip starting at (400 + 800) / 2 = 600; the +1 covers an odd leftover.
          int gap = (800 - width + 1) / 2;
          int top = 480 - height >> 1;
          SubmitScoreTask.drawPanel(0, top, gap, height);
          width += 800;
          SubmitScoreTask.drawPanel(width >> 1, top, gap, height);
        }
        if (height < 480) {
          int gap = (480 - height + 1) / 2;
          SubmitScoreTask.drawPanel(0, 0, 800, gap);
          height += 480;
          SubmitScoreTask.drawPanel(0, height >> 1, 800, gap);
        }
      }
  }
}
