/*
 * Shows queued text banners one at a time from a fixed ring of sixteen reusable slots, all held in
 * static state shared by every method. enqueue fills the slot at writeIndex and advances it; tick
 * works only on the slot at readIndex, moving it through slide-in, hold and slide-out, and emits
 * particles while a kind 2 banner holds; draw renders that same head slot and then the shared
 * particle buffer. init must run first, since it allocates the ring and the buffer that the other
 * methods use.
 */
package app.sound;

import app.game.Particle;
import app.game.widget.WrappedText;
import app.graphics.texture.TextureManager;
import app.locale.RandomSource;
import app.locale.SineTable;
import app.social.facebook.SubmitScoreTask;

public final class MessagePool
{
  private static int capacity;
  private static MessagePool[] pool;
  private static int writeIndex;
  private static int readIndex;
  private static Particle buffer;
  /**
   * Slot phase: 0 idle, 1 sliding in, 2 holding, 3 sliding out; isActive treats any non-zero value
   * as showing.
   */
  private int state = 0;
  private int kind;
  /**
   * Hold time in milliseconds, reduced by a fixed 20 per tick, so 5000 holds for 250 ticks.
   */
  private int timer = 0;
  private int soundId;
  private int centerX;
  private int offsetY;
  private int phase;
  private boolean active;
  private int lifetime;
  private int phaseStep;
  private WrappedText text = null;

  /**
   * Slide amount in 16.16 fixed point, from 0 hidden to 65536 fully shown; at 2600 per tick each
   * slide takes 26 ticks.
   */
  private int scale;

  private MessagePool()
  {
  }

  public static void init()
  {
    capacity = 16;
    pool = new MessagePool[capacity];
    writeIndex = 0;
    readIndex = 0;

    buffer = new Particle(64);
    buffer.setGroundY(480 << 16);

    TextureManager.loadRange(193, 1);

    for (int i = 0; i < capacity; i++)
      pool[i] = new MessagePool();
  }


  public static void tick(int deltaMs)
  {
    if (readIndex != writeIndex) {
      MessagePool task = pool[readIndex];

      // One-shot flag, so soundId is passed to SfxPlayer.findSound only on the first tick this
      // slot is at the head.
      if (task.active) {
        task.active = false;

        if (task.soundId >= 0) {
          SfxPlayer.findSound(task.soundId);
        }
      }

      switch (task.state)
      {
      case 1:
        task.scale += 2600;
        if (task.scale >= 65536) {
          task.scale = 65536;
          task.state = 2;
        }
        break;
      case 3:
        task.scale -= 2600;
        if (task.scale <= 0) {
          task.scale = 0;
          task.state = 0;
        }
        break;
      case 2:
        boolean flag = false;
        // lifetime limits particle emission to the first 40 holding ticks; with phaseStep 360 / 40
        // = 9, phase runs 0, 9, ..., 351.
        if (task.lifetime > 0) {
          flag = true;
          task.lifetime -= 1;
        }
        task.timer -= 20;
        if (task.timer < 0) {
          task.timer = 0;
          task.state = 3;
        }
        if ((task.kind == 2) && (flag)) {
          int arcHalfWidth = TextureManager.getWidth(182);
          int titleBgWidth = TextureManager.getWidth(193);
          // Same formula as leftX in draw, so the particle ring is centred on the icon drawn
          // there.
          int dotX = task.centerX - (titleBgWidth >> 1) + (arcHalfWidth * 96 >> 8);
          int radiusX = (int)(((long)SineTable.sin(task.phase) * arcHalfWidth << 15) / 52428L);
          int radiusY = (int)(((long)SineTable.cos(task.phase) * arcHalfWidth << 15) / 52428L);

          int particleX = (int)(((long)dotX << 32) / 52428L);

          buffer.addParticle(6, 1000, radiusX + particleX, radiusY + 7290991, 0, 0, 65536, -128, 65536, 144, RandomSource.nextWord(), RandomSource.nextWord() - 32768 >> 8);

          task.phase += task.phaseStep;
          break;
        }

      }

      // readIndex moves on only once the head slot is back in state 0, so banners never overlap.
      if (!pool[readIndex].isActive()) {
        readIndex += 1;
        if (readIndex >= capacity)
          readIndex = 0;
      }
    }
    // Runs even when the ring is empty, so particles already emitted keep moving until they
    // finish.
    buffer.update(20);
  }

