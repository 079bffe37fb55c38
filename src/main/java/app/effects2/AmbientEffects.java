/*
 * Keeps a ring of twelve slots; each slot has a packed int of render modes and three 6-bit lane
 * patterns, three per-lane counters, and its own particle pool. addSlot overwrites the slot at
 * nextSlot and then advances it, so counting k steps from nextSlot gives a fixed order by
 * position. render draws k from 11 down to 0, draws the host at k = 2, and triggerEvents reads the
 * lane patterns at k = 2. update should run each frame before render, since it advances the spark
 * and smoke timers, the particle pools and the camera-based scroll values that decide when
 * counters climb and particles spawn. triggerEvents turns the patterns at the host's position into
 * GameLogic and Score calls and clears the lane patterns it marks handled.
 */
package app.effects2;

import app.render.SpriteRenderer;
import app.social.flow.Joypad;
import app.social.flow.Score;
import app.util.LcgRandom;
import app.util.TrigTables;

public final class AmbientEffects {
    /**
     * Read by the constructor to size every array, so it must be set before construction; changing
     * it afterwards would leave the arrays at the old size.
     */
    private int slotCount = 12;
    /**
     * Packed slot word: bits 0-3 pick the gate sprite in render, bits 4-7 and 8-11 the two side
     * modes, bits 12-13 the centre mode, and bits 14-19, 20-25 and 26-31 the patterns of lanes 0,
     * 1 and 2.
     */
    private int[] slotFlags;
    /**
     * Three counters per slot, indexed slot * 3 + lane; update adds dt to them while a pattern is
     * in range, render reads them to animate, and addSlot zeroes them when the slot is reused.
     */
    private int[] slotCounters;
    /**
     * One pool per slot, so clearing or resetting a slot's pool drops every particle that any of
     * its lanes spawned.
     */
    private ParticlePool[] emitters;
    /**
     * Drawn by render inside position 2, and asked for its lane and ground state in triggerEvents.
     */
    private Player host;
    /**
     * Ring index of the oldest slot, which addSlot overwrites next; update and render treat it as
     * position 0, the nearest.
     */
    private int nextSlot;
    /**
     * Makes the first update take its scroll reference from the current camera, so scrollOffset
     * starts at zero.
     */
    private boolean firstFrame;
    /**
     * Scroll angle seen by the previous update; update sets it again at its end.
     */
    private int baseOffset;
    /**
     * Change in scroll angle since the previous update; patterns 8 and 9 use it to detect the
     * update on which a limit is crossed.
     */
    private int scrollOffset;
    /**
     * Running sum of dt that drives render's looping animations.
     */
    private int elapsed;
    /**
     * Countdown timers for the spark (period 400) and smoke (period 80) pulses; both are refilled
     * in update.
     */
    private int sparkTimer;
    private int smokeTimer;
    /**
     * True only for an update on which its timer ran out, so pulse spawns happen at most once per
     * update.
     */
    private boolean sparkReady;
    private boolean smokeReady;

    /**
     * Tuning values for the pattern 14 and 20 effects in update; they are mutable statics, so a
     * change affects every instance.
     */
    private static int spreadX = 21;
    private static int spreadY = 120;
    private static int burstSpeedBase = 50000;
    private static int burstSpeedRange = 16;
    private static int burstGravity = -260;
    private static int burstCountScale = 2;
    private static int burstSpinRange = 64;
    private static int sprayHeightOffset = 70;
    private static int sprayXRange = 50;
    private static int sprayYRange = 120;
    private static int sprayBaseSpeed = 49152;
    private static int sprayRandSpeedX = 64;
    private static int sprayDrag = -48;
    private static int sprayScale = 65536;
    private static int sprayScaleRange = 64;
    private static int sprayFade = 97;
    private static int sprayLife = 100;
    private static int flickerX = 5;
    private static int flickerY = 5;
    private static int glowBaseScale = 16384;
    private static int glowScaleRange = 64;
    private static int glowDrag = -16;

    public AmbientEffects(Player player) {
        this.host = player;
        this.slotFlags = new int[slotCount];
        this.slotCounters = new int[slotCount * 3];
        this.emitters = new ParticlePool[slotCount];
        // Each slot gets its own pool, constructed with 64, for the object's lifetime; addSlot
        // only clears these pools and never replaces them.
        for (int i = 0; i < slotCount; i++) {
            emitters[i] = new ParticlePool(64);
        }
        this.nextSlot = 0;
        this.firstFrame = true;
    }

    /**
     * Spawns one particle into each slot's pool at height minHeight - (16 << 16), with a random X
     * spread, a random negated vertical value and a random spin.
     */
    public final void seedParticles() {
        int y = GameConfig.minHeight - 1048576;
        for (int i = 0; i < slotCount; i++) {
            // This byte is drawn and dropped, which only advances the shared generator and so
            // shifts every later value.
            LcgRandom.nextByte();
            // (nextByte() & 3) + 2 picks one of four particle kinds, 2 to 5; the X term centres
            // nextShort() around zero, then scales by 74 and doubles.
            emitters[i].spawn((LcgRandom.nextByte() & 3) + 2, 4000,
                    (LcgRandom.nextShort() - 32768) * 74 << 1,
                    y,
                    LcgRandom.nextShort() - 32768 >> 4,
                    -LcgRandom.nextShort(), 65536, -16, 65536, 0,
                    LcgRandom.nextShort(),
                    LcgRandom.nextShort() - 32768 >> 8);
        }
    }

