/*
 * Runs two action-driven mini-games, a counting game and a lane-dodging game, both keeping their
 * state in the shared static gameVars array and reading per-level tuning bytes from textTable rows
 * 11 and 12 at an offset set by level. Action 0 allocates and seeds gameVars, so it must come
 * before update (1) or draw (2); update ends with updateState and draw ends with drawScreen.
 * Action 8 turns the result into confirmed and aborted. In the lane game, resetLevel seeds lanes
 * and a millisecond budget in cashAmount, and updateLaneButtons picks each lane's sprite
 * animation.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable{
    public static int[] scratchAngles = new int[]{0, 0, 0, 0};
    public static Random random = new Random();
    public static byte[] buffer;
    public static int streamPosition;
    public static int[] keyCodesA = new int[]{1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33, 35, 36, 37, 38, 39, 44, 46, 47};
    public static int[] keyCodesB = new int[]{0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45};
    public static int[] bonusItemIds = new int[]{48, 49};
    public static boolean flashing;
    public static boolean alignRight;
    public static boolean paused;
    public static boolean paused2 = false;
    public static boolean confirmed;
    public static boolean aborted;
    public static long lastTickTime;
    public static boolean started = false;
    public static byte level;
    public static int phase;
    public static int timer;
    public static int mode;
    public static boolean collided;
    static int effectCount;
    static int bannerTimer;
    public static int cashAmount;
    public static int bonusAmount;
    public static int passedCount;
    /**
     * One flag per lane (15 entries), set once that lane's tail passes scratchAngles[2]; rebuilt
     * by resetLevel.
     */
    public static boolean[] passedFlags;
    /**
     * Player hit box as x and y offsets from the player position: left, top, right, bottom.
     */
    static int[] hitboxOffsets;
    /**
     * X and y line-anchor offsets, indexed by the current frame of the player's animation 3.
     */
    static int[] frameOffsetX;
    static int[] frameOffsetY;
    public static Sprite[] sprites;
    public static byte[][] textTable;
    static Image backBuffer;
    static Graphics backGraphics;
    static boolean bufferReady;
    public static Graphics screenGraphics;
    public static int keyPressed;
    public static int keyState;
    public static int keyHeld;
    public static int keyReleased;
    public static boolean forceRedraw; //Keeps drawing the screen while in phase 6
    public static int[] gameVars; //Scratch state of the current game mode

    //action: 0 = init, 1 = update, 2 = draw, 8 = evaluate result
    public static final void runCountGame(int action) {
        int i;
        if (action == 0) {
            // Slot fields sit in groups of seven from index 18 (+0, +7 x, +14 y, +21 x speed, +28,
            // +35 state), so at most seven slots keep apart; 18+6+35 = 59 is the last of the 60
            // entries.
            gameVars = new int[60];
            effectCount = 64;
            bannerTimer = 49;
            // Eight tuning bytes per level: slot count, spawn step (times 100), x speed upper and
            // lower bounds, two more bounds, gap period and special count.
            gameVars[3] = textTable[11][0 + 8 * level] & 255;
            gameVars[14] = 100 * (textTable[11][1 + 8 * level] & 255);
            gameVars[4] = textTable[11][2 + 8 * level] & 255;
            gameVars[5] = textTable[11][3 + 8 * level] & 255;
            gameVars[6] = textTable[11][4 + 8 * level] & 255;
            gameVars[7] = textTable[11][5 + 8 * level] & 255;
            gameVars[16] = textTable[11][6 + 8 * level] & 255;
            gameVars[11] = textTable[11][7 + 8 * level] & 255;
            gameVars[13] = 0;

            // Slot state 0 is free, 1 is moving, 2 has left the counting area.
            for (i = 0; i < gameVars[3]; ++i) {
                gameVars[18 + i + 35] = 0;
            }

            // gameVars[0] counts the spawns that count and gameVars[1] counts the player's
            // presses; action 8 compares them.
            gameVars[0] = 0;
            gameVars[1] = 0;
            gameVars[15] = 15000;
            sprites[24].setAnimation(0, 0, true);
            sprites[12].setAnimation(1, 0, true);
            if (gameVars[11] > 0) {
                // Picks a special count from 1 to the level value, for example 1 to 3 for a value
                // of 3, then sets the first special threshold; with 1 it is 7000 - 5200/3 = 5267.
                gameVars[11] = (random.nextInt() & Integer.MAX_VALUE) % (gameVars[11] + 1 - 1) + 1;
                gameVars[12] = 7000 - 5200 / (gameVars[11] + 2);
            }

            phase = 0;
        }

        if (action == 1) {
            int special;
            if (phase == 3) {
                // Spawns while timer has reached gameVars[15] and that threshold is above 1800;
                // each spawn lowers it by the step plus a random offset from -300 to 299.
                if (gameVars[15] >= timer && gameVars[15] > 1800) {
                    gameVars[15] -= gameVars[14] + ((random.nextInt() & Integer.MAX_VALUE) % 600 - 300);
                    // With no free slot (gameVars[13] = -1) the threshold still drops but nothing
                    // spawns.
                    if (gameVars[13] >= 0) {
                        ++gameVars[0];
                        // About every gameVars[16] spawns (give or take one) the threshold drops a
                        // further 800 to 1199, leaving a longer gap.
                        if (gameVars[0] % (gameVars[16] + ((random.nextInt() & Integer.MAX_VALUE) % 3 - 1)) == 0) {
                            gameVars[15] -= 1000 + ((random.nextInt() & Integer.MAX_VALUE) % 400 - 200);
                        }

                        gameVars[18 + gameVars[13] + 7] = 0;
                        gameVars[18 + gameVars[13] + 14] = 128;
                        // X speed falls in gameVars[5] up to gameVars[4] - 1, so gameVars[4] must
                        // exceed gameVars[5]; bounds 6 and 3 give 3, 4 or 5.
                        gameVars[18 + gameVars[13] + 21] = (random.nextInt() & Integer.MAX_VALUE) % (gameVars[4] - gameVars[5]) + gameVars[5];
                        gameVars[18 + gameVars[13] + 28] = -((random.nextInt() & Integer.MAX_VALUE) % (gameVars[6] - gameVars[7]) + gameVars[7]);
                        gameVars[18 + gameVars[13] + 35] = 1;
                        gameVars[18 + gameVars[13] + 0] = 0;
                        special = 0;
                        // Once timer reaches the special threshold, the spawn is taken back out of
                        // the count, shown with animation 2, and the next threshold drops by 5200
                        // divided by the special count.
                        if (gameVars[11] > 0 && gameVars[12] >= timer) {
                            --gameVars[0];
                            special = 1;
                            gameVars[12] -= 5200 / gameVars[11];
                        }

                        sprites[24].setAnimation(2 + gameVars[13], special != 0 ? 2 : 1, true);
                        int next = gameVars[13];
                        // It stays -1 if the search finds no free slot, which holds off spawning
                        // until a slot reaches state 2.
                        gameVars[13] = -1;

                        //Find the next free slot after the one just used
                        for (int tries = 0; tries < gameVars[3]; ++tries) {
                            next = (next + 1) % gameVars[3];
                            if (gameVars[18 + next + 35] == 0) {
                                gameVars[13] = next;
                                break;
                            }
                        }
                    }
                }

                // Moves every moving slot right by its speed; past x 64 it turns to state 2 and
                // becomes the next spawn slot.
                for (i = 0; i < gameVars[3]; ++i) {
                    if (gameVars[18 + i + 35] == 1) {
                        gameVars[18 + i + 7] += gameVars[18 + i + 21];
                        if (gameVars[18 + i + 7] > 64) {
                            gameVars[18 + i + 35] = 2;
                            gameVars[13] = i;
                        }
                    }
                }

                // Any key bit outside mask 15360 (bits 10 to 13) counts as one press; clearing
                // every key variable keeps a held key from counting again next update.
                if ((keyState & ~15360) != 0) {
                    ++gameVars[1];
                    keyState = keyHeld = keyPressed = keyReleased = 0;
                    gameVars[17] = 3;
                }
            }

            if (gameVars[17] > 0) {
                --gameVars[17];
            }

            updateState();
        }

        if (action == 2) {
            if (phase != 6 || forceRedraw) {
                Object unusedObject = null;
                Graphics target;
                // The first draw renders the static layers into backGraphics only; once
                // bufferReady is set, later frames just copy backBuffer to the screen.
                if (!bufferReady) {
                    target = backGraphics;
                    drawFrame(target);
                    sprites[24].drawInstance(target, 0, 64, 62, 0, 0, 0);
                    sprites[24].advanceFrame(0);
                    sprites[15].paintFrame(target, 0, 64, 64, 0, 0, 0);
                    // With effectCount 64 and bannerTimer 49 from init, this frame lands at 79,
                    // 41.
                    sprites[24].paintFrame(target, 9, effectCount + 15, bannerTimer - 8, 0, 0, 0);
                    bufferReady = true;
                } else {
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                }

                sprites[12].drawInstance(screenGraphics, 1, 115, 47, 0, 0, 0);
                sprites[12].advanceFrame(1);

                // Three nested outlines form a box: passes 0 and 2 black, pass 1 coloured.
                for (i = 0; i < 3; ++i) {
                    if (i != 0 && i != 2) {
                        screenGraphics.setColor(10594981);
                    } else {
                        screenGraphics.setColor(0);
                    }

                    screenGraphics.fillRect(69 + i, 113 + i, 25 - i * 2, 12 - i * 2);
                    screenGraphics.fillRect(70 + i, 112 + i, 23 - i * 2, 14 - i * 2);
                }

                // Three digit cells, each built from three bands whose colour steps 2236962,
                // 4473924, 6710886.
                for (i = 0; i < 3; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        screenGraphics.setColor(2236962 + 4473924 * i / 2);
                        screenGraphics.fillRect(71 + 7 * j, 113 + i, 6, 9 - i * 2);
                    }
                }

                // Shows the press count as hundreds, tens and units; 127 draws 1, 2 and 7 in cells
                // at x 72, 79 and 86.
                sprites[5].drawText(screenGraphics, "" + gameVars[1] / 100, 72, 115, 20, 0, null);
                sprites[5].drawText(screenGraphics, "" + gameVars[1] / 10 % 10, 79, 115, 20, 0, null);
                sprites[5].drawText(screenGraphics, "" + gameVars[1] % 10, 86, 115, 20, 0, null);
                // Clips to the left 64 pixels so slots moving past the counting area are hidden;
                // the full 128 by 128 clip comes back after the loop.
                screenGraphics.setClip(0, 0, 64, 128);

                for (i = 0; i < gameVars[3]; ++i) {
                    if (gameVars[18 + i + 35] == 1) {
                        sprites[24].drawInstance(screenGraphics, 2 + i, gameVars[18 + i + 7], gameVars[18 + i + 14], 0, 0, 0);
                        sprites[24].advanceFrame(2 + i);
                    }

                    // A slot in state 2 is freed only here, so it can be reused only after a draw
                    // pass.
                    if (gameVars[18 + i + 35] == 1 || gameVars[18 + i + 35] == 2) {
                        if (gameVars[18 + i + 35] == 2) {
                            gameVars[18 + i + 35] = 0;
                        }
                    }
                }

                screenGraphics.setClip(0, 0, 128, 128);
            }

            drawScreen(screenGraphics);
        }

        if (action == 8) {
            // Success needs the press count to equal the counted spawns; specials do not count.
            confirmed = gameVars[1] == gameVars[0];
            aborted = !confirmed;
        }
    }

    /**
     * Lane k owns sprite instances 2k+1 and 2k+2 (instance 0 is the player); animation 4 is used
     * when the lane's kind flag is set, else 5.
     */
    public static final void updateLaneButtons(int lane) {
        int animation = 5;
        if (gameVars[48 + lane] != 0) {
            animation = 4;
        }

        sprites[25].setAnimation(1 + lane * 2, animation, true);
        sprites[25].setAnimation(2 + lane * 2, animation, true);
    }

    public static final void resetLevel(boolean keepState) {
        passedCount = 0;
        // Every lane starts not passed, on both fresh starts and restarts.
        passedFlags = new boolean[15];

        for (int i = 0; i < 15; ++i) {
            passedFlags[i] = false;
        }

        if (!keepState) {
            // Lane tables of 15 entries sit from index 33 (active), 48 (kind), 63 (segment count),
            // 78 (slope direction), 93 (x) and 108 (y); 108 + 14 = 122 fills the 123 entries.
            gameVars = new int[123];
            // The player starts at x 93, y 60.
            gameVars[2] = 93;
            gameVars[3] = 60;
            sprites[25].setAnimation(0, 0, true);
            hitboxOffsets[0] = -4;
            hitboxOffsets[1] = -8;
            hitboxOffsets[2] = 10;
            hitboxOffsets[3] = 1;
            gameVars[29] = -4;
            gameVars[30] = -8;
            gameVars[31] = 10;
            gameVars[32] = 1;
            // Segment hit box relative to a segment position: left 0, top 2, right 11, bottom 10.
            gameVars[25] = 0;
            gameVars[26] = 2;
            gameVars[27] = 11;
            gameVars[28] = 10;
        } else {
            // A restart keeps gameVars, so a prior action 0 must have allocated it; only the count
            // of switched-on lanes goes back to 0.
            gameVars[23] = 0;
        }

        // Eleven tuning bytes per level: start step, step growth, spawn interval and jitter (both
        // times 100), then speeds and segment count ranges for the two lane kinds.
        gameVars[6] = textTable[12][0 + level * 11] & 255;
        gameVars[7] = textTable[12][1 + level * 11] & 255;
        gameVars[8] = 100 * (textTable[12][2 + level * 11] & 255);
        gameVars[9] = 100 * (textTable[12][3 + level * 11] & 255);
        gameVars[10] = textTable[12][4 + level * 11] & 255;
        gameVars[11] = textTable[12][5 + level * 11] & 255;
        gameVars[12] = textTable[12][6 + level * 11] & 255;
        gameVars[13] = textTable[12][7 + level * 11] & 255;
        gameVars[14] = textTable[12][8 + level * 11] & 255;
        gameVars[15] = textTable[12][9 + level * 11] & 255;
        gameVars[16] = textTable[12][10 + level * 11] & 255;
        // Lanes to pass: levels 0 to 2 need 5, levels 3 to 5 need 10.
        bonusAmount = (level / 3 + 1) * 5;
        gameVars[5] = gameVars[6];
        // -1 leaves the first lane free to take either height.
        gameVars[21] = -1;

        for (int lane = 0; lane < 15; ++lane) {
            // A restart respawns only lanes off screen (x at or below -20, or 192 and up); a fresh
            // start respawns them all.
            if (gameVars[93 + lane] <= -20 || gameVars[93 + lane] >= 192 || !keepState) {
                gameVars[48 + lane] = 0;
                // Segment count runs from gameVars[12] to gameVars[13] inclusive, for example 2 to
                // 4.
                gameVars[63 + lane] = (random.nextInt() & Integer.MAX_VALUE) % (gameVars[13] + 1 - gameVars[12]) + gameVars[12];
                gameVars[78 + lane] = (random.nextInt() & Integer.MAX_VALUE) % 2 + 0;
                gameVars[93 + lane] = -20;

                // Height is 50 or 100 and must differ from the lane seeded before, so with two
                // choices heights alternate along the lanes.
                do {
                    gameVars[108 + lane] = 50 + 50 * ((random.nextInt() & Integer.MAX_VALUE) % 2 + 0);
                } while (gameVars[108 + lane] == gameVars[21]);

                gameVars[21] = gameVars[108 + lane];
            }
        }

        // gameVars[0] is the round-ended flag; 0 lets update run the game.
        gameVars[0] = 0;

        for (int lane = 0; lane < 15; ++lane) {
            updateLaneButtons(lane);
        }

        started = true;
        // This is a time budget in milliseconds, consumed by runLaneGame.
        cashAmount = 700000;
    }

    //action: 0 = init, 9 = restart, 1 = update, 2 = draw, 8 = evaluate result, 3 = release
    public static final void runLaneGame(int action) {
        if (action == 0) {
            resetLevel(false);
            phase = 0;
        }

        if (action == 9) {
            resetLevel(true);
        }

        if (action == 1) {
            // Elapsed milliseconds since lastTickTime are taken from the budget on every update,
            // in any phase.
            cashAmount -= (int) (System.currentTimeMillis() - lastTickTime);
            if (phase == 3) {
                // Gaps of 500 ms or more are left out of the spawn clock, so a long stall does not
                // release a burst of lanes.
                if (System.currentTimeMillis() - lastTickTime < 500L) {
                    gameVars[17] += (int) (System.currentTimeMillis() - lastTickTime);
                }

                if (gameVars[0] == 0) {
                    // Frame counter that drives the background scroll.
                    ++gameVars[20];
                    gameVars[21] = -1;

                    int lane;
                    for (lane = 0; lane < 15; ++lane) {
                        if (gameVars[33 + lane] == 1) {
                            // Active lanes move right by gameVars[11] for kind 0, else
                            // gameVars[14].
                            gameVars[93 + lane] += gameVars[48 + lane] == 0 ? gameVars[11] : gameVars[14];
                            int unusedValue = 0;
                            int tail;
                            if (gameVars[48 + lane] == 0) {
                                // Tail lies one spacing behind the last segment: x 100 with 3
                                // segments gives 100 - 45 = 55.
                                tail = gameVars[93 + lane] - gameVars[63 + lane] * 15;
                            } else {
                                tail = gameVars[93 + lane] - gameVars[63 + lane] * 15;
                            }

                            if (!passedFlags[lane] && tail > scratchAngles[2]) {
                                passedFlags[lane] = true;
                            }

                            // A lane past x 192 counts as passed and is respawned at x -20,
                            // switched off; since its kind was just zeroed, its count comes from
                            // gameVars[12] to gameVars[13].
                            if (gameVars[93 + lane] > 192) {
                                ++passedCount;
                                gameVars[33 + lane] = 0;
                                gameVars[48 + lane] = 0;
                                gameVars[63 + lane] = gameVars[48 + lane] == 0 ? (random.nextInt() & Integer.MAX_VALUE) % (gameVars[13] + 1 - gameVars[12]) + gameVars[12] : (random.nextInt() & Integer.MAX_VALUE) % (gameVars[16] + 1 - gameVars[15]) + gameVars[15];
                                gameVars[78 + lane] = (random.nextInt() & Integer.MAX_VALUE) % 2 + 0;
                                gameVars[93 + lane] = -20;
                                --bonusAmount;
                                // Passing the last needed lane ends the round; the break leaves
                                // later lanes unmoved this tick.
                                if (bonusAmount <= 0) {
                                    gameVars[0] = 1;
                                    onTimeUp();
                                    break;
                                }

                                // Respawn height is 50, 100 or 150, never the height of the lane
                                // respawned just before in this tick.
                                do {
                                    gameVars[108 + lane] = 50 + 50 * ((random.nextInt() & Integer.MAX_VALUE) % 3 + 0);
                                } while (gameVars[108 + lane] == gameVars[21]);

                                gameVars[21] = gameVars[108 + lane];
                                updateLaneButtons(lane);
                            }
                        }
                    }

                    // The spawn clock sets its next threshold at base plus a jitter from
                    // -gameVars[9] to +gameVars[9]; 1500 and 300 give gaps of 1200 to 1800. Lanes
                    // switch on in index order while fewer than 15 are used and over 1500 ms of
                    // budget remain.
                    if (gameVars[17] >= gameVars[18]) {
                        gameVars[18] = gameVars[18] + gameVars[8] + ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[9] + 1 - -gameVars[9]) + -gameVars[9]);
                        if (gameVars[23] < 15 && cashAmount > 1500) {
                            gameVars[33 + gameVars[23]] = 1;
                            ++gameVars[23];
                        }
                    }

                    // Player state in gameVars[1]: 0 flying, 1 bouncing off the top, 2 hit, 3
                    // falling, 4 done.
                    if (gameVars[1] == 0) {
                        // Vertical step grows by gameVars[7] each tick and drops back to
                        // gameVars[6] on each change of direction.
                        gameVars[5] += gameVars[7];
                        // A released key bit outside mask 15360 switches to rising (direction 1,
                        // animation 0); otherwise rising ends (animation 1).
                        if ((keyReleased & ~15360) != 0) {
                            if (gameVars[4] == 0) {
                                gameVars[4] = 1;
                                gameVars[5] = gameVars[6];
                                sprites[25].setAnimation(0, 0, true);
                            }
                        } else if (gameVars[4] == 1) {
                            gameVars[4] = 0;
                            gameVars[5] = gameVars[6];
                            sprites[25].setAnimation(0, 1, true);
                        }

                        if (gameVars[4] == 1) {
                            gameVars[3] -= gameVars[5];
                            // Hitting the top clamps y at 41 and bounces down by 2 then 1, so y
                            // goes 41, 43, 44 before flying resumes.
                            if (gameVars[3] < 41) {
                                gameVars[3] = 41;
                                gameVars[19] = 2;
                                gameVars[1] = 1;
                            }
                        } else {
                            gameVars[3] += gameVars[5];
                            // Dropping below y 143 fails the round (gameVars[22] = -1), ends it
                            // and starts a shake of 5.
                            if (gameVars[3] > 143) {
                                collided = true;
                                gameVars[22] = -1;
                                gameVars[0] = 1;
                                onTimeUp();
                                gameVars[24] = 5;
                            }
                        }
                    } else if (gameVars[1] == 1) {
                        gameVars[3] += gameVars[19];
                        --gameVars[19];
                        if (gameVars[19] <= 0) {
                            gameVars[1] = 0;
                        }
                    }

                    // Checks every segment of every active lane against the player; the break
                    // stops only the segment loop. With the player at 93, 60 its box is 89, 52 to
                    // 103, 61.
                    if (gameVars[1] == 0 || gameVars[1] == 1) {
                        for (lane = 0; lane < 15; ++lane) {
                            if (gameVars[33 + lane] == 1) {
                                for (int segment = 0; segment < gameVars[63 + lane]; ++segment) {
                                    int segX;
                                    int segY;
                                    if (gameVars[48 + lane] == 0) {
                                        segX = gameVars[93 + lane] - segment * 15;
                                        segY = gameVars[108 + lane] + (gameVars[78 + lane] == 0 ? segment * 5 : -segment * 5);
                                    } else {
                                        segX = gameVars[93 + lane] - segment * 15;
                                        segY = gameVars[108 + lane] + (gameVars[78 + lane] == 0 ? segment * 5 : -segment * 5);
                                    }

                                    if (rectsOverlap(gameVars[2] + hitboxOffsets[0], gameVars[3] + hitboxOffsets[1], gameVars[2] + hitboxOffsets[2], gameVars[3] + hitboxOffsets[3], segX + gameVars[25], segY + gameVars[26], segX + gameVars[27], segY + gameVars[28])) {
                                        collided = true;
                                        sprites[25].setAnimation(0, 2, false);
                                        gameVars[1] = 2;
                                        gameVars[22] = -1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ((phase == 7 || phase == 8 || phase == 5) && gameVars[22] == 0) {
                ++gameVars[20];

                for (int lane = 0; lane < 15; ++lane) {
                    if (gameVars[33 + lane] == 1) {
                        gameVars[93 + lane] += gameVars[48 + lane] == 0 ? gameVars[11] : gameVars[14];
                        if (gameVars[93 + lane] > 192) {
                            gameVars[33 + lane] = 0;
                        }
                    }
                }
            }

            // The hit animation is followed by the fall animation; when that finishes the round
            // ends, with onTimeUp called only if still in phase 3.
            if (gameVars[1] == 2 && sprites[25].isAnimationFinished(0)) {
                sprites[25].setAnimation(0, 3, false);
                gameVars[1] = 3;
            }

            if (gameVars[1] == 3 && sprites[25].isAnimationFinished(0)) {
                gameVars[1] = 4;
                gameVars[0] = 1;
                if (phase == 3) {
                    onTimeUp();
                }
            }

            //Screen shake: alternate sign while shrinking towards zero
            if (gameVars[24] != 0) {
                // A shake of 5 runs -4, 3, -2, 1, 0.
                gameVars[24] = gameVars[24] > 0 ? gameVars[24] * -1 + 1 : gameVars[24] * -1 - 1;
            }

            updateState();
        }

        if (action == 2) {
            if (phase != 6 || forceRedraw) {
                screenGraphics.setColor(5743342);
                screenGraphics.fillRect(0, 0, 128, 128);

                int x;
                for (x = 0; x < 2; ++x) {
                    // Two layers scroll at speeds 1 and 2, each drawn twice 128 apart to wrap;
                    // with counter 100 the slower layer sits at x 7 and 135.
                    sprites[10].paintFrame(screenGraphics, 4, gameVars[20] * 1 % 128 + (x - 1) * 128 - -35, 64 + gameVars[24], 0, 0, 0);
                }

                for (x = 0; x < 2; ++x) {
                    sprites[10].paintFrame(screenGraphics, 5, gameVars[20] * 2 % 128 + (x - 1) * 128 - -51, 64 + gameVars[24], 0, 0, 0);
                }

                x = 0;
                int y = 0;

                // Any exception from the lookup is ignored and drawing goes on with whatever
                // offsets were already set.
                try {
                    if (sprites[25].getAnimation(0) == 3) {
                        System.out.println("CURRENT FRAME: " + sprites[25].currentFrame[0]);
                        x = frameOffsetX[sprites[25].currentFrame[0]];
                        y = frameOffsetY[sprites[25].currentFrame[0]];
                    }
                } catch (Exception e) {
                }

                screenGraphics.setColor(0);
                // Black line from the point 0, 143 to the player, shifted by the fall offsets and
                // the shake.
                screenGraphics.drawLine(0, 143, gameVars[2] + x, gameVars[3] + y + gameVars[24]);
                sprites[25].drawInstance(screenGraphics, 0, gameVars[2], gameVars[3] + gameVars[24], 0, 0, 0);
                sprites[25].advanceFrame(0);

                int k;
                for (k = 0; k < 15; ++k) {
                    if (gameVars[33 + k] == 1) {
                        // Segments alternate between the lane's two sprite instances and use the
                        // same positions as the collision test, shifted by the shake.
                        for (int segment = 0; segment < gameVars[63 + k]; ++segment) {
                            if (gameVars[48 + k] == 0) {
                                sprites[25].drawInstance(screenGraphics, k * 2 + segment % 2 + 1, gameVars[93 + k] - segment * 15, gameVars[108 + k] + gameVars[24] + (gameVars[78 + k] == 0 ? segment * 5 : -segment * 5), 0, 0, 0);
                            } else {
                                sprites[25].drawInstance(screenGraphics, k * 2 + segment % 2 + 1, gameVars[93 + k] - segment * 15, gameVars[108 + k] + gameVars[24] + (gameVars[78 + k] == 0 ? segment * 5 : -segment * 5), 0, 0, 0);
                            }
                        }
                    }
                }

                if (gameVars[1] == 4) {
                    sprites[11].paintFrame(screenGraphics, 2, 128, gameVars[3] + gameVars[24], 0, 0, 0);
                }

                if (mode != 1) {
                    // Target shown next to the pass count, by the same formula as the starting
                    // bonusAmount.
                    k = (level / 3 + 1) * 5;
                    sprites[5].drawText(screenGraphics, "" + passedCount + "/" + k, 120, 10, 24, 0, null);
                }
            }

            drawScreen(screenGraphics);
        }

        if (action == 8) {
            // Success only if neither falling off nor a hit set gameVars[22] to -1.
            confirmed = gameVars[22] == 0;
            aborted = !confirmed;
        }

        if (action == 3) {
            gameVars = null;
        }

    }

}
