/*
 * Runs a ring of twelve track slots. Each slot packs a floor mode, decoration bits and three 6-bit
 * per-lane event codes into one int, and also holds three per-lane timers and its own particle
 * emitter. addSlot overwrites the slot at the cursor and advances it, so the cursor slot ranks
 * nearest and the slot just before it ranks farthest. update sets the 400 ms and 80 ms tick flags,
 * grows lane counters once a slot's depth is within a speed-based distance, and spawns ambient,
 * spray or burst particles. render draws the slots far to near at 16.16 depths and draws the
 * player inside the third-nearest slot. handleInput resolves that same slot's events against the
 * player's lane, and clearing an event's bits stops its updates and its overlay.
 */
package app.effects;

import app.data.AngleTable;
import app.data.RandomSource;
import app.render.Canvas;
import app.scene.Achievements;
import app.scene.ChannelGroup;

public final class ParticleSystem {

  // Burst spawned by a slot of kind 14/20 once its counter is full
  private static int spreadX = 21;
  /**
   * Together with spreadX, these are whole units shifted left by 16 at use, so the full-counter
   * burst starts 120 units off groundLevel and 21 units either side of the lane.
   */
  private static int spreadY = 120;
  /**
   * In the burst spawn, speedBase plus a byte times speedRange fills the scale argument, gravity
   * fills the scale change and speedScale times a byte fills the alpha change, whatever the names
   * say.
   */
  private static int speedBase = 50000;
  private static int speedRange = 16;
  private static int gravity = -260;
  private static int speedScale = 2;
  /**
   * Multiplies a centered short and is shifted down 16 to give the burst's angular velocity.
   */
  private static int sizeScale = 64;

  // Sprays spawned around slots of kind 14/20
  private static int offsetY        = 70;
  /**
   * scatterX and scatterY multiply a centered short, so if nextShort spans 0..65535 the spray
   * jitters up to 25 units across and 60 units vertically (32768 × 50 = 25 << 16).
   */
  private static int scatterX       = 50;
  private static int scatterY       = 120;
  /**
   * 49152 is 0.75 in 16.16; adding a byte times sizeRange raises the start scale to just under 1.0
   * (49152 + 255 × 64 = 65472) when the byte is at most 255.
   */
  private static int sizeBase       = 49152;
  private static int sizeRange      = 64;
  private static int drift          = -48;
  private static int alphaBase      = 65536;
  private static int alphaRange     = 64;
  /**
   * fadeRate times a byte, shifted down 8, gives an alpha change of 0 to 96 for a 0..255 byte.
   */
  private static int fadeRate       = 97;
  /**
   * spinRate times a centered short, shifted down 16, gives an angular velocity of about ±50.
   */
  private static int spinRate       = 100;
  /**
   * wideX and wideY jitter the out-of-range glows by up to 2.5 units, and glowBase starts their
   * scale at 0.25.
   */
  private static int wideX          = 5;
  private static int wideY          = 5;
  private static int glowBase       = 16384;
  private static int glowRange      = 64;
  private static int glowDrift      = -16;
  private int spawnTimer;         // counts down to the next burst tick (80 ms)
  private boolean spawnTick;      // set on frames where the 400 ms cooldown ran out
  private boolean burstTick;      // set on frames where the 80 ms timer ran out
  private int baseOffset;   // offset of the previous frame
  private int offsetDelta;  // change of the offset since the previous frame
  private int time;         // elapsed time
  private int cooldown;     // counts down to the next spawn tick (400 ms)
  /**
   * Ring size; the constructor sizes every per-slot array from it, so it must not change
   * afterwards.
   */
  private int slotCount = 12;
  /**
   * Player that render draws among the slots and whose lane and distance state handleInput reads.
   */
  private Player host;
  private int[] slotKinds;  // packed kind per slot
  private int[] slotCounters; // three per-lane counters per slot
  private SpriteSystem[] emitters; // one sprite system per slot
  private int cursor;       // slot written by the next addSlot
  private boolean firstFrame;

  /**
   * Builds empty slots with zeroed kinds and counters; cursor 0 and firstFrame true are the
   * starting state update relies on.
   */
  public ParticleSystem(Player player) {
    host = player;
    slotKinds = new int[slotCount];
    slotCounters = new int[slotCount * 3];
    emitters = new SpriteSystem[slotCount];

    // One emitter per slot lets addSlot clear, and render draw, each slot's particles on their
    // own.
    for (int i = 0; i < slotCount; i++) {
      emitters[i] = new SpriteSystem(64);
    }

    cursor = 0;
    // Makes the first update copy its offset into baseOffset, so that frame's offsetDelta is zero.
    firstFrame = true;
  }

  /**
   * Gives each slot's emitter one starting particle near the ceiling, drawing the same sequence of
   * random values for every slot.
   */
  public final void initEmitters() {
    // Ceiling level minus 16 units, in 16.16.
    int topY = GameConfig.ceilingLevel - (16 << 16);

    for (int i = 0; i < slotCount; i++) {
      // one random value is drawn and discarded first
      RandomSource.nextByte();
      // Masking with 3 and adding 2 picks a sprite from 2 to 5.
      int typeKind = RandomSource.nextByte() & 3;
      typeKind += 2;

      int spawnCount = 4000;

      // Multiplying by 74 and doubling is ×148, so if nextShort spans 0..65535 the x spread is ±74
      // units (32768 × 148 = 74 << 16).
      int spawnX = RandomSource.nextShort() - 32768;
      spawnX *= 74;
      spawnX <<= 1;

      int spawnY = topY;
      int spawnVX = RandomSource.nextShort() - 32768;
      // Keeps a sixteenth of the centered short as horizontal velocity.
      spawnVX >>= 4;

      int spawnVY = -RandomSource.nextShort();

      int spawnScale = 65536;
      int spawnScaleDelta = -16;
      int alphaScale = 65536;
      int alphaDelta = 0;

      int randPhase = RandomSource.nextShort();

      int angularVelocity = RandomSource.nextShort() - 32768;
      // A centered short shifted down 8 gives a small spin either way.
      angularVelocity >>= 8;

      emitters[i].spawn(typeKind, spawnCount, spawnX, spawnY, spawnVX, spawnVY,
          spawnScale, spawnScaleDelta, alphaScale, alphaDelta, randPhase, angularVelocity);
    }
  }