    /**
     * Writes a new slot definition at nextSlot, replacing the oldest slot together with its
     * counters and particles, then moves nextSlot on, wrapping from 11 to 0.
     */
    public final void addSlot(int packedDef) {
        int flags = packedDef;
        // Ten random bits become bits 4-13 of the stored word and are ORed over the same bits of
        // packedDef, so they can only add side and centre mode bits.
        int rnd = LcgRandom.nextShort() & 0x3FF;
        boolean twoCharSet = false;
        // three 6-bit lane patterns start at bit 14
        for (int i = 0; i < 3; i++) {
            // If any lane holds pattern 6, the slot is marked and its gate bits 0-1 are forced to
            // 01.
            if (((flags >> (14 + i * 6)) & 0x3F) == 6) {
                twoCharSet = true;
                break;
            }
        }
        if (twoCharSet) {
            // When bits 2-3 of the definition are clear, this makes render draw gate sprite 2
            // rather than sprite 1.
            flags = (flags & ~3) | 1;
        }
        // When gate bits 0-1 are nonzero, clearing bit 8 of the random value keeps the random part
        // from setting bit 12, the low bit of the centre mode; packedDef's own bit 12 still
        // applies.
        int x = (flags & 3) != 0 ? rnd & ~256 : rnd;
        slotFlags[nextSlot] = (x << 4) | flags;
        // The counters restart at zero, so the reused slot's thresholds and counter-driven
        // animations begin fresh.
        for (int i = 0; i < 3; i++) {
            slotCounters[nextSlot * 3 + i] = 0;
        }
        // Clearing the pool drops the particles left by the slot's previous definition.
        emitters[nextSlot].clear();
        nextSlot++;
        if (nextSlot >= slotCount) {
            nextSlot = 0;
        }
    }

