/*
 * Runs a ring of twelve depth rows that scroll toward the viewer; each row packs a floor type,
 * random decoration bits and three six-bit lane object types, and has three lane timers and its
 * own particle emitter. addSlot writes over the nearest row at head and moves head on, so the new
 * row becomes the farthest. advance ticks the clocks and lane timers and spawns ambient particles
 * as rows come within reach. render draws the rows from far to near and draws the owner actor at
 * row 2. triggerEvents resolves row 2's lane objects against the owner's lane and active state,
 * raising events, recording scores and clearing consumed objects.
 */
package app.effects.particles;

import app.graphics.FontTable;
import app.sound3.Scores;
import app.sound3.SfxPlayer;
import app.tables.Random;
import app.tables.TrigTable;

/**
 * All row state lives in parallel arrays indexed by slot: slotData[slot],
 * slotCounters[slot*3+lane] and slotEmitters[slot]; a row's position comes from its distance from
 * head, not from its index.
 */
public final class ParticleSystem {

    private int slotCount;
    /**
     * Bits 4..13 hold the ten random variant bits: render reads bits 4..7 as the right side
     * decoration, 8..11 as the left one and 12..13 as the overhead pair. Lane n's type starts at
     * bit 14+6n, so lane 2 takes the top bits including the sign bit and must be masked with 63
     * after the arithmetic shift.
     */
    private int[] slotData;       // packed: type(4) | variant bits(10) | lanes(3×6)
    /**
     * Indexed slot*3+lane; addSlot zeroes a row's three entries and advance adds dt while the row
     * is in reach, with type 6 clamped at Settings.fillTime() and types 14 and 20 pinned at 409.
     */
    private int[] slotCounters;   // per-lane elapsed times
    private Emitter[] slotEmitters;
    /**
     * Slot of row 0, the nearest row; the slot addSlot wrote last is head-1, the farthest row.
     */
    private int head;
    private Actor owner;
    /**
     * Stays true until the first advance, which then takes the current offset as lastOffset so the
     * first offsetDelta is zero rather than a jump from 0.
     */
    private boolean initialized;
    /**
     * Change in the fractional scroll offset since the previous advance: negative while the
     * fraction grows, and a jump of nearly +65536 when it wraps.
     */
    private int offsetDelta;
    private int time;
    /**
     * True only for the advance calls in which pulseClock ran out; the clock is refilled by adding
     * 400, not reset, so leftover time carries over, and with dt=16 it fires every 25th call once
     * steady.
     */
    private boolean pulseOn;
    private int pulseClock;
    /**
     * Same scheme as the pulse with a period of 80, which with dt=16 fires every fifth call.
     */
    private boolean flickerOn;
    private int flickerClock;
    private int lastOffset;

    // spawn tuning for lane types 14 and 20
    private static int spreadX = 21;
    private static int spreadY = 120;
    private static int speedBase = 50000;
    private static int speedJitter = 16;
    private static int gravity = -260;
    private static int spinScale = 2;
    private static int spinSpread = 64;

    /**
     * Tuning for the type 14 and 20 spawns made before the lane timer crosses its threshold; the
     * tail values replace the sway and scale ones for spawns while the row is out of reach. These
     * fields are static and not final, so a change affects every ParticleSystem.
     */
    private static int riseHeight = 70;
    private static int swayX = 50;
    private static int swayY = 120;
    private static int scaleBase = 49152;
    private static int scaleJitter = 64;
    private static int drift = -48;
    private static int sizeBase = 65536;
    private static int sizeJitter = 64;
    private static int fadeRate = 97;
    private static int spinRate = 100;
    private static int tailSwayX = 5;
    private static int tailSwayY = 5;
    private static int tailSizeBase = 16384;
    private static int tailSizeJitter = 64;
    private static int tailDrift = -16;

    /**
     * Builds twelve rows, each with a new Emitter(64) and zeroed data and counters. head starts at
     * 0, and initialized makes the first advance use its own scroll offset as the baseline.
     */
    public ParticleSystem(Actor owner) {
        slotCount = 12;
        this.owner = owner;

        slotData = new int[slotCount];
        slotCounters = new int[slotCount * 3];
        slotEmitters = new Emitter[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slotEmitters[i] = new Emitter(64);
        }
        head = 0;
        initialized = true;
    }

    /**
     * Spawns one particle into each row's emitter, offset by -16<<16 from Settings.horizonY, with
     * a random x spread of (word-32768)*148, an x velocity of (word-32768)>>4 and a negative y
     * velocity.
     */
    public final void seedParticles() {
        int baseY = Settings.horizonY - 1048576;

        for (int i = 0; i < slotCount; i++) {
            // The result is thrown away; this call only moves the random sequence on before the
            // spawn draws its values.
            Random.nextSmall();
            // Java evaluates the arguments from left to right, so reordering them changes which
            // random value each parameter receives.
            slotEmitters[i].spawn(
                (Random.nextSmall() & 3) + 2, 4000, (Random.nextWord() - 32768) * 74 << 1, baseY,
                Random.nextWord() - 32768 >> 4, -Random.nextWord(), 65536, -16, 65536, 0, Random.nextWord(), Random.nextWord() - 32768 >> 8
            );
        }
    }

