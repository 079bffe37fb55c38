/*
 * Runs one play session: the constructor sets up config, wave source, camera, player and twelve
 * starting rows, and update advances everything one tick at a time. Each tick adds speed*20 to the
 * camera depth; when that passes 65536 a new row from WaveGenerator is appended,
 * sprites.handleInput(this) runs, 50 points are added and the speed table steps. handleCommand
 * turns interaction ids into score or a run end with a result code in mode, and steer turns input
 * into Player lane and jump calls. Score changes drive milestone achievements, camera rumble and a
 * leaderboard HUD line whose slide position is holdTimer.
 */
package app.effects;

import app.data.AngleTable;
import app.data.RandomSource;
import app.render.FontData;
import app.render.TextRenderer;
import app.scene.Achievements;
import app.scene.ChannelGroup;
import app.scene.EntryIndex;
import app.scene.SocialService;
import app.social.facebook2.NetworkSignInTask;
import app.tables.DataTables;

public final class Game {

        private Player player;
        private Projector camera;
        private WaveGenerator waveGenerator;
        private ParticleSystem sprites;

        // Game state
        private int currentSpeedX;
        /**
         * currentSpeedX eases toward targetSpeedX, which steer sets to half the target lane's
         * offset; currentSpeedX plus swayX becomes the camera X offset each tick.
         */
        private int targetSpeedX;
        /**
         * 16.16 shake amplitude: set to 0x10000 by triggerRumble and reduced by 2000 per tick, so
         * one rumble lasts 33 ticks.
         */
        private int rumbleStrength;
        /**
         * Counts down 20 per tick and is refilled by 30 on each pulse, so pulses fire on two of
         * every three ticks after the first.
         */
        private int pulseTimer;
        private int score;

        /**
         * Shake offsets, multiplied by 0xE000/0x10000 (0.875) every tick so they fade once
         * rumbling stops.
         */
        private int swayX;
        private int swayY;

        private boolean rumbling;
        private boolean pulsing;
        private int pulseCount;

        // Speed table: [speed delta, rows until next step] pairs; a negative delta ends it.
        private int[] speedSteps;
        /**
         * Even index of the current [delta, rows] pair in speedSteps.
         */
        private int stepIndex;
        /**
         * Rows left before the next speed step; starting at 0, the first generated row already
         * applies the first pair.
         */
        private int stepCountdown;
        /**
         * Depth units per 1/20 tick: at the starting 75 the depth grows 1500 per tick, so a new
         * row appears about every 44 ticks (65536 / 1500 = 43.7).
         */
        private int speed;
        private int maxSpeed;

        // Result code set when the run ends
        private int mode;

        // Achievement display
        private EntryIndex entries;
        /**
         * Rebuilt only when the displayed leaderboard segment changes.
         */
        private String hudText;
        /**
         * HUD slide position from 0 (hidden) to 0x10000 (fully shown), moved 2000 per tick in
         * update.
         */
        private int holdTimer;
        /**
         * Highest leaderboard index whose key exceeds the score, or -1 when the score reaches
         * every key.
         */
        private int segmentIndex;
        /**
         * Segment currently shown in hudText; -1 means none shown.
         */
        private int lastSegment;

        public Game() {
            // Must run before new Player() and the sprite systems, because their constructors read
            // GameConfig.groundLevel.
            GameConfig.init();

            waveGenerator = new WaveGenerator();
            camera = new Projector();
            player = new Player();
            sprites = new ParticleSystem(player);

            score = 0;

            // Initialize speed table
            speedSteps = DataTables.loadSpeedSteps();
            stepIndex = 0;
            stepCountdown = 0;
            speed = 75;
            maxSpeed = 175;

            // Pre-fill initial rows
            for (int i = 0; i < 12; i++) {
                if (i < 6) {
                    sprites.addSlot(1);
                } else {
                    sprites.addSlot(waveGenerator.nextValue());
                }
            }

            // Leaves entries null when the social service is off; update retries every tick.
            initTrack();
        }

        /**
         * Start a screen shake.
         *
         * @param heavy Also start the pulse sequence.
         */
        private void triggerRumble(final boolean heavy) {
            rumbleStrength = 0x10000;
            rumbling = true;
            // A heavy rumble also queues 15 pulses, each calling sprites.initAll().
            if (heavy) {
                pulsing = true;
                pulseTimer = 0;
                pulseCount = 0xF;
            }
        }

        /**
         * Milestones compare the old and new score, so each unlock fires only on the call that
         * crosses it, even when one award jumps past it.
         */
        private void addScore(final int val) {
            int prev = score;
            score += val;
            if (prev < 50000 && score >= 50000) {
                Achievements.unlock(0x12);
            }
            if (prev < 100000 && score >= 100000) {
                Achievements.unlock(0x13);
            }
            if (prev < 250000 && score >= 250000) {
                Achievements.unlock(0x14);
            }
            // Crossing any multiple of 5000 cues channel 0xF and a heavy rumble; for example 4980
            // + 50 = 5030 gives 0 versus 1 and fires.
            if (prev / 5000 != score / 5000) {
                ChannelGroup.mapIndex(0xF);
                triggerRumble(true);
            }
        }