    /**
     * Advances timers, particle pools and the scroll angle by dt. It then walks positions 0 to 11
     * from nextSlot and, for each lane pattern, grows the counter once the position is in range
     * and spawns particles on a spark or smoke pulse.
     */
    public final void update(int dt, GameLogic gameLogic) {
        elapsed += dt;
        sparkTimer -= dt;
        // The period is added rather than reset, so the leftover is kept and pulses hold their
        // average rate; e.g. timer 10 with dt 16 gives -6, then 394. A dt above 400 leaves the
        // timer at or below zero, so the pulse fires again on the next update.
        if (sparkTimer <= 0) {
            sparkTimer += 400;
            sparkReady = true;
        } else {
            sparkReady = false;
        }
        smokeTimer -= dt;
        if (smokeTimer <= 0) {
            smokeTimer += 80;
            smokeReady = true;
        } else {
            smokeReady = false;
        }
        // Every pool advances, even one whose slot spawns nothing this update, so existing
        // particles keep moving.
        for (int i = 0; i < slotCount; i++) {
            emitters[i].advance(dt);
        }

        // Maps the low 16 bits of the camera angle to 1..65536; scrollAngle then subtracts three
        // steps of 65536, which puts it in the range -196607 to -131072.
        int angle = 65536 - (gameLogic.getCamera().getAngle() & 0xFFFF);
        int scrollAngle = angle - 196608;

        // On the first call the reference is the current angle, so scrollOffset is 0 rather than a
        // jump from an unset baseOffset.
        if (firstFrame) {
            firstFrame = false;
            baseOffset = scrollAngle;
        }
        scrollOffset = scrollAngle - baseOffset;

        // idx starts at the oldest slot and wraps once it passes 11, so n is the slot's position,
        // and baseAngle grows by 65536 per position; e.g. position 2 spans -65535 to 0.
        int idx = nextSlot;
        for (int n = 0; n < slotCount; n++) {
            if (idx >= slotCount) {
                idx -= slotCount;
            }
            int flags = slotFlags[idx];
            int baseAngle = scrollAngle + (n << 16);

            for (int lane = 0; lane < 3; lane++) {
                int pattern = (flags >> (14 + lane * 6)) & 0x3F & 0x3F;
                int cnt = idx * 3 + lane;

                switch (pattern) {
                    // Arrow arms don't fall through. Pattern 2 spawns a spark cluster at minHeight
                    // + (76 << 16) on each spark pulse, whatever the position.
                    case 2 -> {
                        if (sparkReady) {
                            int lx = GameConfig.laneOffsets[lane];
                            int by = GameConfig.minHeight + 4980736;
                            // If nextByte yields 0 to 255, this scales it to 0, 1 or 2, so the
                            // particle kind is 8, 9 or 10.
                            int cnt2 = LcgRandom.nextByte() * 3 >> 8;
                            emitters[idx].spawn(cnt2 + 8, 4000,
                                    lx + (LcgRandom.nextShort() - 16384) * 6 * 4,
                                    by + (LcgRandom.nextShort() - 49152)
                                            * 6 * 4,
                                    0, 0, 65536, -16, 65536, 0,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 8);
                        }
                    }
                    case 6 -> {
                        // Once the position is within speed * getDigits(), the lane counter climbs
                        // by dt until it reaches getDigits().
                        if (baseAngle <= gameLogic.getSpeed() * GameConfig.getDigits()) {
                            int v = cnt;
                            if (slotCounters[v] < GameConfig.getDigits()) {
                                slotCounters[v] += dt;
                                // The counter is pinned at exactly getDigits(), so the check above
                                // fails from then on, and restart, readButton(26) and the
                                // 32-particle burst at maxHeight run once per slot lane until
                                // addSlot zeroes it. E.g. with a limit of 1000 and dt 16, the
                                // burst fires on the 63rd in-range update (63 * 16 = 1008).
                                if (slotCounters[v] >= GameConfig.getDigits()) {
                                    slotCounters[v] = GameConfig.getDigits();
                                    gameLogic.restart();
                                    Joypad.readButton(26);
                                    int lx = GameConfig.laneOffsets[lane];
                                    for (int b = 0; b < 32; b++) {
                                        emitters[idx].spawn(
                                                (LcgRandom.nextByte() & 3) + 2, 4000,
                                                LcgRandom.nextShort()
                                                        - 32768 + lx,
                                                GameConfig.maxHeight,
                                                (LcgRandom.nextShort() - 32768)
                                                        * 40 >> 8,
                                                -LcgRandom.nextShort() * 100 >> 8,
                                                65536, -16, 65536, 0,
                                                LcgRandom.nextShort(),
                                                LcgRandom.nextShort() - 32768 >> 7);
                                    }
                                }
                            }
                        } else if (sparkReady) {
                            // Before range, each spark pulse spawns one small particle near the
                            // lane at minHeight - (42 << 16).
                            emitters[idx].spawn((LcgRandom.nextByte() & 3) + 2, 4000,
                                    GameConfig.laneOffsets[lane] + ((LcgRandom.nextShort() - 32768) * 74 >> 2),
                                    GameConfig.minHeight - 2752512,
                                    (LcgRandom.nextShort() - 32768) * 40 >> 8,
                                    0, 65536, -16, 65536, 0, LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 7);
                        }
                    }
                    // These patterns only accumulate time once in range; render turns the counter
                    // into an animation phase.
                    case 5, 15, 16, 17, 18, 19 -> {
                        if (baseAngle <= gameLogic.getSpeed() * GameConfig.getTopSpeed()) {
                            slotCounters[cnt] += dt;
                        }
                    }
                    case 12 -> {
                        if (baseAngle <= gameLogic.getSpeed() * GameConfig.getJumpHeight()) {
                            slotCounters[cnt] += dt;
                        }
                    }
                    case 8, 9 -> {
                        int limit = gameLogic.getSpeed() * GameConfig.getSpeedStep();
                        if (baseAngle <= limit) {
                            slotCounters[cnt] += dt;
                            // baseAngle minus this update's scrollOffset is roughly the previous
                            // update's baseAngle. If that was still above the limit, the position
                            // has just crossed it, so readButton(24) is called on that update
                            // alone.
                            if (baseAngle - scrollOffset > limit) {
                                Joypad.readButton(24);
                            }
                        }
                    }
                    case 14, 20 -> {
                        if (baseAngle <= gameLogic.getSpeed() * GameConfig.getFallLimit()) {
                            slotCounters[cnt] += dt;
                            // The branch is taken at 410 or more (above 409.6). From then on each
                            // smoke pulse bursts two particles at ±(21 << 16) around the lane; any
                            // dt above 0 pushes the capped counter past the threshold again.
                            // Before that, smoke pulses emit the two-particle spray. E.g. dt 16
                            // first reaches 416 on the 26th in-range update, since 400 * 160 =
                            // 64000 is not yet over.
                            if (slotCounters[cnt] * 160 > 65536) {
                                // hold the counter at the full level (409 * 160 <= 65536)
                                slotCounters[cnt] = 409;
                                if (smokeReady) {
                                    int bx = -(spreadX << 16);
                                    int by = spreadY << 16;
                                    for (int b = 0; b < 2; b++) {
                                        emitters[idx].spawn((LcgRandom.nextByte() & 1) + 20, 2000,
                                                GameConfig.laneOffsets[lane] + bx,
                                                GameConfig.maxHeight - by,
                                                0, 0,
                                                burstSpeedBase + LcgRandom.nextByte() * burstSpeedRange,
                                                burstGravity, 65536,
                                                burstCountScale * LcgRandom.nextByte(),
                                                LcgRandom.nextShort(),
                                                (LcgRandom.nextShort() - 32768) * burstSpinRange >> 16);
                                        // bx starts at -(21 << 16) and steps by twice that, so the
                                        // second particle lands mirrored on the other side of the
                                        // lane.
                                        bx += spreadX << 17;
                                    }
                                }
                            } else if (smokeReady) {
                                for (int b = 0; b < 2; b++) {
                                    int ox = (LcgRandom.nextShort() - 32768) * sprayXRange;
                                    int oy = (LcgRandom.nextShort() - 32768) * sprayYRange;
                                    emitters[idx].spawn((LcgRandom.nextByte() * 3 >> 8) + 17, 2000,
                                            ox + GameConfig.laneOffsets[lane],
                                            oy + (GameConfig.maxHeight - (sprayHeightOffset << 16)),
                                            0, 0,
                                            sprayBaseSpeed + LcgRandom.nextByte() * sprayRandSpeedX,
                                            sprayDrag,
                                            sprayScale + LcgRandom.nextByte() * sprayScaleRange,
                                            LcgRandom.nextByte() * sprayFade >> 8,
                                            LcgRandom.nextShort(),
                                            (LcgRandom.nextShort() - 32768) * sprayLife >> 16);
                                }
                            }
                        } else if (smokeReady) {
                            // Out of range, pattern 20 emits a single glow at its own lane.
                            // Pattern 14 instead emits one glow at each of the three lane offsets,
                            // indexed by b rather than by lane.
                            if (pattern == 20) {
                                int ox = (LcgRandom.nextShort() - 32768) * flickerX;
                                int oy = (LcgRandom.nextShort() - 32768) * flickerY;
                                int sl = (LcgRandom.nextByte() * 3 >> 8) + 17;
                                int sx = ox + GameConfig.laneOffsets[lane];
                                int oyScaled = GameConfig.maxHeight - (sprayHeightOffset << 16);
                                int sy = oy + oyScaled;
                                int sscale = glowBaseScale + LcgRandom.nextByte() * glowScaleRange;
                                emitters[idx].spawn(sl, 2000,
                                        sx, sy, 0, 0, sscale, glowDrag,
                                        sprayScale + LcgRandom.nextByte() * sprayScaleRange,
                                        LcgRandom.nextByte() * sprayFade >> 8,
                                        LcgRandom.nextShort(),
                                        (LcgRandom.nextShort() - 32768) * sprayLife >> 16);
                            } else {
                                for (int b = 0; b < 3; b++) {
                                    int ox = (LcgRandom.nextShort() - 32768) * flickerX;
                                    int oy = (LcgRandom.nextShort() - 32768) * flickerY;
                                    int sl = (LcgRandom.nextByte() * 3 >> 8) + 17;
                                    int sx = ox + GameConfig.laneOffsets[b];
                                    int oyS = GameConfig.maxHeight - (sprayHeightOffset << 16);
                                    int sy = oy + oyS;
                                    emitters[idx].spawn(sl, 2000,
                                            sx, sy, 0, 0,
                                            glowBaseScale + LcgRandom.nextByte() * glowScaleRange,
                                            glowDrag,
                                            sprayScale + LcgRandom.nextByte() * sprayScaleRange,
                                            LcgRandom.nextByte() * sprayFade >> 8,
                                            LcgRandom.nextShort(),
                                            (LcgRandom.nextShort() - 32768) * sprayLife >> 16);
                                }
                            }
                        }
                    }
                    // Patterns without an arm here, such as 1, 3, 4, 7, 10, 11 and 13, neither
                    // count nor spawn in update.
                    default -> {
                    }
                }
            }
            idx++;
        }
        // Saved so that the next update's scrollOffset is the change in angle over one update.
        baseOffset = scrollAngle;
    }