  /**
   * Packs kind with a random seed into the slot at the cursor, resets its counters and particles,
   * then advances the cursor so this slot ranks farthest.
   */
  public final void addSlot(int kind) {
    // Ten random bits that, shifted left 4, fill bits 4 to 13 below the lane events. render reads
    // them as the right decoration (bits 4-7), the left one (8-11) and the center one (12-13).
    int seed = RandomSource.nextShort() & 0x3FF;

    int eventB = 0;
    // Scans the three 6-bit lane fields at bits 14, 20 and 26; the first event 6 found ends the
    // scan.
    for (int i = 0; i < 3; i++) {
      int event = (kind >> (14 + i * 6)) & 63;
      if (event == 6) { eventB = 1; break; }
    }
    // Mode 1 makes render draw floor sprite 2 for this slot. For example, low bits 0 or 2 both
    // become 1.
    if (eventB != 0) {
      // replace low 2 bits with 1 (mode when event 6 exists)
      kind = (kind & ~3) | 1;
    }

    // with a floor mode set, bit 8 of the seed is cleared
    if ((kind & 3) != 0) {
      // Seed bit 8 lands on packed bit 12, the low bit of render's center field, so the seed alone
      // can then only give 0 or 2 there, and neither draws the ceiling sprites.
      seed &= ~0x100;
    }

    int packed = seed << 4;
    packed |= kind;
    // The cursor slot is the one update ranks nearest, so the oldest slot is the one replaced.
    slotKinds[cursor] = packed;

    // Zeroed counters restart the fill-driven overlays and re-arm the one-time event 6 burst.
    for (int i = 0; i < 3; i++) {
      slotCounters[cursor * 3 + i] = 0;
    }

    // Drops particles left over from the slot's previous contents.
    emitters[cursor].clear();

    cursor++;
    if (cursor >= slotCount) {
      cursor = 0;
    }
  }