    /**
     * typeBits gives the floor type in bits 0..3 and the lane types from bit 14 up. Any bits it
     * sets in 4..13 are ORed into the variant. Each call moves every other row one step closer,
     * and the written row becomes row 11.
     */
    public final void addSlot(int typeBits) {
        // Masked to bits 0..9 before the shift by 4 places them in bits 4..13.
        int variant = Random.nextWord() & 1023;
        boolean hasFill = false;

        // A single type 6 lane in any of the three lanes is enough.
        for (int lane = 0; lane < 3; lane++) {
            if ((typeBits >> lane * 6 + 14 & 63) == 6) {
                hasFill = true;
                break;
            }
        }

        // & -4 clears bits 0 and 1 and | 1 sets bit 0, so when bits 2..3 are clear, render draws
        // floor glyph 2 for a row that holds a type 6 lane.
        if (hasFill) {
            typeBits = typeBits & -4 | 1;
        }

        // When either low floor bit is set, variant bit 8 is cleared (& -257). After the shift
        // that is packed bit 12, so render's overhead case, which needs bits 12..13 equal to 01,
        // never appears on such rows.
        int packedVariant = (typeBits & 3) != 0 ? variant & -257 : variant;
        slotData[head] = packedVariant << 4 | typeBits;

        // Zeroed so the new row's timed lanes start their animations and thresholds over.
        for (int lane = 0; lane < 3; lane++) {
            slotCounters[head * 3 + lane] = 0;
        }

        // The emitter object is reused rather than replaced; reset() is called on it before the
        // slot comes back as the farthest row.
        slotEmitters[head].reset();
        // Wraps at slotCount, so 11 goes to 0.
        head++;
        if (head >= slotCount) {
            head = 0;
        }
    }