    /**
     * Draws positions 11 down to 0, each at its own depth scale, and skips a position whose scale
     * falls outside (0, 16 << 16). For each position it draws the gate sprite, then the host at
     * position 2, then the side and centre sprites and each lane's pattern sprite, and finally the
     * slot's particles on top.
     */
    public final void render(Viewport viewport) {
        // Position k is drawn at depth k * 65536 - 32768, starting at 688128 for k = 11; n is the
        // matching ring index, which steps back and wraps below zero.
        int baseAngle = (slotCount - 1) * 65536 - 32768;
        int n = nextSlot + (slotCount - 1);
        if (n >= slotCount) {
            n -= slotCount;
        }
        boolean first = true;
        boolean firstParticle = true;

        // draw from the farthest slot to the nearest
        for (int slot = slotCount - 1; slot >= 0; slot--, baseAngle -= 65536, n--) {
            if (n < 0) {
                n += slotCount;
            }
            int inverseScale = viewport.scaleForDepth(baseAngle);
            // Computed in long, so the product is not truncated to 32 bits before the shift.
            int scale = (int)((long)GameConfig.pixelScale * inverseScale >> 16);
            // E.g. scale 1048576, which is 16.0, is rejected, as is any zero or negative scale.
            if (scale <= 0 || scale >= 1048576) {
                continue;
            }
            // Only the first position that passes the scale check, the farthest one drawn, fades
            // by the fractional camera angle; e.g. angle bits 0x8000 give 255 * 32768 >> 16 = 127.
            // Every nearer position uses 255.
            int alpha;
            if (!first) {
                alpha = 255;
            } else {
                int angle = viewport.getAngle();
                alpha = 255 * (angle & 0xFFFF) >> 16;
                first = false;
            }
            // The sprite origin is set once per render, from the first drawn position's projected
            // zero point.
            if (firstParticle) {
                firstParticle = false;
                SpriteRenderer.setOrigin(0, viewport.projectX(0, scale),
                        viewport.projectY(0, scale));
            }

            int flags = slotFlags[n];
            int projltX = viewport.projectX(0, scale);
            int projltY = viewport.projectY(0, scale);
            // Gate 0 draws sprite 1 and gate 1 draws sprite 2; any other value of the low nibble
            // draws nothing.
            int gate = flags & 0xF;
            switch (gate) {
                case 0 -> SpriteRenderer.drawSprite(1, projltX, projltY, false, 0, alpha, scale);
                case 1 -> SpriteRenderer.drawSprite(2, projltX, projltY, false, 0, alpha, scale);
                default -> {
                   }
            }

            // The host is drawn inside position 2, after its gate sprite and before its side,
            // centre and lane sprites, so those and all nearer positions overlap it.
            if (slot == 2) {
                host.render(viewport);
            }

            int entry = slotFlags[n];
            // Half of scale. Since scale is below 2^20, multiplying by 32768 can reach 2^35, which
            // is why the product is computed in long.
            int cos = (int)((long)scale * 32768L >> 16);
            int lx = viewport.projectX(9699328, scale);
            int rx = viewport.projectX(-9699328, scale);
            int lank = viewport.projectX(0, scale);
            int laneb = viewport.projectY(GameConfig.maxHeight, scale);
            int lanet = viewport.projectY(GameConfig.minHeight - 524288, scale);
            // upper is consumed four bits at a time: bits 0-3 select the side at lx, bits 4-7 the
            // side at rx with the mirror flags swapped, and bits 8-9 the centre pair.
            int upper = entry >> 4;
            int laneMode = upper & 0xF;
            switch (laneMode) {
                case 1 -> SpriteRenderer.drawSprite(49, lx, laneb, false, 0, alpha, cos);
                case 2 -> SpriteRenderer.drawSprite(50, lx, laneb, true, 0, alpha, cos);
                default -> {
                   }
            }
            laneMode = upper >> 4;
            switch (laneMode & 0xF) {
                case 1 -> SpriteRenderer.drawSprite(49, rx, laneb, true, 0, alpha, cos);
                case 2 -> SpriteRenderer.drawSprite(50, rx, laneb, false, 0, alpha, cos);
                default -> {
                   }
            }
            laneMode >>= 4;
            switch (laneMode & 3) {
                case 1 -> {
                    // Centre mode 1 draws sprite 51 with a flickering sprite 52 over it. A random
                    // factor, 101 to 180 out of 256 if nextByte gives 0 to 255, scales alpha on
                    // each render; e.g. byte 128 gives 141, so with alpha 255 the fade is 140.
                    int fade = ((LcgRandom.nextByte() * 80 >> 8) + 101) * alpha >> 8;
                    SpriteRenderer.drawSprite(51, lank, lanet, false, 0, alpha, cos >> 1);
                    SpriteRenderer.drawSprite(52, lank, lanet, false, 0, fade, cos >> 1);
                }
                default -> {
                   }
            }

            int lanes = slotFlags[n];
            for (int lane = 0; lane < 3; lane++) {
                int shiftedFlags = lanes >> (14 + lane * 6);
                int pattern = shiftedFlags & 0x3F;
                int lx2 = viewport.projectX(GameConfig.laneOffsets[lane], scale);
                int ly = viewport.projectY(GameConfig.maxHeight, scale);
                int cx = viewport.projectX(GameConfig.laneOffsets[1], scale);
                int kickx = (int)((long)scale * 32768L >> 16);
                // This lane's counter from update; patterns 5, 6, 8, 9, 12 and 14 to 20 read it.
                int li = slotCounters[n * 3 + lane];
                switch (pattern) {
                    case 1 -> {
                        // The window wraps every 2048 units of elapsed, and phase runs 0 to 31.
                        // Values of 4 or more show frame 0, so frames 1 to 3 flash at 64, 128 and
                        // 192 units and frame 0 holds for the rest. Each slot step of 1 << 14
                        // shifts the phase by 8.
                        int phase = (((n << 14) + (lane << 9) + elapsed * 32) & 0xFFFF) * 32 >> 16;
                        if (phase >= 4) phase = 0;
                        SpriteRenderer.drawSprite(phase + 3, lx2, ly, false, 0, alpha, kickx);
                    }
                    case 4 -> SpriteRenderer.drawSprite(36, lx2, ly, false, 0, alpha, kickx);
                    case 2 -> {
                        int phase = (((n << 14) + (lane << 9) + elapsed * 32) & 0xFFFF) * 32 >> 16;
                        if (phase >= 4) phase = 0;
                        int wy = viewport.projectY(GameConfig.minHeight - 524288, scale);
                        SpriteRenderer.drawSprite(phase + 11, lx2, wy, false, 0, alpha, kickx);
                        SpriteRenderer.drawSprite(45, lx2, ly, false, 0, alpha, kickx);
                    }
                    case 3 -> {
                        // Alternates sprites 15 and 16, each for half of a cycle of about 328
                        // units of elapsed (65536 / 200).
                        int phase = (((n << 14) + (lane << 9) + elapsed * 200) & 0xFFFF) * 2 >> 16;
                        SpriteRenderer.drawSprite(phase + 15, lx2, ly, false, 0, alpha, kickx);
                    }
                    // Sprite 35's height comes from GameConfig.getDigitsFor with the counter,
                    // which update pins at getDigits().
                    case 6 -> {
                        SpriteRenderer.drawSprite(35, lx2,
                                viewport.projectY(GameConfig.getDigitsFor(GameConfig.minHeight, li), scale),
                                false, 0, alpha, kickx);
                        SpriteRenderer.drawSprite(45, lx2, ly, false, 0, alpha, kickx);
                    }
                    case 7 -> SpriteRenderer.drawSprite(20, cx, ly, false, 0, alpha, kickx);
                    case 8 -> {
                        // Sprite 18 or 19 moves in from -worldLimit by 20000 per counter unit and
                        // swaps with bit 6 of the counter, every 64 units. Pattern 9 below mirrors
                        // this from +worldLimit and swaps with bit 5.
                        int ax = viewport.projectX(-GameConfig.worldLimit + li * 20000, scale);
                        SpriteRenderer.drawSprite(17, cx, ly, false, 0, alpha, kickx);
                        SpriteRenderer.drawSprite(((li >> 6) & 1) + 18, ax, ly, false, 0, alpha, kickx);
                    }
                    case 9 -> {
                        int bx = viewport.projectX(GameConfig.worldLimit - li * 20000, scale);
                        SpriteRenderer.drawSprite(17, cx, ly, false, 0, alpha, kickx);
                        SpriteRenderer.drawSprite(((li >> 5) & 1) + 18, bx, ly, false, 0, alpha, kickx);
                    }
                    case 10 -> {
                        int phase = (((n << 14) + (lane << 9) + elapsed * 32) & 0xFFFF) * 32 >> 16;
                        if (phase >= 4) phase = 0;
                        SpriteRenderer.drawSprite(phase + 38, lx2, ly, false, 0, alpha, kickx);
                    }
                    case 11 -> SpriteRenderer.drawSprite(37, lx2, ly, false, 0, alpha, kickx);
                    case 12 -> {
                        int baseY = GameConfig.minHeight - 524288;
                        int bcap = viewport.projectY(baseY, scale);
                        // The offset grows by 2000 per counter unit and caps at 2272864, which is
                        // reached at li 1137 (1136 gives 2272000). The cosine term adds a small
                        // bob, and its index stays within 0 to 359 while n and elapsed are
                        // non-negative.
                        int li2 = li * 2000;
                        if (li2 > 2272864) {
                            li2 = 2272864;
                        }
                        int by = viewport.projectY(
                                baseY + 3 * TrigTables.cos(((n << 6) + (elapsed >> 2)) % 360) + li2,
                                scale);
                        SpriteRenderer.drawSprite(43, lx2, bcap, true, 0, alpha, kickx);
                        SpriteRenderer.drawSprite(42, lx2, by, true, 0, alpha, kickx);
                        SpriteRenderer.drawSprite(45, lx2, ly, false, 0, alpha, kickx);
                    }
                    case 13 -> {
                        int phase = (((n << 14) + (lane << 9) + elapsed * 32) & 0xFFFF) * 32 >> 16;
                        if (phase >= 4) phase = 0;
                        SpriteRenderer.drawSprite(phase + 7, lx2, ly, false, 0, alpha, kickx);
                    }
                    case 19 -> {
                        // Frames 0, 1 and 2 play once, while li is below 263 (263 * 750 >> 16 =
                        // 3). After that the phase loops 5, 4, 5, 6 as the counter rises; e.g.
                        // phase 3 gives (3 - 4) & 3 = 3, which folds to 1, plus 4 is 5, and phase
                        // 6 gives 2 + 4 = 6.
                        int phase = li * 150 * 5 >> 16;
                        if (phase >= 3) {
                            phase = (phase - 4) & 3;
                            if (phase > 2) phase = 4 - phase;
                            phase += 4;
                        }
                        SpriteRenderer.drawSprite(phase + 28, lx2, ly, false, 0, alpha, kickx);
                    }
                    // Uses the same phase rule as pattern 19 but with frames from 21; patterns 15
                    // to 18 draw one extra sprite first.
                    case 5, 15, 16, 17, 18 -> {
                        int phase = li * 150 * 5 >> 16;
                        if (phase >= 3) {
                            phase = (phase - 4) & 3;
                            if (phase > 2) phase = 4 - phase;
                            phase += 4;
                        }
                        if (pattern == 15) SpriteRenderer.drawSprite(46, lx2, ly, false, 0, alpha, kickx);
                        // The offset is a quarter of sprite 47's width at draw scale kickx; it is
                        // added for pattern 16 and subtracted for pattern 17.
                        if (pattern == 16) SpriteRenderer.drawSprite(47, lx2 + (SpriteRenderer.getSpriteWidth(47) * kickx >> 18), ly, false, 0, alpha, kickx);
                        if (pattern == 17) SpriteRenderer.drawSprite(47, lx2 - (SpriteRenderer.getSpriteWidth(47) * kickx >> 18), ly, false, 0, alpha, kickx);
                        if (pattern == 18) SpriteRenderer.drawSprite(48, cx, ly, false, 0, alpha, kickx);
                        SpriteRenderer.drawSprite(phase + 21, lx2, ly, false, 0, alpha, kickx);
                    }
                    // Opacity ramps with the counter as li * 160 out of 65536, capped at full.
                    // E.g. li 200 gives 32000, so with alpha 255 the drawn alpha is 124; update's
                    // cap of 409 gives 254.
                    case 14, 20 -> {
                        int li2 = li * 160;
                        if (li2 >= 65536) li2 = 65536;
                        SpriteRenderer.drawSprite(44, lx2, ly, false, 0, li2 * alpha >> 16, kickx);
                    }
                    default -> {
                       }
                }
            }
            // Particles draw last, over this slot's sprites and under the sprites of nearer
            // positions.
            emitters[n].drawAt(viewport, scale, alpha);
        }
    }