  /**
   * Advances timers and tick flags, moves all particles, then walks the slots from nearest to
   * farthest and runs each lane event's counter and spawn logic.
   */
  public final void update(int dt, Game game) {
    time += dt;

    // Adding 400 instead of resetting keeps the rhythm. If dt exceeds the period the remainder
    // stays negative and the next frame ticks too: cooldown 0 with dt 900 gives -500, a tick now
    // and another next frame.
    cooldown -= dt;
    if (cooldown <= 0) {
      cooldown += 400;
      spawnTick = true;
    } else {
      spawnTick = false;
    }

    // Same scheme with an 80 ms period; both flags are true on the first call because the timers
    // start at 0.
    spawnTimer -= dt;
    if (spawnTimer <= 0) {
      spawnTimer += 80;
      burstTick = true;
    } else {
      burstTick = false;
    }

    // update all emitters
    for (int i = 0; i < slotCount; i++) {
      // Emitters move before this frame's spawns, so new particles first move on the next update.
      emitters[i].update(dt);
    }

    // depth offset: (65536 - (offset & 0xFFFF)) - 3 * 65536
    int offset = (65536 - (game.getCamera().getZOffset() & 0xFFFF)) - (3 * 65536);

    if (firstFrame) {
      firstFrame = false;
      baseOffset = offset;
    }

    // This is used by events 8 and 9 to detect entry. When the fraction wraps, the delta jumps by
    // about one unit.
    offsetDelta = offset - baseOffset;

    // Starts at the cursor, so n is the slot's rank from nearest; the index is wrapped by hand.
    int slot = cursor;
    for (int n = 0; n < slotCount; n++) {
      if (slot >= slotCount) slot -= slotCount;

      int kinds = slotKinds[slot];
      // The slot's depth is n units past offset. For example, offset -2.25 units and n = 3 give
      // 0.75 units (49152).
      int group = offset + (n << 16);

      for (int i = 0; i < 3; i++) {
        int shift = 14 + i * 6;
        int event = (kinds >> shift) & 63;

        // Three counters per slot, one per lane, in slot-major order.
        int counterIndex = slot * 3 + i;

        switch (event) {
          // On each 400 ms tick, one ambient particle with sprite 8 to 10 appears near this lane,
          // 76 units past the ceiling level.
          case 2: {
            if (spawnTick) {
              int laneX = GameConfig.laneOffsets[i];

              int groundY = GameConfig.ceilingLevel + (76 << 16);
              // Scales a byte into one of three sprite choices.
              int typeIndex = (RandomSource.nextByte() * 3) >> 8;
              int spawnCount = 4000;

              int spawnX = laneX + (RandomSource.nextShort() - 16384) * 24;
              int spawnY = groundY + (RandomSource.nextShort() - (3 << 14)) * 24;

              int spawnVX = 0;
              int spawnVY = 0;
              int spawnScale = 65536;
              int spawnScaleDelta = -16;
              int alphaScale = 65536;
              int alphaDelta = 0;

              int randPhase = RandomSource.nextShort();
              int angularVelocity = (RandomSource.nextShort() - 32768) >> 8;

              emitters[slot].spawn(8 + typeIndex, spawnCount,
                  spawnX, spawnY, spawnVX, spawnVY,
                  spawnScale, spawnScaleDelta, alphaScale, alphaDelta,
                  randPhase, angularVelocity);
            }
            break;
          }

          // These counters grow with dt while the slot is within range and have no cap; render
          // turns them into animation frames.
          case 5:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19: {
            // Range threshold is game speed times a configuration value, compared with the slot's
            // depth.
            int maxDist = game.getSpeed() * GameConfig.getPlayerHeight();
            if (group <= maxDist) {
              slotCounters[counterIndex] += dt;
            }
            break;
          }

          // Like the group above, but uses the lane spacing and adds a one-time entry sound.
          case 8:
          case 9: {
            int maxDist = game.getSpeed() * GameConfig.getLaneSpacing();
            if (group <= maxDist) {
              slotCounters[counterIndex] += dt;

              // sound when the slot has just come into range
              if ((group - offsetDelta) > maxDist) {
                ChannelGroup.mapIndex(0x18);
              }
            }
            break;
          }

          // The counter only grows in range; render uses it for this event's rising sprite.
          case 12: {
            int maxDist = game.getSpeed() * GameConfig.getFallHeight();
            if (group <= maxDist) {
              slotCounters[counterIndex] += dt;
            }
            break;
          }

          // In range, the counter climbs to getAccelFactor and is pinned there. Reaching it gives
          // one shake, one sound and 32 ground particles, and the pin stops a repeat until addSlot
          // resets the counter.
          case 6: {
            int maxDist = game.getSpeed() * GameConfig.getAccelFactor();
            if (group <= maxDist) {
              // getAccelFactor serves both as the distance multiplier and as the counter's time
              // limit.
              if (slotCounters[counterIndex] < GameConfig.getAccelFactor()) {
                slotCounters[counterIndex] += dt;
                if (slotCounters[counterIndex] >= GameConfig.getAccelFactor()) {
                  slotCounters[counterIndex] = GameConfig.getAccelFactor();
                  game.shake();

                  ChannelGroup.mapIndex(0x1a);

                  int laneX = GameConfig.laneOffsets[i];
                  int groundY = GameConfig.groundLevel;
                  for (int k = 0; k < 32; k++) {
                    int typeIndex = RandomSource.nextByte() & 3;
                    spawnEffect(slot, typeIndex + 2, 4000, RandomSource.nextShort() - 32768 + laneX, groundY,
                        (RandomSource.nextShort() - 32768) * 40 >> 8,
                        (-RandomSource.nextShort() * 100) >> 8, 65536, -16, 65536, 0,
                        RandomSource.nextShort(), (RandomSource.nextShort() - 32768) >> 7);
                  }
                }
              }
            } else if (spawnTick) {
              int typeIndex = RandomSource.nextByte() & 3;
              int spawnCount = 4000;
              int laneX = GameConfig.laneOffsets[i];
              // ×74 then shifted down 2 spreads x by up to ±9.25 units if nextShort spans
              // 0..65535.
              int spawnX = laneX + ((RandomSource.nextShort() - 32768) * 74 >> 2);
              int spawnY = GameConfig.ceilingLevel - (42 << 16);
              int spawnVX = (RandomSource.nextShort() - 32768) * 40 >> 8;
              int spawnVY = 0;
              int spawnScale = 65536;
              int spawnScaleDelta = -16;
              int alphaScale = 65536;
              int alphaDelta = 0;
              int randPhase = RandomSource.nextShort();
              int angularVelocity = (RandomSource.nextShort() - 32768) >> 7;
              emitters[slot].spawn(typeIndex + 2, spawnCount,
                  spawnX, spawnY, spawnVX, spawnVY, spawnScale, spawnScaleDelta,
                  alphaScale, alphaDelta, randPhase, angularVelocity);
            }
            break;
          }

          // Three phases: in range while filling it sprays, in range when full it bursts, and out
          // of range it glows. Sprays, bursts and glows spawn only on 80 ms ticks.
          case 14:
          case 20: {
            int maxDist = game.getSpeed() * GameConfig.getSpawnDistance();
            if (group <= maxDist) {
              slotCounters[counterIndex] += dt;

              // The counter is full once it reaches 410, since 410 × 160 = 65600 > 65536 while 409
              // gives 65440.
              if (slotCounters[counterIndex] * 160 > 65536) {
                // Pinning just under the limit means the next frame's dt pushes it over again. The
                // slot stays full while dt > 0, and render's fade stays at about 0.999.
                slotCounters[counterIndex] = 409;

                if (burstTick) {
                  // The first spawn is 21 units left of the lane; the step below moves the second
                  // to 21 units right.
                  int offX = -(spreadX << 16);
                  int offY = spreadY << 16;
                  for (int k = 0; k < 2; k++) {
                    spawnEffect(slot, (RandomSource.nextByte() & 1) + 20, 2000,
                        GameConfig.laneOffsets[i] + offX, GameConfig.groundLevel - offY,
                        0, 0,
                        speedBase + RandomSource.nextByte() * speedRange,
                        gravity,
                        65536,
                        speedScale * RandomSource.nextByte(),
                        RandomSource.nextShort(),
                        (RandomSource.nextShort() - 32768) * sizeScale >> 16);
                    // Adds 42 units, moving from -21 to +21.
                    offX = (spreadX << 17) + offX;
                  }
                }
                // This leaves the switch, so a full slot skips the spray.
                break;
              }

              if (burstTick) {
                for (int k = 0; k < 2; k++) {
                  int offX = (RandomSource.nextShort() - 32768) * scatterX;
                  int offY = (RandomSource.nextShort() - 32768) * scatterY;

                  int spawnX = offX + GameConfig.laneOffsets[i];
                  // Jitter is centered on a point offsetY (70) units off groundLevel in the lane.
                  int spawnY = offY + (GameConfig.groundLevel - (offsetY << 16));

                  // Sprite 17 to 19 from the scaled byte.
                  int typeIndex = (RandomSource.nextByte() * 3) >> 8;

                  int spawnCount = 2000;
                  int spawnVX = 0;
                  int spawnVY = 0;

                  int spawnScale = sizeBase + RandomSource.nextByte() * sizeRange;
                  int spawnScaleDelta = drift;

                  int alphaScale = alphaBase + RandomSource.nextByte() * alphaRange;
                  // For a 0..255 byte this alpha change is 0 to 96.
                  int alphaDelta = (RandomSource.nextByte() * fadeRate) >> 8;

                  int randPhase = RandomSource.nextShort();
                  int angularVelocity = ((RandomSource.nextShort() - 32768) * spinRate) >> 16;

                  spawnEffect(slot, typeIndex + 17, spawnCount,
                      spawnX, spawnY, spawnVX, spawnVY,
                      spawnScale, spawnScaleDelta, alphaScale, alphaDelta,
                      randPhase, angularVelocity);
                }
              }
              break;
            }

            // Out-of-range glows, at quarter start scale with small jitter.
            if (burstTick) {
              int spawnCount = 2000;

              // Event 20 glows only in its own lane, and the break skips the three-lane loop.
              if (event == 20) {
                int offX = (RandomSource.nextShort() - 32768) * wideX;
                int offY = (RandomSource.nextShort() - 32768) * wideY;

                int spawnX = offX + GameConfig.laneOffsets[i];
                int spawnY = offY + (GameConfig.groundLevel - (offsetY << 16));

                int typeIndex = (RandomSource.nextByte() * 3) >> 8;

                int spawnScale = glowBase + RandomSource.nextByte() * glowRange;
                int spawnScaleDelta = glowDrift;

                int alphaScale = alphaBase + RandomSource.nextByte() * alphaRange;
                int alphaDelta = (RandomSource.nextByte() * fadeRate) >> 8;

                int randPhase = RandomSource.nextShort();
                int angularVelocity = ((RandomSource.nextShort() - 32768) * spinRate) >> 16;

                spawnEffect(slot, typeIndex + 17, spawnCount,
                    spawnX, spawnY, 0, 0, spawnScale, spawnScaleDelta,
                    alphaScale, alphaDelta, randPhase, angularVelocity);
                break;
              }

              // Event 14 puts one glow in each of the three lanes, indexed by k. Each lane holding
              // event 14 therefore adds three glows per tick.
              for (int k = 0; k < 3; k++) {
                int offX = (RandomSource.nextShort() - 32768) * wideX;
                int offY = (RandomSource.nextShort() - 32768) * wideY;

                int spawnX = offX + GameConfig.laneOffsets[k]; // each lane
                int spawnY = offY + (GameConfig.groundLevel - (offsetY << 16));

                int typeIndex = (RandomSource.nextByte() * 3) >> 8;

                int spawnScale = glowBase + RandomSource.nextByte() * glowRange;
                int spawnScaleDelta = glowDrift;

                int alphaScale = alphaBase + RandomSource.nextByte() * alphaRange;
                int alphaDelta = (RandomSource.nextByte() * fadeRate) >> 8;

                int randPhase = RandomSource.nextShort();
                int angularVelocity = ((RandomSource.nextShort() - 32768) * spinRate) >> 16;

                spawnEffect(slot, typeIndex + 17, spawnCount,
                    spawnX, spawnY, 0, 0, spawnScale, spawnScaleDelta,
                    alphaScale, alphaDelta, randPhase, angularVelocity);
              }
            }
            break;
          }

          default:
            break;
        }
      }

      slot++;
    }

    // Saved so the next frame's offsetDelta measures this frame's change.
    baseOffset = offset;
  }

