/*
 * Keeps a ring of twelve track rows, each with a packed state word, three lane counters and its
 * own particle pool, and animates, draws and resolves them against the runner. spawnEffect writes
 * a new row into the slot at poolIdx and advances poolIdx, so the newest row becomes the farthest
 * and every other row moves one step nearer. update advances shared timers and ticks every pool.
 * It then walks the rows from near to far, letting each lane's content code advance its counter
 * and spawn particles once the row comes within a speed-based distance. render walks the same rows
 * from far to near, drawing each row's type sprite, side decorations, lane contents and particles,
 * with the runner drawn at the third-nearest row. applyOwnerState tests that same third-nearest
 * row against the runner's lane and state, reports outcomes to Game or AchievementTracker and
 * clears consumed lanes.
 */
package app.game3;

import app.graphics.FixedMath;
import app.ui.scroll.AchievementTracker;
import app.ui.scroll.KeyBindings;
import app.locale2.Random;
import app.locale2.TrigTables;

/**
 * Row slots are addressed as offsets from poolIdx: offset 0 is the nearest row and offset
 * maxEmitters - 1 the farthest. update and render bring an offset back into 0..maxEmitters-1 with
 * a single add or subtract of maxEmitters.
 */
public final class ParticleEmitter {
    // Tuning values for the particle bursts spawned by lane effects 14 and 20
    private static int EVT_COIN_COLLECT = 21;
    /**
     * These tuning values are static and non-final, so every instance shares them and a write to
     * any one changes all emitters. Both EVT_ values are shifted left by 16 before use, so 21
     * becomes 1376256, that is 21 units at 65536 per unit.
     */
    private static int EVT_DASH_TRAIL   = 120;
    private static int POS_Q16          = 50000;
    private static int RADIUS_Q16       = 16;
    private static int SCROLL_SPEED_Q16 = -260;
    private static int SPIN_STEP        = 2;
    private static int SIZE_Q16         = 64;
    private static int GRAVITY_Q16      = 70;
    /**
     * RAIN_INTERVAL and SINE_AMP_Q16 scale a next16 value centred by subtracting 32768. This gives
     * the horizontal and vertical jitter of the particles spawned while a code 14 or 20 lane is
     * still filling.
     */
    private static int RAIN_INTERVAL    = 50;
    private static int SINE_AMP_Q16     = 120;
    private static int SWING_Q16        = 49152;
    private static int SWING_RANGE      = 64;
    private static int PARABOLA_STEP    = -48;
    private static int PARABOLA_STEP2   = 65536;
    private static int PARABOLA_RANGE   = 64;
    private static int ALPHA_NOISE      = 97;
    private static int SWING_RANGE_B    = 100;
    /**
     * DEPTH_JITTER_A and DEPTH_JITTER_B are used the same way for particles spawned while a code
     * 14 or 20 row is still beyond its trigger distance, so those particles spread far less than
     * the filling-phase ones.
     */
    private static int DEPTH_JITTER_A   = 5;
    private static int DEPTH_JITTER_B   = 5;
    /**
     * For the far-row particles, these three take the argument positions that SWING_Q16,
     * SWING_RANGE and PARABOLA_STEP fill in the filling-phase spawns.
     */
    private static int BASE_VEL_LO      = 16384;
    private static int BASE_VEL_RANGE   = 64;
    private static int BASE_VEL_VERT    = -16;

    // Emission counters / per-tick flags
    private boolean spawnParabolaFlag;
    /**
     * spawnVertFlag is true on updates where emitterCounter reached zero or below (period 400),
     * and spawnParabolaFlag likewise for emitterDepthBase (period 80). A dt larger than the period
     * leaves the timer negative after its single add-back, so the flag stays true on later calls
     * until the timer is positive again.
     */
    private boolean spawnVertFlag;

    // Emitter timers / motion state
    private int emitterDepthBase;
    /**
     * Holds currentDepth from the end of the previous update, so the next update can take the
     * difference.
     */
    private int emitterDepthTarget;
    /**
     * Change in currentDepth since the previous update. Cases 8 and 9 subtract it from a row's
     * depth to recover where that row stood one update earlier.
     */
    private int emitterDepth;
    private int emitterCounter;
    /**
     * Sum of every dt passed to update. render multiplies it and masks to 16 bits for frame
     * cycling, so only its low bits affect the picture.
     */
    private int emitterTick;

    /**
     * Row count. The constructor sizes all three arrays from it and every loop and wraparound uses
     * it, so it has to equal the arrays' length.
     */
    private int maxEmitters = 12;
    /**
     * Runner whose lane and isAtTop state applyOwnerState tests, and whose render call is placed
     * between rows in render.
     */
    private Runner owner;

    // Per-pool-slot state:
    // emitterStates[slot]   = packed: low 4 bits = row type, bits 4-13 = random side decorations,
    //                         bits 14 + lane * 6 = 6-bit lane content
    // emitterCounters[slot] = 3 sub-counter slots per emitter (offset = slot*3 + lane)
    private int[] emitterStates;
    private int[] emitterCounters;
    // Particle pool of 64 particles per emitter slot
    private ParticlePool[] pool;
    /**
     * Slot the next spawnEffect call overwrites; spawnEffect wraps it so it stays in
     * 0..maxEmitters-1.
     */
    private int poolIdx;

