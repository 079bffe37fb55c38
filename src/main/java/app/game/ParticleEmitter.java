/*
 * Runs lane effects and particle bursts for a ring of track slots. pushSlot writes packed flags
 * into the slot at nextSlot, resets that slot's three layer counters and particle pool, then
 * advances the ring. update moves the timers and every particle pool forward, then walks the slots
 * from oldest to newest, advancing counters and spawning particles as each slot scrolls into
 * range. render draws the slots from farthest to nearest and calls the host's render partway
 * through. handleEvents resolves the layer events of the slot two places past nextSlot and may
 * clear their bits. All four methods share slotFlags, slotCounters and the pools, and a slot's
 * offset from nextSlot sets its depth.
 */
package app.game;

import app.graphics.texture.TextureManager;
import app.locale.RandomSource;
import app.locale.SineTable;
import app.sound.Achievements;
import app.sound.SfxPlayer;

/**
 * Particle and lane effect emitter.
 *
 * Keeps a ring of slots, each holding packed effect flags, three per-layer
 * counters and a {@link Particle} pool. Slots are recycled in FIFO order via
 * {@link #pushSlot(int)} and updated each frame in {@link #update(int, GameState)}.
 */
public final class ParticleEmitter {

    /**
     * Passed to the Particle constructor for every slot's pool. The constructor allocates each
     * pool once, and pushSlot later clears and reuses it rather than replacing it.
     */
    private static final int PARTICLES_PER_SLOT = 64;

    // Spawn tuning for effect types 14 and 20.

    private static int sparkBaseSpeed = 21;

    /**
     * These tuning values are static and not final, so a change made at run time applies to every
     * ParticleEmitter at once. burstYOffset is shifted left by 16 before use, so 120 moves the
     * spark origin 7864320 below scrollLimit.
     */
    private static int burstYOffset = 120;

    /**
     * Base of the seventh addParticle argument for sparks. The spawn adds nextShort() times
     * sparkSpeedRange (16) to this 50000.
     */
    private static int sparkBaseDrag = 50000;

    private static int sparkSpeedRange = 16;

    /**
     * Passed unchanged as the eighth addParticle argument of every spark.
     */
    private static int sparkDragOffset = -260;

    /**
     * Multiplies a fresh nextShort() to form the tenth addParticle argument of a spark.
     */
    private static int sparkSpreadScale = 2;

    /**
     * Scales a centred random word for the last spark argument: (nextWord() - 32768) * 64 >> 16.
     */
    private static int sparkSpinScale = 64;

    /**
     * Used by the smoke and flame spawns rather than the spark spawn. Shifted left by 16, it
     * lowers their origin to scrollLimit - 4587520.
     */
    private static int sparkHeightOffset = 70;

    /**
     * Multiplies a centred random word to give the horizontal offset of smoke puffs. The vertical
     * offset uses sparkSpreadY (120), so the smoke spread is wider vertically than horizontally.
     */
    private static int sparkSpreadX = 50;

    private static int sparkSpreadY = 120;

    /**
     * Base of the seventh addParticle argument for smoke. Flames use flameBaseX (16384) in the
     * same position, and both add nextShort() times their range of 64.
     */
    private static int smokeBaseX = 49152;

    private static int smokeRandX = 64;

    private static int smokeDriftY = -48;

    /**
     * Shared by the smoke and flame spawns as the base of the ninth argument. Each spawn adds
     * nextShort() times smokeSizeRange.
     */
    private static int smokeBaseSize = 65536;

    private static int smokeSizeRange = 64;

    /**
     * Shared by the smoke and flame spawns. It forms the tenth argument as nextShort() * 97 >> 8.
     */
    private static int smokeSpinRate = 97;

    private static int smokeSpinScale = 100;

    /**
     * flameSpreadX and flameSpreadY (both 5) scale the same centred random words as the smoke
     * spreads. Flame offsets are therefore a tenth of smoke's horizontally and a twenty-fourth
     * vertically.
     */
    private static int flameSpreadX = 5;

    private static int flameSpreadY = 5;

    private static int flameBaseX = 16384;

    private static int flameSizeRange = 64;

    /**
     * Eighth addParticle argument for flames. Smoke passes smokeDriftY (-48) in that position.
     */
    private static int flameDriftY = -16;

    /**
     * Asked for the settled choice and the scroll-done state in handleEvents. Also asked to draw
     * its own scene at slot depth 2 in render.
     */
    private GameFlow host;

    /**
     * The constructor sizes all slot arrays from this value, so it must stay fixed after
     * construction.
     */
    private int slotCount = 12;
    /**
     * Bits 0-3 hold the element type that render draws, bits 4-7 the right decoration, bits 8-11
     * the left decoration and bits 12-13 the centre decoration. Bits 14-19, 20-25 and 26-31 hold
     * the 6-bit effect types of layers 0, 1 and 2.
     */
    private int[] slotFlags;         // packed effect type + angle
    /**
     * pushSlot zeroes these counters, update advances them only while a slot is in range, and
     * render reads them for positions, frames and alpha.
     */
    private int[] slotCounters;      // [slot*3+layer] animation counters
    private Particle[] slotParticles; // one particle pool per slot
    /**
     * Index of the oldest slot, which pushSlot overwrites next. In update and render, a slot's
     * distance from this index gives its depth.
     */
    private int nextSlot;

    // Per-frame timing state
    private int windPhase;
    /**
     * Counts down by deltaTime and is refilled by 400 when it reaches zero. burstTick is true only
     * on the update in which that happens.
     */
    private int burstTimer;
    private boolean burstTick;
    /**
     * Same scheme as the burst timer with a period of 80. flickerTick drives the smoke, flame and
     * spark spawns.
     */
    private int flickerTimer;
    private boolean flickerTick;
    /**
     * How far scrollPos moved since the previous update. It is zero on the first update.
     */
    private int scrollDelta;

    /**
     * scrollPos from the previous update. firstFrame makes the first update seed this value
     * instead of using the starting zero.
     */
    private int prevDepth;
    private boolean firstFrame;