    /**
     * Adds dt to time and the two clocks and passes dt to each emitter. Then it walks the rows
     * from nearest (head) to farthest, adding dt to the lane timers and spawning particles by lane
     * type. For each type, ctx.count() times a Settings rate sets the reach limit that a row's
     * position must be at or below.
     */
    public final void advance(int dt, Context2 ctx) {
        time += dt;
        pulseClock -= dt;
        if (pulseClock <= 0) {
            pulseClock += 400;
            pulseOn = true;
        } else {
            pulseOn = false;
        }

        flickerClock -= dt;
        if (flickerClock <= 0) {
            flickerClock += 80;
            flickerOn = true;
        } else {
            flickerOn = false;
        }

        for (int i = 0; i < slotCount; i++) {
            slotEmitters[i].clear(dt);
        }

        // Only the fractional part of the scroll position is used, so offset lies in (-196608,
        // -131072]: a fraction of 0 gives -131072 and 32768 gives -163840.
        int offset = 65536 - (ctx.getScroll().position() & 65535) - 196608;
        if (initialized) {
            initialized = false;
            lastOffset = offset;
        }

        // rowPos - offsetDelta below equals lastOffset + row<<16, the same row's position on the
        // previous call.
        offsetDelta = offset - lastOffset;
        int slot = head;

        for (int row = 0; row < slotCount; row++) {
            // slot starts at head and only increases, so one subtraction keeps it in range.
            if (slot >= slotCount) {
                slot -= slotCount;
            }
            int packed = slotData[slot];
            // Rows lie one unit (65536) apart; with offset -131072, row 0 sits at -131072 and row
            // 11 at 589824.
            int rowPos = offset + (row << 16);

            for (int lane = 0; lane < 3; lane++) {
                int type = packed >> lane * 6 + 14 & 63 & 63;
                int counter = slot * 3 + lane;

                switch (type) {
                    // Spawns one particle per pulse whatever the row's distance, offset 76<<16
                    // from Settings.horizonY with x and y jitter of 24 times a word offset.
                    case 2:
                        if (pulseOn) {
                            int x = Settings.laneX[lane];
                            int y = Settings.horizonY + 4980736;
                            int kind = Random.nextSmall() * 3 >> 8;
                            slotEmitters[slot].spawn(
                                kind + 8, 4000, x + (Random.nextWord() - 16384) * 24, y + (Random.nextWord() - 49152) * 24,
                                0, 0, 65536, -16, 65536, 0, Random.nextWord(), Random.nextWord() - 32768 >> 8
                            );
                        }
                        break;
                    // These types only time their animation: the counter runs once the row is
                    // within ctx.count() * Settings.rateB(), and render turns it into a frame.
                    case 5:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        if (rowPos <= ctx.count() * Settings.rateB()) {
                            slotCounters[counter] += dt;
                        }
                        break;
                    // In reach, the counter fills up to Settings.fillTime(). The call that reaches
                    // it clamps it, calls ctx.collect(), plays sound 26 and bursts 32 particles at
                    // ground level. The < fillTime guard keeps later calls from collecting again.
                    // Rows still out of reach emit one particle per pulse, offset -42<<16 from
                    // horizonY.
                    case 6:
                        if (rowPos <= ctx.count() * Settings.fillTime()) {
                            if (slotCounters[counter] < Settings.fillTime()) {
                                slotCounters[counter] += dt;
                                if (slotCounters[counter] >= Settings.fillTime()) {
                                    slotCounters[counter] = Settings.fillTime();
                                    ctx.collect();

                                    SfxPlayer.lookupSound(26);
                                    int x = Settings.laneX[lane];
                                    int y = Settings.groundY;

                                    for (int i = 0; i < 32; i++) {
                                        slotEmitters[slot].spawn(
                                            (Random.nextSmall() & 3) + 2, 4000, Random.nextWord() - 32768 + x, y,
                                            (Random.nextWord() - 32768) * 40 >> 8, -Random.nextWord() * 100 >> 8, 65536, -16, 65536, 0,
                                            Random.nextWord(), Random.nextWord() - 32768 >> 7
                                        );
                                    }
                                }
                            }
                        } else if (pulseOn) {
                            slotEmitters[slot].spawn(
                                (Random.nextSmall() & 3) + 2, 4000,
                                Settings.laneX[lane] + ((Random.nextWord() - 32768) * 74 >> 2), Settings.horizonY - 2752512,
                                (Random.nextWord() - 32768) * 40 >> 8, 0, 65536, -16, 65536, 0, Random.nextWord(), Random.nextWord() - 32768 >> 7
                            );
                        }
                        break;
                    // Sound 24 plays only on the call where the row crosses the limit, that is,
                    // when it was beyond the limit on the previous call and is within it now.
                    case 8:
                    case 9: {
                        int limit = ctx.count() * Settings.rateA();
                        if (rowPos <= limit) {
                            slotCounters[counter] += dt;
                            if (rowPos - offsetDelta > limit) {
                                SfxPlayer.lookupSound(24);
                            }
                        }
                        break;
                    }
                    case 12:
                        if (rowPos <= ctx.count() * Settings.rateC()) {
                            slotCounters[counter] += dt;
                        }
                        break;
                    // The counter rises until counter*160 exceeds 65536, past 409.6, which with
                    // dt=16 happens on the 26th call. It is then pinned at 409, so each later call
                    // in reach crosses again and, on flicker calls, spawns a pair of kind 20 or 21
                    // particles. Before the crossing, flicker calls spawn two rising particles;
                    // rows out of reach emit tail particles instead.
                    case 14:
                    case 20:
                        if (rowPos <= ctx.count() * Settings.rateD()) {
                            slotCounters[counter] += dt;
                            if (slotCounters[counter] * 160 > 65536) {
                                slotCounters[counter] = 409;
                                if (flickerOn) {
                                    // offsetX starts at -spreadX units and gains 2*spreadX
                                    // (spreadX << 17) after the first spawn, so the pair lands at
                                    // -21 and +21 units from the lane.
                                    int offsetX = -(spreadX << 16);
                                    int liftY = spreadY << 16;

                                    for (int i = 0; i < 2; i++) {
                                        int kind = (Random.nextSmall() & 1) + 20;
                                        int x = Settings.laneX[lane] + offsetX;
                                        int y = Settings.groundY - liftY;
                                        int speed = speedBase + Random.nextSmall() * speedJitter;
                                        int fall = gravity;
                                        int spin = spinScale * Random.nextSmall();
                                        int spread = spinSpread;
                                        slotEmitters[slot].spawn(kind, 2000, x, y, 0, 0, speed, fall, 65536, spin,
                                            Random.nextWord(), (Random.nextWord() - 32768) * spread >> 16);
                                        offsetX = (spreadX << 17) + offsetX;
                                    }
                                }
                            } else if (flickerOn) {
                                for (int i = 0; i < 2; i++) {
                                    int dx = (Random.nextWord() - 32768) * swayX;
                                    int dy = (Random.nextWord() - 32768) * swayY;
                                    int kind = (Random.nextSmall() * 3 >> 8) + 17;
                                    int x = Settings.laneX[lane] + dx;
                                    int y = Settings.groundY - (riseHeight << 16) + dy;
                                    int scale = scaleBase + Random.nextSmall() * scaleJitter;
                                    int scaleDrift = drift;
                                    int size = sizeBase + Random.nextSmall() * sizeJitter;
                                    int fade = Random.nextSmall() * fadeRate >> 8;
                                    int angle = Random.nextWord();
                                    int spin = (Random.nextWord() - 32768) * spinRate >> 16;
                                    slotEmitters[slot].spawn(kind, 2000, x, y, 0, 0, scale, scaleDrift, size, fade, angle, spin);
                                }
                            }
                        } else if (flickerOn) {
                            // Type 20 spawns one tail particle in its own lane. Type 14 spawns one
                            // in each of the three lanes through laneX[i], so every type 14 lane
                            // of the row adds three.
                            if (type == 20) {
                                int dx = (Random.nextWord() - 32768) * tailSwayX;
                                int dy = (Random.nextWord() - 32768) * tailSwayY;
                                int kind = (Random.nextSmall() * 3 >> 8) + 17;
                                int x = Settings.laneX[lane] + dx;
                                int y = Settings.groundY - (riseHeight << 16) + dy;
                                int scale = tailSizeBase + Random.nextSmall() * tailSizeJitter;
                                int scaleDrift = tailDrift;
                                int size = sizeBase + Random.nextSmall() * sizeJitter;
                                int fade = Random.nextSmall() * fadeRate >> 8;
                                int angle = Random.nextWord();
                                int spin = (Random.nextWord() - 32768) * spinRate >> 16;
                                slotEmitters[slot].spawn(kind, 2000, x, y, 0, 0, scale, scaleDrift, size, fade, angle, spin);
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    int dx = (Random.nextWord() - 32768) * tailSwayX;
                                    int dy = (Random.nextWord() - 32768) * tailSwayY;
                                    int kind = (Random.nextSmall() * 3 >> 8) + 17;
                                    int x = Settings.laneX[i] + dx;
                                    int y = Settings.groundY - (riseHeight << 16) + dy;
                                    int scale = tailSizeBase + Random.nextSmall() * tailSizeJitter;
                                    int scaleDrift = tailDrift;
                                    int size = sizeBase + Random.nextSmall() * sizeJitter;
                                    int fade = Random.nextSmall() * fadeRate >> 8;
                                    int angle = Random.nextWord();
                                    int spin = (Random.nextWord() - 32768) * spinRate >> 16;
                                    slotEmitters[slot].spawn(kind, 2000, x, y, 0, 0, scale, scaleDrift, size, fade, angle, spin);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            slot++;
        }

        lastOffset = offset;
    }

    /**
     * Each row's depth is r*65536 - 32768 (row 11: 688128, row 0: -32768), which camera.scaleAt
     * and Settings.depthScale turn into a scale. Rows whose scale is outside (0, 1048576) are
     * skipped. Within a row the drawing order is floor, owner (row 2 only), side and overhead
     * glyphs, lane objects, then particles.
     */
    public final void render(Camera camera) {
        int depth = (slotCount - 1) * 65536 - 32768;
        // head + 11 wraps to head - 1, the row addSlot wrote last, so drawing goes from far to
        // near and nearer rows paint over farther ones.
        int start = head + (slotCount - 1);
        int slot = start >= slotCount ? start - slotCount : start;
        int row = slotCount - 1;
        boolean originPending = true;
        boolean firstRow = true;

        while (row >= 0) {
            // slot only decreases, so one addition keeps it in range.
            if (slot < 0) {
                slot += slotCount;
            }

            // The product is formed in long so it cannot overflow int before the shift.
            int scale = (int) ((long) Settings.depthScale * camera.scaleAt(depth) >> 16);
            if (scale > 0 && scale < 1048576) {
                int alpha;
                // Only the first row that passes the scale check is faded, by the fraction of
                // camera.angle(); a fraction of 32768 gives alpha 127. Every later row is drawn at
                // 255.
                if (firstRow) {
                    alpha = (camera.angle() & 0xffff) * 255 >> 16;
                    firstRow = false;
                } else {
                    alpha = 255;
                }

                // The FontTable origin is set once per render, from the projection of (0, 0) at
                // the first visible row's scale.
                if (originPending) {
                    originPending = false;
                    FontTable.setOrigin(0, camera.projectX(0, scale), camera.projectY(0, scale));
                }

                int packed = slotData[slot];
                int centerX = camera.projectX(0, scale);
                int centerY = camera.projectY(0, scale);

                // Floor type in bits 0..3: 0 draws glyph 1, 1 draws glyph 2, and any other value
                // draws no floor.
                switch (packed & 15) {
                    case 0:
                        FontTable.drawGlyph(1, centerX, centerY, false, 0, alpha, scale);
                        break;
                    case 1:
                        FontTable.drawGlyph(2, centerX, centerY, false, 0, alpha, scale);
                        break;
                    default:
                        break;
                }

                // The owner is drawn on row 2, the row triggerEvents checks, after that row's
                // floor but before its decorations, lane objects and particles, which therefore
                // paint over it. If row 2 fails the scale check, the owner is not drawn.
                if (row == 2) {
                    owner.render(camera);
                }

                packed = slotData[slot];
                // Half the row scale, used by the decorations at ±148<<16 (9699328) from the
                // centre.
                int halfScale = (int) (scale * 32768L >> 16);
                int rightX = camera.projectX(9699328, scale);
                int leftX = camera.projectX(-9699328, scale);
                int middleX = camera.projectX(0, scale);
                int groundY = camera.projectY(Settings.groundY, scale);
                int upperY = camera.projectY(Settings.horizonY - 524288, scale);
                packed >>= 4;

                // Variant bits 0..3 pick the right glyph: 1 draws 49, 2 draws 50 mirrored. The
                // left switch reads bits 4..7 with the mirroring swapped, so the two sides face
                // each other.
                switch (packed & 15) {
                    case 1:
                        FontTable.drawGlyph(49, rightX, groundY, false, 0, alpha, halfScale);
                        break;
                    case 2:
                        FontTable.drawGlyph(50, rightX, groundY, true, 0, alpha, halfScale);
                        break;
                    default:
                        break;
                }

                packed >>= 4;

                switch (packed & 15) {
                    case 1:
                        FontTable.drawGlyph(49, leftX, groundY, true, 0, alpha, halfScale);
                        break;
                    case 2:
                        FontTable.drawGlyph(50, leftX, groundY, false, 0, alpha, halfScale);
                        break;
                    default:
                        break;
                }

                // Bits 12..13 equal to 01 draw glyph 51 with glyph 52 over it at quarter scale.
                // The second glyph's alpha is rescaled by a new random factor on each render, so
                // it flickers.
                switch (packed >> 4 & 3) {
                    case 1: {
                        int glowAlpha = ((Random.nextSmall() * 80 >> 8) + 101) * alpha >> 8;
                        FontTable.drawGlyph(51, middleX, upperY, false, 0, alpha, halfScale >> 1);
                        FontTable.drawGlyph(52, middleX, upperY, false, 0, glowAlpha, halfScale >> 1);
                        break;
                    }
                    default:
                        break;
                }

                // Lane types are read from the unshifted word, since packed has been shifted by 8
                // by now.
                int lanes = slotData[slot];

                for (int lane = 0; lane < 3; lane++) {
                    int type = lanes >> lane * 6 + 14 & 63;
                    int laneX = camera.projectX(Settings.laneX[lane], scale);
                    int laneY = camera.projectY(Settings.groundY, scale);
                    int midLaneX = camera.projectX(Settings.laneX[1], scale);
                    // Same value as halfScale: lane objects are drawn at half the row scale.
                    int glyphScale = (int) (scale * 32768L >> 16);
                    int elapsed = slotCounters[slot * 3 + lane];

                    switch (type) {
                        case 1: {
                            // The slot adds a quarter cycle (1<<14) and the lane adds 512, and
                            // time adds 32 per unit. Scaled to 0..31 and keeping only 0..3, the
                            // four frames play over the first 256 units of each 2048-unit cycle,
                            // 64 units each, and frame 0 holds for the rest.
                            int frame = ((slot << 14) + (lane << 9) + time * 32 & 0xffff) * 32 >> 16;
                            if (frame >= 4) {
                                frame = 0;
                            }
                            FontTable.drawGlyph(frame + 3, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        case 2: {
                            int frame = ((slot << 14) + (lane << 9) + time * 32 & 0xffff) * 32 >> 16;
                            if (frame >= 4) {
                                frame = 0;
                            }
                            FontTable.drawGlyph(frame + 11, laneX, camera.projectY(Settings.horizonY - 524288, scale), false, 0, alpha, glyphScale);
                            FontTable.drawGlyph(45, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        case 3:
                            // Same phase scheme at 200 per time unit scaled to 0..1, alternating
                            // glyphs 15 and 16 about every 164 units.
                            FontTable.drawGlyph((((slot << 14) + (lane << 9) + time * 200 & 0xffff) * 2 >> 16) + 15, laneX, laneY,
                                false, 0, alpha, glyphScale);
                            break;
                        case 4:
                            FontTable.drawGlyph(36, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        case 5:
                        case 15:
                        case 16:
                        case 17:
                        case 18: {
                            // ping-pong through the animation frames once past the intro frames
                            int frame = elapsed * 150 * 5 >> 16;
                            // elapsed*750>>16 steps about every 87 time units. Steps 0..2 are
                            // drawn as they are, then steps 3,4,5,6,7,8 map to 5,4,5,6,5,4, so
                            // offsets 4..6 repeat in that bounce.
                            if (frame >= 3) {
                                frame -= 4;
                                frame &= 3;
                                if (frame > 2) {
                                    frame = 4 - frame;
                                }
                                frame += 4;
                            }

                            if (type == 15) {
                                FontTable.drawGlyph(46, laneX, laneY, false, 0, alpha, glyphScale);
                            }

                            if (type == 16) {
                                // Types 16 and 17 shift glyph 47 right or left by a quarter of its
                                // scaled width, where >> 18 is the scale shift of 16 plus a divide
                                // by 4. Type 18 adds glyph 48 at the middle lane, whichever lane
                                // holds it.
                                FontTable.drawGlyph(47, laneX + (FontTable.width(47) * glyphScale >> 18), laneY, false, 0, alpha, glyphScale);
                            }

                            if (type == 17) {
                                FontTable.drawGlyph(47, laneX - (FontTable.width(47) * glyphScale >> 18), laneY, false, 0, alpha, glyphScale);
                            }

                            if (type == 18) {
                                FontTable.drawGlyph(48, midLaneX, laneY, false, 0, alpha, glyphScale);
                            }

                            FontTable.drawGlyph(frame + 21, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        case 6:
                            // The glyph's height comes from Settings.scaledY of the horizon and
                            // the fill counter, so it moves while advance fills the lane.
                            FontTable.drawGlyph(35, laneX, camera.projectY(Settings.scaledY(Settings.horizonY, elapsed), scale), false, 0, alpha, glyphScale);
                            FontTable.drawGlyph(45, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        case 7:
                            FontTable.drawGlyph(20, midLaneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        case 8: {
                            // Glyph 17 stays at the middle lane while a second glyph slides right
                            // by 20000 per elapsed unit from -Settings.bias, alternating 18 and 19
                            // every 64 units; type 9 slides left from +bias and alternates every
                            // 32.
                            int movingX = camera.projectX(elapsed * 20000 + -Settings.bias, scale);
                            FontTable.drawGlyph(17, midLaneX, laneY, false, 0, alpha, glyphScale);
                            FontTable.drawGlyph((elapsed >> 6 & 1) + 18, movingX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        case 9: {
                            int movingX = camera.projectX(Settings.bias - elapsed * 20000, scale);
                            FontTable.drawGlyph(17, midLaneX, laneY, false, 0, alpha, glyphScale);
                            FontTable.drawGlyph((elapsed >> 5 & 1) + 18, movingX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        case 10: {
                            int frame = ((slot << 14) + (lane << 9) + time * 32 & 0xffff) * 32 >> 16;
                            if (frame >= 4) {
                                frame = 0;
                            }
                            FontTable.drawGlyph(frame + 38, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        case 11:
                            FontTable.drawGlyph(37, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        case 12: {
                            int baseY = Settings.horizonY - 524288;
                            int topY = camera.projectY(baseY, scale);
                            // rise grows by 2000 per elapsed unit and stops at 2272864 after about
                            // 1137 units. The bob adds three times TrigTable.cos, with a phase of
                            // 64 degrees per slot that advances with time/4.
                            int rise = elapsed * 2000;
                            if (rise > 2272864) {
                                rise = 2272864;
                            }

                            int bobY = camera.projectY(baseY + TrigTable.cos(((slot << 6) + (time >> 2)) % 360) * 3 + rise, scale);
                            FontTable.drawGlyph(43, laneX, topY, true, 0, alpha, glyphScale);
                            FontTable.drawGlyph(42, laneX, bobY, true, 0, alpha, glyphScale);
                            FontTable.drawGlyph(45, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        case 13: {
                            int frame = ((slot << 14) + (lane << 9) + time * 32 & 0xffff) * 32 >> 16;
                            if (frame >= 4) {
                                frame = 0;
                            }
                            FontTable.drawGlyph(frame + 7, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        case 14:
                        case 20: {
                            // Fades glyph 44 in, reaching full alpha at 410 units. After that,
                            // advance pins the counter at 409, which gives 65440/65536 of the row
                            // alpha.
                            int fill = elapsed * 160;
                            if (fill >= 65536) {
                                fill = 65536;
                            }

                            FontTable.drawGlyph(44, laneX, laneY, false, 0, fill * alpha >> 16, glyphScale);
                            break;
                        }
                        case 19: {
                            // Same bounce mapping as types 5 and 15..18, drawn from glyph 28
                            // without the extra overlays.
                            int frame = elapsed * 150 * 5 >> 16;
                            if (frame >= 3) {
                                frame -= 4;
                                frame &= 3;
                                if (frame > 2) {
                                    frame = 4 - frame;
                                }
                                frame += 4;
                            }
                            FontTable.drawGlyph(frame + 28, laneX, laneY, false, 0, alpha, glyphScale);
                            break;
                        }
                        default:
                            break;
                    }
                }

                // The row's particles are drawn last, at the row's scale and alpha.
                slotEmitters[slot].draw(camera, scale, alpha);
            }

            row--;
            depth -= 65536;
            slot--;
        }
    }

    /**
     * Checks row 2 (slot head+2), where render draws the owner, lane by lane against owner.lane()
     * and owner.isActive(). Types 1, 2, 10 and 13 are consumed only when their condition holds,
     * and type 3 always is. The other types stay in the row, so a repeated call before the next
     * addSlot sees them again.
     */
    public final void triggerEvents(Context2 ctx) {
        int slot = head + 2;
        if (slot >= slotCount) {
            slot -= slotCount;
        }

        for (int lane = 0; lane < 3; lane++) {
            int shift = lane * 6 + 14;
            int type = slotData[slot] >> shift & 63;
            boolean inLane;
            if (owner.lane() == lane) {
                inLane = true;
            } else {
                inLane = false;
            }
            boolean consumed = false;
            boolean active = owner.isActive();

            switch (type) {
                // Only with the owner in this lane and active: the type is raised, eight kind 6
                // particles spawn offset -26<<16 from groundY, and the object is consumed.
                case 1:
                    if (inLane && active) {
                        ctx.raise(type);
                        int x = Settings.laneX[lane];
                        int y = Settings.groundY - 1703936;

                        for (int i = 0; i < 8; i++) {
                            slotEmitters[slot].spawn(
                                6, 1000, Random.nextWord() - 32768 + x, y, (Random.nextWord() - 32768) * 40 >> 8,
                                -Random.nextWord() * 90 >> 8, 65536, -80, 65536, 80, Random.nextWord(), Random.nextWord() - 32768 >> 9
                            );
                        }

                        consumed = true;
                    }
                    break;
                case 2:
                    // Needs the owner in this lane and not active. The emitter's clear() comes
                    // before the two ten-particle bursts spawned 84<<16 from horizonY.
                    if (inLane && !active) {
                        ctx.raise(type);
                        slotEmitters[slot].clear();
                        int x = Settings.laneX[lane];
                        int y = Settings.horizonY + 5505024;

                        for (int i = 0; i < 10; i++) {
                            int kind = (Random.nextSmall() * 3 >> 8) + 8;
                            int spawnX = Random.nextWord() - 32768 + x;
                            int velocityX = (Random.nextWord() - 32768) * 60 >> 8;
                            int velocityY = (Random.nextWord() - 32768) * 60 >> 8;
                            int fall = -104;
                            int angle = Random.nextWord();
                            int spin = Random.nextWord() - 32768 >> 8;
                            slotEmitters[slot].spawn(kind, 1000, spawnX, y, velocityX, velocityY, 65536, fall, 65536, 80, angle, spin);
                        }

                        for (int i = 0; i < 10; i++) {
                            slotEmitters[slot].spawn(
                                6, 1000, Random.nextWord() - 32768 + x, y, (Random.nextWord() - 32768) * 90 >> 8,
                                -Random.nextWord() * 90 >> 8, 65536, -80, 65536, 80, Random.nextWord(), Random.nextWord() - 32768 >> 9
                            );
                        }

                        consumed = true;
                    }
                    break;
                // Sound and burst happen for every type 3 lane that reaches row 2. The owner in
                // this lane and active raises the type, in the lane but inactive records event 1,
                // and elsewhere records event 2; the object is consumed in all three cases.
                case 3: {
                    SfxPlayer.lookupSound(20);
                    int x = Settings.laneX[lane];
                    int y = Settings.groundY;

                    for (int i = 0; i < 8; i++) {
                        slotEmitters[slot].spawn(
                            (Random.nextSmall() & 3) + 2, 2000, Random.nextWord() - 32768 + x, y,
                            (Random.nextWord() - 32768) * 130 >> 8, -Random.nextWord() * 160 >> 8, 65536, -16, 65536, 0,
                            Random.nextWord(), Random.nextWord() - 32768 >> 7
                        );
                    }

                    for (int i = 0; i < 4; i++) {
                        slotEmitters[slot].spawn(
                            1, 2000, x + (Random.nextWord() - 32768), y - (Random.nextWord() - 32768),
                            (Random.nextWord() - 32768) * 30 >> 8, -Random.nextWord() * 10 >> 8, 65536, -96, 65536, 32,
                            Random.nextWord(), Random.nextWord() - 32768 >> 7
                        );
                    }

                    if (inLane) {
                        if (active) {
                            ctx.raise(type);
                            consumed = true;
                        } else {
                            Scores.recordEvent(1);
                            consumed = true;
                        }
                    } else {
                        Scores.recordEvent(2);
                        consumed = true;
                    }
                    break;
                }
                case 4:
                    if (inLane) {
                        ctx.raise(type);
                    } else {
                        Scores.recordEvent(4);
                    }
                    break;
                case 5:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    if (inLane) {
                        ctx.raise(type);
                    } else {
                        Scores.recordEvent(5);
                    }
                    break;
                case 6:
                    if (inLane) {
                        ctx.raise(type);
                    } else {
                        Scores.recordEvent(6);
                    }
                    break;
                case 7:
                    if (active) {
                        ctx.raise(type);
                    } else {
                        Scores.recordEvent(3);
                    }
                    break;
                case 8:
                    // These two check only the owner's lane, wherever the object sits: type 8
                    // passes for lanes 1 and 2, type 9 for lanes 0 and 1, and a miss records event
                    // 13.
                    if (owner.lane() == 2 || owner.lane() == 1) {
                        ctx.raise(type);
                    } else {
                        Scores.recordEvent(13);
                    }
                    break;
                case 9:
                    if (owner.lane() == 0 || owner.lane() == 1) {
                        ctx.raise(type);
                    } else {
                        Scores.recordEvent(13);
                    }
                    break;
                case 10:
                    if (inLane && active) {
                        ctx.raise(type);
                        int x = Settings.laneX[lane];
                        int y = Settings.groundY - 1703936;

                        for (int i = 0; i < 3; i++) {
                            slotEmitters[slot].spawn(7, 1000, x, y, 0, 0, 32768, -48, 98304, 160, Random.nextWord(), Random.nextWord() - 32768 >> 10);
                        }

                        for (int i = 0; i < 16; i++) {
                            slotEmitters[slot].spawn(
                                22, 2500, x + (Random.nextWord() - 32768), y, (Random.nextWord() - 32768) * 150 >> 8,
                                -Random.nextWord() * 150 >> 8, 65536, -32, 65536, 80, Random.nextWord(), Random.nextWord() - 32768 >> 8
                            );
                        }

                        consumed = true;
                    }
                    break;
                case 11:
                    // Raises 7 rather than 11, and records nothing when the owner is in another
                    // lane.
                    if (inLane) {
                        if (active) {
                            ctx.raise(7);
                        } else {
                            Scores.recordEvent(3);
                        }
                    }
                    break;
                case 12:
                    if (inLane) {
                        ctx.raise(type);
                    } else {
                        Scores.recordEvent(14);
                    }
                    break;
                case 13:
                    // Needs the owner in this lane and active; 3 + 8 + 10 + 32 particles spawn
                    // before the object is consumed.
                    if (inLane && active) {
                        ctx.raise(type);
                        int x = Settings.laneX[lane];
                        int y = Settings.groundY - 1703936;

                        for (int i = 0; i < 3; i++) {
                            slotEmitters[slot].spawn(7, 1000, x, y, 0, 0, 32768, -48, 65536, 32, Random.nextWord(), Random.nextWord() - 32768 >> 10);
                        }

                        for (int i = 0; i < 8; i++) {
                            slotEmitters[slot].spawn(
                                22, 2500, x + (Random.nextWord() - 32768), y, (Random.nextWord() - 32768) * 80 >> 8,
                                -Random.nextWord() * 90 >> 8, 65536, -32, 65536, 80, Random.nextWord(), Random.nextWord() - 32768 >> 8
                            );
                        }

                        for (int i = 0; i < 10; i++) {
                            int kind = (Random.nextSmall() * 3 >> 8) + 8;
                            int spawnX = x + (Random.nextWord() - 32768);
                            int spawnY = y;
                            int velocityX = (Random.nextWord() - 32768) * 60 >> 8;
                            int velocityY = (Random.nextWord() - 32768) * 60 >> 8;
                            int fall = -80;
                            int angle = Random.nextWord();
                            int spin = Random.nextWord() - 32768 >> 8;
                            slotEmitters[slot].spawn(kind, 1500, spawnX, spawnY, velocityX, velocityY, 65536, fall, 65536, 80, angle, spin);
                        }

                        for (int i = 0; i < 32; i++) {
                            int kind = (Random.nextSmall() & 3) + 11;
                            int spawnX = x + (Random.nextWord() - 32768);
                            int spawnY = y;
                            int velocityX = (Random.nextWord() - 32768) * 50 >> 8;
                            int velocityY = (Random.nextWord() - 32768) * 50 >> 8;
                            int fall = -40;
                            int angle = Random.nextWord();
                            int spin = Random.nextWord() - 32768 >> 7;
                            slotEmitters[slot].spawn(kind, 2000, spawnX, spawnY, velocityX, velocityY, 65536, fall, 65536, 48, angle, spin);
                        }

                        consumed = true;
                    }
                    break;
                case 14:
                case 20:
                    if (inLane) {
                        ctx.raise(type);
                    } else {
                        Scores.recordEvent(16);
                    }
                    break;
                default:
                    break;
            }

            // Clearing the lane's six bits sets its type to 0, which every switch in advance,
            // render and triggerEvents ignores.
            if (consumed) {
                slotData[slot] &= ~(63 << shift);
                ctx.complete(type);
            }
        }
    }
}