    /**
     * Set by the constructor and cleared by the first update, which uses it to seed
     * emitterDepthTarget so the first emitterDepth is 0; initialize leaves it alone.
     */
    private boolean pendingInit;

    /**
     * Every row starts with state 0 and zero counters, so each lane reads as code 0 and the row
     * type as 0 until spawnEffect overwrites the slot. Each pool is created with a capacity
     * argument of 64.
     */
    public ParticleEmitter(Runner owner) {
        this.owner = owner;
        emitterStates = new int[maxEmitters];
        emitterCounters = new int[maxEmitters * 3];
        pool = new ParticlePool[maxEmitters];
        for (int i = 0; i < maxEmitters; i++) {
            pool[i] = new ParticlePool(64);
        }
        poolIdx = 0;
        pendingInit = true;
    }

    public final void initialize() {
        // 16 units below Settings.minHeight (1048576 = 16 << 16).
        int startDepth = Settings.minHeight - 1048576;
        for (int i = 0; i < maxEmitters; i++) {
            // The value is discarded; only the call itself matters here.
            Random.next8();
            // Spawns one particle per pool. (next8 & 3) + 2 picks 2 to 5 whatever next8 returns.
            // The x offset is a centred next16 times 148 ((x * 74) << 1), the same 148 units
            // render uses for the side decorations.
            pool[i].spawn((Random.next8() & 3) + 2, 4000,
                    (Random.next16() - 32768) * 74 << 1, startDepth,
                    Random.next16() - 32768 >> 4, -Random.next16(),
                    65536, -16, PARABOLA_STEP2, 0, Random.next16(),
                    Random.next16() - 32768 >> 8);
        }
    }

    /**
     * effectId follows the packed layout of emitterStates: the row type in the low bits and three
     * 6-bit lane codes at bits 14, 20 and 26. Bits 4 to 13 receive random decoration bits below.
     */
    public final void spawnEffect(int effectId) {
        // Masked to ten bits, 0 to 1023, which exactly fills the decoration field at bits 4 to 13.
        int rand10 = Random.next16() & 1023;
        int subtype = 0;
        int i = 0;
        // Scans lanes 0 to 2 for content code 6 and stops at the first match.
        while (true) {
            if (i >= 3) {
                break;
            }
            if ((effectId >> i * 6 + 14 & 63) == 6) {
                subtype = 1;
                break;
            }
            i++;
        }
        if (subtype != 0) {
            // Clears only the low two bits and then sets bit 0. A row type of 0 or 2 therefore
            // becomes 1, while type 6 (binary 0110) becomes 5.
            effectId = (effectId & -4) | 1;
        }
        if ((effectId & 3) != 0) {
            // -257 is ~256. Clearing bit 8 of rand10 leaves the middle decoration field (bits 8
            // and 9 of state >> 4) at 0 or 2, and render draws neither. As a result, rows whose
            // low two type bits are nonzero never get the flickering middle decoration.
            rand10 &= -257;
        }
        // rand10 lands on bits 4 to 13 and is ORed rather than masked in, so any bits effectId
        // already carries there combine with it.
        emitterStates[poolIdx] = (rand10 << 4) | effectId;
        // Zeroing the three lane counters restarts the per-lane timers that update advances and
        // render reads for the new row.
        emitterCounters[poolIdx * 3 + 0] = 0;
        emitterCounters[poolIdx * 3 + 1] = 0;
        emitterCounters[poolIdx * 3 + 2] = 0;
        pool[poolIdx].clear();
        // Advancing poolIdx makes the slot just written the farthest row, at offset maxEmitters -
        // 1, and moves every other row one offset nearer.
        poolIdx++;
        if (poolIdx >= maxEmitters) {
            poolIdx = 0;
        }
    }