        private void initTrack() {
            if (SocialService.isEnabled()) {
                entries     = SocialService.getHandler(false);
                // Starts at the highest index so the first update search has a defined previous
                // value.
                segmentIndex   = entries.getCount() - 1;
                lastSegment   = -1;
                holdTimer     = 0;
            }
        }

        /**
         * Calls Player.stopAnims, which activates all six player animations.
         */
        public final void updatePlayer() {
            player.stopAnims();
        }

        /**
         * Main game tick.
         *
         * @param dt The time elapsed in the current simulation step.
         */
        public final void update(final int dt) {

            if (entries == null) {
                initTrack();
            }

            if (entries != null) {
                int targetSegment = -1;
                // Scans from the top index down and keeps the first entry whose key is still above
                // the score.
                int i = entries.getCount() - 1;

                while (i >= 0) {
                    if (score < entries.getKey(i)) {
                        targetSegment = i;
                        break;
                    }
                    i--;
                }
                segmentIndex = targetSegment;
                if (targetSegment != lastSegment) {
                    // On a change the old text first slides out at 2000 per tick (33 ticks from
                    // full), and only at 0 does the new segment take over.
                    holdTimer -= 2000;
                    if (holdTimer <= 0) {
                        holdTimer = 0;
                        // A smaller index means the score passed at least one entry; channel 0x15
                        // is cued only when both unlock calls return false.
                        if (targetSegment < lastSegment) {
                            boolean dontNotify = false;
                            dontNotify |= Achievements.unlock(0x15);
                            if (targetSegment == -1) {
                                dontNotify |= Achievements.unlock(0x16);
                            }
                            if (!dontNotify) {
                                ChannelGroup.mapIndex(0x15);
                            }
                        }
                        lastSegment = targetSegment;
                        if (lastSegment >= 0) {
                            // Text is label, ". ", value, a space, then the key formatted with
                            // thousands separators.
                            hudText = entries.getLabel(lastSegment) + ". " + entries.getValue(lastSegment) + " " + NetworkSignInTask.formatThousands((int)((entries.getKey(lastSegment))));
                        }
                    }
                } else if (holdTimer < 65536 && lastSegment >= 0) {
                    // With no change pending, the shown line slides back in up to 0x10000.
                    holdTimer += 2000;
                    if (holdTimer > 0x10000) {
                        holdTimer = 0x10000;
                    }
                }
            }
            // Player and sprites always advance by a fixed step of 20.
            player.update(20);
            sprites.update(20, this);

            int newDepth = camera.getZOffset() + speed * 20;
            // A carry past 65536 means one full row was scrolled; only the low 16 bits are kept as
            // the new phase.
            boolean rowGap = newDepth >= 65536;
            camera.setZOffset(newDepth & 0xFFFF);

            swayX = (int)((long)swayX * 0xE000L >> 16);
            swayY = (int)((long)swayY * 0xE000L >> 16);
            
            if (rumbling) {
                // The random value is centred by subtracting 32768 and scaled by strength*10, so
                // at full strength the offset is ten times the centred value.
                swayX += (int)((long)(RandomSource.next() - 32768) * (long)rumbleStrength * 10L >> 16);
                swayY += (int)((long)(RandomSource.next() - 32768) * (long)rumbleStrength * 10L >> 16);
                rumbleStrength -= 2000;
                if (rumbleStrength <= 0) {
                    rumbleStrength = 0;
                    rumbling           = false;
                }
            }
            // Pulse trace from pulseTimer 0: -20 becomes 10 (fire), -10 becomes 20 (fire), 0
            // becomes 30 (fire), then 10 (no fire), and so on until 15 pulses have fired.
            if (pulsing) {
                pulseTimer -= 20;
                if (pulseTimer <= 0) {
                    pulseTimer += 30;
                    pulseCount--;
                    if (pulseCount <= 0) {
                        pulsing = false;
                    }
                    sprites.initAll();
                }
            }

            // Smooth horizontal sway (lerp with factor 1/32)
            currentSpeedX += (targetSpeedX - currentSpeedX) * 8 >> 8;

            // The camera follows the eased lane shift plus the shake offsets.
            camera.setOffsetX(currentSpeedX + swayX);
            camera.setOffsetY(swayY);

            // generate new row
            if (rowGap) {
                // The row is appended before handleInput so the new row is present when input
                // handling runs.
                sprites.addSlot(waveGenerator.nextValue());
                sprites.handleInput(this);

                if (!player.isFinished()) {
                    addScore(0x32);
                }
                // Countdown reaching -1 applies the current pair: its delta is added to speed,
                // capped at maxSpeed, and its row count becomes the new countdown.
                stepCountdown--;
                if (stepCountdown < 0) {
                    int dSpeed  = speedSteps[stepIndex];
                    int nextFrames  = speedSteps[stepIndex + 1];
                    // Moves on only when the following pair's delta is non-negative, so the last
                    // real pair repeats once the terminator is next.
                    if (speedSteps[stepIndex + 2] >= 0) {
                        stepIndex += 2;
                    }
                    stepCountdown = nextFrames;
                    speed += dSpeed;
                    if (speed > maxSpeed) {
                        speed = maxSpeed;
                    }
                }
            }
        }