    /**
     * Construct a particle emitter with the given game flow host.
     *
     * @param owner the GameFlow that owns this emitter
     */
    public ParticleEmitter(GameFlow owner) {
        // Kept for the whole life of the emitter. Both render and handleEvents call back into it.
        host = owner;

        // Allocate slot arrays
        slotFlags = new int[slotCount];
        // Three counters per slot, indexed slot * 3 + layer to match the three 6-bit layer fields
        // in slotFlags.
        slotCounters = new int[slotCount * 3];
        slotParticles = new Particle[slotCount];

        // Initialize particle pools
        for (int i = 0; i < slotCount; i++) {
            // Every slot owns its own pool, so clearing one slot in pushSlot or handleEvents
            // leaves the particles of the other slots alone.
            slotParticles[i] = new Particle(PARTICLES_PER_SLOT);
        }

        // Starts the ring at slot 0, and firstFrame stops the first update from treating its
        // starting scroll as a jump from zero.
        nextSlot = 0;
        firstFrame = true;
    }

    /**
     * Seed every particle slot with one initial ambient particle.
     */
    public final void seedParticles() {
        // Starts each seed 1048576 (16 << 16) below scrollMin.
        int startY = GameConstants.scrollMin - 1048576;
        for (int i = 0; i < slotCount; i++) {
            RandomSource.nextShort();  // advance RNG state
            // (nextShort() & 3) + 2 always gives a first argument from 2 to 5.
            int life = (RandomSource.nextShort() & 3) + 2;
            // Multiplication binds tighter than the shift, so this is ((nextWord() - 32768) * 74)
            // << 1. The next line parses as (nextWord() - 32768) >> 4 because subtraction binds
            // tighter than a shift.
            int vx = (RandomSource.nextWord() - 32768) * 74 << 1;
            int vz = RandomSource.nextWord() - 32768 >> 4;
            // Adds to whatever the pool already holds rather than clearing it. Each call therefore
            // adds exactly one particle per slot.
            slotParticles[i].addParticle(life, 4000,
                vx, startY, vz,
                -RandomSource.nextWord(), 65536, -16, 65536, 0,
                RandomSource.nextWord(),
                RandomSource.nextWord() - 32768 >> 8);
        }
    }

    /**
     * Allocate a particle slot with the given effect flags.
     *
     * Randomizes the particle angle. If any 6-bit effect field holds
     * type 6, the low 2 bits are forced to 1.
     *
     * @param flags packed effect flags (type + angle)
     */
    public final void pushSlot(int flags) {
        // Masking with 1023 keeps ten random bits. After the shift by 4 below, they cover stored
        // bits 4-13, the three decoration selectors.
        int particleAngle = RandomSource.nextWord() & 1023;

        // Check for type 6 in any layer
        boolean hasSpell = false;
        for (int layer = 0; layer < 3; layer++) {
            // The three layer fields start at shifts 14, 20 and 26. The first field equal to 6
            // ends the scan.
            int bits = flags >> (layer * 6 + 14) & 63;
            if (bits == 6) {
                hasSpell = true;
                break;
            }
        }

        // Type 6 forces the low 2 bits to 1
        if (hasSpell) {
            // Clears bits 0-1 and sets bit 0. Flags ending in binary 11, for example, become
            // ...01. When bits 2-3 are zero, render then draws element texture 2 for this slot.
            flags = flags & 0xFFFFFFFC | 0x00000000 | 1;
        }

        // Bit 8 of the angle is cleared when the low 2 bits are nonzero
        int angle = (flags & 3) != 0 ? particleAngle & 0xFFFFFEFF : particleAngle;
        // The random bits are ORed with the caller's flags rather than replacing them, so any
        // decoration bits the caller set in 4-13 stay on.
        slotFlags[nextSlot] = angle << 4 | flags;

        // Initialize per-layer animation counters
        for (int layer = 0; layer < 3; layer++) {
            // Zeroing the counters restarts every counter-driven effect for the new content,
            // including case 6, whose spray fires only while its counter is below full.
            slotCounters[nextSlot * 3 + layer] = 0;
        }

        // Clear particle history for this slot
        slotParticles[nextSlot].clear();

        // Advance to next slot (wrap around)
        nextSlot++;
        // After slotCount pushes the ring wraps, and the next push overwrites the oldest slot with
        // its counters and particles.
        if (nextSlot >= slotCount) {
            nextSlot = 0;
        }
    }