    /**
     * The order of steps matters: timers and flags are set first, and pools are ticked before any
     * new spawns. Lane effects run next, and currentDepth is saved last as the baseline for the
     * next call's emitterDepth.
     */
    public final void update(int dt, Game game) {
        emitterTick += dt;
        emitterCounter -= dt;
        if (emitterCounter <= 0) {
            // Adds back one period instead of resetting to 400, so any overshoot carries into the
            // next interval. With the timer at 8 and dt 16, it goes to -8 and then 392.
            emitterCounter += 400;
            spawnVertFlag = true;
        } else {
            spawnVertFlag = false;
        }
        emitterDepthBase -= dt;
        if (emitterDepthBase <= 0) {
            emitterDepthBase += 80;
            spawnParabolaFlag = true;
        } else {
            spawnParabolaFlag = false;
        }

        for (int p = 0; p < maxEmitters; p++) {
            pool[p].update(dt);
        }

        // Only the low 16 bits of the camera zoom are used
        int currentDepth = 65536 - (game.getCamera().getZoom() & 65535) - 196608;

        // currentDepth is -131072 minus the low 16 zoom bits, so it ranges from -131072 down to
        // -196607; zoom bits of 32768 give -163840.
        if (pendingInit) {
            pendingInit = false;
            emitterDepthTarget = currentDepth;
        }
        emitterDepth = currentDepth - emitterDepthTarget;

        // Offset em = 0 starts at poolIdx, the nearest row, and each further row is 65536 deeper.
        int slot = poolIdx;
        for (int em = 0; em < maxEmitters; em++) {
            if (slot >= maxEmitters) {
                slot -= maxEmitters;
            }
            int state = emitterStates[slot];
            // For example, with currentDepth -131072 the row at em = 3 has emitterWorldZ 65536.
            int emitterWorldZ = currentDepth + (em << 16);

            for (int i = 0; i < 3; i++) {
                int subState = (state >> (i * 6 + 14) & 63) & 63;
                int idx = slot * 3 + i;
                // Codes 0, 1, 3, 4, 7, 10, 11 and 13 have no per-tick behaviour here. Apart from
                // 0, render and applyOwnerState still act on them.
                switch (subState) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 7:
                    case 10:
                    case 11:
                    case 13:
                        break;
                    case 2: {
                        // Code 2 emits one particle per 400-period tick whatever the row's
                        // distance, at 76 units above minHeight (4980736 = 76 << 16). n is next8 *
                        // 3 >> 8, which is 0 to 2 for a next8 below 256.
                        if (spawnVertFlag) {
                            int lx = Settings.lanePositions[i];
                            int by = Settings.minHeight + 4980736;
                            int n = Random.next8() * 3 >> 8;
                            pool[slot].spawn(n + 8, 4000,
                                    lx + (Random.next16() - 16384) * 24,
                                    by + (Random.next16() - 49152) * 24,
                                    0, 0, 65536, -16, PARABOLA_STEP2, 0,
                                    Random.next16(), Random.next16() - 32768 >> 8);
                        }
                        break;
                    }
                    case 5:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19: {
                        // Advance the lane counter while the row is within range
                        if (emitterWorldZ <= game.getScrollSpeed() * Settings.getBaseWidth()) {
                            // The threshold is getScrollSpeed times getBaseWidth, so the counter,
                            // and with it render's frame sequence, only starts once the row is
                            // that near.
                            emitterCounters[idx] += dt;
                        }
                        break;
                    }
                    case 6: {
                        // getDigitScale serves both as the distance factor and as the counter's
                        // upper limit.
                        int screenHeight = Settings.getDigitScale();
                        if (emitterWorldZ <= game.getScrollSpeed() * screenHeight) {
                            if (emitterCounters[idx] < Settings.getDigitScale()) {
                                emitterCounters[idx] += dt;
                                if (emitterCounters[idx] >= Settings.getDigitScale()) {
                                    // Clamping to the limit makes the enclosing < test fail from
                                    // then on. The restart call, lookup(26) and the 32-particle
                                    // burst at maxHeight therefore happen once per row, until
                                    // spawnEffect zeroes the counter.
                                    emitterCounters[idx] = Settings.getDigitScale();
                                    game.restart();
                                    KeyBindings.lookup(26);
                                    int lx = Settings.lanePositions[i];
                                    int by = Settings.maxHeight;
                                    for (int p = 0; p < 32; p++) {
                                        int n = Random.next8() & 3;
                                        pool[slot].spawn(n + 2, 4000,
                                                Random.next16() - 32768 + lx,
                                                by,
                                                (Random.next16() - 32768) * 40 >> 8,
                                                -Random.next16() * 100 >> 8,
                                                65536, -16, PARABOLA_STEP2, 0,
                                                Random.next16(), Random.next16() - 32768 >> 7);
                                    }
                                }
                            }
                        } else if (spawnVertFlag) {
                            // This branch pairs with the distance test, not the counter test.
                            // While the row is still beyond the threshold, one particle per
                            // 400-period tick starts 42 units below minHeight (2752512 = 42 <<
                            // 16).
                            int n = Random.next8() & 3;
                            pool[slot].spawn(n + 2, 4000,
                                    Settings.lanePositions[i] + ((Random.next16() - 32768) * 74 >> 2),
                                    Settings.minHeight - 2752512,
                                    (Random.next16() - 32768) * 40 >> 8,
                                    0, 65536, -16, PARABOLA_STEP2, 0,
                                    Random.next16(), Random.next16() - 32768 >> 7);
                        }
                        break;
                    }
                    case 8:
                    case 9: {
                        int triggerZ = game.getScrollSpeed() * Settings.getStepSize();
                        if (emitterWorldZ <= triggerZ) {
                            emitterCounters[idx] += dt;
                            // emitterWorldZ - emitterDepth is this row's depth at the previous
                            // update, so lookup(24) fires only on the update where the row crosses
                            // the trigger. With triggerZ 100, a previous depth of 120 and a
                            // current one of 90, emitterDepth is -30, and 90 + 30 = 120 > 100.
                            if (emitterWorldZ - emitterDepth > triggerZ) {
                                KeyBindings.lookup(24);
                            }
                        }
                        break;
                    }
                    case 12: {
                        // This counter sets the bob distance in render, which caps it at 2272864.
                        if (emitterWorldZ <= game.getScrollSpeed() * Settings.getBaseHeight()) {
                            emitterCounters[idx] += dt;
                        }
                        break;
                    }
                    case 14:
                    case 20: {
                        // Three phases, chosen by distance and counter: within the threshold with
                        // the counter past 409, within the threshold while filling, and beyond the
                        // threshold.
                        if (emitterWorldZ <= game.getScrollSpeed() * Settings.getBaseDepth()) {
                            emitterCounters[idx] += dt;
                            // counter * 160 > 65536 first holds at 410. Resetting to 409 keeps
                            // render's fade at 65440 of 65536, and any later dt of 1 or more
                            // pushes the counter past 409 again, so this branch repeats on every
                            // following update. With dt 16 it is first reached after 26 updates
                            // (416).
                            if (emitterCounters[idx] * 160 > 65536) {
                                emitterCounters[idx] = 409;
                                if (spawnParabolaFlag) {
                                    // spreadL starts at -21 units and the update below adds 42
                                    // units. The pair therefore sits at -21 and +21 units from the
                                    // lane, both 120 units below maxHeight.
                                    int spreadL = -(EVT_COIN_COLLECT << 16);
                                    int spreadR = EVT_DASH_TRAIL << 16;
                                    for (int s = 0; s < 2; s++) {
                                        pool[slot].spawn((Random.next8() & 1) + 20, 2000,
                                                Settings.lanePositions[i] + spreadL,
                                                Settings.maxHeight - spreadR,
                                                0, 0,
                                                POS_Q16 + Random.next8() * RADIUS_Q16,
                                                SCROLL_SPEED_Q16,
                                                65536,
                                                SPIN_STEP * Random.next8(),
                                                Random.next16(),
                                                (Random.next16() - 32768) * SIZE_Q16 >> 16);
                                        spreadL = (EVT_COIN_COLLECT << 17) + spreadL;
                                    }
                                }
                                // Leaves the switch so the filling-phase spawns below do not also
                                // run.
                                break;
                            }
                            if (spawnParabolaFlag) {
                                for (int s = 0; s < 2; s++) {
                                    int randH = (Random.next16() - 32768) * RAIN_INTERVAL;
                                    int randV = (Random.next16() - 32768) * SINE_AMP_Q16;
                                    // (next8 * 3 >> 8) + 17 gives 17 to 19 for a next8 below 256,
                                    // and the y base is 70 units below maxHeight.
                                    pool[slot].spawn((Random.next8() * 3 >> 8) + 17, 2000,
                                            randH + Settings.lanePositions[i],
                                            randV + (Settings.maxHeight - (GRAVITY_Q16 << 16)),
                                            0, 0,
                                            SWING_Q16 + Random.next8() * SWING_RANGE,
                                            PARABOLA_STEP,
                                            PARABOLA_STEP2 + Random.next8() * PARABOLA_RANGE,
                                            Random.next8() * ALPHA_NOISE >> 8,
                                            Random.next16(),
                                            (Random.next16() - 32768) * SWING_RANGE_B >> 16);
                                }
                            }
                            break;
                        }
                        // Reached only while the row is still beyond its threshold.
                        if (spawnParabolaFlag) {
                            // A code 20 lane emits a single particle at its own lane.
                            if (subState == 20) {
                                int randH = (Random.next16() - 32768) * DEPTH_JITTER_A;
                                int randV = (Random.next16() - 32768) * DEPTH_JITTER_B;
                                pool[slot].spawn((Random.next8() * 3 >> 8) + 17, 2000,
                                        randH + Settings.lanePositions[i],
                                        randV + (Settings.maxHeight - (GRAVITY_Q16 << 16)),
                                        0, 0,
                                        BASE_VEL_LO + Random.next8() * BASE_VEL_RANGE,
                                        BASE_VEL_VERT,
                                        PARABOLA_STEP2 + Random.next8() * PARABOLA_RANGE,
                                        Random.next8() * ALPHA_NOISE >> 8,
                                        Random.next16(),
                                        (Random.next16() - 32768) * SWING_RANGE_B >> 16);
                                break;
                            }
                            // A code 14 lane emits one particle at each of the three lane
                            // positions, indexed by s rather than i. Two lanes holding 14
                            // therefore produce six particles per tick.
                            for (int s = 0; s < 3; s++) {
                                int randH = (Random.next16() - 32768) * DEPTH_JITTER_A;
                                int randV = (Random.next16() - 32768) * DEPTH_JITTER_B;
                                pool[slot].spawn((Random.next8() * 3 >> 8) + 17, 2000,
                                        randH + Settings.lanePositions[s],
                                        randV + (Settings.maxHeight - (GRAVITY_Q16 << 16)),
                                        0, 0,
                                        BASE_VEL_LO + Random.next8() * BASE_VEL_RANGE,
                                        BASE_VEL_VERT,
                                        PARABOLA_STEP2 + Random.next8() * PARABOLA_RANGE,
                                        Random.next8() * ALPHA_NOISE >> 8,
                                        Random.next16(),
                                        (Random.next16() - 32768) * SWING_RANGE_B >> 16);
                            }
                        }
                        break;
                    }
                }
            }
            slot++;
        }
        emitterDepthTarget = currentDepth;
    }

    /**
     * Rows are drawn from the farthest offset to the nearest, so nearer rows paint over farther
     * ones. Rows whose projected scale falls outside 0 < z < 16 units are skipped entirely,
     * particles included.
     */
    public final void render(Projection projection) {
        int alphaPending = 1; // only the first visible row fades in
        int originPending = 1; // fix origin on the first visible row

        // Depths run from 11 * 65536 - 32768 = 688128 for the farthest row down to -32768 for the
        // nearest, each offset by half a unit from a whole-unit step.
        int currentDepth = (maxEmitters - 1) * 65536 - 32768;
        // poolIdx + 11, wrapped, is poolIdx - 1: the slot spawnEffect wrote last.
        int slot = poolIdx + (maxEmitters - 1);
        if (slot >= maxEmitters) {
            slot -= maxEmitters;
        }

        for (int em = maxEmitters - 1; em >= 0; em--) {
            if (slot < 0) {
                slot += maxEmitters;
            }
            // The product is taken in long so that Settings.speed times the scale cannot overflow
            // int before the shift by 16.
            int z = (int) (((long) Settings.speed * (long)projection.scaleFor(currentDepth)) >> 16);
            if (z > 0 && z < 1048576) {
                int alpha;
                if (alphaPending != 0) {
                    // For example, zoom bits of 32768 give 32768 * 255 >> 16 = 127, about half
                    // opacity, for the first visible row.
                    alpha = (projection.getZoom() & 65535) * 255 >> 16;
                    alphaPending = 0;
                } else {
                    alpha = 255;
                }
                if (originPending != 0) {
                    originPending = 0;
                    // Set once per call, from the first visible row, which is the farthest one
                    // drawn.
                    FixedMath.setOrigin(0, projection.projectX(0, z), projection.projectY(0, z));
                }

                int state = emitterStates[slot];
                int sx = projection.projectX(0, z);
                int sy = projection.projectY(0, z);

                // Only row types 0 and 1 draw a base sprite; other types draw none here, but their
                // decorations and lanes still render.
                int subtype = state & 15;
                switch (subtype) {
                    case 0: {
                        FixedMath.drawSprite(1, sx, sy, false, 0, alpha, z);
                        break;
                    }
                    case 1: {
                        FixedMath.drawSprite(2, sx, sy, false, 0, alpha, z);
                        break;
                    }
                }

                // Drawing the runner here places it after row 2's base sprite and before that
                // row's decorations, lanes and the nearer rows. It is skipped whenever row 2 is
                // not visible.
                if (em == 2) {
                    owner.render(projection);
                }

                // Side decorations packed in 4-bit groups starting at bit 4
                int barState = state >> 4;
                // Half of z; sx2 below is computed the same way.
                int halfRadius = (int)(((long) z * (long) 32768) >> 16);
                // distL uses +148 units and distR -148, so the left and right sprites mirror each
                // other with opposite flip flags.
                int distL = projection.projectX(148 << 16, z);
                int distR = projection.projectX(-(148 << 16), z);
                int distMid = projection.projectX(0, z);

                int barTopY = projection.projectY(Settings.maxHeight, z);
                // 8 units below minHeight (524288 = 8 << 16), the same base that lanes with codes
                // 2 and 12 use.
                int barProjectedY = projection.projectY(Settings.minHeight - 524288, z);

                // Left decoration
                switch (barState & 15) {
                    case 1:
                        FixedMath.drawSprite(49, distL, barTopY, false, 0, alpha, halfRadius);
                        break;
                    case 2:
                        FixedMath.drawSprite(50, distL, barTopY, true, 0, alpha, halfRadius);
                        break;
                }

                int barRight = barState >> 4;
                // Right decoration
                switch (barRight & 15) {
                    case 1:
                        FixedMath.drawSprite(49, distR, barTopY, true, 0, alpha, halfRadius);
                        break;
                    case 2:
                        FixedMath.drawSprite(50, distR, barTopY, false, 0, alpha, halfRadius);
                        break;
                }

                // Only the two bits above the right decoration are read, and only the value 1
                // draws anything.
                int barBottom = barRight >> 4;
                switch (barBottom & 3) {
                    case 1: {
                        // Middle decoration with a flickering overlay
                        int dimAlpha = (((Random.next8() * 80) >> 8) + 101) * alpha >> 8;
                        // dimAlpha scales alpha by a random 101 to 180 out of 256 for a next8
                        // below 256. With alpha 255 and next8 128, that is 141 * 255 >> 8 = 140.
                        FixedMath.drawSprite(51, distMid, barProjectedY, false, 0, alpha, halfRadius >> 1);
                        FixedMath.drawSprite(52, distMid, barProjectedY, false, 0, dimAlpha, halfRadius >> 1);
                        break;
                    }
                }

                // Same value as state; the lane codes sit at bits 14, 20 and 26.
                int laneContent = emitterStates[slot];
                for (int i = 0; i < 3; i++) {
                    int laneByte = laneContent >> (i * 6 + 14) & 63;
                    int px = projection.projectX(Settings.lanePositions[i], z);
                    int py = projection.projectY(Settings.maxHeight, z);
                    int midX = projection.projectX(Settings.lanePositions[1], z);
                    int sx2 = (int)(((long) z * (long) 32768) >> 16);
                    int counter = emitterCounters[slot * 3 + i];

                    switch (laneByte) {
                        case 1: {
                            // Cycling frames
                            int frame = ((slot << 14) + (i << 9) + emitterTick * 32 & 65535) * 32 >> 16;
                            // The masked phase is offset by slot << 14 and i << 9 so rows and
                            // lanes do not animate together, and it maps to 0..31. Anything from 4
                            // up shows frame 0, so frames 1 to 3 appear only in the first eighth
                            // of each 2048-unit emitterTick cycle. Phase 6000 gives 6000 * 32 >>
                            // 16 = 2.
                            if (frame >= 4) frame = 0;
                            FixedMath.drawSprite(frame + 3, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 2: {
                            int frame = ((slot << 14) + (i << 9) + emitterTick * 32 & 65535) * 32 >> 16;
                            if (frame >= 4) frame = 0;
                            FixedMath.drawSprite(frame + 11, px,
                                    projection.projectY(Settings.minHeight - 524288, z),
                                    false, 0, alpha, sx2);
                            FixedMath.drawSprite(45, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 3: {
                            // Multiplying by 2 after the mask yields only 0 or 1, so the sprite
                            // flips between two images about every 164 emitterTick units.
                            int frame = ((slot << 14) + (i << 9) + emitterTick * 200 & 65535) * 2 >> 16;
                            FixedMath.drawSprite(15 + frame, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 4:
                            FixedMath.drawSprite(36, px, py, false, 0, alpha, sx2);
                            break;
                        case 5:
                        case 15:
                        case 16:
                        case 17:
                        case 18: {
                            // Frame index ping-pongs once the counter passes the first frames
                            int frame = (counter * 150) * 5 >> 16;
                            // counter * 750 >> 16 runs 0, 1, 2 until counter reaches 263. After
                            // that, the values 3 to 8 map to 5, 4, 5, 6, 5, 4, a loop over frames
                            // 4 to 6. Counter 300 gives 3, and so frame 5.
                            if (frame >= 3) {
                                frame -= 4;
                                frame &= 3;
                                if (frame > 2) frame = 4 - frame;
                                frame += 4;
                            }
                            if (laneByte == 18) FixedMath.drawSprite(48, midX, py, false, 0, alpha, sx2);
                            // Codes 17 and 16 shift sprite 47 left or right of the lane by
                            // spriteWidth(47) * sx2 >> 18.
                            if (laneByte == 17) FixedMath.drawSprite(47, px - (FixedMath.spriteWidth(47) * sx2 >> 18), py, false, 0, alpha, sx2);
                            if (laneByte == 16) FixedMath.drawSprite(47, px + (FixedMath.spriteWidth(47) * sx2 >> 18), py, false, 0, alpha, sx2);
                            if (laneByte == 15) FixedMath.drawSprite(46, px, py, false, 0, alpha, sx2);
                            FixedMath.drawSprite(frame + 21, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 6: {
                            // The y position comes from Settings.computeScore of minHeight and the
                            // counter, so it follows update's counter up to getDigitScale.
                            int iy = projection.projectY(Settings.computeScore(Settings.minHeight, counter), z);
                            FixedMath.drawSprite(35, px, iy, false, 0, alpha, sx2);
                            FixedMath.drawSprite(45, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 7: {
                            FixedMath.drawSprite(20, midX, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 8:
                        case 9: {
                            // Lane-shift direction indicator and target icon
                            int shiftX = counter * 20000;
                            // shiftX moves 20000 per counter unit. Code 8 starts at -topLimit and
                            // moves right, and code 9 starts at +topLimit and moves left, while
                            // sprite 17 stays on the middle lane.
                            int rx;
                            int animIdx;
                            if (laneByte == 8) {
                                rx = projection.projectX(-Settings.topLimit + shiftX, z);
                                FixedMath.drawSprite(17, midX, py, false, 0, alpha, sx2);
                                // Alternates sprites 18 and 19 every 64 counter units; code 9
                                // below switches every 32.
                                animIdx = (counter >> 6 & 1) + 18;
                            } else {
                                rx = projection.projectX(Settings.topLimit - shiftX, z);
                                FixedMath.drawSprite(17, midX, py, false, 0, alpha, sx2);
                                animIdx = (counter >> 5 & 1) + 18;
                            }
                            FixedMath.drawSprite(animIdx, rx, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 10: {
                            int frame = ((slot << 14) + (i << 9) + emitterTick * 32 & 65535) * 32 >> 16;
                            if (frame >= 4) frame = 0;
                            FixedMath.drawSprite(38 + frame, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 11: {
                            FixedMath.drawSprite(37, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 12: {
                            // Two bobbing sprites above the lane, one at the lane
                            int baseY = Settings.minHeight - 524288;
                            int pxUp = projection.projectY(baseY, z);
                            int bob = counter * 2000;
                            // The cap is reached at counter 1137, since 1137 * 2000 = 2274000.
                            if (bob > 2272864) bob = 2272864;
                            // The angle advances one step per 4 emitterTick units, shifted by 64
                            // per slot, and is reduced modulo 360 before the table lookup; the
                            // result is then tripled.
                            int bobSin = TrigTables.cos(((slot << 6) + (emitterTick >> 2)) % 360) * 3;
                            int pyDown = projection.projectY(baseY + bobSin + bob, z);
                            FixedMath.drawSprite(43, px, pxUp, true, 0, alpha, sx2);
                            FixedMath.drawSprite(42, px, pyDown, true, 0, alpha, sx2);
                            FixedMath.drawSprite(45, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 13: {
                            int frame = ((slot << 14) + (i << 9) + emitterTick * 32 & 65535) * 32 >> 16;
                            if (frame >= 4) frame = 0;
                            FixedMath.drawSprite(7 + frame, px, py, false, 0, alpha, sx2);
                            break;
                        }
                        case 14:
                        case 20: {
                            // Fades in as the counter grows
                            int cap = counter * 160;
                            // cap reaches 65536 at counter 410, the same point where update
                            // switches to its steady phase. Counter 205 gives 32800 and, with
                            // alpha 255, a drawn alpha of 127.
                            if (cap >= 65536) cap = 65536;
                            int sy2 = cap * alpha >> 16;
                            FixedMath.drawSprite(44, px, py, false, 0, sy2, sx2);
                            break;
                        }
                        case 19: {
                            // Same frame loop as codes 5 and 15 to 18, drawn from sprite 28
                            // instead of 21.
                            int frame = (counter * 150) * 5 >> 16;
                            if (frame >= 3) {
                                frame -= 4;
                                frame &= 3;
                                if (frame > 2) frame = 4 - frame;
                                frame += 4;
                            }
                            FixedMath.drawSprite(28 + frame, px, py, false, 0, alpha, sx2);
                            break;
                        }
                    }
                }

                // This row's particles are drawn last, over its lane sprites, at the row's scale
                // z.
                pool[slot].drawProjected(projection, z, alpha);
            }

            currentDepth -= 65536;
            slot--;
        }
    }

    /**
     * Resolves only the row at offset 2, the row render draws the runner with. Lanes that are not
     * cleared below act again on the next call for as long as they stay at offset 2.
     */
    public final void applyOwnerState(Game game) {
        int slot = poolIdx + 2;
        if (slot >= maxEmitters) {
            slot -= maxEmitters;
        }
        for (int lane = 0; lane < 3; lane++) {
            int shift = lane * 6 + 14;
            int effect = (emitterStates[slot] >> shift) & 63;
            boolean isRunnerLane = owner.getCurrentLane() == lane;
            // grounded holds isAtTop. Codes 1, 10 and 13 need it true, and code 2 needs it false.
            boolean grounded = owner.isAtTop();
            boolean handled = false;
            switch (effect) {
                case 1:
                    if (isRunnerLane && grounded) {
                        game.onAction(effect);
                        int lx = Settings.lanePositions[lane];
                        // 26 units below maxHeight (1703936 = 26 << 16).
                        int by = Settings.maxHeight - 1703936;
                        for (int p = 0; p < 8; p++) {
                            pool[slot].spawn(6, 1000,
                                    Random.next16() - 32768 + lx, by,
                                    (Random.next16() - 32768) * 40 >> 8,
                                    -Random.next16() * 90 >> 8,
                                    65536, -80, 65536, 80, Random.next16(),
                                    Random.next16() - 32768 >> 9);
                        }
                        handled = true;
                    }
                    break;
                case 2:
                    if (isRunnerLane && !grounded) {
                        game.onAction(effect);
                        pool[slot].releaseAll();
                        int lx = Settings.lanePositions[lane];
                        // 84 units above minHeight (5505024 = 84 << 16).
                        int by = Settings.minHeight + 5505024;
                        for (int p = 0; p < 10; p++) {
                            int n = Random.next8() * 3 >> 8;
                            pool[slot].spawn(n + 8, 1000,
                                    Random.next16() - 32768 + lx, by,
                                    (Random.next16() - 32768) * 60 >> 8,
                                    (Random.next16() - 32768) * 60 >> 8,
                                    65536, -104, 65536, 80, Random.next16(),
                                    Random.next16() - 32768 >> 8);
                        }
                        for (int p = 0; p < 10; p++) {
                            pool[slot].spawn(6, 1000,
                                    Random.next16() - 32768 + lx, by,
                                    (Random.next16() - 32768) * 90 >> 8,
                                    -Random.next16() * 90 >> 8,
                                    65536, -80, 65536, 80, Random.next16(),
                                    Random.next16() - 32768 >> 9);
                        }
                        handled = true;
                    }
                    break;
                case 3: {
                    // Always bursts, then clears the lane whether it was hit or not
                    KeyBindings.lookup(20);
                    int lx = Settings.lanePositions[lane];
                    int by = Settings.maxHeight;
                    for (int p = 0; p < 8; p++) {
                        int n = Random.next8() & 3;
                        pool[slot].spawn(n + 2, 2000,
                                Random.next16() - 32768 + lx, by,
                                (Random.next16() - 32768) * 130 >> 8,
                                -Random.next16() * 160 >> 8,
                                65536, -16, PARABOLA_STEP2, 0, Random.next16(),
                                Random.next16() - 32768 >> 7);
                    }
                    for (int p = 0; p < 4; p++) {
                        pool[slot].spawn(1, 2000,
                                lx + (Random.next16() - 32768),
                                by - (Random.next16() - 32768),
                                (Random.next16() - 32768) * 30 >> 8,
                                -Random.next16() * 10 >> 8,
                                65536, -96, 65536, 32, Random.next16(),
                                Random.next16() - 32768 >> 7);
                    }
                    handled = true;
                    // onAction is called when the runner is in this lane and isAtTop is true,
                    // recordEvent(1) when it is in the lane but isAtTop is false, and
                    // recordEvent(2) for any other lane. The lane is cleared in every case.
                    if (isRunnerLane) {
                        if (grounded) {
                            game.onAction(effect);
                        } else {
                            AchievementTracker.recordEvent(1);
                        }
                    } else {
                        AchievementTracker.recordEvent(2);
                    }
                    break;
                }
                case 4:
                    if (isRunnerLane) {
                        game.onAction(effect);
                    } else {
                        AchievementTracker.recordEvent(4);
                    }
                    break;
                case 5:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    if (isRunnerLane) {
                        game.onAction(effect);
                    } else {
                        AchievementTracker.recordEvent(5);
                    }
                    break;
                case 6:
                    if (isRunnerLane) {
                        game.onAction(effect);
                    } else {
                        AchievementTracker.recordEvent(6);
                    }
                    break;
                case 7:
                    // Code 7 ignores the lane, so each lane holding 7 triggers its own onAction or
                    // recordEvent(3).
                    if (grounded) {
                        game.onAction(effect);
                    } else {
                        AchievementTracker.recordEvent(3);
                    }
                    break;
                case 8:
                    // Code 8 counts as passed from lanes 1 or 2, and code 9 below from lanes 0 or
                    // 1. Lane 0 or lane 2 respectively records event 13.
                    if (owner.getCurrentLane() == 2 || owner.getCurrentLane() == 1) {
                        game.onAction(effect);
                    } else {
                        AchievementTracker.recordEvent(13);
                    }
                    break;
                case 9:
                    if (owner.getCurrentLane() == 0 || owner.getCurrentLane() == 1) {
                        game.onAction(effect);
                    } else {
                        AchievementTracker.recordEvent(13);
                    }
                    break;
                case 10:
                    if (isRunnerLane && grounded) {
                        game.onAction(effect);
                        int lx = Settings.lanePositions[lane];
                        int by = Settings.maxHeight - 1703936;
                        for (int p = 0; p < 3; p++) {
                            pool[slot].spawn(7, 1000,
                                    lx, by, 0, 0, 32768, PARABOLA_STEP, 98304, 160,
                                    Random.next16(), Random.next16() - 32768 >> 10);
                        }
                        for (int p = 0; p < 16; p++) {
                            pool[slot].spawn(22, 2500,
                                    lx + (Random.next16() - 32768), by,
                                    (Random.next16() - 32768) * 150 >> 8,
                                    -Random.next16() * 150 >> 8,
                                    65536, -32, 65536, 80, Random.next16(),
                                    Random.next16() - 32768 >> 8);
                        }
                        handled = true;
                    }
                    break;
                case 11:
                    // Code 11 reports as action 7, and does nothing when the runner is in another
                    // lane.
                    if (isRunnerLane) {
                        if (grounded) {
                            game.onAction(7);
                        } else {
                            AchievementTracker.recordEvent(3);
                        }
                    }
                    break;
                case 12:
                    if (isRunnerLane) {
                        game.onAction(effect);
                    } else {
                        AchievementTracker.recordEvent(14);
                    }
                    break;
                case 13:
                    if (isRunnerLane && grounded) {
                        game.onAction(effect);
                        int lx = Settings.lanePositions[lane];
                        int by = Settings.maxHeight - 1703936;
                        // Code 13 spawns 3 + 8 + 10 + 32 = 53 particles into a pool created with
                        // capacity 64.
                        for (int p = 0; p < 3; p++) {
                            pool[slot].spawn(7, 1000,
                                    lx, by, 0, 0, 32768, PARABOLA_STEP, 65536, 32,
                                    Random.next16(), Random.next16() - 32768 >> 10);
                        }
                        for (int p = 0; p < 8; p++) {
                            pool[slot].spawn(22, 2500,
                                    lx + (Random.next16() - 32768), by,
                                    (Random.next16() - 32768) * 80 >> 8,
                                    -Random.next16() * 90 >> 8,
                                    65536, -32, 65536, 80, Random.next16(),
                                    Random.next16() - 32768 >> 8);
                        }
                        for (int p = 0; p < 10; p++) {
                            int n = Random.next8() * 3 >> 8;
                            pool[slot].spawn(n + 8, 1500,
                                    lx + (Random.next16() - 32768), by,
                                    (Random.next16() - 32768) * 60 >> 8,
                                    (Random.next16() - 32768) * 60 >> 8,
                                    65536, -80, 65536, 80, Random.next16(),
                                    Random.next16() - 32768 >> 8);
                        }
                        for (int p = 0; p < 32; p++) {
                            int n = Random.next8() & 3;
                            pool[slot].spawn(n + 11, 2000,
                                    lx + (Random.next16() - 32768), by,
                                    (Random.next16() - 32768) * 50 >> 8,
                                    (Random.next16() - 32768) * 50 >> 8,
                                    65536, -40, 65536, 48, Random.next16(),
                                    Random.next16() - 32768 >> 7);
                        }
                        handled = true;
                    }
                    break;
                case 14:
                case 20:
                    if (isRunnerLane) {
                        game.onAction(effect);
                    } else {
                        AchievementTracker.recordEvent(16);
                    }
                    break;
            }
            if (handled) {
                // Zeroing the lane's 6-bit field makes later update, render and applyOwnerState
                // calls read code 0 there; for lane 1 the mask is 63 << 20.
                emitterStates[slot] &= ~(63 << shift);
                // onButton receives the code read before the field was cleared.
                game.onButton(effect);
            }
        }
    }
}