    /**
     * Resolves the three lane patterns at position 2 against the host's lane and whether it is
     * grounded. Each case may call GameLogic.handleEvent, Score.unlock or Joypad.readButton and
     * may spawn particles into that slot's pool. Only cases 1, 2, 3, 10 and 13 can mark a lane
     * handled, and only a handled lane is cleared and passed to handleAction.
     */
    public final void triggerEvents(GameLogic logic) {
        // The same ring index that render uses for position 2.
        int n = nextSlot + 2;
        if (n >= slotCount) {
            n -= slotCount;
        }

        for (int lane = 0; lane < 3; lane++) {
            int shift = 14 + lane * 6;
            int pattern = slotFlags[n] >> shift & 0x3F;
            // Read again for each lane, so any change made by an earlier lane's calls is seen by
            // later lanes.
            boolean playerHere = host.getCurrentLane() == lane;
            boolean airborne = !host.isGrounded();
            boolean handled = false;

            // Patterns with no arm, 0 among them, do nothing.
            switch (pattern) {
                case 1 -> {
                    if (playerHere && !airborne) {
                        logic.handleEvent(pattern);
                        int lx = GameConfig.laneOffsets[lane];
                        int by = GameConfig.maxHeight - 1703936;
                        for (int i = 0; i < 8; i++) {
                            emitters[n].spawn(6, 1000,
                                    LcgRandom.nextShort() - 32768 + lx,
                                    by,
                                    (LcgRandom.nextShort() - 32768) * 40 >> 8,
                                    -LcgRandom.nextShort() * 90 >> 8,
                                    65536, -80, 65536, 80,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 9);
                        }
                        handled = true;
                    }
                }
                case 2 -> {
                    if (playerHere && airborne) {
                        logic.handleEvent(pattern);
                        // Pattern 2 resets the slot's pool before spawning, which drops all
                        // earlier particles of the slot, including those of its other lanes.
                        emitters[n].reset();
                        int lx = GameConfig.laneOffsets[lane];
                        int by = GameConfig.minHeight + 5505024;
                        for (int i = 0; i < 10; i++) {
                            emitters[n].spawn(
                                    (LcgRandom.nextByte() * 3 >> 8) + 8, 1000,
                                    LcgRandom.nextShort()
                                            - 32768 + lx,
                                    by,
                                    (LcgRandom.nextShort() - 32768)
                                            * 60 >> 8,
                                    (LcgRandom.nextShort() - 32768)
                                            * 60 >> 8,
                                    65536, -104, 65536, 80,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 8);
                        }
                        for (int i = 0; i < 10; i++) {
                            emitters[n].spawn(6, 1000,
                                    LcgRandom.nextShort() - 32768 + lx,
                                    by,
                                    (LcgRandom.nextShort() - 32768) * 90 >> 8,
                                    -LcgRandom.nextShort() * 90 >> 8,
                                    65536, -80, 65536, 80,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 9);
                        }
                        handled = true;
                    }
                }
                case 3 -> {
                    // Pattern 3 acts whatever the host's lane: it spawns 12 particles and marks
                    // the lane handled on every path, and only the Score or GameLogic call depends
                    // on the host.
                    Joypad.readButton(20);
                    int lx = GameConfig.laneOffsets[lane];
                    int by = GameConfig.maxHeight;
                    for (int i = 0; i < 8; i++) {
                        emitters[n].spawn((LcgRandom.nextByte() & 3) + 2, 2000,
                                LcgRandom.nextShort()
                                        - 32768 + lx,
                                by,
                                (LcgRandom.nextShort() - 32768)
                                        * 130 >> 8,
                                -LcgRandom.nextShort() * 160 >> 8,
                                65536, -16, 65536, 0,
                                LcgRandom.nextShort(),
                                LcgRandom.nextShort() - 32768 >> 7);
                    }
                    for (int i = 0; i < 4; i++) {
                        emitters[n].spawn(1, 2000,
                                LcgRandom.nextShort() - 32768 + lx,
                                by - (LcgRandom.nextShort() - 32768),
                                (LcgRandom.nextShort() - 32768)
                                        * 30 >> 8,
                                -LcgRandom.nextShort() * 10 >> 8,
                                65536, -96, 65536, 32,
                                LcgRandom.nextShort(),
                                LcgRandom.nextShort() - 32768 >> 7);
                    }
                    // In this lane, airborne unlocks 1 and grounded sends the event; in any other
                    // lane it unlocks 2.
                    if (playerHere) {
                        if (airborne) {
                            Score.unlock(1);
                            handled = true;
                        } else {
                            logic.handleEvent(pattern);
                            handled = true;
                        }
                    } else {
                        Score.unlock(2);
                        handled = true;
                    }
                }
                case 4 -> {
                    if (playerHere) {
                        logic.handleEvent(pattern);
                    } else {
                        Score.unlock(4);
                    }
                }
                case 5, 15, 16, 17, 18, 19 -> {
                    if (playerHere) {
                        logic.handleEvent(pattern);
                    } else {
                        Score.unlock(5);
                    }
                }
                case 6 -> {
                    if (playerHere) {
                        logic.handleEvent(pattern);
                    } else {
                        Score.unlock(6);
                    }
                }
                // Pattern 7 checks only ground state, not lane: airborne unlocks 3, and grounded
                // calls handleEvent.
                case 7 -> {
                    if (airborne) {
                        Score.unlock(3);
                    } else {
                        logic.handleEvent(pattern);
                    }
                }
                // Pattern 8 sends the event when the host is in lane 1 or 2 and unlocks 13
                // otherwise; pattern 9 does the same for lanes 0 and 1.
                case 8 -> {
                    if (host.getCurrentLane() != 2 && host.getCurrentLane() != 1) {
                        Score.unlock(13);
                    } else {
                        logic.handleEvent(pattern);
                    }
                }
                case 9 -> {
                    if (host.getCurrentLane() != 0 && host.getCurrentLane() != 1) {
                        Score.unlock(13);
                    } else {
                        logic.handleEvent(pattern);
                    }
                }
                case 10 -> {
                    if (playerHere && !airborne) {
                        logic.handleEvent(pattern);
                        int lx = GameConfig.laneOffsets[lane];
                        int by = GameConfig.maxHeight - 1703936;
                        for (int i = 0; i < 3; i++) {
                            emitters[n].spawn(7, 1000,
                                    lx, by, 0, 0, 32768, -48, 98304, 160,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 10);
                        }
                        for (int i = 0; i < 16; i++) {
                            emitters[n].spawn(22, 2500,
                                    LcgRandom.nextShort() - 32768 + lx,
                                    by,
                                    (LcgRandom.nextShort() - 32768) * 150 >> 8,
                                    -LcgRandom.nextShort() * 150 >> 8,
                                    65536, -32, 65536, 80,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 8);
                        }
                        handled = true;
                    }
                }
                // Acts only when the host is in this lane. Grounded calls handleEvent with 7, not
                // 11, and the lane is never marked handled.
                case 11 -> {
                    if (playerHere) {
                        if (airborne) {
                            Score.unlock(3);
                        } else {
                            logic.handleEvent(7);
                        }
                    }
                }
                case 12 -> {
                    if (playerHere) {
                        logic.handleEvent(pattern);
                    } else {
                        Score.unlock(14);
                    }
                }
                case 13 -> {
                    if (playerHere && !airborne) {
                        logic.handleEvent(pattern);
                        int lx = GameConfig.laneOffsets[lane];
                        int by = GameConfig.maxHeight - 1703936;
                        for (int i = 0; i < 3; i++) {
                            emitters[n].spawn(7, 1000,
                                    lx, by, 0, 0, 32768, -48, 65536, 32,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 10);
                        }
                        for (int i = 0; i < 8; i++) {
                            emitters[n].spawn(22, 2500,
                                    LcgRandom.nextShort() - 32768 + lx,
                                    by,
                                    (LcgRandom.nextShort() - 32768) * 80 >> 8,
                                    -LcgRandom.nextShort() * 90 >> 8,
                                    65536, -32, 65536, 80,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 8);
                        }
                        for (int i = 0; i < 10; i++) {
                            emitters[n].spawn(
                                    (LcgRandom.nextByte() * 3 >> 8) + 8, 1500,
                                    LcgRandom.nextShort()
                                            - 32768 + lx,
                                    by,
                                    (LcgRandom.nextShort() - 32768)
                                            * 60 >> 8,
                                    (LcgRandom.nextShort() - 32768)
                                            * 60 >> 8,
                                    65536, -80, 65536, 80,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 8);
                        }
                        for (int i = 0; i < 32; i++) {
                            emitters[n].spawn(
                                    (LcgRandom.nextByte() & 3) + 11, 2000,
                                    LcgRandom.nextShort()
                                            - 32768 + lx,
                                    by,
                                    (LcgRandom.nextShort() - 32768)
                                            * 50 >> 8,
                                    (LcgRandom.nextShort() - 32768)
                                            * 50 >> 8,
                                    65536, -40, 65536, 48,
                                    LcgRandom.nextShort(),
                                    LcgRandom.nextShort() - 32768 >> 7);
                        }
                        handled = true;
                    }
                }
                case 14, 20 -> {
                    if (playerHere) {
                        logic.handleEvent(pattern);
                    } else {
                        Score.unlock(16);
                    }
                }
            }

            if (handled) {
                // The mask for lane 2 reaches bit 31 and is negative, which still clears the right
                // six bits. Once the pattern is 0, render, update and later triggerEvents calls
                // all treat the lane as empty.
                slotFlags[n] &= ~(63 << shift);
                logic.handleAction(pattern);
            }
        }
    }
}