    /**
     * Update all particles and slot-based emitters.
     * Called once per frame from the game loop.
     *
     * @param deltaTime elapsed time since the last update
     * @param gameState player/game state for gameplay events
     */
    public final void update(int deltaTime, GameState gameState) {
        // Grows without bound. render derives its looping frame animations and case 12's wobble
        // from this value.
        windPhase = windPhase + deltaTime;

        // Burst timer: ticks once every 400 time units
        burstTimer -= deltaTime;
        // A deficit carries over: with the timer at 30 and a deltaTime of 50 it reaches -20 and
        // refills to 380. On the very first update the timer starts at 0, so it ticks at once.
        if (burstTimer <= 0) {
            burstTimer += 400;
            burstTick = true;
        } else {
            burstTick = false;
        }

        // Flicker timer: ticks once every 80 time units
        flickerTimer -= deltaTime;
        if (flickerTimer <= 0) {
            flickerTimer += 80;
            flickerTick = true;
        } else {
            flickerTick = false;
        }

        // Update all active particles
        for (int i = 0; i < slotCount; i++) {
            // Existing particles advance before this frame's spawns, so newly added particles get
            // their first update on the next call.
            slotParticles[i].update(deltaTime);
        }

        // Compute scroll position and movement delta
        int scroll = 65536
                   - (gameState.getMetrics().getValue() & 65535);
        // scroll lies in 1..65536, so scrollPos lies in -196607..-131072. A low word of 0x4000,
        // for example, gives 49152 - 196608 = -147456.
        int scrollPos = scroll - 196608;

        // Seeding prevDepth here makes scrollDelta zero on the first update, so case 8 and case 9
        // cannot see a crossing that never happened.
        if (firstFrame) {
            firstFrame = false;
            prevDepth = scrollPos;
        }
        scrollDelta = scrollPos - prevDepth;

        // Update slot-based emitters (iterate from oldest to newest)
        int slotIdx = nextSlot;
        // w is the slot's age: w = 0 is the oldest slot (nextSlot) and the nearest one. The wrap
        // check keeps slotIdx inside the ring.
        for (int w = 0; w < slotCount; w++) {
            if (slotIdx >= slotCount) {
                slotIdx -= slotCount;
            }

            // Each newer slot sits 65536 deeper. With scrollPos at -150000, the slot at w = 3 gets
            // -150000 + 196608 = 46608.
            int zPos = scrollPos + (w << 16);
            int flags = slotFlags[slotIdx];

            // Update each of 3 effect layers
            for (int layer = 0; layer < 3; layer++) {
                int effectType = flags >> (layer * 6 + 14) & 0x3F & 0x3F;
                int counterIdx = slotIdx * 3 + layer;

                // Effect types without a case here have no per-frame state; render draws them from
                // windPhase alone or as fixed textures.
                switch (effectType) {
                    case 2: {
                        // Emits a particle whenever the burst timer ticks
                        if (burstTick) {
                            // Spawns one particle per burst tick at this layer's column. Its first
                            // argument is (nextShort() * 3 >> 8) + 8.
                            int emitZ = GameConstants.scrollMin + 4980736;
                            int randLife = RandomSource.nextShort() * 3 >> 8;
                            int life = randLife + 8;
                            int zStart = emitZ;
                            int emitX = GameConstants.columnX[layer];

                            slotParticles[slotIdx].addParticle(life,
                                4000,
                                emitX + (RandomSource.nextWord() - 16384) * 24,
                                zStart + (RandomSource.nextWord() - 49152) * 24,
                                0, 0,
                                65536, -16, 65536, 0,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 8);
                        }
                        break;
                    }
                    case 5: case 15: case 16: case 17: case 18: case 19: {
                        // Counter runs once the slot has scrolled in range
                        if (zPos <= gameState.getSpeed() * GameConstants.getHeaderY()) {
                            slotCounters[counterIdx] += deltaTime;
                        }
                        break;
                    }
                    case 6: {
                        // Builds up until full, then fires a spray
                        if (zPos <= gameState.getSpeed() * GameConstants.getUnitScale()) {
                            // Once the counter is full this test fails, so the restart, the sound
                            // and the 32-particle spray happen only once per pushSlot of this
                            // slot.
                            if (slotCounters[counterIdx] < GameConstants.getUnitScale()) {
                                slotCounters[counterIdx] += deltaTime;

                                if (slotCounters[counterIdx] >= GameConstants.getUnitScale()) {
                                    // The overshoot is clamped first so that render's case 6,
                                    // which reads the counter, sees exactly full.
                                    // gameState.restart and sound 26 follow before the spray.
                                    slotCounters[counterIdx] = GameConstants.getUnitScale();
                                    gameState.restart();
                                    SfxPlayer.findSound(26);

                                    // Spawn 32-particle spray
                                    int burstX = GameConstants.columnX[layer];
                                    int burstZ = GameConstants.scrollLimit;
                                    for (int p = 0; p < 32; p++) {
                                        int life = (RandomSource.nextShort() & 3) + 2;
                                        int delX = RandomSource.nextWord() - 32768;
                                        int origX = burstX + delX;
                                        // Parses as ((nextWord() - 32768) * 40) >> 8. The vertical
                                        // value on the next line is ((-nextWord()) * 100) >> 8,
                                        // which is never positive if nextWord() is non-negative.
                                        int vx = (RandomSource.nextWord() - 32768) * 40 >> 8;
                                        int vz = -RandomSource.nextWord() * 100 >> 8;

                                        slotParticles[slotIdx].addParticle(life,
                                            4000,
                                            origX, burstZ,
                                            vx, vz,
                                            65536, -16, 65536, 0,
                                            RandomSource.nextWord(),
                                            RandomSource.nextWord() - 32768 >> 7);
                                    }
                                }
                            }
                        } else if (burstTick) {
                            // Not yet in range: emit small particles on burst ticks
                            int emitX = GameConstants.columnX[layer];
                            // The emission point is 2752512 below scrollMin. The horizontal spread
                            // is ((nextWord() - 32768) * 74) >> 2 around the layer's column.
                            int emitZ = GameConstants.scrollMin - 2752512;
                            int life = (RandomSource.nextShort() & 3) + 2;
                            int x = emitX + ((RandomSource.nextWord() - 32768) * 74 >> 2);
                            int vel = (RandomSource.nextWord() - 32768) * 40 >> 8;

                            slotParticles[slotIdx].addParticle(life,
                                4000,
                                x,
                                emitZ,
                                vel, 0,
                                65536, -16, 65536, 0,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 7);
                        }
                        break;
                    }
                    case 8: {
                        // Increments counter and plays a sound when crossing the range edge
                        int syncDepth = gameState.getSpeed() * GameConstants.getBaseline();
                        // Both case 8 and case 9 measure range against getSpeed() * getBaseline().
                        // In render, the counter moves their marker horizontally.
                        if (zPos <= syncDepth) {
                            slotCounters[counterIdx] += deltaTime;

                            // Was outside the range before this frame's scroll
                            int advanceZ = zPos;
                            // zPos - scrollDelta is this slot's depth under the previous update's
                            // scroll. Sound 24 therefore plays only on the update in which the
                            // slot crosses to syncDepth or nearer, not on later frames.
                            if (advanceZ - scrollDelta > syncDepth) {
                                SfxPlayer.findSound(24);
                            }
                        }
                        break;
                    }
                    case 9: {
                        // Same as case 8
                        int syncDepth = gameState.getSpeed() * GameConstants.getBaseline();
                        if (zPos <= syncDepth) {
                            slotCounters[counterIdx] += deltaTime;

                            // Was outside the range before this frame's scroll
                            int advanceZ = zPos;
                            if (advanceZ - scrollDelta > syncDepth) {
                                SfxPlayer.findSound(24);
                            }
                        }
                        break;
                    }
                    case 12: {
                        // Counter runs once the slot has scrolled in range
                        if (zPos <= gameState.getSpeed() * GameConstants.getFooterY()) {
                            slotCounters[counterIdx] += deltaTime;
                        }
                        break;
                    }
                    case 14: case 20: {
                        // Inside this range the counter fills until counter * 160 exceeds 65536,
                        // which first happens at counter 410. Before that, flicker ticks emit
                        // smoke; after it, sparks.
                        if (zPos <= gameState.getSpeed() * GameConstants.getButtonY()) {
                            slotCounters[counterIdx] += deltaTime;

                            // After (counter*160 > 65536), emit spark particles
                            if (slotCounters[counterIdx] * 160 > 65536) {
                                // 409 * 160 = 65440 sits just under the threshold. The next update
                                // with any positive deltaTime pushes it back over, so sparks
                                // continue on every flicker tick, and render's fade stays almost
                                // fully opaque.
                                slotCounters[counterIdx] = 409;

                                if (flickerTick) {
                                    int emitX = GameConstants.columnX[layer];
                                    int emitZ = GameConstants.scrollLimit;
                                    // x starts at -stepX and grows by 2 * stepX, so the two sparks
                                    // sit at 21 << 16 either side of the column.
                                    int stepX = sparkBaseSpeed << 16;
                                    int originOffset = burstYOffset << 16;
                                    int x = -stepX;

                                    for (int p = 0; p < 2; p++) {
                                        // (nextShort() & 1) + 20 gives 20 or 21.
                                        int life = (RandomSource.nextShort() & 1) + 20;
                                        int spRand = RandomSource.nextShort();
                                        int speed = sparkBaseDrag + spRand * sparkSpeedRange;
                                        int origin = emitZ - originOffset;
                                        int depth = sparkDragOffset;

                                        slotParticles[slotIdx].addParticle(life,
                                            2000,
                                            emitX + x, origin,
                                            0, 0,
                                            speed, depth, 65536,
                                            sparkSpreadScale * RandomSource.nextShort(),
                                            RandomSource.nextWord(),
                                            (RandomSource.nextWord() - 32768) * sparkSpinScale >> 16);

                                        x += stepX << 1;
                                    }
                                }
                            } else if (flickerTick) {
                                // Counter still filling: 2 smoke particles
                                for (int p = 0; p < 2; p++) {
                                    int vx = (RandomSource.nextWord() - 32768) * sparkSpreadX;
                                    int vy = (RandomSource.nextWord() - 32768) * sparkSpreadY;
                                    // Smoke and flame use (nextShort() * 3 >> 8) + 17 for their
                                    // first argument and 2000 for the second.
                                    int life = (RandomSource.nextShort() * 3 >> 8) + 17;
                                    int emitX = GameConstants.columnX[layer];
                                    int emitZ = GameConstants.scrollLimit - (sparkHeightOffset << 16);

                                    slotParticles[slotIdx].addParticle(life,
                                        2000,
                                        vx + emitX, vy + emitZ,
                                        0, 0,
                                        smokeBaseX + RandomSource.nextShort() * smokeRandX, smokeDriftY,
                                        smokeBaseSize + RandomSource.nextShort() * smokeSizeRange,
                                        RandomSource.nextShort() * smokeSpinRate >> 8,
                                        RandomSource.nextWord(),
                                        (RandomSource.nextWord() - 32768) * smokeSpinScale >> 16);
                                }
                            }
                        } else if (flickerTick) {
                            // Not yet in range
                            if (effectType == 20) {
                                // Case 20: 1 particle on this layer's column
                                int vx = (RandomSource.nextWord() - 32768) * flameSpreadX;
                                // The flame spawns use the same layout as smoke, with flameSpreadX
                                // and flameSpreadY for the offsets and flameBaseX and flameDriftY
                                // for the seventh and eighth arguments.
                                int vy = (RandomSource.nextWord() - 32768) * flameSpreadY;
                                int life = (RandomSource.nextShort() * 3 >> 8) + 17;
                                int emitX = GameConstants.columnX[layer];
                                int emitZ = GameConstants.scrollLimit - (sparkHeightOffset << 16);

                                slotParticles[slotIdx].addParticle(life,
                                    2000,
                                    vx + emitX, vy + emitZ,
                                    0, 0,
                                    flameBaseX + RandomSource.nextShort() * flameSizeRange, flameDriftY,
                                    smokeBaseSize + RandomSource.nextShort() * smokeSizeRange,
                                    RandomSource.nextShort() * smokeSpinRate >> 8,
                                    RandomSource.nextWord(),
                                    (RandomSource.nextWord() - 32768) * smokeSpinScale >> 16);
                            } else {
                                // Case 14: 1 particle on each of the 3 columns
                                for (int column = 0; column < 3; column++) {
                                    // Type 14 ignores the layer here and emits one flame at each
                                    // of the three columns. A slot with type 14 in two layers
                                    // therefore emits six per tick.
                                    int vx = (RandomSource.nextWord() - 32768) * flameSpreadX;
                                    int vy = (RandomSource.nextWord() - 32768) * flameSpreadY;
                                    int life = (RandomSource.nextShort() * 3 >> 8) + 17;
                                    int emitX = GameConstants.columnX[column];
                                    int emitZ = GameConstants.scrollLimit - (sparkHeightOffset << 16);

                                    slotParticles[slotIdx].addParticle(life,
                                        2000,
                                        vx + emitX, vy + emitZ,
                                        0, 0,
                                        flameBaseX + RandomSource.nextShort() * flameSizeRange, flameDriftY,
                                        smokeBaseSize + RandomSource.nextShort() * smokeSizeRange,
                                        RandomSource.nextShort() * smokeSpinRate >> 8,
                                        RandomSource.nextWord(),
                                        (RandomSource.nextWord() - 32768) * smokeSpinScale >> 16);
                                }
                            }
                        }
                        break;
                    }
                }
            }

            slotIdx++;
        }

        // prevDepth is stored only after all slots are processed, so every slot in this update
        // compares against the same previous scroll.
        prevDepth = scrollPos;
    }

