import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static Random random = new Random();
    public static byte[] buffer;
    public static int frame;
    
    public static int[] keyGroupA = {1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 37, 39, 40, 41, 42, 43, 49, 51, 52};
    public static int[] keyGroupB = {0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50};
    public static int[] keyGroupC = {53, 54, 55, 56, 57, 58, 59};
    public static int stage;
    public static int level;
    public static boolean canContinue;
    public static boolean canRestart;
    public static boolean started = false;
    public static byte difficulty;
    public static int gameState;
    public static int timer;
    public static int targetLane;
    public static int gameMode;
    public static boolean endPending;
    public static Sprite[] sprites;
    public static byte[][] levelData;
    static Image background;
    static Graphics bufferGraphics;
    static boolean backgroundDrawn;
    public static Graphics screenGraphics;
    public static int actionKeys;
    public static int dpadKeys;
    public static boolean forceRedraw;
    public static int[] gameVars;
    public static long[] timers;

    // Catching mini-game. Phases: 0 init, 9 reload level values, 1 update, 2 draw, 8 result, 3 release.
    // Projectile slots (15 each) start at gameVars[26]: +0 start x, +15 x, +30 y, +45 angle,
    // +60 ticks, +75 direction, +90 active flag, +105 gravity.
    public static final void runCatchGame(int phase) {
        int slot;
        int offset;
        if (phase == 0) {
            gameVars = new int[146];
            timers = new long[3];
            // Each difficulty owns 9 consecutive bytes of levelData[7]. The & 255 reads each byte
            // as unsigned (0..255).
            offset = 9 * difficulty;
            gameVars[2] = levelData[7][0 + offset] & 255;
            gameVars[3] = levelData[7][1 + offset] & 255;
            gameVars[16] = levelData[7][6 + offset] & 255;
            gameVars[15] = levelData[7][7 + offset] & 255;
            // Scaled by 10, so a stored byte of 25 becomes 250. gameVars[7], [8], [10] and [11]
            // are millisecond intervals, because [6] and [9] count down by elapsed ms.
            gameVars[15] *= 10;
            gameVars[7] = levelData[7][4 + offset] & 255;
            gameVars[7] *= 10;
            gameVars[8] = levelData[7][5 + offset] & 255;
            gameVars[8] *= 10;
            gameVars[10] = levelData[7][2 + offset] & 255;
            gameVars[10] *= 10;
            gameVars[11] = levelData[7][3 + offset] & 255;
            gameVars[11] *= 10;
            gameVars[0] = levelData[7][8 + offset] & 255;
            gameVars[25] = 1;
            gameVars[1] = 70;
            gameVars[20] = 60;
            gameVars[19] = 1100;
            gameVars[22] = 0;
            gameVars[23] = 0;
            gameVars[21] = 0;
            // Clearing the sign bit keeps the modulo non-negative, so the start x is 63, 64 or 65.
            gameVars[12] = (64 + (((random.nextInt() & Integer.MAX_VALUE) % 3) - 1));
            gameVars[14] = 0;
            gameVars[13] = (((random.nextInt() & Integer.MAX_VALUE) % 2) == 0 ? 1 : 0);
            gameVars[4] = 42 - 15;
            gameVars[5] = 140;
            gameVars[17] = (128 >> 1);
            gameVars[18] = 0;
            // Seeds the previous timestamp so the first update's delta is measured from init.
            timers[2] = System.currentTimeMillis();
            gameVars[6] = 0;
            gameVars[9] = 0;
            sprites[18].setAnimation(1, 5, false);
            sprites[18].setAnimation(0, 0, true);
            started = true;
            gameState = 0;
        }
        // Reload refreshes only the level-derived values and the catch counters. Positions,
        // projectiles and countdowns keep running.
        if (phase == 9) {
            offset = 9 * difficulty;
            gameVars[2] = levelData[7][0 + offset] & 255;
            gameVars[3] = levelData[7][1 + offset] & 255;
            gameVars[16] = levelData[7][6 + offset] & 255;
            gameVars[15] = levelData[7][7 + offset] & 255;
            gameVars[15] *= 10;
            gameVars[7] = levelData[7][4 + offset] & 255;
            gameVars[7] *= 10;
            gameVars[8] = levelData[7][5 + offset] & 255;
            gameVars[8] *= 10;
            gameVars[10] = levelData[7][2 + offset] & 255;
            gameVars[10] *= 10;
            gameVars[11] = levelData[7][3 + offset] & 255;
            gameVars[11] *= 10;
            gameVars[0] = levelData[7][8 + offset] & 255;
            gameVars[22] = 0;
            gameVars[23] = 0;
        }
        int speedX;
        int speedY;
        if (phase == 1) {
            timers[0] = System.currentTimeMillis();
            // All movement below uses this delta as rate * ms / 1000, and integer division
            // truncates. At 40 ms, a speed of 250 moves 10 units, but any speed under 25 moves
            // nothing.
            timers[1] = timers[0] - timers[2];
            timers[2] = timers[0];
            if (gameState == 3) {
                gameVars[6] -= (int) timers[1];
                if (gameVars[6] <= 0) {
                    gameVars[13] = gameVars[13] == 0 ? 1 : 0;
                    // New interval is gameVars[7] plus 0..gameVars[8] ms, inclusive.
                    gameVars[6] = gameVars[7] + ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[8] + 1));
                    if (gameVars[13] == 1) {
                        sprites[18].setAnimation(0, 0, true);
                    } else {
                        sprites[18].setAnimation(0, 1, true);
                    }
                }

                if (gameVars[13] == 1) {
                    gameVars[14] = (int) (gameVars[14] + gameVars[15] * timers[1] / 1000L);
                    gameVars[14] = gameVars[14] < gameVars[20] ? gameVars[14] : gameVars[20];
                } else {
                    gameVars[14] = (int) (gameVars[14] - gameVars[15] * timers[1] / 1000L);
                    gameVars[14] = gameVars[14] > -1 * gameVars[20] ? gameVars[14] : -1 * gameVars[20];
                }

                gameVars[12] = (int) (gameVars[12] + gameVars[14] * timers[1] / 1000L);
                if (gameVars[12] > 128 - 36) {
                    gameVars[12] = 128 - 36;
                }

                if (gameVars[12] < 0 + 15) {
                    gameVars[12] = 0 + 15;
                }

                gameVars[9] -= (int) timers[1];
                if (gameVars[9] <= 0) {
                    gameVars[9] = gameVars[10] + ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[11] + 1));
                    // Only the first free slot is used. When all 15 are active, nothing is thrown
                    // and the interval still restarts.
                    for (slot = 0; slot < 15; ++slot) {
                        if (gameVars[26 + slot + 90] == 0) {
                            sprites[18].setAnimation(0, 3, false);

                            gameVars[26 + slot + 90] = 1;
                            gameVars[26 + slot + 15] = gameVars[12] + 10 - 4;
                            gameVars[26 + slot + 30] = gameVars[4];
                            gameVars[26 + slot + 105] = gameVars[3];
                            gameVars[26 + slot + 0] = gameVars[26 + slot + 15];
                            gameVars[26 + slot + 45] = gameVars[1];
                            gameVars[26 + slot + 75] = 1;
                            gameVars[26 + slot + 60] = 0;
                            break;
                        }
                    }
                }

                for (slot = 0; slot < 15; ++slot) {
                    if (gameVars[26 + slot + 90] == 1) {
                        speedX = getSinValue(gameVars[26 + slot + 45]) * 10000 * gameVars[2] >> 12;
                        speedY = getSinValue(90 - gameVars[26 + slot + 45]) * 10000 * gameVars[2] >> 12;
                        gameVars[26 + slot + 15] = gameVars[26 + slot + 0] + gameVars[26 + slot + 75] * (speedX * gameVars[26 + slot + 60] / 3 / 10000);
                        // Height is launch height minus vertical travel plus a gravity term that
                        // grows with ticks squared, so each projectile follows a parabola. Each
                        // tick counts as a third of a time unit: the straight-line terms divide by
                        // 3 and the squared term by 9.
                        gameVars[26 + slot + 30] = gameVars[4] - (speedY * gameVars[26 + slot + 60] / 3 / 10000 - gameVars[26 + slot + 105] * gameVars[26 + slot + 60] * gameVars[26 + slot + 60] / 3 / 3);
                        // Ticks advance once per update, not per elapsed millisecond, so
                        // projectile flight speed depends on the update rate while the thrower and
                        // catcher use real elapsed time.
                        ++gameVars[26 + slot + 60];
                        if (gameVars[26 + slot + 15] > 128 - 18) {
                            gameVars[26 + slot + 15] = 128 - 18;
                        }

                        if (gameVars[26 + slot + 90] == 1 && gameVars[26 + slot + 30] > gameVars[5]) {
                            gameVars[26 + slot + 90] = 0;
                            gameVars[24] = 1;
                            sprites[18].setAnimation(2, 9, true);
                            break;
                        }

                        // Catch window: the projectile must be between heights 104 and 135, and
                        // its 4-pixel half-width must overlap the catcher's 15-pixel half-width
                        // around gameVars[17].
                        if (gameVars[26 + slot + 30] > 140 - 36 && gameVars[26 + slot + 30] <= 140 - 5 && gameVars[26 + slot + 15] + 4 > gameVars[17] - 30 / 2 && gameVars[26 + slot + 15] - 4 < gameVars[17] + 30 / 2) {
                            ++gameVars[22];
                            // Tier rises from 1 to 3 as catches approach the target, and once it
                            // is 3 it stays there. With a target of 9 and 4 catches: 4*3/9+1 = 2.
                            // This division requires level byte 8 to be nonzero.
                            gameVars[21] = gameVars[21] == 3 ? gameVars[21] : gameVars[22] * 3 / gameVars[0] + 1;
                            if (gameVars[21] > 3) {
                                gameVars[21] = 3;
                            }

                            gameVars[26 + slot + 90] = 0;
                            sprites[18].setAnimation(1, 7, false);
                            sprites[15].setAnimation(3, 4, true);
                            if (gameVars[22] >= gameVars[0]) {
                                sprites[15].setAnimation(2, 3, true);
                                endRound();
                            }
                        }
                    }
                }

                if ((dpadKeys & 32784) != 0) {
                    // At 40 ms, speed changes by 1100*40/1000 = 44, capped at ±gameVars[20].
                    gameVars[18] = (int) (gameVars[18] - gameVars[19] * timers[1] / 1000L);
                    gameVars[18] = gameVars[18] > -1 * gameVars[20] ? gameVars[18] : -1 * gameVars[20];
                } else if ((dpadKeys & 65600) != 0) {
                    gameVars[18] = (int) (gameVars[18] + gameVars[19] * timers[1] / 1000L);
                    gameVars[18] = gameVars[18] < gameVars[20] ? gameVars[18] : gameVars[20];
                } else {
                    // With no direction held, speed halves every update: 60, 30, 15, 7, 3, 1, 0.
                    gameVars[18] = gameVars[18] * 50 / 100;
                }

                gameVars[17] = (int) (gameVars[17] + gameVars[18] * timers[1] / 1000L);
                if (gameVars[17] < 0 + 10) {
                    gameVars[17] = 0 + 10;
                } else if (gameVars[17] > 128 - 10) {
                    gameVars[17] = 128 - 10;
                }

                if (gameVars[24] == 1) {
                    endPending = true;
                    endRound();
                }
            }

            updateState();
        }

        if (phase == 2) {
            if (gameState != 6 || forceRedraw) {
                // The first draw after the background is invalidated only renders into the buffer
                // and returns, so nothing reaches the screen that frame.
                if (!backgroundDrawn) {
                    drawBackground(bufferGraphics);
                    backgroundDrawn = true;
                    return;
                }
                screenGraphics.drawImage(background, 0, 0, 0);
                if (gameState == 3 && !sprites[18].isPlaying(0)) {
                    sprites[18].drawAnimation(screenGraphics, 0, gameVars[12], 68, 0, 0, 0);
                    sprites[18].nextFrame(0);
                } else {
                    sprites[18].drawFrame(screenGraphics, 0, gameVars[12], 68, 0, 0, 0);
                }
                sprites[17].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                for (slot = 0; slot < 15; ++slot) {
                    if (gameVars[26 + slot + 90] == 1) {
                        sprites[18].drawFrame(screenGraphics, 6, gameVars[26 + slot + 15] - 4, gameVars[26 + slot + 30], 0, 0, 0);
                    }
                }
                if (sprites[18].isPlaying(1)) {
                    if (sprites[18].getAnimation(1) == 4) {
                        sprites[18].drawAnimation(screenGraphics, 1, gameVars[17] - 14, 116, 0, 0, 0);
                    } else {
                        sprites[18].drawFrame(screenGraphics, 13, gameVars[17] - 14, 116, 0, 0, 0);
                    }
                } else {
                    sprites[18].drawAnimation(screenGraphics, 1, gameVars[17] - 14, 116, 0, 0, 0);
                    sprites[18].nextFrame(1);
                    if (sprites[18].getAnimation(1) != 4) {
                        sprites[15].drawAnimation(screenGraphics, 3, gameVars[17] - 14, 116, 0, 0, 0);
                        sprites[15].nextFrame(3);
                    }
                }
                if (gameMode != 1) {
                    sprites[6].drawString(screenGraphics, "" + gameVars[22] + "/" + gameVars[0], 120, 10, 24, 0, null);
                }
                if (gameVars[22] >= gameVars[0]) {
                    sprites[15].drawAnimation(screenGraphics, 2, gameVars[12], 68, 0, 0, 0);
                    sprites[15].nextFrame(2);
                } else if (gameVars[24] == 1) {
                    sprites[18].drawAnimation(screenGraphics, 2, gameVars[12], 68, 0, 0, 0);
                    sprites[18].nextFrame(2);
                }
            }

            drawScreen(screenGraphics);
        }

        if (phase == 8) {
            // Continuing needs no miss and gameMode other than 1. In mode 1 the result is always
            // restart.
            if (gameVars[24] == 0 && gameMode != 1) {
                sprites[18].setAnimation(1, 8, true);
                canContinue = true;
            } else {
                sprites[18].setAnimation(1, 4, false);
                canRestart = true;
            }
        }

        // After release, any phase other than 0 would dereference null arrays.
        if (phase == 3) {
            gameVars = null;
            timers = null;
        }
    }

    // Jumping mini-game. Phases: 0 init, 9 reload level values, 1 update, 2 draw, 8 result, 3 release.
    // Obstacle slots (5 each) start at gameVars[20]: +0 active flag, +5 x, +10 frame.
    public static final void runJumpGame(int phase) {
        if (phase == 0) {
            gameVars = new int[35];
            // Each difficulty owns 4 bytes and bytes 36 and 37 are shared, so difficulties 0..8
            // stay clear of the shared bytes.
            gameVars[1] = levelData[6][0 + difficulty * 4] & 255;
            gameVars[2] = levelData[6][1 + difficulty * 4] & 255;
            gameVars[3] = levelData[6][2 + difficulty * 4] & 255;
            gameVars[4] = levelData[6][3 + difficulty * 4] & 255;
            gameVars[5] = levelData[6][36] & 255;
            gameVars[6] = levelData[6][37] & 255;
            sprites[21].setAnimation(0, 0, true);
            sprites[21].setAnimation(1, 8, true);
            gameVars[13] = 80;
            gameVars[12] = 30;
            gameVars[10] = 0;
            gameVars[11] = 111;
            gameVars[0] = 0;
            gameVars[15] = 0;
            gameVars[16] = 140;
            targetLane = -1;
            gameState = 0;
            // The value is discarded; this only advances the shared generator.
            random.nextInt();
            sprites[20].setAnimation(0, 0, true);
        }
        if (phase == 9) {
            gameVars[1] = levelData[6][0 + difficulty * 4] & 255;
            gameVars[2] = levelData[6][1 + difficulty * 4] & 255;
            gameVars[3] = levelData[6][2 + difficulty * 4] & 255;
            gameVars[4] = levelData[6][3 + difficulty * 4] & 255;
            gameVars[5] = levelData[6][36] & 255;
            gameVars[6] = levelData[6][37] & 255;
            // Reload moves states 0 and 4 to 1, but keeps 2 and 3 so a hit sequence in progress is
            // not cancelled.
            if (gameVars[0] != 2 && gameVars[0] != 3) {
                gameVars[0] = 1;
            }
        }
        if (phase == 1) {
            if (gameMode != 1 && timer == 0 && gameVars[0] == 1) {
                gameVars[0] = 4;
                gameVars[18] = 10;
            }
            if (gameVars[0] != 0 && gameVars[0] != 3 && gameState <= 3) {
                gameVars[8] += gameVars[3];
                if (gameVars[8] > gameVars[9] && timer > 1500) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (gameVars[20 + slot + 0] == 0) {
                            gameVars[17] = slot;
                            gameVars[20 + slot + 0] = 1;
                            gameVars[20 + slot + 5] = 128;
                            // Rerolls while the frame equals the previous slot's frame, which is
                            // slot 4 for slot 0. It stops rerolling when gameVars[4] is 1, and
                            // gameVars[4] must be at least 1 for the modulo.
                            do {
                                gameVars[20 + slot + 10] = (random.nextInt() & Integer.MAX_VALUE) % (gameVars[4] - 0) + 0;
                            } while (gameVars[20 + slot + 10] == gameVars[20 + (slot - 1 + 5) % 5 + 10]
                                    && gameVars[20 + slot + 10] == gameVars[20 + (slot - 1 + 5) % 5 + 10] && gameVars[4] > 1);
                            break;
                        }
                    }
                    gameVars[9] = gameVars[8] + gameVars[1] + ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[2] + 1 - gameVars[2]) + gameVars[2]);
                }
            }
            if (gameVars[0] != 3 && (gameState <= 3 || gameState == 8) && (gameVars[0] != 4 || gameVars[18] != 0)) {
                gameVars[14]++;
                for (int slot = 0; slot < 5; slot++) {
                    if (gameVars[20 + slot + 0] == 1) {
                        gameVars[20 + slot + 5] -= gameVars[3];
                        // A slot is freed once x + 65 <= -80, that is, once x <= -145.
                        if (gameVars[20 + slot + 5] + 65 <= -80) {
                            gameVars[20 + slot + 0] = 0;
                        }
                    }
                }
            }
            if (gameState == 2) {
                // After 10 frames the intro slides the runner left 5 per frame. From 80 it reaches
                // 20 in 12 steps and then play starts in state 1.
                if (gameVars[14] > 10 && gameVars[0] == 0) {
                    gameVars[13] -= 5;
                    gameVars[12] -= 5;
                }

                if (gameVars[13] <= 20 && gameVars[0] == 0) {
                    gameVars[13] = 20;
                    gameVars[0] = 1;
                }

                if (gameVars[20] == 1 && gameVars[25] <= 96) {
                    targetLane = 0;
                }
            } else if (gameState == 3 || gameState == 8) {
                // A jump needs state 1, gameState 3, the runner on the ground, and any action key
                // outside 0x3c00.
                if (gameVars[0] == 1 && gameState == 3 && (actionKeys & ~0x3c00) != 0 && gameVars[10] == 0) {
                    gameVars[10] = 1;
                    sprites[21].setAnimation(0, 1, true);
                    gameVars[7] = gameVars[5];
                }

                if (gameVars[10] == 1) {
                    // Height drops by velocity, then velocity drops by gravity. The apex animation
                    // fires on the single step where velocity first turns negative: with impulse
                    // 12 and gravity 2, when it goes from 0 to -2.
                    gameVars[11] -= gameVars[7];
                    gameVars[7] -= gameVars[6];
                    if (gameVars[7] < 0 && gameVars[7] + gameVars[6] >= 0 && gameVars[0] != 2) {
                        sprites[21].setAnimation(0, 2, true);
                    }

                    // Ground level is 111, matching the start height in gameVars[11].
                    if (gameVars[11] >= 140 - 29) {
                        gameVars[10] = 0;
                        gameVars[11] = 140 - 29;
                        if (gameVars[0] != 2) {
                            sprites[21].setAnimation(0, 0, true);
                            // Landing while the last spawned obstacle is left of x 20 and under
                            // 1500 ms remain finishes the round through state 4.
                            if (gameVars[20 + gameVars[17] + 5] < 20 && timer < 1500) {
                                gameVars[0] = 4;
                                gameVars[18] = 10;
                                if (gameMode == 1) {
                                    timer = -1;
                                }
                            }
                        }
                    }
                }

                if (gameVars[0] == 2 && gameVars[11] == 140 - 29) {
                    sprites[21].setAnimation(0, 4, false);
                    endPending = true;
                    gameVars[0] = 3;
                    gameVars[12] = -80;
                }

                if (gameVars[0] == 1 && gameState == 3) {
                    for (int slot = 0; slot < 5; ++slot) {
                        // Runner box is offset 20 px right and follows the jump height. Obstacle
                        // boxes sit on the ground. Animations 3, 4, 5 and 7 never collide.
                        if (gameVars[20 + slot + 0] == 1 && boxesOverlap(sprites[21].getFrameX(sprites[21].getCurrentFrame(0)) + 20, sprites[21].getFrameY(sprites[21].getCurrentFrame(0)) + gameVars[11], sprites[21].getFrameWidth(sprites[21].getCurrentFrame(0)) + sprites[21].getFrameX(sprites[21].getCurrentFrame(0)) + 20, sprites[21].getFrameHeight(sprites[21].getCurrentFrame(0)) + sprites[21].getFrameY(sprites[21].getCurrentFrame(0)) + gameVars[11], sprites[20].getFrameX(0 + gameVars[20 + slot + 10]) + gameVars[20 + slot + 5], sprites[20].getFrameY(0 + gameVars[20 + slot + 10]) + 140 - 29, sprites[20].getFrameWidth(0 + gameVars[20 + slot + 10]) + sprites[20].getFrameX(0 + gameVars[20 + slot + 10]) + gameVars[20 + slot + 5], sprites[20].getFrameHeight(0 + gameVars[20 + slot + 10]) + sprites[20].getFrameY(0 + gameVars[20 + slot + 10]) + 140 - 29)
                                && sprites[21].getAnimation(0) != 3 && sprites[21].getAnimation(0) != 4 && sprites[21].getAnimation(0) != 7 && sprites[21].getAnimation(0) != 5) {
                            endPending = true;
                            sprites[21].setAnimation(0, 3, true);
                            gameVars[0] = 2;
                            break;
                        }
                    }
                }
            }

            // State 4 counts down 10 updates. At zero, everything drawn shifts up by 20 via
            // gameVars[19].
            if (gameVars[0] == 4 && gameVars[18] > 0) {
                --gameVars[18];
                if (gameVars[18] == 0) {
                    gameVars[19] = -20;
                    if (gameState == 3) {
                        endRound();
                    }
                }
            }

            if (gameVars[0] == 3) {
                // Climbs 5 per update from -80. Once animation 7 is set, the else branch clamps at
                // 80 and ends the round after 32 updates in all.
                gameVars[12] += 5;
                if (gameVars[12] > 20 && sprites[21].getAnimation(0) != 7) {
                    sprites[21].setAnimation(0, 7, true);
                } else if (gameVars[12] > 140 - 60) {
                    gameVars[12] = 140 - 60;

                    if (gameState == 3) {
                        endPending = true;
                        endRound();
                    }
                }
            }

            updateState();
        }

        if (phase == 2) {
            if (gameState != 6 || forceRedraw) {
                // The first frame draws the background into the buffer, and this frame's sprites
                // are drawn without it.
                if (!backgroundDrawn) {
                    Graphics g = bufferGraphics;
                    int x = 0;
                    // The tile width is the loop stride, so it must be positive or the loop never
                    // ends.
                    gameVars[16] = sprites[19].getTileWidth(1);
                    sprites[3].drawFrame(g, 0, 64, 70, 0, 0, 0);
                    for (; x < 128; x += gameVars[16]) {
                        sprites[19].drawFrame(g, 0, x, 140, 0, 0, 0);
                    }

                    backgroundDrawn = true;
                } else {
                    screenGraphics.drawImage(background, 0, 0, 0);
                }

                for (int slot = 0; slot < 5; ++slot) {
                    if (gameVars[20 + slot + 0] == 1) {
                        sprites[20].drawFrame(screenGraphics, 0 + gameVars[20 + slot + 10], gameVars[20 + slot + 5], 140 - 29 + gameVars[19], 0, 0, 0);
                    }
                }

                if (gameVars[0] != 0 && (gameVars[0] != 3 || gameVars[12] == 140 - 60)) {
                    if (gameVars[0] == 4 && gameVars[18] == 0) {
                        sprites[21].drawAnimation(screenGraphics, 1, 30, 140 - 29 + gameVars[19] + 20, 0, 0, 0);
                    }
                } else if (gameVars[0] == 0) {
                    sprites[21].drawAnimation(screenGraphics, 1, gameVars[12], 140 - 29 + gameVars[19], 0, 0, 0);
                    sprites[21].nextFrame(1);
                } else {
                    sprites[21].drawAnimation(screenGraphics, 1, gameVars[12] - 40, 140 - 29 + gameVars[19], 0, 0, 0);
                    sprites[21].nextFrame(1);
                }

                boolean drawRunner = true;
                if (gameVars[0] == 3 && gameVars[12] == 140 - 60) {
                    drawRunner = false;
                }

                if (drawRunner) {
                    if (gameVars[0] == 4 && gameVars[18] == 0) {
                        sprites[21].drawAnimation(screenGraphics, 0, 66, gameVars[11] + gameVars[19] + 20, 0, 0, 0);
                    } else if (gameVars[18] != 4) {
                        sprites[21].drawAnimation(screenGraphics, 0, gameVars[13], gameVars[11] + gameVars[19], 0, 0, 0);
                        sprites[21].nextFrame(0);
                    }
                }

                if (gameVars[0] == 4 && gameVars[18] < 5) {
                    if (gameVars[18] == 4) {
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, 128, 140);
                    } else if (gameVars[18] == 0) {
                        screenGraphics.setColor(5921370);
                        screenGraphics.fillRect(0, 0, 128, 32);
                        screenGraphics.fillRect(0, 32, 5, 132);
                        screenGraphics.fillRect(123, 32, 128, 132);
                        screenGraphics.fillRect(0, 132, 128, 140);
                        screenGraphics.setColor(16777215);

                        for (int border = 0; border < 2; ++border) {
                            screenGraphics.drawRect(0 + 5 + border, 32 + border, 128 - 11 - border * 2, 140 - 40 - border * 2);
                        }

                        screenGraphics.setColor(0);

                        for (int border = 0; border < 2; ++border) {
                            screenGraphics.drawLine(5 + 2, 32 + 100 + border + 1, 128 - 5, 32 + 100 + border + 1);
                            screenGraphics.drawLine(128 - 5 + 1 + border + 1, 32 + 2, 128 - 5 + 1 + border + 1, 32 + 100 + 2);
                        }
                    } else {
                        screenGraphics.setColor(0);
                        // Odd counts draw two 35-pixel bars, 0..35 and 105..140. Even counts cover
                        // the whole 140-pixel height.
                        screenGraphics.fillRect(0, 0, 128, gameVars[18] % 2 == 1 ? 70 >> 1 : 70);
                        screenGraphics.fillRect(0, gameVars[18] % 2 == 1 ? 70 + (70 >> 1) : 70, 128, gameVars[18] % 2 == 1 ? 70 >> 1 : 70);
                    }
                }

                if (gameVars[0] == 3 && gameVars[12] == 140 - 60) {
                    sprites[20].drawAnimation(screenGraphics, 0, gameVars[12] - 40, 140 - 29 + gameVars[19], 0, 0, 0);
                    sprites[20].nextFrame(0);
                }
            }

            drawScreen(screenGraphics);
        }

        if (phase == 8) {
            // Hit (2) and fall (3) both mean restart. Every other state can continue.
            canContinue = gameVars[0] != 3 && gameVars[0] != 2;
            canRestart = !canContinue;
        }

        if (phase == 3) {
            gameVars = null;
        }
    }
}
