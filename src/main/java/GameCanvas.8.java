/*
 * Runs a two-ball duel in which a computer ball and a player ball shoot at each other in a square
 * arena, and keeps tables that map key indexes to key-flag slots. updateTableDuel is driven by an
 * action code: 0 builds the round, 1 advances one tick, 2 draws, 8 reports the result and 3 drops
 * the state, so 0 must come before any tick or draw. Every value of the round sits in the shared
 * gameVars array, and the sprites, phase, frameCount and keyReleased are read from static fields.
 * angleBetween and findAngle turn a vector into whole degrees for collisions, and the mapKey
 * methods fill keyFlags from packed ints.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members shown are static, so the duel state and key tables are shared across the whole
 * program and are used without an instance.
 */
public final class
GameCanvas extends FullCanvas
implements Runnable {
    /**
     * One shared generator; every roll masks its result with 0x7fffffff so the modulo that follows
     * is never negative.
     */
    public static Random random = new Random();
    public static InputStream resourceStream;
    public static int streamPosition;
    /**
     * Entries are indexes into keyFlags; mapKeys and mapKeyBytes reach this table by position, so
     * reordering it changes which flag slot each packed index sets.
     */
    public static int[] keyCodesA = {1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33,
            35, 36, 37, 38, 39, 44, 46, 47};
    public static int[] keyCodesB = {0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45};
    /**
     * Third key table, reached only from the top two bytes of mapKeys' secondary argument.
     */
    public static int[] bonusItemIds = {48, 49};
    public static int ballWidth;
    public static Sprite fgLayer;
    public static int activeScene;
    public static boolean firstRun = true;
    public static boolean paused2 = false;
    public static boolean confirmed;
    public static boolean aborted;
    public static boolean started = false;
    public static byte level;
    /**
     * updateTableDuel reads phase 2 as the intro wait, phase 3 as live play and phase 6 as the
     * phase that redraws only when forced.
     */
    public static int phase;
    /**
     * Set to -1 when a round is built and to 0 once both intro animations have finished.
     */
    public static int leadInTime;
    public static byte langIndex;
    public static Sprite[] sprites;
    public static byte[][] textTable;
    /**
     * Each entry keeps a table index in its low byte, optional extra bits 8..15 and a table tag
     * (1, 2 or 3) in bits 16 and up.
     */
    public static int[] keyFlags;
    static Image backBuffer;
    static Graphics backGraphics;
    /**
     * False means the back buffer still has to be painted before it can be copied to the screen.
     */
    static boolean bufferReady;
    public static Graphics screenGraphics;
    public static int frameCount;
    /**
     * Bits 10..13 are ignored by the duel; any other set bit counts as the shot key being held.
     */
    public static int keyReleased;
    public static boolean forceRedraw;
    /**
     * Duel slots: 0 game over; 1/12 computer/player state (0 aim, 1 shot, 2 slide, 3 out); 2,3 and
     * 13,14 positions; 4/15 aim index; 5/16 speed; 6/17 heading index; 7/18 rotation direction;
     * 8/19 lives left; 9/20 starting lives; 10/21 icons shown; 11/22 masses; 23 ball distance;
     * 24/25 computer distance travelled/planned; 27 shot speed; 28 slowdown; 29-32 computer
     * chances and their raises; 33,34 effect position; 35 alternating countdown.
     */
    public static int[] gameVars;

    public static final void updateTableDuel(int action) {
        if (action == 0) {
            // A fresh array starts all zero, which the tick relies on for the speeds, the
            // travelled distance and the countdown in slot 35.
            gameVars = new int[36];

            // --- Round settings of the current level, 8 bytes per level in table 15 ---
            gameVars[9] = textTable[15][0 + level * 8] & 255;
            // The mask reads each byte as unsigned 0..255; for level 2 the row is bytes 16..23 of
            // table 15.
            gameVars[20] = textTable[15][1 + level * 8] & 255;
            gameVars[27] = textTable[15][2 + level * 8] & 255;
            gameVars[28] = textTable[15][3 + level * 8] & 255;
            gameVars[29] = textTable[15][4 + level * 8] & 255;
            gameVars[30] = textTable[15][5 + level * 8] & 255;
            gameVars[31] = textTable[15][6 + level * 8] & 255;
            gameVars[32] = textTable[15][7 + level * 8] & 255;
            // --- Start positions ---
            gameVars[2] = 42;  // computer ball X
            gameVars[3] = 34;  // computer ball Y
            gameVars[13] = 88; // player ball X
            gameVars[14] = 94; // player ball Y
            // --- Aiming state ---
            gameVars[4] = 12;  // computer aim angle
            gameVars[7] = 1;   // computer rotation direction
            // Shown (10) and remaining (8) lives start equal; they differ only while a lost-life
            // icon is still animating.
            gameVars[10] = gameVars[8] = gameVars[9]; // computer lives (shown / remaining)
            gameVars[15] = 4;  // player aim angle
            gameVars[18] = 1;  // player rotation direction
            gameVars[21] = gameVars[19] = gameVars[20]; // player lives (shown / remaining)
            // With equal masses of 1 the collision formula simply swaps the two speeds.
            gameVars[11] = gameVars[22] = 1; // ball masses
            // --- State flags ---
            gameVars[0] = gameVars[1] = gameVars[12] = 0; // game-over flag and ball states
            // The collision effect is drawn every frame, so parking it at -10,-10 keeps it off
            // screen until the first hit.
            gameVars[34] = gameVars[33] = -10;            // collision effect off-screen

            // Initial animations on sprite 29
            sprites[29].setAnimation(0, 73, false);
            sprites[29].setAnimation(1, 72, false);
            sprites[29].setAnimation(3, 74, false);
            // Show the life icons of both sides
            for (int i = 0; i < gameVars[9]; ++i) {
                sprites[13].setAnimation(4 + i, 1, true);
            }
            for (int i = 0; i < gameVars[20]; ++i) {
                sprites[13].setAnimation(9 + i, 1, true);
            }

            started = true;
            leadInTime = -1;
            phase = 0;
        }
        if (action == 1) {

            // Phase 2 waits for the intro animations, phase 3 runs the match.
            if (phase == 2) {
                // wait until both intro animations have finished
                if (sprites[29].isAnimationDone(0) && sprites[29].isAnimationDone(1)) {
                    // Runs on every phase-2 tick once both intros are done, switching both balls
                    // to their aiming frames (32+aim for the computer, 0+aim for the player).
                    leadInTime = 0;
                    sprites[29].setAnimation(0, 32 + gameVars[4], true);
                    sprites[29].setAnimation(1, 0 + gameVars[15], true);
                }
            } else if (phase == 3) {
                // ---- Computer ball respawn after falling out ----
                if (gameVars[1] == 3 && sprites[29].isAnimationDone(0)) {
                    // Rerolls until the new spot is at least 30 from the player ball; 17..110 lies
                    // inside the 17..111 bounds checked later.
                    do {// random position inside the arena
                        gameVars[2] = (random.nextInt() & 0x7fffffff) % 94 + 17; // range: 17..110
                        gameVars[3] = (random.nextInt() & 0x7fffffff) % 94 + 17;
                    } while (approxDistance(gameVars[2], gameVars[3], gameVars[13], gameVars[14]) < 30); // ensure minimum distance between balls
                    // computer shoots and aims more often from now on
                    gameVars[5] = gameVars[1] = 0;
                    gameVars[29] += gameVars[30];
                    gameVars[31] += gameVars[32];
                    sprites[29].setAnimation(0, 32 + gameVars[4], true);
                }
                // ---- Player ball respawn after falling out ----
                if (gameVars[12] == 3 && sprites[29].isAnimationDone(1)) {
                    do {// random position inside the arena
                        gameVars[13] = (random.nextInt() & 0x7fffffff) % 94 + 17;
                        gameVars[14] = (random.nextInt() & 0x7fffffff) % 94 + 17;
                    } while (approxDistance(gameVars[2], gameVars[3], gameVars[13], gameVars[14]) < 30); // ensure minimum distance between balls
                    // The player respawns with speed 0 in the aiming state, and the difficulty
                    // stays unchanged.
                    gameVars[16] = gameVars[12] = 0;
                    sprites[29].setAnimation(1, 0 + gameVars[15], true);
                }
                // compute distance between centers of both balls
                gameVars[23] = approxDistance(gameVars[2], gameVars[3], gameVars[13], gameVars[14]);

                // ---- Player shot by key ----
                if ((keyReleased & ~0x3c00) != 0) {
                    // A shot starts only from the aiming state; the ball then keeps shot speed for
                    // as long as the key bits stay set.
                    if (gameVars[12] == 0) { // player input detected
                        // record shot power and angle
                        gameVars[12] = 1;
                        gameVars[16] = gameVars[27];
                        gameVars[17] = gameVars[15];
                        // Flipping the direction makes the aim rotate the other way after each
                        // shot.
                        gameVars[18] = 1 - gameVars[18];
                        sprites[29].setAnimation(1, 16 + gameVars[15], true);
                    }
                } else if (gameVars[12] == 1) { // player input end
                    // stop the ball
                    gameVars[16] = 0;
                    gameVars[12] = 0;
                    sprites[29].setAnimation(1, 0 + gameVars[15], true);
                }

                // ---- Computer aiming: rotates and shoots with level-dependent chances ----
                if (gameVars[1] == 0) {
                    // The direction index moves one step every second frame; adding 16 before % 16
                    // keeps it in 0..15, so 0 stepping down gives 15.
                    if (frameCount % 2 == 0) {  // rotate every other frame
                        if (gameVars[7] == 0) { // direction flips after every shot
                            gameVars[4] = (gameVars[4] + 16 + 1) % 16;
                        } else {
                            gameVars[4] = (gameVars[4] + 16 - 1) % 16;
                        }
                    }
                    sprites[29].setAnimation(0, 32 + gameVars[4], true);
                    // check whether the current aim hits the player ball
                    int newCurX = gameVars[2] + (gameVars[23] * getSine(gameVars[4] * 45 >> 1) >> 12);
                    int newCurY = gameVars[3] - (gameVars[23] * getSine(90 - (gameVars[4] * 45 >> 1)) >> 12);
                    // If the projected point lands within 16 of the player ball, an aimed shot is
                    // taken with a slot-31 percent chance; otherwise a random shot is taken with a
                    // slot-29 percent chance.
                    if (approxDistance(newCurX, newCurY, gameVars[13], gameVars[14]) <= 16 // aim hits the other ball
                            && (random.nextInt() & 0x7fffffff) % 100 + 0 < gameVars[31]) {
                        gameVars[25] = gameVars[23];
                    } else if ((random.nextInt() & 0x7fffffff) % 100 + 0 < gameVars[29]) {
                        // A random shot plans a distance of 23..93.
                        gameVars[25] = (random.nextInt() & 0x7fffffff) % 71 + 23;
                    } else {
                        gameVars[25] = 0;
                    }
                    if (gameVars[25] != 0) { // shoot only if the end point stays inside the arena
                        // The check uses the planned distance plus one frame of shot speed, so the
                        // computer never plans a shot whose last step could leave the 17..111
                        // square.
                        gameVars[25] += gameVars[27];
                        newCurX = gameVars[2] + (gameVars[25] * getSine(gameVars[4] * 45 >> 1) >> 12);
                        newCurY = gameVars[3] - (gameVars[25] * getSine(90 - (gameVars[4] * 45 >> 1)) >> 12);
                        if (newCurX >= 17 && newCurY >= 17 && newCurX <= 111 && newCurY <= 111) {
                            // Arms the shot: full shot speed along the current aim, travelled
                            // distance reset, and the extra margin taken back off the planned
                            // distance.
                            gameVars[1] = 1;
                            gameVars[5] = gameVars[27];
                            gameVars[6] = gameVars[4];
                            gameVars[7] = 1 - gameVars[7];
                            gameVars[24] = 0;
                            gameVars[25] -= gameVars[27];
                            sprites[29].setAnimation(0, 48 + gameVars[4], true);
                        }
                    }
                }
                // ---- Player aim rotation ----
                if (gameVars[12] == 0) {
                    if (frameCount % 2 == 0) {
                        if (gameVars[18] == 0) {
                            gameVars[15] = (gameVars[15] + 16 + 1) % 16;
                        } else {
                            gameVars[15] = (gameVars[15] + 16 - 1) % 16;
                        }
                    }
                    sprites[29].setAnimation(1, 0 + gameVars[15], true);
                }
                // ---- Ball movement update ----
                if (gameVars[1] == 2) {
                    // A sliding ball moves along its heading and loses the slot-28 slowdown each
                    // frame, returning to aiming once its speed reaches 0 or below.
                    gameVars[2] += gameVars[5] * getSine(gameVars[6] * 45 >> 1) >> 12;
                    gameVars[3] += gameVars[5] * getSine(90 - (gameVars[6] * 45 >> 1)) >> 12;
                    gameVars[5] -= gameVars[28];
                    if (gameVars[5] <= 0) {
                        gameVars[1] = gameVars[5] = 0;
                    }
                }
                if (gameVars[12] == 2) {
                    gameVars[13] += gameVars[16] * getSine(gameVars[17] * 45 >> 1) >> 12;
                    gameVars[14] += gameVars[16] * getSine(90 - (gameVars[17] * 45 >> 1)) >> 12;
                    gameVars[16] -= gameVars[28];
                    if (gameVars[16] <= 0) {
                        gameVars[12] = gameVars[16] = 0;
                    }
                }
                // ---- Collision detection between both balls ----
                gameVars[23] = approxDistance(gameVars[2], gameVars[3], gameVars[13], gameVars[14]);
                // The test widens contact distance 16 by two frames of shot speed, e.g. speed 6
                // gives 28, so a contact part way through the frame is still caught.
                if (gameVars[23] <= 16 + (gameVars[27] << 1)) { // balls may touch this frame
                    // newPlX/newPlY follow slots 2,3 and newAIX/newAIY follow slots 13,14; a ball
                    // not in the shot state keeps its start position.
                    int step = 0;
                    int newPlX = gameVars[2];
                    int newPlY = gameVars[3];
                    int newAIX = gameVars[13];
                    int newAIY = gameVars[14];
                    // iterate step by step while a ball is moving
                    while (gameVars[1] == 1 && step < gameVars[5] || gameVars[12] == 1 && step < gameVars[16]) {
                        ++step;
                        if (gameVars[1] == 1) {
                            int dist = gameVars[5] < step ? gameVars[5] : step;
                            newPlX = gameVars[2] + (dist * getSine(gameVars[6] * 45 >> 1) >> 12);
                            newPlY = gameVars[3] - (dist * getSine(90 - (gameVars[6] * 45 >> 1)) >> 12);
                        }
                        if (gameVars[12] == 1) {
                            int dist = gameVars[16] < step ? gameVars[16] : step;
                            newAIX = gameVars[13] + (dist * getSine(gameVars[17] * 45 >> 1) >> 12);
                            newAIY = gameVars[14] - (dist * getSine(90 - (gameVars[17] * 45 >> 1)) >> 12);
                        }
                        gameVars[23] = approxDistance(newPlX, newPlY, newAIX, newAIY); // check collision between both balls
                        // Only balls that are aiming or shooting can collide here; sliding or
                        // fallen balls pass through.
                        if (gameVars[23] < 16 && gameVars[1] <= 1 && gameVars[12] <= 1) {
                            // calculate new speeds after the collision
                            int angle1 = angleBetween(newPlX, newPlY, newAIX, newAIY);
                            int angle2 = angleBetween(newAIX, newAIY, newPlX, newPlY);
                            int speed1 = getSine((gameVars[6] * 45 >> 1) - angle1) * gameVars[5] >> 12;
                            int speed2 = getSine((gameVars[17] * 45 >> 1) - angle2) * gameVars[16] >> 12;
                            gameVars[5] = (2 * gameVars[11] * speed2 + speed1 * (gameVars[11] - gameVars[22])) / (gameVars[11] + gameVars[22]);
                            gameVars[16] = (2 * gameVars[22] * speed1 + speed2 * (gameVars[11] - gameVars[22])) / (gameVars[11] + gameVars[22]);
                            // Only magnitudes are kept, because the new headings come from the
                            // line between the centres.
                            gameVars[5] = gameVars[5] < 0 ? -gameVars[5] : gameVars[5];
                            gameVars[16] = gameVars[16] < 0 ? -gameVars[16] : gameVars[16];
                            // Adding 180 points the ball away from the other one, and dividing by
                            // 11 then rounding the half steps gives a heading index, e.g. 90 gives
                            // 270/11 = 24, then 25 >> 1 = 12, which is 270 degrees.
                            gameVars[6] = (angle1 + 180) % 360 / 11 % 32 + 1 >> 1;
                            gameVars[17] = (angle2 + 180) % 360 / 11 % 32 + 1 >> 1;
                            sprites[29].setAnimation(3, 74, false);
                            // The hit effect restarts at the midpoint between the two balls.
                            gameVars[33] = (newAIX + newPlX) / 2;
                            gameVars[34] = (newAIY + newPlY) / 2;
                            // Since the distance is below 16 here, this is the overlap depth, e.g.
                            // a distance of 12 gives 4.
                            gameVars[23] = gameVars[23] < 16 ? 16 - gameVars[23] : gameVars[23] - 16;
                            // push the faster ball away until the balls no longer overlap
                            do {
                                // The faster ball, or the computer ball on a tie, is pushed along
                                // its new heading; the computer ball also gets a random 3..6
                                // offset on each axis, and the push grows by 1 each pass until the
                                // balls are at least 16 apart.
                                if (gameVars[5] >= gameVars[16]) {
                                    newPlX += (gameVars[23] * getSine(gameVars[6] * 45 >> 1) >> 12) + (((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) ? (random.nextInt() & 0x7fffffff) % 4 + 3 : -((random.nextInt() & 0x7fffffff) % 4 + 3));
                                    newPlY += (gameVars[23] * getSine(90 - (gameVars[6] * 45 >> 1)) >> 12) + (((random.nextInt() & 0x7fffffff) % 2 + 0 == 0) ? (random.nextInt() & 0x7fffffff) % 4 + 3 : -((random.nextInt() & 0x7fffffff) % 4 + 3));
                                } else {
                                    newAIX += gameVars[23] * getSine(gameVars[17] * 45 >> 1) >> 12;
                                    newAIY += gameVars[23] * getSine(90 - (gameVars[17] * 45 >> 1)) >> 12;
                                }
                                gameVars[23]++;
                            } while (approxDistance(newPlX, newPlY, newAIX, newAIY) < 16);
                            // Both balls then slide and slow down, and they show their aiming
                            // frames again.
                            gameVars[1] = gameVars[12] = 2;
                            sprites[29].setAnimation(0, 32 + gameVars[4], true);
                            sprites[29].setAnimation(1, 0 + gameVars[15], true);
                        }
                    }
                    // Writes back the sub-stepped positions, which are the start positions when no
                    // ball is shooting.
                    gameVars[2] = newPlX;
                    gameVars[3] = newPlY;
                    gameVars[13] = newAIX;
                    gameVars[14] = newAIY;
                } else {
                    // With no contact possible, each shooting ball moves its full speed in one
                    // step.
                    if (gameVars[1] == 1) {
                        gameVars[2] += gameVars[5] * getSine(gameVars[6] * 45 >> 1) >> 12;
                        gameVars[3] -= gameVars[5] * getSine(90 - (gameVars[6] * 45 >> 1)) >> 12;
                    }
                    if (gameVars[12] == 1) {
                        gameVars[13] += gameVars[16] * getSine(gameVars[17] * 45 >> 1) >> 12;
                        gameVars[14] -= gameVars[16] * getSine(90 - (gameVars[17] * 45 >> 1)) >> 12;
                    }
                }
                // ---- Stop the computer's shot after its planned distance ----
                if (gameVars[1] == 1) {
                    // The computer's shot ends once the distance it has covered reaches its
                    // planned distance.
                    gameVars[24] += gameVars[5];
                    if (gameVars[24] >= gameVars[25]) { // end shot when necessary
                        gameVars[5] = gameVars[1] = 0;
                        sprites[29].setAnimation(0, 32 + gameVars[4], true);
                    }
                }

                // ---- Balls falling out of the arena ----
                if ((gameVars[2] < 17 || gameVars[3] < 17 || gameVars[2] > 111 || gameVars[3] > 111) && gameVars[1] != 3) {
                    --gameVars[8];
                    // The icon at the new remaining count plays the non-looping losing animation
                    // and stays drawn until it finishes.
                    sprites[13].setAnimation(4 + gameVars[8], 2, false);
                    gameVars[1] = 3;
                    if (gameVars[3] < 17) {
                        sprites[29].setAnimation(0, 68, false);
                    } else if (gameVars[3] > 111) {
                        sprites[29].setAnimation(0, 70, false);
                    } else if (gameVars[2] < 17) {
                        sprites[29].setAnimation(0, 71, false);
                    } else {
                        sprites[29].setAnimation(0, 69, false);
                    }
                    // When the last life is gone, the game-over flag is set.
                    if (gameVars[8] == 0) {
                        onTimeUp();
                        gameVars[0] = 1;
                    }
                    // Starts the countdown in slot 35 that runs down in the tick.
                    gameVars[35] = 5;
                }
                if ((gameVars[13] < 17 || gameVars[14] < 17 || gameVars[13] > 111 || gameVars[14] > 111) && gameVars[12] != 3) {
                    --gameVars[19];
                    sprites[13].setAnimation(9 + gameVars[19], 2, false);
                    gameVars[12] = 3;
                    if (gameVars[14] < 17) {
                        sprites[29].setAnimation(1, 65, false);
                    } else if (gameVars[14] > 111) {
                        sprites[29].setAnimation(1, 66, false);
                    } else if (gameVars[13] < 17) {
                        sprites[29].setAnimation(1, 67, false);
                    } else {
                        sprites[29].setAnimation(1, 64, false);
                    }
                    if (gameVars[19] == 0) {
                        onTimeUp();
                        gameVars[0] = 1;
                    }
                    gameVars[35] = 5;
                }
                // The shown count drops by one for each icon whose losing animation has finished,
                // so the icon stays visible while it plays.
                if (gameVars[8] != gameVars[10]) {
                    for (int i = 0; i < gameVars[10]; ++i) {
                        if (sprites[13].getAnimation(4 + i) != 2 || !sprites[13].isAnimationDone(4 + i)) continue;
                        --gameVars[10];
                    }
                }
                if (gameVars[19] != gameVars[21]) {
                    for (int i = 0; i < gameVars[21]; ++i) {
                        if (sprites[13].getAnimation(9 + i) != 2 || !sprites[13].isAnimationDone(9 + i)) continue;
                        --gameVars[21];
                    }
                }
            }
            if (gameVars[35] != 0) {
                // The sign flips and the size shrinks by one each tick: 5, -4, 3, -2, 1, 0.
                gameVars[35] = gameVars[35] > 0 ? gameVars[35] * -1 + 1 : gameVars[35] * -1 - 1;
            }
            // Runs on every tick, in any phase, after the duel logic.
            updateState();
        }
        if (action == 2) {
            if (phase != 6 || forceRedraw) { // in phase 6 only redraw when forced
                // draw background
                if (!bufferReady) {
                    drawBackground(backGraphics);
                    bufferReady = true;
                } else {
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                }
                // --- Draw both balls ---
                sprites[29].setDrawMode(1);
                sprites[29].drawAnimation(screenGraphics, 0, gameVars[2], gameVars[3], 0, 0, 0);
                sprites[29].nextFrame(0);
                sprites[29].setDrawMode(0);
                sprites[29].drawAnimation(screenGraphics, 1, gameVars[13], gameVars[14], 0, 0, 0);
                sprites[29].nextFrame(1);
                if (phase == 2) {
                    // intro texts
                    sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 64), 55, 32, 20, 0, null);
                    sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 63), 77, 91, 24, 0, null);
                }
                for (int i = 0; i < gameVars[10]; ++i) { // draw computer lives
                    // Icons run right to left from x=118 in steps of 10 (118, 108, ...), computer
                    // at y=5 and player at y=115.
                    sprites[13].drawAnimation(screenGraphics, 4 + i, 128 - (i + 1) * 10, 5, 0, 0, 0);
                    sprites[13].nextFrame(4 + i);
                }
                for (int i = 0; i < gameVars[21]; ++i) { // draw player lives
                    sprites[13].drawAnimation(screenGraphics, 9 + i, 128 - (i + 1) * 10, 115, 0, 0, 0);
                    sprites[13].nextFrame(9 + i);
                }
                // collision effect
                sprites[29].drawAnimation(screenGraphics, 3, gameVars[33], gameVars[34], 0, 0, 0);
                sprites[29].nextFrame(3);
            }

            // Runs on every draw, even when phase 6 skips the duel drawing.
            drawScreen(screenGraphics);
        }
        if (action == 8) {
            // The result is confirmed while the player still has lives, and aborted otherwise.
            if (gameVars[19] != 0) {
                confirmed = true;
            } else {
                aborted = true;
            }
        }
        if (action == 3) {
            // Once the table is released, updateTableDuel(0) must run again before any further tick or
            // draw.
            gameVars = null;
        }
    }

    /**
     * Computes the angle (0-359 degrees) of the vector from point 1 to point 2.
     * Uses the sine lookup table (via findAngle) to determine the angle per quadrant.
     */
    public static final int angleBetween(int x1, int y1, int x2, int y2) {
        int l2;
        // The distance is the divisor, and dx << 12 divided by it puts the ratio on the same scale
        // that the getSine results are shifted by elsewhere.
        int i2 = approxDistance(x1, y1, x2, y2);
        if (x2 >= x1) {
            l2 = (x2 - x1 << 12) / i2;
            if (y2 >= y1) {
                return findAngle(l2); // quadrant: 0-89 deg
            }
            return 360 - findAngle(l2); // quadrant: 270-359 deg
        }
        // For vectors pointing left the mirrored dx is used, and the quadrant is chosen by
        // comparing the y values.
        l2 = (x1 - x2 << 12) / i2;
        if (y1 >= y2) {
            return 180 + findAngle(l2);  // quadrant: 180-269 deg
        }
        return 180 - findAngle(l2); // quadrant: 90-179 deg
    }

    /**
     * Finds the whole degree (0-89) whose table value range contains the given value.
     */
    public static final int findAngle(int value) {
        int angle = 0;
        for (int deg = 0; deg < 90; ++deg) {
            // Picks the first degree where the value lies between getSine(deg) and getSine(deg +
            // 1), in that order; if no degree matches, 0 is returned.
            if (value <= getSine(deg) && value >= getSine(deg + 1)) {
                angle = deg;
                break;
            }
        }
        return angle;
    }

    /**
     * keyFlags has to be allocated and long enough for every code in the three tables before any
     * of the mapping methods run.
     */
    public static final void mapKeys(int primary, int secondary) {
        // bits 8..31 of primary mark consecutive entries starting at its low byte
        for (int bit = 0; bit < 24; ++bit) {
            // E.g. primary 0x0305 starts at index 5 with bits 8 and 9 set, so indexes 5 and 6 are
            // tagged 0x10000, but only where the entry is still zero.
            if ((primary & 1 << bit + 8) != 0) {
                int index = (primary & 0xFF) + bit;
                if (keyFlags[keyCodesA[index]] == 0) {
                    keyFlags[keyCodesA[index]] = index | 0x10000;
                }
            }
            // Stops once no higher flag bits remain; for 0x0305, after bit 1, 0x0305 >> 10 is 0.
            if ((primary >> 8 + bit + 1) <= 0) {
                break;
            }
        }
        // bits 8..15 of secondary mark entries starting at its low byte
        for (int bit = 0; bit < 8; ++bit) {
            if ((secondary & 1 << bit + 8) != 0) {
                int index = (secondary & 0xFF) + bit;
                // Entries from keyCodesB overwrite whatever is there and are tagged 0x20000.
                keyFlags[keyCodesB[index]] = index | 0x20000;
            }
            if (((secondary & 0xFF00) >> 8 + bit + 1) <= 0) {
                break;
            }
        }
        // bits 24..31 of secondary mark entries starting at its third byte
        for (int bit = 0; bit < 8; ++bit) {
            if ((secondary & 1 << bit + 24) != 0) {
                // The start index sits in bits 16..23 and the flags in bits 24..31; entries are
                // tagged 0x30000.
                int index = ((secondary & 0xFF0000) >> 16) + bit;
                keyFlags[bonusItemIds[index]] = index | 0x30000;
            }
            if (((secondary & ~0xFFFFFF) >> 16 + bit + 1) <= 0) {
                return;
            }
        }
    }

    public static final void mapKeyBytes(int packed) {
        if (packed == 0) {
            return;
        }
        // each non-zero byte is an index; set it only if not set yet
        for (int j = 0; j < 4; ++j) {
            // A zero byte means no entry, so index 0 can never be set this way; each byte is
            // shifted back down to 0..255 to get the index.
            if ((packed & 255 << (j << 3)) != 0) {
                int index = (packed & 255 << (j << 3)) >> (j << 3);
                if (keyFlags[keyCodesA[index]] == 0) {
                    keyFlags[keyCodesA[index]] = (1 << 16) | index;
                }
            }
        }
    }

    public static final void markKeyModifier(int value) {
        int index = value & 255;
        // Keeps bits 8..15 of value, which land between the low index byte and the table tag of
        // the entry.
        value &= 65280;
        // Only an entry that is already mapped, with a nonzero index, gets the extra bits.
        if (keyFlags[keyCodesA[index]] == 0 || index == 0) {
            return;
        }
        keyFlags[keyCodesA[index]] |= value;
    }
}