    /**
     * Render all particle slots.
     * Called once per frame after the main scene render.
     *
     * @param viewport the viewport for projection
     */
    public final void render(Viewport viewport) {
        // For a given w, z equals (w << 16) - 32768, half a step nearer than update's zPos
        // spacing. For w = 11 that is 720896 - 32768 = 688128.
        int z = (slotCount - 1 << 16) - 32768;
        // Starts at the newest slot, nextSlot + slotCount - 1 taken modulo slotCount, because
        // drawing runs far to near.
        int slotIdx = nextSlot + (slotCount - 1);
        if (slotIdx >= slotCount) {
            slotIdx -= slotCount;
        }

        boolean firstEffect = true;
        boolean firstParticle = true;

        // Draw from the farthest slot to the nearest
        for (int w = slotCount - 1; w >= 0; w--, z -= 65536, slotIdx--) {
            if (slotIdx < 0) {
                slotIdx += slotCount;
            }

            // The long multiply keeps frameScale times inverseScale from overflowing before the
            // shift back by 16.
            int scale = (int)((long) GameConstants.frameScale
                * viewport.inverseScale(z) >> 16);
            // Slots with a non-positive scale, or one of 1048576 or more, are skipped entirely,
            // including their host render at w = 2 and their particles.
            if (scale <= 0 || scale >= 1048576) {
                continue;
            }

            int blend = 255;
            // Only the first slot actually drawn gets a partial blend: the viewport value's low
            // word scaled to 0..254, so 0x8000 gives 32768 * 255 >> 16 = 127. Every nearer slot
            // uses 255.
            if (firstParticle) {
                firstParticle = false;
                blend = (viewport.getValue() & 0xFFFF) * 255 >> 16;
            }

            // Texture 0 is drawn once, at the centre of the first visible slot, before any slot
            // content.
            if (firstEffect) {
                firstEffect = false;
                TextureManager.draw(0,
                    viewport.scaledX(0, scale),
                    viewport.scaledY(0, scale));
            }

            int viewScreenX = viewport.scaledX(0, scale);
            int viewScreenY = viewport.scaledY(0, scale);

            // Only element types 0 and 1 draw a texture. Other values of bits 0-3 draw nothing.
            int elementType = slotFlags[slotIdx] & 0xF;
            switch (elementType) {
                case 0:
                    TextureManager.draw(1, viewScreenX, viewScreenY, false, 0, blend, scale);
                    break;
                case 1:
                    TextureManager.draw(2, viewScreenX, viewScreenY, false, 0, blend, scale);
                    break;
                default:
                    break;
            }

            // At slot depth 2, render the host's scene
            if (w == 2) {
                // The host scene is drawn after slot 2's element texture but before that slot's
                // decorations, lane effects and particles. Those, and everything in slots 1 and 0,
                // therefore appear over it. handleEvents works on this same slot.
                host.render(viewport);
            }

            // Side and center decorations
            int nextFlags = slotFlags[slotIdx];
            // Half of scale. The decorations and lane effects use this size, while element
            // textures use the full scale.
            int scaledHalf = (int)(scale * 32768L >> 16);
            // The side decorations sit at ±9699328, which is 148 << 16, on either side of the
            // centre.
            int rightEdgeX = viewport.scaledX(9699328, scale);
            int leftEdgeX = viewport.scaledX(-9699328, scale);
            int centerX = viewport.scaledX(0, scale);
            int topY = viewport.scaledY(GameConstants.scrollLimit, scale);
            int bottomY = viewport.scaledY(GameConstants.scrollMin - 524288, scale);

            // Bits 4-7 pick the right decoration. The left side below mirrors the right by using
            // the opposite flip flag for the same texture.
            int typeNibble = nextFlags >> 4;
            switch (typeNibble & 0xF) {
                case 1:
                    TextureManager.draw(49, rightEdgeX, topY, false, 0, blend, scaledHalf);
                    break;
                case 2:
                    TextureManager.draw(50, rightEdgeX, topY, true, 0, blend, scaledHalf);
                    break;
                default:
                    break;
            }

            // Bits 8-11 pick the left decoration.
            int shifted2 = typeNibble >> 4;
            switch (shifted2 & 0xF) {
                case 1:
                    TextureManager.draw(49, leftEdgeX, topY, true, 0, blend, scaledHalf);
                    break;
                case 2:
                    TextureManager.draw(50, leftEdgeX, topY, false, 0, blend, scaledHalf);
                    break;
                default:
                    break;
            }

            // Bits 12-13 pick the centre decoration. pushSlot clears bit 12 of its random part
            // whenever the low flag bits are nonzero.
            shifted2 = shifted2 >> 4;
            switch (shifted2 & 0x3) {
                case 1: {
                    int randAlpha = RandomSource.nextShort();
                    // Texture 52 gets a random alpha over texture 51. With nextShort() at 128 and
                    // blend at 255: 101 + 40 = 141, and 141 * 255 >> 8 = 140.
                    int alpha = (101 + (randAlpha * 80 >> 8)) * blend >> 8;
                    TextureManager.draw(51, centerX, bottomY, false, 0, blend, scaledHalf >> 1);
                    TextureManager.draw(52, centerX, bottomY, false, 0, alpha, scaledHalf >> 1);
                    break;
                }
                default:
                    break;
            }

            // 3-layer effect rendering
            int flagBits = slotFlags[slotIdx];
            for (int layer = 0; layer < 3; layer++) {
                // Same 6-bit fields that update animates and handleEvents consumes. A field
                // cleared by handleEvents reads 0 and draws nothing.
                int effectType = flagBits >> (layer * 6 + 14) & 63;
                int worldX = viewport.scaledX(GameConstants.columnX[layer], scale);
                int laneY = viewport.scaledY(GameConstants.scrollLimit, scale);
                int centerLaneX = viewport.scaledX(GameConstants.columnX[1], scale);
                // Same half scale as scaledHalf. All lane effects of this slot share it.
                int particleSize = (int)(scale * 32768L >> 16);

                switch (effectType) {
                    case 1: {
                        // The phase is ((windPhase * 32 + slotIdx * 16384 + layer * 512) & 65535)
                        // * 32 >> 16, which lies in 0..31. Values 4 and up show frame 0, so frames
                        // 1-3 flash briefly in each cycle of 2048 windPhase units. With windPhase
                        // 100, slot 0 and layer 0, the result is 3200 * 32 >> 16 = 1.
                        int windPhaseShift = windPhase * 32;
                        int idxMod = windPhaseShift + (slotIdx << 14);
                        int layerOffset = layer << 9;
                        int totalPhase = ((idxMod + layerOffset) & 65535) * 32 >> 16;
                        int frameIdx = (totalPhase >= 4) ? 0 : totalPhase;
                        TextureManager.draw(frameIdx + 3, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 2: {
                        int windPhaseShift = windPhase * 32;
                        int idxMod = windPhaseShift + (slotIdx << 14);
                        int layerOffset = layer << 9;
                        int totalPhase = ((idxMod + layerOffset) & 65535) * 32 >> 16;
                        int frameIdx = (totalPhase >= 4) ? 0 : totalPhase;

                        // Uses the same looping frames as case 1 with base 11, drawn 524288 below
                        // scrollMin, plus texture 45 on the lane line.
                        int elemY = viewport.scaledY(GameConstants.scrollMin - 524288, scale);
                        TextureManager.draw(frameIdx + 11, worldX, elemY, false, 0, blend, particleSize);
                        TextureManager.draw(45, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 3: {
                        // The factor 200 and the final * 2 >> 16 give only 0 or 1. The frame
                        // alternates between textures 15 and 16 about every 164 windPhase units.
                        int windPhaseShift = windPhase * 200;
                        int idxMod = windPhaseShift + (slotIdx << 14);
                        int layerOffset = layer << 9;
                        int totalPhase = ((idxMod + layerOffset) & 65535) * 2 >> 16;
                        TextureManager.draw(totalPhase + 15, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 4:
                        TextureManager.draw(36, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    case 5: case 15: case 16: case 17: case 18: {
                        // Counter-based animation with extra overlays
                        int counterVal = slotCounters[slotIdx * 3 + layer];
                        // phase = counter * 750 >> 16. Values 0-2 play once. Higher values fold
                        // through (phase - 4) & 3, with 3 mapped to 1, plus 4, so phases 3, 4, 5,
                        // 6, 7, 8 give 5, 4, 5, 6, 5, 4 and the frame swings between 4 and 6. A
                        // counter of 350 gives 4 and so frame 4.
                        int phase = counterVal * 150 * 5 >> 16;
                        if (phase >= 3) {
                            phase -= 4;
                            phase &= 3;
                            if (phase > 2) {
                                phase = 4 - phase;
                            }
                            phase += 4;
                        }

                        if (effectType == 15) {
                            TextureManager.draw(46, worldX, laneY, false, 0, blend, particleSize);
                        }
                        if (effectType == 16) {
                            int sizeW = TextureManager.getWidth(47);
                            // sizeW * particleSize >> 18 is a quarter of the texture width scaled
                            // by particleSize / 65536. Type 16 shifts texture 47 right by this
                            // amount and type 17 shifts it left.
                            int xOff = worldX + (sizeW * particleSize >> 18);
                            TextureManager.draw(47, xOff, laneY, false, 0, blend, particleSize);
                        }
                        if (effectType == 17) {
                            int sizeW = TextureManager.getWidth(47);
                            int xOff = worldX - (sizeW * particleSize >> 18);
                            TextureManager.draw(47, xOff, laneY, false, 0, blend, particleSize);
                        }
                        if (effectType == 18) {
                            TextureManager.draw(48, centerLaneX, laneY, false, 0, blend, particleSize);
                        }

                        TextureManager.draw(phase + 21, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 6: {
                        // Y position follows the counter
                        int counterVal = slotCounters[slotIdx * 3 + layer];
                        // The vertical position comes from GameConstants.computeScore applied to
                        // scrollMin and the counter that update fills and clamps in case 6.
                        int worldY = GameConstants.computeScore(GameConstants.scrollMin, counterVal);
                        int elemY = viewport.scaledY(worldY, scale);
                        TextureManager.draw(35, worldX, elemY, false, 0, blend, particleSize);
                        TextureManager.draw(45, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 7:
                        TextureManager.draw(20, centerLaneX, laneY, false, 0, blend, particleSize);
                        break;
                    case 8: {
                        // Moves left to right with the counter
                        int counterVal = slotCounters[slotIdx * 3 + layer];
                        int textMinX = -GameConstants.worldLimit;
                        // The marker starts at -worldLimit and moves 20000 per counter unit. A
                        // counter of 100, for example, puts it 2000000 right of that.
                        int textX = textMinX + counterVal * 20000;
                        int elemX = viewport.scaledX(textX, scale);
                        TextureManager.draw(17, centerLaneX, laneY, false, 0, blend, particleSize);
                        // Bit 6 of the counter alternates textures 18 and 19 every 64 counter
                        // units. Case 9 uses bit 5, so it alternates twice as fast.
                        int typeFrame = counterVal >> 6 & 1;
                        TextureManager.draw(typeFrame + 18, elemX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 9: {
                        // Moves right to left with the counter
                        int counterVal = slotCounters[slotIdx * 3 + layer];
                        int textX = GameConstants.worldLimit - counterVal * 20000;
                        int elemX = viewport.scaledX(textX, scale);
                        TextureManager.draw(17, centerLaneX, laneY, false, 0, blend, particleSize);
                        int typeFrame = counterVal >> 5 & 1;
                        TextureManager.draw(typeFrame + 18, elemX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 10: {
                        // Time-based frame animation
                        int windPhaseShift = windPhase * 32;
                        int idxMod = windPhaseShift + (slotIdx << 14);
                        int layerOffset = layer << 9;
                        int totalPhase = ((idxMod + layerOffset) & 65535) * 32 >> 16;
                        int frameIdx = (totalPhase >= 4) ? 0 : totalPhase;
                        TextureManager.draw(frameIdx + 38, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 11:
                        TextureManager.draw(37, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    case 12: {
                        // Rising element with a sine wobble
                        int counterVal = slotCounters[slotIdx * 3 + layer];
                        int worldBase = GameConstants.scrollMin - 524288;
                        int baseElemY = viewport.scaledY(worldBase, scale);

                        int extraWorldY = counterVal * 2000;
                        // counter * 2000 first exceeds the cap at counter 1137 (2274000). From
                        // then on the element stays at the same height.
                        if (extraWorldY > 2272864) {
                            extraWorldY = 2272864;
                        }

                        int zBase = (slotIdx << 6) + (windPhase >> 2);
                        // The wobble angle is (slotIdx * 64 + windPhase / 4) % 360, passed to
                        // SineTable.cos and scaled by 3, so each slot sways at its own offset.
                        int rotAngle = zBase % 360;
                        int swayWorldY = worldBase + SineTable.cos(rotAngle) * 3 + extraWorldY;
                        int swayElemY = viewport.scaledY(swayWorldY, scale);

                        TextureManager.draw(43, worldX, baseElemY, true, 0, blend, particleSize);
                        TextureManager.draw(42, worldX, swayElemY, true, 0, blend, particleSize);
                        TextureManager.draw(45, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 13: {
                        // Time-based frame animation with layer offset
                        int windPhaseShift = windPhase * 32;
                        int idxMod = windPhaseShift + (slotIdx << 14);
                        int layerOffset = layer << 9;
                        int totalPhase = ((idxMod + layerOffset) & 65535) * 32 >> 16;
                        int frameIdx = (totalPhase >= 4) ? 0 : totalPhase;
                        TextureManager.draw(frameIdx + 7, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                    case 14: case 20: {
                        // Alpha fades in with the counter
                        int counterVal = slotCounters[slotIdx * 3 + layer] * 160;
                        if (counterVal >= 65536) {
                            counterVal = 65536;
                        }
                        int alpha = counterVal * blend >> 16;
                        TextureManager.draw(44, worldX, laneY, false, 0, alpha, particleSize);
                        break;
                    }
                    case 19: {
                        // Counter-based animation with clamped phase
                        int counterVal = slotCounters[slotIdx * 3 + layer];
                        // Same phase folding as cases 5 and 15-18, with frames based at texture 28
                        // and no overlays.
                        int phase = counterVal * 150 * 5 >> 16;
                        if (phase >= 3) {
                            phase -= 4;
                            phase &= 3;
                            if (phase > 2) {
                                phase = 4 - phase;
                            }
                            phase += 4;
                        }
                        TextureManager.draw(phase + 28, worldX, laneY, false, 0, blend, particleSize);
                        break;
                    }
                }
            }

            // Render all particles in this slot
            slotParticles[slotIdx].drawWith(viewport, scale, blend);
        }
    }

    /**
     * Process gameplay events of the slot two ahead of the oldest one and
     * spawn the matching particle effects.
     *
     * @param gameState player/game state for selection and scoring
     */
    public final void handleEvents(GameState gameState) {
        // Offset 2 from nextSlot is the slot that render draws at w = 2, where the host scene is
        // drawn.
        int slotIdx = nextSlot + 2;
        if (slotIdx >= slotCount) {
            slotIdx -= slotCount;
        }

        // Process each of 3 event layers
        for (int layer = 0; layer < 3; layer++) {
            // Recomputed per layer. correctChoice is true for at most one layer, and
            // eventTriggered is read from the host on each pass.
            int flagShift = layer * 6 + 14;
            int bits = slotFlags[slotIdx] >> flagShift & 63;
            boolean correctChoice = host.getSettledChoice() == layer;
            boolean eventReached = false;
            boolean eventTriggered = host.isScrollDone();

            // eventReached becomes true only in cases 1, 2, 3, 10 and 13. All other types keep
            // their bits after being handled.
            switch (bits) {
                case 1: {
                    // Only activates on the chosen layer with the host ready
                    if (correctChoice && eventTriggered) {
                        eventReached = true;
                        gameState.handleEvent(bits);

                        int emitX = GameConstants.columnX[layer];
                        int emitZ = GameConstants.scrollLimit - 1703936;

                        for (int p = 0; p < 8; p++) {
                            int life = 6;
                            int delX = RandomSource.nextWord() - 32768;
                            int origX = emitX + delX;
                            int vx = (RandomSource.nextWord() - 32768) * 40 >> 8;
                            int vz = -RandomSource.nextWord() * 90 >> 8;

                            slotParticles[slotIdx].addParticle(life, 1000,
                                origX, emitZ,
                                vx, vz,
                                65536, -80, 65536, 80,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 9);
                        }
                    }
                    break;
                }
                case 2: {
                    // Only activates on the chosen layer with the host not ready
                    if (correctChoice && !eventTriggered) {
                        eventReached = true;
                        gameState.handleEvent(bits);

                        // Wipe the slot first
                        slotParticles[slotIdx].removeRange();

                        int emitX = GameConstants.columnX[layer];
                        int emitZ = GameConstants.scrollMin + 5505024;

                        // Spawn 10 + 10 particles
                        for (int p = 0; p < 10; p++) {
                            // Ten particles use the first argument (nextShort() * 3 >> 8) + 8 and
                            // a symmetric spread. Ten more, on the next loop, use 6 and an
                            // upward-biased spread.
                            int life = (RandomSource.nextShort() * 3 >> 8) + 8;
                            int delX = RandomSource.nextWord() - 32768;
                            int origX = emitX + delX;
                            int vx = (RandomSource.nextWord() - 32768) * 60 >> 8;
                            int vz = (RandomSource.nextWord() - 32768) * 60 >> 8;

                            slotParticles[slotIdx].addParticle(life, 1000,
                                origX, emitZ,
                                vx, vz,
                                65536, -104, 65536, 80,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 8);
                        }

                        for (int p = 0; p < 10; p++) {
                            int life = 6;
                            int delX = RandomSource.nextWord() - 32768;
                            int origX = emitX + delX;
                            int vx = (RandomSource.nextWord() - 32768) * 90 >> 8;
                            int vz = -RandomSource.nextWord() * 90 >> 8;

                            slotParticles[slotIdx].addParticle(life, 1000,
                                origX, emitZ,
                                vx, vz,
                                65536, -80, 65536, 80,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 9);
                        }
                    }
                    break;
                }
                case 3: {
                    // Always triggers and is always cleared
                    SfxPlayer.findSound(20);

                    // Case 3 always plays sound 20 and spawns its particles, and every branch of
                    // its scoring sets eventReached. Its bits are therefore always cleared.
                    int emitX = GameConstants.columnX[layer];
                    int emitZ = GameConstants.scrollLimit;

                    // Shower 8
                    for (int p = 0; p < 8; p++) {
                        // (nextShort() & 3) + 2 gives 2..5. Spread is ((nextWord() - 32768) * 130)
                        // >> 8 horizontally and ((-nextWord()) * 160) >> 8 vertically.
                        int life = (RandomSource.nextShort() & 3) + 2;
                        int delX = RandomSource.nextWord() - 32768;
                        int origX = emitX + delX;
                        int vx = (RandomSource.nextWord() - 32768) * 130 >> 8;
                        int vz = -RandomSource.nextWord() * 160 >> 8;

                        slotParticles[slotIdx].addParticle(life, 2000,
                            origX, emitZ,
                            vx, vz,
                            65536, -16, 65536, 0,
                            RandomSource.nextWord(),
                            RandomSource.nextWord() - 32768 >> 7);
                    }

                    // Spiral 4
                    for (int p = 0; p < 4; p++) {
                        // These four particles start with a first argument of 1 and are scattered
                        // in both directions around the emission point.
                        int life = 1;
                        int delX = RandomSource.nextWord() - 32768;
                        int origX = emitX + delX;
                        int delZ = RandomSource.nextWord() - 32768;
                        int origZ = emitZ - delZ;
                        int vx = (RandomSource.nextWord() - 32768) * 30 >> 8;
                        int vz = -RandomSource.nextWord() * 10 >> 8;

                        slotParticles[slotIdx].addParticle(life, 2000,
                            origX, origZ,
                            vx, vz,
                            65536, -96, 65536, 32,
                            RandomSource.nextWord(),
                            RandomSource.nextWord() - 32768 >> 7);
                    }

                    // Check for scoring
                    if (correctChoice) {
                        // On the chosen layer, event 3 is reported if the host is done, otherwise
                        // achievement 1. On any other layer achievement 2 is checked.
                        if (eventTriggered) {
                            eventReached = true;
                            gameState.handleEvent(bits);
                        } else {
                            eventReached = true;
                            Achievements.checkAchievement(1);
                        }
                    } else {
                        eventReached = true;
                        Achievements.checkAchievement(2);
                    }
                    break;
                }
                case 4: {
                    // No visual effect, just scoring
                    if (correctChoice) {
                        // The bits are not cleared, so a later call that finds this type still in
                        // the slot at offset 2 reports it again.
                        gameState.handleEvent(bits);
                    } else {
                        Achievements.checkAchievement(4);
                    }
                    break;
                }
                case 5: case 15: case 16: case 17: case 18: case 19: {
                    // Same logic as case 4
                    if (correctChoice) {
                        gameState.handleEvent(bits);
                    } else {
                        Achievements.checkAchievement(5);
                    }
                    break;
                }
                case 6: {
                    if (correctChoice) {
                        gameState.handleEvent(bits);
                    } else {
                        Achievements.checkAchievement(6);
                    }
                    break;
                }
                case 7: {
                    // Requires the host to be ready
                    if (eventTriggered) {
                        gameState.handleEvent(bits);
                    } else {
                        Achievements.checkAchievement(3);
                    }
                    break;
                }
                case 8: {
                    // Requires selection 2 or 1
                    int selection = host.getSettledChoice();
                    // Cases 8 and 9 accept any settled choice of 1 plus one side each (2 for case
                    // 8, 0 for case 9). Both check achievement 13 otherwise, whichever layer holds
                    // the type.
                    if (selection == 2 || selection == 1) {
                        gameState.handleEvent(bits);
                    } else {
                        Achievements.checkAchievement(13);
                    }
                    break;
                }
                case 9: {
                    // Requires selection 0 or 1
                    int selection = host.getSettledChoice();
                    if (selection == 0 || selection == 1) {
                        gameState.handleEvent(bits);
                    } else {
                        Achievements.checkAchievement(13);
                    }
                    break;
                }
                case 10: {
                    // Requires the chosen layer and the host ready
                    if (correctChoice && eventTriggered) {
                        eventReached = true;
                        gameState.handleEvent(bits);

                        int emitX = GameConstants.columnX[layer];
                        int emitZ = GameConstants.scrollLimit - 1703936;

                        // Burst 3
                        for (int p = 0; p < 3; p++) {
                            int life = 7;
                            slotParticles[slotIdx].addParticle(life, 1000,
                                emitX, emitZ,
                                0, 0,
                                32768, -48, 98304, 160,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 10);
                        }

                        // Wave 16
                        for (int p = 0; p < 16; p++) {
                            int life = 22;
                            int delX = RandomSource.nextWord() - 32768;
                            int origX = emitX + delX;
                            int vx = (RandomSource.nextWord() - 32768) * 150 >> 8;
                            int vz = -RandomSource.nextWord() * 150 >> 8;

                            slotParticles[slotIdx].addParticle(life, 2500,
                                origX, emitZ,
                                vx, vz,
                                65536, -32, 65536, 80,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 8);
                        }
                    }
                    break;
                }
                case 11: {
                    // Only on the chosen layer
                    if (correctChoice) {
                        if (eventTriggered) {
                            // Type 11 is reported to gameState as event 7. On a layer other than
                            // the chosen one nothing happens at all.
                            gameState.handleEvent(7);  // Reported as event 7
                        } else {
                            Achievements.checkAchievement(3);
                        }
                    }
                    break;
                }
                case 12: {
                    // No visual effect
                    if (correctChoice) {
                        gameState.handleEvent(bits);
                    } else {
                        Achievements.checkAchievement(14);
                    }
                    break;
                }
                case 13: {
                    // Requires the chosen layer and the host ready
                    if (correctChoice && eventTriggered) {
                        eventReached = true;
                        gameState.handleEvent(bits);

                        int emitX = GameConstants.columnX[layer];
                        int emitZ = GameConstants.scrollLimit - 1703936;

                        // Burst 3
                        for (int p = 0; p < 3; p++) {
                            // Matches case 10's burst with different seventh to tenth arguments.
                            // Wave, splash and debris groups follow, for 53 particles in all.
                            int life = 7;
                            slotParticles[slotIdx].addParticle(life, 1000,
                                emitX, emitZ,
                                0, 0,
                                32768, -48, 65536, 32,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 10);
                        }

                        // Wave 8
                        for (int p = 0; p < 8; p++) {
                            int life = 22;
                            int delX = RandomSource.nextWord() - 32768;
                            int origX = emitX + delX;
                            int vx = (RandomSource.nextWord() - 32768) * 80 >> 8;
                            int vz = -RandomSource.nextWord() * 90 >> 8;

                            slotParticles[slotIdx].addParticle(life, 2500,
                                origX, emitZ,
                                vx, vz,
                                65536, -32, 65536, 80,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 8);
                        }

                        // Splash 10
                        for (int p = 0; p < 10; p++) {
                            int life = (RandomSource.nextShort() * 3 >> 8) + 8;
                            int delX = RandomSource.nextWord() - 32768;
                            int origX = emitX + delX;
                            int vx = (RandomSource.nextWord() - 32768) * 60 >> 8;
                            int vz = (RandomSource.nextWord() - 32768) * 60 >> 8;

                            slotParticles[slotIdx].addParticle(life, 1500,
                                origX, emitZ,
                                vx, vz,
                                65536, -80, 65536, 80,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 8);
                        }

                        // Debris 32
                        for (int p = 0; p < 32; p++) {
                            // (nextShort() & 3) + 11 gives 11..14.
                            int life = (RandomSource.nextShort() & 3) + 11;
                            int delX = RandomSource.nextWord() - 32768;
                            int origX = emitX + delX;
                            int vx = (RandomSource.nextWord() - 32768) * 50 >> 8;
                            int vz = (RandomSource.nextWord() - 32768) * 50 >> 8;

                            slotParticles[slotIdx].addParticle(life, 2000,
                                origX, emitZ,
                                vx, vz,
                                65536, -40, 65536, 48,
                                RandomSource.nextWord(),
                                RandomSource.nextWord() - 32768 >> 7);
                        }
                    }
                    break;
                }
                case 14: case 20: {
                    if (correctChoice) {
                        gameState.handleEvent(bits);
                    } else {
                        Achievements.checkAchievement(16);
                    }
                    break;
                }
            }

            // Clear flags if event was consumed
            if (eventReached) {
                // Clearing the layer's six bits stops update and render from handling this effect
                // and keeps later calls from consuming it again. handleCommand then runs with the
                // type read before the clear.
                slotFlags[slotIdx] &= ~(63 << flagShift);
                gameState.handleCommand(bits);
            }
        }
    }
}