  /**
   * Returns false and drops the text when the slot at writeIndex is still showing or the ring is
   * full.
   */
  public static boolean enqueue(String text)
  {
    boolean flag;
    // One slot always stays empty so that a full ring can be told from an empty one: with
    // readIndex 0 and writeIndex 15, (15 + 1) % 16 is 0 and the text is refused, so at most 15
    // messages wait.
    if (!pool[writeIndex].isActive() && (writeIndex + 1) % capacity != readIndex) {
      MessagePool task = pool[(writeIndex++)];

      int arcHalfWidth = TextureManager.getWidth(182);
      // Wrap width shrinks as the icon texture widens, leaving room for the icon at the banner's
      // left.
      task.text = new WrappedText(text, 2, 425 - (arcHalfWidth * 232 >> 8), 53, 0, 2);

      task.lifetime = 40;
      task.phase = 0;
      task.phaseStep = (360 / task.lifetime);

      task.active = true;
      task.kind = 2;
      task.state = 1;
      task.timer = 5000;
      task.soundId = 22;

      task.centerX = 400;
      task.offsetY = 0;

      // Wraps after the post-increment above, so writeIndex stays inside the array.
      if (writeIndex >= capacity)
        writeIndex = 0;

      flag = true;
    } else {
      flag = false;
    }

    return flag;
  }

  public static void draw()
  {
    if (writeIndex != readIndex) {
      MessagePool task = pool[readIndex];

      if ((task.isActive()) && (task.text != null)) {
        int hiddenY = 0;
        switch (task.kind) {
        case 2:
          // Per-kind offset that puts the banner fully above the screen when scale is 0.
          hiddenY = -(TextureManager.getHeight(193) * 384 >> 8);
          break;
        case 1:
          hiddenY = -TextureManager.getHeight(193);
          break;
        case 0:
          hiddenY = -(task.text.getTotalHeight() + TextureManager.getHeight(138));
        }

        // slide from the hidden offset down to 0 as scale grows
        int y = 0 + ((0 - hiddenY) * SineTable.sin(90 - (task.scale * 90 >> 16)) >> 16) + hiddenY;

        int textWidth = task.text.getWidth();

        switch (task.kind) {
        case 0:
          int centerX = task.centerX;
          int textHeight = task.text.getTotalHeight();

          int tileWidth = TextureManager.getWidth(135);
          // Rounds the text width up to whole tiles, for example 100 wide text with 32 wide tiles
          // gives 128.
          int boxWidth = (textWidth + tileWidth - 1) / tileWidth * tileWidth;
          SubmitScoreTask.drawFramedBox(1, centerX - (boxWidth >> 1), y, boxWidth, textHeight);

          task.text.draw(centerX - (task.text.getWidth() >> 1), y);
          break;
        case 1:
          centerX = task.centerX;
          TextureManager.draw(193, centerX, y);

          task.text.draw(centerX - (task.text.getWidth() >> 1), y + 62);

          break;
        case 2:
          centerX = task.centerX;

          int iconWidth = TextureManager.getWidth(182);
          int bannerWidth = TextureManager.getWidth(193);

          int leftX = centerX - (bannerWidth >> 1) + (iconWidth * 96 >> 8);
          int leftY = y + 89;

          TextureManager.draw(193, centerX, y);

          TextureManager.draw(182, leftX, leftY);

          TextureManager.draw(183, leftX, leftY);

          // Text starts to the right of the icon, at the same y + 62 line that kind 1 uses.
          task.text.draw(centerX - (bannerWidth >> 1) + (iconWidth * 248 >> 8), y + 62);
        }

      }

    }

    // Drawn after the banner so particles appear on top of it.
    buffer.drawAt(0, 0);
  }

  private boolean isActive() {
    return state != 0;
  }
}