  /**
   * Draws slots from farthest to nearest, so nearer slots paint over farther ones. Each visible
   * slot draws its floor, side and ceiling decorations, per-lane overlays and particles, and the
   * player is drawn inside the third-nearest slot.
   */
  public final void render(Projector projector) {
    // Farthest slot sits 10.5 units deep and each step moves one unit nearer, ending at -0.5 for
    // the cursor slot.
    int depth = (slotCount - 1) * 65536 - 32768;
    // cursor + 11 mod 12 is the slot just before the cursor, the one addSlot wrote last.
    int rev = cursor + (slotCount - 1);
    if (rev >= slotCount) rev -= slotCount;
    int slot = rev;

    boolean enableTile = true;
    boolean initFade = true;

    for (int idx = slotCount - 1; idx >= 0; idx--) {
      if (slot < 0) slot += slotCount;

      // The long product keeps the 16.16 multiply from overflowing before the shift.
      int scale = (int) ((long) GameConfig.speedScale * projector.toScale(depth) >> 16);

      // Slots whose scale is not positive, or is 16.0 or more, are skipped entirely.
      if (scale > 0 && scale < (1 << 20)) {
        int alpha;
        if (initFade) {
          initFade = false;
          // Only the first visible, farthest slot fades in by the scroll fraction. For example, a
          // fraction of 0x8000 gives 32768 × 255 >> 16 = 127.
          alpha = (projector.getScroll() & 0xFFFF) * 255 >> 16;
        } else {
          alpha = 255;
        }

        if (enableTile) {
          enableTile = false;
          // The backdrop is drawn once, before any slot sprite, so it stays behind them all.
          Canvas.drawBackdrop(0, projector.projectX(0, scale), projector.projectY(0, scale));
        }

        int kindLow = slotKinds[slot];

        int x0 = projector.projectX(0, scale);
        int y0 = projector.projectY(0, scale);

        // Mode 0 draws sprite 1 and mode 1 draws sprite 2; other low nibbles draw no floor.
        switch (kindLow & 0xF) {
          case 0: Canvas.drawSprite(1, x0, y0, false, 0, alpha, scale); break;
          case 1: Canvas.drawSprite(2, x0, y0, false, 0, alpha, scale); break;
          default: break;
        }

        // idx 2 is slot cursor + 2, the one handleInput reads. The player goes above that slot's
        // floor but below its decorations, overlays and particles.
        if (idx == 2) {
          host.render(projector);
        }

        // side and center decorations of the slot
        int kindMid = slotKinds[slot];
        // Half the slot scale, used for the decorations.
        int half = (int) (32768L * scale >> 16);

        int xRight = projector.projectX((148 << 16), scale);
        int xLeft = projector.projectX(-(148 << 16), scale);
        int xCenter = projector.projectX(0, scale);
        int yGround = projector.projectY(GameConfig.groundLevel, scale);
        int yCeil = projector.projectY(GameConfig.ceilingLevel - (8 << 16), scale);

        int kindHi = kindMid >> 4;
        // Seed bits 0-3 choose the right-side sprite, with values 1 and 2 mirrored opposite to the
        // left side.
        switch (kindHi & 0xF) {
          case 1: Canvas.drawSprite(49, xRight, yGround, false, 0, alpha, half); break;
          case 2: Canvas.drawSprite(50, xRight, yGround, true, 0, alpha, half); break;
          default: break;
        }

        kindHi >>= 4;
        switch (kindHi & 0xF) {
          case 1: Canvas.drawSprite(49, xLeft, yGround, true, 0, alpha, half); break;
          case 2: Canvas.drawSprite(50, xLeft, yGround, false, 0, alpha, half); break;
          default: break;
        }

        kindHi >>= 4;
        switch (kindHi & 3) {
          case 1: {
            // Flicker alpha for the second ceiling sprite. For example, byte 128 gives 40 + 101 =
            // 141, and at alpha 255 that becomes 141 × 255 >> 8 = 140.
            int alt = (((RandomSource.nextByte() * 80) >> 8) + 256 - 155) * alpha >> 8;
            // Quarter scale for the center pair.
            Canvas.drawSprite(51, xCenter, yCeil, false, 0, alpha, half >> 1);
            Canvas.drawSprite(52, xCenter, yCeil, false, 0, alt, half >> 1);
            break;
          }
          default: break;
        }

        // per-lane event overlays
        int kindAll = slotKinds[slot];
        for (int i = 0; i < 3; i++) {
          int type = (kindAll >> (14 + i * 6)) & 63;

          int a5 = projector.projectX(GameConfig.laneOffsets[i], scale);
          int b4 = projector.projectY(GameConfig.groundLevel, scale);
          // a5 is this lane's x, b4 the ground y and a6 the center lane's x, all at this depth.
          int a6 = projector.projectX(GameConfig.laneOffsets[1], scale); // center lane

          int sideScale = (int) (32768L * scale >> 16);
          // Counter of this lane, as grown by update.
          int counter = slotCounters[slot * 3 + i];

          switch (type) {
            case 1: {
              // The phase cycles every 2048 ms and is offset a quarter cycle per slot and
              // 512/65536 per lane. For example, slot 0, lane 0 at time 70 gives 2240 × 32 >> 16 =
              // frame 1.
              int frame = ((slot << 14) + (i << 9) + time * 32) & 0xFFFF;
              frame = (frame * 32) >> 16;
              // Frames 0 to 3 play over the first 256 ms of each cycle, 64 ms apiece, and frame 0
              // holds for the rest.
              if (frame >= 4) frame = 0;
              Canvas.drawSprite(frame + 3, a5, b4, false, 0, alpha, sideScale);
              break;
            }
            case 2: {
              int frame = ((slot << 14) + (i << 9) + time * 32) & 0xFFFF;
              frame = (frame * 32) >> 16;
              if (frame >= 4) frame = 0;
              Canvas.drawSprite(frame + 11, a5, projector.projectY(GameConfig.ceilingLevel - (8 << 16), scale), false, 0, alpha, sideScale);
              Canvas.drawSprite(45, a5, b4, false, 0, alpha, sideScale);
              break;
            }
            case 3: {
              int frame = ((slot << 14) + (i << 9) + time * 200) & 0xFFFF;
              // Toggles between sprites 15 and 16 about every 164 ms (65536 / 200 / 2).
              frame = (frame * 2) >> 16;
              Canvas.drawSprite(15 + frame, a5, b4, false, 0, alpha, sideScale);
              break;
            }
            case 4: Canvas.drawSprite(36, a5, b4, false, 0, alpha, sideScale); break;

            case 5:
            case 15:
            case 16:
            case 17:
            case 18: {
              // Frames 0 to 2 cover the first 262 ms (3 × 65536 / 750). After that, the folding
              // below maps 3, 4, 5, 6, 7, 8 to 5, 4, 5, 6, 5, 4, a repeating 4-5-6-5 loop.
              int frame = (counter * 150 * 5) >> 16;
              if (frame >= 3) {
                frame -= 4;
                frame &= 3;
                if (frame > 2) frame = 4 - frame;
                frame += 4;
              }

              if (type == 15) Canvas.drawSprite(46, a5, b4, false, 0, alpha, sideScale);
              // Shifting right by 18 instead of 16 moves the sprite by a quarter of its scaled
              // width, to the right for 16 and the left for 17.
              if (type == 16) Canvas.drawSprite(47, a5 + ((Canvas.getSpriteWidth(47) * sideScale) >> 18), b4, false, 0, alpha, sideScale);
              if (type == 17) Canvas.drawSprite(47, a5 - ((Canvas.getSpriteWidth(47) * sideScale) >> 18), b4, false, 0, alpha, sideScale);
              if (type == 18) Canvas.drawSprite(48, a6, b4, false, 0, alpha, sideScale);

              Canvas.drawSprite(21 + frame, a5, b4, false, 0, alpha, sideScale);
              break;
            }

            case 6: {
              // Height comes from scoreFor applied to the ceiling level and this lane's counter.
              int hy = projector.projectY(GameConfig.scoreFor(GameConfig.ceilingLevel, counter), scale);
              Canvas.drawSprite(35, a5, hy, false, 0, alpha, sideScale);
              Canvas.drawSprite(45, a5, b4, false, 0, alpha, sideScale);
              break;
            }

            case 7: Canvas.drawSprite(20, a6, b4, false, 0, alpha, sideScale); break;

            case 8: {
              // Slides in from -viewDistance at 20000/65536 units per ms of counter; the sprite
              // alternates every 64 ms via counter bit 6.
              int dx = -GameConfig.viewDistance + counter * 20000;
              int x7 = projector.projectX(dx, scale);
              Canvas.drawSprite(17, a6, b4, false, 0, alpha, sideScale);
              Canvas.drawSprite(18 + ((counter >> 6) & 1), x7, b4, false, 0, alpha, sideScale);
              break;
            }

            case 9: {
              // Mirror image from +viewDistance, alternating every 32 ms via bit 5.
              int dx = GameConfig.viewDistance - counter * 20000;
              int x7 = projector.projectX(dx, scale);
              Canvas.drawSprite(17, a6, b4, false, 0, alpha, sideScale);
              Canvas.drawSprite(18 + ((counter >> 5) & 1), x7, b4, false, 0, alpha, sideScale);
              break;
            }

            case 10: {
              int frame = ((slot << 14) + (i << 9) + time * 32) & 0xFFFF;
              frame = (frame * 32) >> 16;
              if (frame >= 4) frame = 0;
              Canvas.drawSprite(38 + frame, a5, b4, false, 0, alpha, sideScale);
              break;
            }

            case 11: Canvas.drawSprite(37, a5, b4, false, 0, alpha, sideScale); break;

            case 12: {
              int ceilY = GameConfig.ceilingLevel - (8 << 16);
              int yCeil2 = projector.projectY(ceilY, scale);

              int v = counter * 2000;
              // Cap reached once the counter hits 1137, since 1137 × 2000 = 2274000.
              if (v > 2272864) v = 2272864;
              // A cosine wobble whose angle advances one degree per 4 ms, offset 64 degrees per
              // slot and kept in 0..359.
              int hPlus = v + (AngleTable.getCos(((slot << 6) + (time >> 2)) % 360) * 3);

              int yHeight = projector.projectY(ceilY + hPlus, scale);
              Canvas.drawSprite(43, a5, yCeil2, true, 0, alpha, sideScale);
              Canvas.drawSprite(42, a5, yHeight, true, 0, alpha, sideScale);
              Canvas.drawSprite(45, a5, b4, false, 0, alpha, sideScale);
              break;
            }

            case 13: {
              int frame = ((slot << 14) + (i << 9) + time * 32) & 0xFFFF;
              frame = (frame * 32) >> 16;
              if (frame >= 4) frame = 0;
              Canvas.drawSprite(7 + frame, a5, b4, false, 0, alpha, sideScale);
              break;
            }

            case 14:
            case 20: {
              // Fades in with the counter. For example, 205 ms gives 32800, about half alpha, and
              // 410 ms or more gives full.
              int f = counter * 160;
              if (f >= 65536) f = 65536;
              Canvas.drawSprite(44, a5, b4, false, 0, (f * alpha) >> 16, sideScale);
              break;
            }

            case 19: {
              // Same folding frames as the group above, drawn from sprite 28.
              int frame = (counter * 150 * 5) >> 16;
              if (frame >= 3) {
                frame -= 4;
                frame &= 3;
                if (frame > 2) frame = 4 - frame;
                frame += 4;
              }

              Canvas.drawSprite(28 + frame, a5, b4, false, 0, alpha, sideScale);
              break;
            }

            default: break;
          }
        }

        // draw this slot's particles
        emitters[slot].drawProjected(projector, scale, alpha);
      }

      // One unit nearer and the previous slot; the wrap below 0 happens at the top of the loop.
      depth -= 65536;
      slot--;
    }
  }