        public final Projector getCamera() { return camera; }

        /**
         * Process an obstacle interaction command.
         *
         * @param cmd Interaction id.
         */
        public final void handleCommand(final int cmd) {
            // Ids 0x01, 0x02, 0x0A and 0x0D add 750, 1250, 1000 and 2500 points and pass chances
            // 0, 0x40 or 0x100 to maybeSpawnEvent; the other listed ids set a result code 0 to 7
            // in mode, finish the player and unlock an achievement; unlisted ids do nothing.
            switch (cmd) {
                case 0x01:
                    ChannelGroup.mapIndex(0x19);
                    addScore(0x2EE);
                    player.maybeSpawnEvent(0);
                    break;
                case 0x02:
                    ChannelGroup.mapIndex(0x19);
                    addScore(0x4E2);
                    player.maybeSpawnEvent(0);
                    break;
                case 0x03:
                    mode = 4;
                    player.finish();
                    Achievements.unlock(7);
                    break;
                case 0x04:
                    mode = 3;
                    player.finish();
                    Achievements.unlock(9);
                    break;
                case 0x10:
                case 0x12:
                case 0x05:
                case 0x13:
                case 0x11:
                case 0x0F:
                    mode = 2;
                    player.finish();
                    Achievements.unlock(10);
                    break;
                case 0x06:
                    mode = 1;
                    player.finish();
                    Achievements.unlock(11);
                    break;
                case 0x07:
                    mode = 0;
                    player.finish();
                    Achievements.unlock(8);
                    break;
                case 0x09:
                case 0x08:
                    mode = 5;
                    player.finish();
                    Achievements.unlock(0xC);
                    break;
                case 0x0A:
                    ChannelGroup.mapIndex(0x19);
                    addScore(0x3E8);
                    player.maybeSpawnEvent(0x40);
                    break;
                case 0x0C:
                    mode = 6;
                    player.finish();
                    Achievements.unlock(0xF);
                    break;
                case 0x0D:
                    ChannelGroup.mapIndex(0x19);
                    addScore(0x9C4);
                    player.maybeSpawnEvent(0x100);
                    break;
                case 0x14:
                case 0x0E:
                    mode = 7;
                    player.finish();
                    ChannelGroup.mapIndex(2);
                    Achievements.unlock(0x11);
                    break;
            }
        }

        public final int getSpeed() { return speed; }

        public final void handleEvent(final int evt) {
            // Events are ignored after the run ends; only event 3 has an effect, a light rumble
            // without pulses.
            if (!player.isFinished()) {
                switch (evt) {
                    case 0x03:
                        triggerRumble(false);
                        break;
                }
            }
        }

        public final Player getPlayer() { return player; }

        public final void setPlayerLane(final int dir) {
            // Calls spawnSparks; dir 1 spawns to the right, any other value to the left.
            if (player != null) {
                player.spawnSparks(dir);
            }
        }

        public final int getMode() { return mode; }

        /**
         * Unified movement command.
         *
         * @param dir Direction: 0=left, 1=right, 2=jump/finish.
         */
        public final void steer(final int dir) {
            // Lane changes and jumps are accepted only once the player has reached the lane it was
            // heading for.
            boolean settled = player.isStable();
            switch (dir) {
                case 0:
                    if (settled && player.trySwitchLane(player.getTargetLane() - 1)) {
                        // The camera target is half the lane offset, so the view shifts only half
                        // as far as the player.
                        targetSpeedX = GameConfig.laneOffset(player.getTargetLane()) >> 1;
                    }
                    break;
                case 1:
                    if (settled && player.trySwitchLane(player.getTargetLane() + 1)) {
                        targetSpeedX = GameConfig.laneOffset(player.getTargetLane()) >> 1;
                    }
                    break;
                case 2:
                    if (settled) {
                        // Starts the jump; Player also requires being on the ground.
                        player.startFinish();
                    }
                    break;
            }
        }

        public final int getScore() { return score; }

        public final void render() {
            TextRenderer.setColor(0x8B662E);
            // Order matters: background bar first, then rows, then score and HUD text on top.
            TextRenderer.fillBar(0, 854);

            sprites.render(camera);

            TextRenderer.drawText(7, 0, "" + NetworkSignInTask.formatThousands(score), 0);


            if (entries != null && hudText != null) {
                // holdTimer 0..0x10000 maps to AngleTable index 0..90; when getCos returns 65536
                // the text sits at 7, and when it returns 0 it is shifted by -854.
                int amplitude = -(65536 - AngleTable.getCos(holdTimer * 90 >> 16));
                int barY = (amplitude * 854 >> 16) + 7;
                TextRenderer.drawText(barY, FontData.lineHeight[0], hudText, 2);
            }
        }
        
        /**
         * Same heavy rumble and pulse sequence as a 5000-point crossing.
         */
        public final void shake() { triggerRumble(true);}

    }