  /**
   * Checks each lane event of slot cursor + 2 against the player's lane and
   * host.isDistanceReached. It either forwards the event to game.handleCommand or unlocks an
   * achievement, spawning particles for some events.
   */
  public final void handleInput(Game game) {
    // the slot two ahead of the cursor is the one the player meets
    int slot = cursor + 2;
    // Two ahead wraps around the twelve-slot ring.
    if (slot >= slotCount) slot -= slotCount;

    for (int i = 0; i < 3; i++) {
      int row = i;
      int shift = 14 + row * 6;
      // Mask of this lane's 6 event bits, cleared below when the event is consumed.
      int mask = 63 << shift;

      int event = (slotKinds[slot] >> shift) & 63;

      int onLane = host.getCurrentLane() == row ? 1 : 0;
      int hit = 0;
      boolean inRange = host.isDistanceReached();

      switch (event) {
        case 2: {
          if (onLane != 0 && !inRange) {
            game.handleCommand(event);
            // Ambient particles this slot spawned for event 2 are removed before the debris is
            // added.
            emitters[slot].removeEffects();

            int laneX = GameConfig.laneOffsets[i];
            int groundY = GameConfig.ceilingLevel + (84 << 16);

            // Ten sprite 8 to 10 pieces spread both ways, then ten sprite 6 pieces, all from one
            // point 84 units past the ceiling.
            for (int k = 0; k < 10; k++) {
              int typeIndex = (RandomSource.nextByte() * 3) >> 8; // 0..2
              int spawnCount = 1000;

              int spawnX = laneX + (RandomSource.nextShort() - 32768);
              int spawnY = groundY;

              int spawnVX = (RandomSource.nextShort() - 32768) * 60 >> 8;
              int spawnVY = (RandomSource.nextShort() - 32768) * 60 >> 8;
              int spawnScale = 65536;
              int spawnScaleDelta = -104;
              int alphaScale = 65536;
              int alphaDelta = 80;
              int randPhase = RandomSource.nextShort();
              int angularVelocity = (RandomSource.nextShort() - 32768) >> 8;

              spawnEffect(slot, 8 + typeIndex, spawnCount,
                  spawnX, spawnY, spawnVX, spawnVY,
                  spawnScale, spawnScaleDelta, alphaScale, alphaDelta,
                  randPhase, angularVelocity);
            }

            for (int k = 0; k < 10; k++) {
              int typeIndex = 6;
              int spawnCount = 1000;

              int spawnX = laneX + (RandomSource.nextShort() - 32768);
              int spawnY = groundY;

              int spawnVX = (RandomSource.nextShort() - 32768) * 90 >> 8;
              int spawnVY = (-RandomSource.nextShort() * 90) >> 8;
              int spawnScale = 65536;
              int spawnScaleDelta = -80;
              int alphaScale = 65536;
              int alphaDelta = 80;
              int randPhase = RandomSource.nextShort();
              int angularVelocity = (RandomSource.nextShort() - 32768) >> 9;

              spawnEffect(slot, typeIndex, spawnCount,
                  spawnX, spawnY, spawnVX, spawnVY,
                  spawnScale, spawnScaleDelta, alphaScale, alphaDelta,
                  randPhase, angularVelocity);
            }

            hit = 1;
          }
          break;
        }

        // Acts only when the player is on this lane and has reached the distance.
        case 1: {
          if (onLane != 0 && inRange) {
            game.handleCommand(event);

            int laneX = GameConfig.laneOffsets[i];
            int groundY = GameConfig.groundLevel - (26 << 16);

            for (int k = 0; k < 8; k++) {
              int spawnCount = 1000;

              int spawnX = laneX + (RandomSource.nextShort() - 32768);
              int spawnY = groundY;

              int spawnVX = (RandomSource.nextShort() - 32768) * 40 >> 8;
              int spawnVY = (-RandomSource.nextShort() * 90) >> 8;

              int spawnScale = 65536;
              int spawnScaleDelta = -80;
              int alphaScale = 65536;
              int alphaDelta = 80;

              int randPhase = RandomSource.nextShort();
              int angularVelocity = (RandomSource.nextShort() - 32768) >> 9;

              spawnEffect(slot, 6, spawnCount,
                  spawnX, spawnY, spawnVX, spawnVY,
                  spawnScale, spawnScaleDelta, alphaScale, alphaDelta,
                  randPhase, angularVelocity);
            }

            hit = 1;
          }
          break;
        }

        // No lane check: the outcome depends only on the distance state.
        case 7: {
          if (inRange) {
            game.handleCommand(event);
          } else {
            Achievements.unlock(3);
          }
          break;
        }

        case 6: {
          if (onLane != 0) {
            game.handleCommand(event);
          } else {
            Achievements.unlock(6);
          }
          break;
        }

        // Particles and the sound occur whatever the lane. Every branch sets hit, so event 3 is
        // consumed on the first call.
        case 3: {
          ChannelGroup.mapIndex(0x14);

          int laneX = GameConfig.laneOffsets[i];
          int groundY = GameConfig.groundLevel;

          for (int k = 0; k < 8; k++) {
            int typeIndex = RandomSource.nextByte() & 3;
            int spawnCount = 2000;

            int spawnX = RandomSource.nextShort() - 32768 + laneX;
            int spawnY = groundY;

            int spawnVX = (RandomSource.nextShort() - 32768) * 130 >> 8;
            int spawnVY = (-RandomSource.nextShort() * 160) >> 8;

            int spawnScale = 65536;
            int spawnScaleDelta = -16;
            int alphaScale = 65536;
            int alphaDelta = 0;

            int randPhase = RandomSource.nextShort();
            int angularVelocity = (RandomSource.nextShort() - 32768) >> 7;

            spawnEffect(slot, typeIndex + 2, spawnCount,
                spawnX, spawnY, spawnVX, spawnVY,
                spawnScale, spawnScaleDelta, alphaScale, alphaDelta,
                randPhase, angularVelocity);
          }

          // Four sprite 1 puffs with vertical jitter and slower drift.
          for (int k = 0; k < 4; k++) {
            int spawnCount = 2000;

            int spawnX = laneX + (RandomSource.nextShort() - 32768);
            int spawnY = groundY - (RandomSource.nextShort() - 32768);

            int spawnVX = (RandomSource.nextShort() - 32768) * 30 >> 8;
            int spawnVY = (-RandomSource.nextShort() * 10) >> 8;

            int spawnScale = 65536;
            int spawnScaleDelta = -96;
            int alphaScale = 65536;
            int alphaDelta = 32;

            int randPhase = RandomSource.nextShort();
            int angularVelocity = (RandomSource.nextShort() - 32768) >> 7;

            spawnEffect(slot, 1, spawnCount,
                spawnX, spawnY, spawnVX, spawnVY,
                spawnScale, spawnScaleDelta, alphaScale, alphaDelta,
                randPhase, angularVelocity);
          }

          if (onLane != 0) {
            if (inRange) {
              game.handleCommand(event);
              hit = 1;
            } else {
              Achievements.unlock(1);
              hit = 1;
            }
          } else {
            Achievements.unlock(2);
            hit = 1;
          }
          break;
        }

        case 4: {
          if (onLane != 0) {
            game.handleCommand(event);
          } else {
            Achievements.unlock(4);
          }
          break;
        }

        // On lane and in range: three sprite 7 particles plus sixteen sprite 22 particles.
        case 10: {
          if (onLane != 0 && inRange) {
            game.handleCommand(event);

            int laneX = GameConfig.laneOffsets[i];
            int groundY = GameConfig.groundLevel - (26 << 16);

            for (int k = 0; k < 3; k++) {
              spawnEffect(slot, 7, 1000, laneX, groundY, 0, 0, 32768, -48, 96 << 10, 160,
                  RandomSource.nextShort(), (RandomSource.nextShort() - (1 << 15)) >> 10);
            }
            for (int k = 0; k < 16; k++) {
              spawnEffect(slot, 22, 2500, RandomSource.nextShort() - 32768 + laneX, groundY,
                  (RandomSource.nextShort() - 32768) * 150 >> 8, (-RandomSource.nextShort() * 150) >> 8, 65536, -32,
                  65536, 80, RandomSource.nextShort(), (RandomSource.nextShort() - 32768) >> 8);
            }
            hit = 1;
          }
          break;
        }

        // The same pattern as event 10, with three, eight, ten and thirty-two particles across
        // several sprite groups.
        case 13: {
          if (onLane != 0 && inRange) {
            game.handleCommand(event);

            int laneX = GameConfig.laneOffsets[i];
            int groundY = GameConfig.groundLevel - (26 << 16);

            for (int k = 0; k < 3; k++) {
              spawnEffect(slot, 7, 1000, laneX, groundY, 0, 0, 32768, -48, 65536, 32,
                  RandomSource.nextShort(), (RandomSource.nextShort() - (1 << 15)) >> 10);
            }
            for (int k = 0; k < 8; k++) {
              spawnEffect(slot, 22, 2500, RandomSource.nextShort() - 32768 + laneX, groundY,
                  (RandomSource.nextShort() - 32768) * 80 >> 8, (-RandomSource.nextShort() * 90) >> 8, 65536, -32,
                  65536, 80, RandomSource.nextShort(), (RandomSource.nextShort() - 32768) >> 8);
            }
            for (int k = 0; k < 10; k++) {
              int typeIndex = 8 + ((RandomSource.nextByte() * 3) >> 8);
              spawnEffect(slot, typeIndex, 1500, RandomSource.nextShort() - 32768 + laneX, groundY,
                  (RandomSource.nextShort() - 32768) * 60 >> 8,
                  (RandomSource.nextShort() - 32768) * 60 >> 8, 65536, -80,
                  65536, 80, RandomSource.nextShort(), RandomSource.nextShort() - 32768 >> 8);
            }
            for (int k = 0; k < 32; k++) {
              spawnEffect(slot, (RandomSource.nextByte() & 3) + 11, 2000, RandomSource.nextShort() - 32768 + laneX, groundY,
                  (RandomSource.nextShort() - 32768) * 50 >> 8,
                  (RandomSource.nextShort() - 32768) * 50 >> 8, 65536, -40, 65536, 48,
                  RandomSource.nextShort(), RandomSource.nextShort() - 32768 >> 7);
            }
            hit = 1;
          }
          break;
        }

        case 14:
        case 20: {
          if (onLane != 0) {
            game.handleCommand(event);
          } else {
            Achievements.unlock(16);
          }
          break;
        }

        case 5:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19: {
          if (onLane != 0) {
            game.handleCommand(event);
          } else {
            Achievements.unlock(5);
          }
          break;
        }

        // Sends command 7, not 11, and does nothing when the player is off this lane.
        case 11: {
          if (onLane != 0) {
            if (inRange) {
              game.handleCommand(7);
            } else {
              Achievements.unlock(3);
            }
          }
          break;
        }

        // Lanes 1 and 2 pass to the game; lane 0 unlocks achievement 13.
        case 8: {
          if (host.getCurrentLane() != 2 && host.getCurrentLane() != 1) {
            Achievements.unlock(13);
            break;
          }
          game.handleCommand(event);
          break;
        }

        // Lanes 0 and 1 pass; lane 2 unlocks achievement 13.
        case 9: {
          if (host.getCurrentLane() != 0 && host.getCurrentLane() != 1) {
            Achievements.unlock(13);
            break;
          }
          game.handleCommand(event);
          break;
        }

        case 12: {
          if (onLane != 0) {
            game.handleCommand(event);
          } else {
            Achievements.unlock(14);
          }
          break;
        }

        default:
          break;
      }

      // Only consumed events lose their bits and reach handleEvent. Events left in place act again
      // on a later call for the same slot.
      if (hit != 0) {
        slotKinds[slot] = slotKinds[slot] & ~mask;
        game.handleEvent(event);
      }
    }
  }

  /**
   * Sends a spawn to the emitter of the given slot, with arguments in the same order as
   * SpriteSystem.spawn.
   */
  private void spawnEffect(int slot, int spriteSlot, int count,
      int spawnX, int spawnY, int velX, int velY,
      int scale, int scaleVel, int alphaScale, int alphaDelta,
      int phase, int angularVelocity) {
    emitters[slot].spawn(spriteSlot, count, spawnX, spawnY, velX, velY,
        scale, scaleVel, alphaScale, alphaDelta, phase, angularVelocity);
  }
}
