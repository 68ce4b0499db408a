/*
 * Runs two timed minigames on a shared static full-screen canvas: a side-on run where the player
 * jumps obstacles that scroll in from the right, and a charge-and-leap run across a generated row
 * of platforms. Each handler is driven by an action code: 0 builds a fresh gameVars array from the
 * current level's row in textTable, 1 advances one tick, 2 draws, 8 turns the outcome into
 * confirmed and aborted, and 3 drops the array. Action 0 must come first, because every other
 * action indexes gameVars and would fail on null after action 3. Both draw the backdrop once, copy
 * backBuffer on later frames, then layer their sprites from the shared sprites array.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared; each phase 0 replaces gameVars, so only one minigame's state
 * exists at a time.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Shared by both handlers; each use masks nextInt() with 0x7fffffff first, so the remainder
     * taken afterwards is never negative.
     */
    public static Random random = new Random();
    public static byte[] buffer;
    public static InputStream resourceStream;
    public static int mode;
    public static int subMode;
    public static int[] primaryIds = {1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33,
            35, 36, 37, 38, 39, 44, 46, 47};
    public static int[] secondaryIds = {0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45};
    public static int[] extraIds = {48, 49};
    public static boolean stateFlag;
    public static Sprite sprite;
    public static boolean confirmed;
    public static boolean aborted;
    public static long lastTickTime;
    public static boolean started = false;
    /**
     * Row index into the level tables: the jump scene reads four bytes at level * 4 of
     * textTable[13], and the platform game reads six at level * 6 of textTable[14].
     */
    public static byte level;
    /**
     * The jump scene moves only in phases 3, 7 and 8, and the platform game takes input only in 3;
     * both skip the play field in 6 unless forceRedraw is set.
     */
    public static int phase;
    /**
     * The jump scene adds 2000 on init and sets -1 before onTimeUp when playMode is 1 and the last
     * obstacle has gone.
     */
    public static int timer;
    public static int leadInTime;
    /**
     * The jump scene sets -1; the platform game sets 28, lowers it in phase 2, picks the lead-in
     * text from it and ends the lead-in at 0.
     */
    static int introTicks;
    public static int playMode;
    /**
     * Set when the jump-scene player hits an obstacle; inside the scene gameVars[11] carries the
     * same fact.
     */
    public static boolean collided;
    public static byte langIndex;
    public static Sprite[] sprites;
    public static byte[][] textTable;
    static Image backBuffer;
    static Graphics backGraphics;
    /**
     * While false, the next draw paints the backdrop through backGraphics and sets it; after that,
     * draws copy backBuffer to screenGraphics instead of repainting.
     */
    static boolean bufferReady;
    public static Graphics screenGraphics;
    public static int gameKeyPressed;
    /**
     * Both handlers ignore bits 10 to 13 when looking for an action key, through the mask
     * 0xffffc3ff.
     */
    public static int gameKeyState;
    public static int gameKeyHeld;
    /**
     * The platform game charges and launches from this mask rather than gameKeyState.
     */
    public static int gameKeyReleased;
    public static boolean forceRedraw;
    /**
     * The whole state of the active handler: 166 entries for the jump scene, 118 for the platform
     * game, with a different index layout in each.
     */
    public static int[] gameVars;

    // Phase 0 initialises, 9 reloads the level data, 1 updates, 2 draws, 8 stores the result, 3 frees the state.
    public static final void handleJumpScene(int action)
    {
        if(action == 0)
        {
            // [1],[2] are player x and y and [3],[4] their speeds, in fixed point with 12 fraction
            // bits (0x67000 >> 12 is the ground line at 103 px); the 20 obstacle slots keep x at
            // 46–65, speed at 66–85 and y at 146–165.
            gameVars = new int[166];
            int i = level * 4;
            // The level row is four unsigned bytes in textTable[13] at level * 4; the mask turns
            // a stored -1 into 255.
            gameVars[14] = textTable[13][0 + i] & 0xff;
            gameVars[10] = textTable[13][1 + i] & 0xff;
            gameVars[8] = textTable[13][2 + i] & 0xff;
            gameVars[20] = 100 * (textTable[13][3 + i] & 0xff);
            // Spawn interval in ms is the base [20] plus -120 to 120; a stored 3 gives 300 and an
            // interval of 180 to 420.
            gameVars[19] = gameVars[20] + ((random.nextInt() & 0x7fffffff) % 241 - 120);
            timer += 2000;
            // Speed per tick in fixed point; a stored 4 gives -4000, just under 1 px left per
            // tick, so an obstacle takes about 213 ticks to go from 158 px to -50 px.
            gameVars[8] = gameVars[8] * -1000;
            // Player starts at x 64 px, standing on the ground line.
            gameVars[1] = 0x40000;
            gameVars[2] = 0x67000;
            gameVars[3] = 0;
            for(int i1 = 0; i1 < 20; i1++)
            {
                // A slot is free while its x is at or below -0x32000 (-50 px); all 20 start free.
                gameVars[26 + i1 + 20] = -0x32000;
                sprites[27].setSequence(1 + i1, 0, true);
            }

            sprites[26].setSequence(0, 1, false);
            gameVars[11] = 0;
            gameVars[12] = 0;
            // Step of the backdrop tile loop in action 2; at 128 it draws one tile, and it must
            // stay positive or that loop never ends.
            gameVars[5] = 128;
            introTicks = -1;
            phase = 0;
        }
        if(action == 9)
        {
            // Reloads the level row without touching obstacles, the player's position or the spawn
            // clock; only the horizontal speed and the hit flags are cleared.
            int k = level * 4;
            gameVars[14] = textTable[13][0 + k] & 0xff;
            gameVars[10] = textTable[13][1 + k] & 0xff;
            gameVars[8] = textTable[13][2 + k] & 0xff;
            gameVars[20] = 100 * (textTable[13][3 + k] & 0xff);
            gameVars[8] = gameVars[8] * -1000;
            gameVars[3] = 0;
            gameVars[11] = 0;
            gameVars[12] = 0;
        }
        if(action == 1)
        {
            // Gaps of 500 ms or more are not counted, so a pause does not bring the next spawn
            // forward. lastTickTime is not updated in this method.
            if(System.currentTimeMillis() - lastTickTime < 500L)
            gameVars[18] += (int)(System.currentTimeMillis() - lastTickTime);
            // Outside these phases only the shake, the [0] countdown and updateState run.
            if(phase == 3 || phase == 7 || phase == 8)
            {
                // Movement pauses while the player channel plays sequence 1 and it has not
                // finished.
                if(sprites[26].getSequence(0) != 1 || sprites[26].isSequenceDone(0))
                {
                    // Position moves before the speed changes, so a jump from -75000 under gravity
                    // of 17500 per tick rises 75000 + 57500 + 40000 + 22500 + 5000 = 200000, about
                    // 48 px, and lands on the fifth falling tick, ten ticks after take-off.
                    gameVars[2] += gameVars[4];
                    gameVars[1] += gameVars[3];
                    // Standing on the ground with no vertical speed is the only state in which a
                    // jump can start.
                    if(gameVars[2] >= 0x67000 && gameVars[4] == 0)
                    {
                        // A jump from the ground takes any key outside bits 10 to 13, only while
                        // not collided and only in phase 3.
                        if((gameKeyState & 0xffffc3ff) != 0 && gameVars[11] == 0 && phase == 3)
                        {
                            // Clearing every key variable stops the same press from starting
                            // another jump right after landing.
                            gameVars[4] = -75000;
                            gameVars[3] = 0;
                            sprites[26].setSequence(0, 2, false);
                            gameKeyPressed = 0;
                            gameKeyHeld = 0;
                            gameKeyState = 0;
                            gameKeyReleased = 0;
                        }
                    } else
                    {
                        gameVars[4] += 17500;
                        // Switches from the rising to the falling sequence once the vertical speed
                        // turns positive.
                        if(gameVars[4] > 0 && sprites[26].getSequence(0) == 2)
                        sprites[26].setSequence(0, 3, false);
                        // Landing snaps to the ground line; after a hit [3] is kept, so the player
                        // keeps sliding left.
                        if(gameVars[2] > 0x67000)
                        {
                            gameVars[2] = 0x67000;
                            gameVars[4] = 0;
                            if(gameVars[11] == 0)
                            gameVars[3] = 0;
                            // Landing in phase 8 without a hit starts end sequence 4 and the [0]
                            // countdown from 5.
                            if(phase == 8 && gameVars[11] == 0)
                            {
                                gameVars[0] = 5;
                                sprites[26].setSequence(0, 4, true);
                            } else
                            {
                                sprites[26].setSequence(0, 0, false);
                            }
                        }
                    }
                    // [18] is elapsed ms and [17] the time of the last roll; once more than [19]
                    // ms pass, a new interval is rolled and [17] moves up even if nothing spawns.
                    if(gameVars[17] + gameVars[19] < gameVars[18] && gameVars[11] == 0)
                    {
                        gameVars[19] = gameVars[20] + ((random.nextInt() & 0x7fffffff) % 241 - 120);
                        gameVars[17] = gameVars[18];
                        if(gameVars[10] > 0)
                        {
                            int l = 0;
                            int found = 0;
                            // find a free obstacle slot
                            while(l < 20 && found == 0)
                            if(gameVars[26 + l + 20] <= -0x32000)
                            {
                                found = 1;
                            } else
                            {
                                l++;
                            }
                            // New obstacles start at 158 px on the ground line at the level speed;
                            // [10] counts the spawns left. With all 20 slots in use, the spawn
                            // waits for the next interval.
                            if(found != 0)
                            {
                                gameVars[26 + l + 20] = 0x9e000;
                                gameVars[26 + l + 40] = gameVars[8];
                                gameVars[26 + l + 120] = 0x67000;
                                sprites[27].setSequence(1 + l, 0, true);
                                gameVars[11] = 0;
                                gameVars[12] = 0;
                                gameVars[10]--;
                            }
                        } else
                        if(gameVars[10] == 0)
                        {
                            // With no spawns left and every slot free, phase 3 ends once.
                            // Decrementing [10] to -1 stops this branch from repeating.
                            int allFree = 1;
                            for(int k2 = 0; k2 < 20; k2++)
                            if(gameVars[26 + k2 + 20] > -0x32000)
                            allFree = 0;

                            if(allFree != 0 && phase == 3)
                            {
                                // With playMode 1 the timer is forced to -1 before onTimeUp.
                                if(playMode == 1)
                                timer = -1;
                                onTimeUp();
                                gameVars[10]--;
                            }
                        }
                    }
                    // Setting [9] in phase 8 freezes obstacle motion.
                    if(gameVars[9] == 0)
                    for(int l2 = 0; l2 < 20; l2++)
                    if(gameVars[26 + l2 + 20] >= -0x32000)
                    gameVars[26 + l2 + 20] += gameVars[26 + l2 + 40];

                    // Hit tests run only in phase 3 and stop after the first hit.
                    if(phase == 3 && gameVars[11] == 0)
                    {
                        // bounding box test of the player against each active obstacle
                        for(int i3 = 0; i3 < 20; i3++)
                        if(gameVars[26 + i3 + 20] > -0x32000 && sprites[26].getFrameX(sprites[26].getCurrentFrame(0)) + (gameVars[1] >> 12) < sprites[27].getFrameWidth(sprites[27].getCurrentFrame(1 + i3)) + sprites[27].getFrameX(sprites[27].getCurrentFrame(1 + i3)) + (gameVars[26 + i3 + 20] >> 12) && sprites[26].getFrameWidth(sprites[26].getCurrentFrame(0)) + sprites[26].getFrameX(sprites[26].getCurrentFrame(0)) + (gameVars[1] >> 12) > sprites[27].getFrameX(sprites[27].getCurrentFrame(1 + i3)) + (gameVars[26 + i3 + 20] >> 12) && sprites[26].getFrameY(sprites[26].getCurrentFrame(0)) + (gameVars[2] >> 12) < sprites[27].getFrameHeight(sprites[27].getCurrentFrame(1 + i3)) + sprites[27].getFrameY(sprites[27].getCurrentFrame(1 + i3)) + (gameVars[26 + i3 + 120] >> 12) && sprites[26].getFrameHeight(sprites[26].getCurrentFrame(0)) + sprites[26].getFrameY(sprites[26].getCurrentFrame(0)) + (gameVars[2] >> 12) > sprites[27].getFrameY(sprites[27].getCurrentFrame(1 + i3)) + (gameVars[26 + i3 + 120] >> 12))
                        {
                            gameVars[11] = 1;
                            collided = true;
                            // The player is thrown up and left at -80000 per tick, about 19.5 px,
                            // and [10] = 0 stops further spawns.
                            gameVars[4] = -75000;
                            gameVars[3] = -80000;
                            gameVars[10] = 0;
                            sprites[26].setSequence(0, 5, false);
                            break;
                        }

                    }
                    // Player x only changes after a hit and starts at 64 px, so seven movement
                    // ticks at -80000 reach x >> 12 = -73, the first value past -64.
                    if(gameVars[11] == 1 && gameVars[12] == 0 && gameVars[1] >> 12 < -64)
                    {
                        // [12] makes this run once; [13] = 10 starts the shake, whose offset runs
                        // 10, -9, 8, -7, … 2, -1, 0 and is added to every sprite's y in action 2.
                        gameVars[12] = 1;
                        gameVars[13] = 10;
                        if(phase == 3)
                        onTimeUp();
                    }
                }
                // Entering phase 8 without a hit freezes obstacles once through [9] and sets them
                // to sequence 1; if the player is already standing, the end sequence starts now,
                // otherwise it starts on landing.
                if(phase == 8 && gameVars[11] == 0 && gameVars[9] == 0)
                {
                    gameVars[9] = 1;
                    for(int j3 = 0; j3 < 20; j3++)
                    sprites[27].setSequence(1 + j3, 1, true);

                    if(gameVars[2] == 0x67000 && gameVars[4] == 0)
                    {
                        gameVars[0] = 5;
                        sprites[26].setSequence(0, 4, true);
                    }
                }
            }
            // screen shake, alternating sign while decaying
            if(gameVars[13] != 0)
            gameVars[13] = gameVars[13] > 0 ? gameVars[13] * -1 + 1 : gameVars[13] * -1 - 1;
            // [0] counts down to 0. It is set to 5 when phase 8 ends with the player on the
            // ground.
            if(gameVars[0] > 0)
            gameVars[0]--;
            updateState();
        }
        if(action == 2)
        {
            // Only the play field is skipped in phase 6; drawScreen still runs.
            if(phase != 6 || forceRedraw)
            {
                Graphics graphics = null;
                // The first draw paints the backdrop and tile row through backGraphics and sets
                // bufferReady; from the next frame on, backBuffer is copied to the screen instead.
                if(!bufferReady)
                {
                    graphics = backGraphics;
                    drawBackdrop(graphics);
                    for(int k1 = 0; k1 < 128; k1 += gameVars[5])
                    sprites[17].drawRegion(graphics, 0, k1, 140, 0, 0, 0);

                    bufferReady = true;
                } else
                {
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                }
                for(int k3 = 0; k3 < 20; k3++)
                {
                    if(gameVars[26 + k3 + 20] > -0x32000)
                    {
                        // Each active obstacle draws at whole pixels plus the shake and advances
                        // its own channel, 1 + slot.
                        sprites[27].draw(screenGraphics, 1 + k3, gameVars[26 + k3 + 20] >> 12, (gameVars[26 + k3 + 120] >> 12) + gameVars[13], 0, 0, 0);
                        sprites[27].updateSequence(1 + k3);
                    }
                    // While a slot's x is 128 px or more, region 7 of sprite 27 is drawn at (113,
                    // 83).
                    if(gameVars[26 + k3 + 20] >= 0x80000)
                    sprites[27].drawRegion(screenGraphics, 7, 113, 83, 0, 0, 0);
                }

                sprites[26].draw(screenGraphics, 0, gameVars[1] >> 12, (gameVars[2] >> 12) + gameVars[13], 0, 0, 0);
                sprites[26].updateSequence(0);
                // Once the player has left the screen after a hit, region 1 of sprite 11 is drawn,
                // shaking with the rest.
                if(gameVars[12] == 1)
                sprites[11].drawRegion(screenGraphics, 1, 0, 55 + gameVars[13], 0, 0, 0);
            }
            drawScreen(screenGraphics);
        }
        if(action == 8)
        {
            // The scene counts as passed only if the player was never hit.
            confirmed = gameVars[11] == 0;
            aborted = !confirmed;
        }
        // After this, any action other than 0 fails on the null array.
        if(action == 3)
        gameVars = null;
    }

    // Phase 0 initialises, 1 updates, 2 draws, 8 stores the result, 3 frees the state.
    public static final void handlePlatformGame(int action)
    {
        if(action == 0)
        {
            // [3] is the jump state, [4] the current platform, [6] player y (102 is standing),
            // [13] camera x, [14] the meter and [21] the charge; platforms keep x at 28–57, kind
            // at 58–87 and spacing kind at 88–117.
            gameVars = new int[118];
            int i = level * 6;
            gameVars[15] = textTable[14][0 + i] & 0xff;
            gameVars[16] = textTable[14][1 + i] & 0xff;
            gameVars[19] = textTable[14][2 + i] & 0xff;
            gameVars[25] = textTable[14][3 + i] & 0xff;
            gameVars[26] = textTable[14][4 + i] & 0xff;
            gameVars[27] = textTable[14][5 + i] & 0xff;
            gameVars[0] = 23;
            gameVars[0] = 0;
            gameVars[22] = 0;
            gameVars[23] = 0;
            // Platform count is the sum of the three group sizes; it must be at least 2 for [29]
            // below and at most 30, or the writes at 88 + j pass the end of the array.
            gameVars[24] = gameVars[25] + gameVars[26] + gameVars[27];
            gameVars[3] = 0;
            gameVars[4] = 0;
            gameVars[6] = 102;
            gameVars[8] = 3;
            gameVars[9] = 0;
            gameVars[13] = 0;
            gameVars[14] = 0;
            gameVars[18] = 1;
            gameVars[17] = gameVars[16];
            gameVars[20] = 0;
            gameVars[21] = 0;
            for(int j = 0; j < gameVars[24]; j++)
            {
                // Spacing kind: 0 short, 1 long; platform 0 draws one too, but its x is fixed at
                // 13.
                gameVars[28 + j + 60] = (random.nextInt() & 0x7fffffff) % 2 + 0;
                if(j == 0)
                {
                    gameVars[58] = 0;
                    gameVars[28] = 13;
                    sprites[28].setSequence(2 + j, 1, true);
                } else
                {
                    // Kind is random only from the second group on and never for the last
                    // platform; in the second group a kind-1 platform never follows another, while
                    // the third group allows runs.
                    if(j != gameVars[24] - 1 && j >= gameVars[25] && (j >= gameVars[25] + gameVars[26] || gameVars[28 + (j - 1) + 30] != 1))
                    gameVars[28 + j + 30] = (random.nextInt() & 0x7fffffff) % 2 + 0;
                    else
                    gameVars[28 + j + 30] = 0;
                    // Two kind-1 platforms in a row always get the short spacing.
                    if(gameVars[28 + j + 30] == 1 && gameVars[28 + (j - 1) + 30] == 1)
                    gameVars[28 + j + 60] = 0;
                    // Spacing is 16 + 21 = 37 or 16 + 48 = 64; from x 13, a short then a long gap
                    // give 50 and 114.
                    gameVars[28 + j + 0] = gameVars[28 + (j - 1) + 0] + 16 + (gameVars[28 + j + 60] == 0 ? 21 : 48);
                    if(gameVars[28 + j + 30] == 0)
                    sprites[28].setSequence(2 + j, 0, true);
                    else
                    sprites[28].setSequence(2 + j, 5, true);
                }
            }

            // Distance to the next platform, 37 or 64; a landing succeeds only when the jump
            // length equals it.
            gameVars[10] = gameVars[29] - gameVars[28];
            sprites[28].setSequence(0, 6, true);
            sprites[28].setSequence(1, 14, true);
            // Backdrop tile step, like [5] in the jump scene; it must stay positive.
            gameVars[2] = 128;
            gameVars[1] = 0;
            started = true;
            phase = 0;
            leadInTime = -1;
            introTicks = 28;
        }
        if(action == 1)
        {
            // In phase 2, introTicks counts down from 28 and sets leadInTime to 0 once it reaches 0.
            if(phase == 2)
            {
                introTicks--;
                if(introTicks <= 0)
                leadInTime = 0;
            }
            if(phase == 3)
            {
                // States: 0 charging, 1 in the air, 2 meter timed out, 3 failed, 4 reached the
                // last platform, 5 finished; action 8 treats 4 and up as a pass.
                if(gameVars[3] == 0)
                {
                    // [20] counts meter cycles; going past the allowance [19] times out, and state
                    // 2 then waits for sequence 13 to end.
                    if(gameVars[20] > gameVars[19])
                    {
                        gameVars[3] = 2;
                        sprites[28].setSequence(0, 13, false);
                        sprites[28].setSequence(2 + gameVars[4], 0, true);
                    } else
                    {
                        if(sprites[28].getSequence(0) == 12)
                        sprites[28].setSequence(0, 6, true);
                        // Each tick on which the released mask has a key outside bits 10 to 13,
                        // the charge grows by [17] - 4; at [17] = 9, five such ticks reach 25.
                        // [17] must exceed 4, or the charge never turns positive and no jump
                        // starts.
                        if((gameKeyReleased & 0xffffc3ff) != 0)
                        {
                            if(gameVars[21] == 0)
                            {
                                if(gameVars[20] >= gameVars[19] / 2)
                                sprites[28].setSequence(0, 9, true);
                                else
                                sprites[28].setSequence(0, 8, true);
                            }
                            gameVars[21] += gameVars[17] - 4;
                            gameVars[1] = 1;
                        }
                        // Launch happens on the first tick whose released mask holds nothing but
                        // bits 12 and 13 while some charge is stored.
                        if((gameKeyReleased & 0xffffcfff) == 0 && gameVars[21] > 0)
                        {
                            gameKeyPressed = 0;
                            gameKeyHeld = 0;
                            gameKeyState = 0;
                            gameKeyReleased = 0;
                            if(gameVars[1] == 1)
                            {
                                sprites[28].setSequence(2 + gameVars[4], 0, true);
                                gameVars[1] = 0;
                            }
                            // A charge of 25 or more picks the long jump (64 at 10 per tick),
                            // unless the next platform is the last one and sits at the short
                            // spacing; otherwise the short jump (37 at 6 per tick) is used.
                            if(gameVars[21] >= 25 && (gameVars[4] + 1 < gameVars[24] - 1 || gameVars[28 + (gameVars[4] + 1) + 60] != 0 || gameVars[10] != 37))
                            {
                                gameVars[5] = 10;
                                gameVars[11] = 64;
                                sprites[28].setSequence(0, 12, false);
                            } else
                            {
                                gameVars[5] = 6;
                                gameVars[11] = 37;
                                sprites[28].setSequence(0, 10, false);
                            }
                            gameVars[12] = 0;
                            gameVars[7] = 8;
                            gameVars[3] = 1;
                            gameVars[21] = 0;
                        }
                        // The meter bounces between 0 and 50 at [17] per tick, and each return to
                        // 0 counts one cycle in [20].
                        gameVars[14] += gameVars[17] * gameVars[18];
                        if(gameVars[14] < 0)
                        {
                            gameVars[14] = 0;
                            gameVars[18] = 1;
                            gameVars[20]++;
                        } else
                        if(gameVars[14] > 50)
                        {
                            gameVars[14] = 50;
                            gameVars[18] = -1;
                        }
                        // Halfway through the allowed cycles, the platform and player switch to
                        // warning sequences.
                        if(gameVars[20] == gameVars[19] / 2)
                        {
                            if(sprites[28].getSequence(2 + gameVars[4]) != 2)
                            sprites[28].setSequence(2 + gameVars[4], 2, true);
                            if(sprites[28].getSequence(0) == 6)
                            sprites[28].setSequence(0, 7, true);
                            else
                            if(sprites[28].getSequence(0) == 8)
                            sprites[28].setSequence(0, 9, true);
                        }
                    }
                } else
                if(gameVars[3] == 1)
                {
                    // y drops by the speed, which starts at 8 and falls by 3 each tick: 94, 89,
                    // 87, 88, 92, 99, then 109 passes 102 on the seventh tick. The camera gains
                    // [5] per tick while below [11], so seven steps give 42 for 37 and 70 for 64;
                    // landing resets [13] to the platform's x minus 13.
                    gameVars[6] -= gameVars[7];
                    gameVars[7] -= gameVars[8];
                    if(gameVars[12] < gameVars[11])
                    {
                        gameVars[12] += gameVars[5];
                        gameVars[13] += gameVars[5];
                    }
                    if(gameVars[7] < 0)
                    {
                        // Past the peak, a kind-1 target reached at exactly its spacing marks a
                        // bounce in [9].
                        if(gameVars[28 + (gameVars[4] + 1) + 30] == 1 && gameVars[11] == gameVars[10])
                        gameVars[9] = 1;
                        if(sprites[28].getSequence(0) == 10)
                        sprites[28].setSequence(0, 10, true);
                    }
                    if(gameVars[6] > 102)
                    {
                        gameVars[6] = 102;
                        gameVars[7] = 0;
                        // Bounce: the player lands on the next platform and is launched again at
                        // once, with the length set by the spacing beyond it.
                        if(gameVars[9] == 1)
                        {
                            gameVars[9] = 0;
                            gameVars[23]++;
                            // [23] counts platforms passed in group [22]; going past that group's
                            // size moves to the next group, which allows one fewer meter cycle and
                            // raises meter speed by ([15] + 1 - [16]) / 3, for example 2 with 10
                            // and 4.
                            if(gameVars[23] > gameVars[25 + gameVars[22] + 0])
                            {
                                gameVars[22]++;
                                gameVars[23] = 0;
                                gameVars[19]--;
                                gameVars[17] += (gameVars[15] + 1 - gameVars[16]) / 3;
                            }
                            gameVars[4]++;
                            gameVars[13] = gameVars[28 + gameVars[4] + 0] - 13;
                            gameVars[10] = gameVars[28 + (gameVars[4] + 1) + 0] - gameVars[28 + gameVars[4] + 0];
                            if(gameVars[10] == 37)
                            {
                                gameVars[5] = 6;
                                gameVars[11] = 37;
                                sprites[28].setSequence(0, 10, false);
                            } else
                            {
                                gameVars[5] = 10;
                                gameVars[11] = 64;
                                sprites[28].setSequence(0, 12, false);
                            }
                            gameVars[12] = 0;
                            gameVars[7] = 8;
                            gameVars[3] = 1;
                            sprites[28].setSequence(2 + gameVars[4], 4, false);
                            sprites[28].setSequence(2 + gameVars[4], 5, true);
                        } else
                        if(gameVars[11] != gameVars[10])
                        {
                            // A jump whose length differs from the spacing misses, and the game
                            // ends in state 3.
                            gameVars[3] = 3;
                            int l1 = 0;
                            int i2 = 0;
                            int k2 = 0;
                            sprites[28].setSequence(0, 13, false);
                            onTimeUp();
                        } else
                        {
                            // On an ordinary landing the meter restarts from 0, going up, with no
                            // cycles counted.
                            gameVars[3] = 0;
                            sprites[28].setSequence(0, 6, true);
                            gameVars[14] = 0;
                            gameVars[18] = 1;
                            gameVars[20] = 0;
                            // The index never moves past the last platform; landing on it switches
                            // to state 4 and starts sequence 15 on its channel.
                            if(gameVars[4] + 1 < gameVars[24])
                            {
                                gameVars[23]++;
                                if(gameVars[23] > gameVars[25 + gameVars[22] + 0])
                                {
                                    gameVars[22]++;
                                    gameVars[23] = 0;
                                    gameVars[19]--;
                                    gameVars[17] += (gameVars[15] + 1 - gameVars[16]) / 3;
                                }
                                gameVars[4]++;
                                if(gameVars[4] + 1 == gameVars[24])
                                {
                                    sprites[28].setSequence(0, 6, false);
                                    gameVars[3] = 4;
                                    sprites[28].setSequence(1, 15, false);
                                }
                            }
                            gameVars[13] = gameVars[28 + gameVars[4] + 0] - 13;
                            gameVars[10] = gameVars[28 + (gameVars[4] + 1) + 0] - gameVars[28 + gameVars[4] + 0];
                            sprites[28].setSequence(2 + gameVars[4], 1, true);
                        }
                    }
                } else
                if(gameVars[3] == 2)
                {
                    // After a time-out, onTimeUp is called only once sequence 13 has finished.
                    if(sprites[28].getSequence(0) == 13 && sprites[28].isSequenceDone(0))
                    {
                        gameVars[3] = 3;
                        onTimeUp();
                    }
                } else
                if(gameVars[3] == 4 && sprites[28].isSequenceDone(1))
                {
                    // State 4 finishes only after the last platform's sequence 15 has ended.
                    gameVars[3] = 5;
                    sprites[28].setSequence(1, 16, true);
                    sprites[28].setSequence(0, 6, false);
                    onTimeUp();
                }
            }
            updateState();
        }
        if(action == 2)
        {
            if(phase != 6 || forceRedraw)
            {
                Graphics graphics = null;
                if(!bufferReady)
                {
                    graphics = backGraphics;
                    drawBackdrop(graphics);
                    for(int k1 = 0; k1 < 128; k1 += gameVars[2])
                    sprites[17].drawRegion(graphics, 0, k1, 140, 0, 0, 0);

                    bufferReady = true;
                } else
                {
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                }
                // Every platform but the last draws at y 92, shifted by the camera, and only when
                // some of its 16 px lie inside the 128 px width.
                for(int l3 = 0; l3 < gameVars[24] - 1; l3++)
                if(gameVars[28 + l3 + 0] - gameVars[13] + 16 > 0 && gameVars[28 + l3 + 0] - gameVars[13] < 128)
                {
                    sprites[28].draw(screenGraphics, 2 + l3, gameVars[28 + l3 + 0] - gameVars[13], 92, 0, 0, 0);
                    sprites[28].updateSequence(2 + l3);
                }

                // The player stays at screen x 17 while the camera moves the world, and is hidden
                // from state 4 on.
                if(gameVars[3] < 4)
                sprites[28].draw(screenGraphics, 0, 17, gameVars[6], 0, 0, 0);
                sprites[28].updateSequence(0);
                // The last platform draws through channel 1 at y 130.
                if(gameVars[28 + (gameVars[24] - 1) + 0] - gameVars[13] + 0 < 128)
                {
                    sprites[28].draw(screenGraphics, 1, gameVars[28 + (gameVars[24] - 1) + 0] - gameVars[13] + 0, 130, 0, 0, 0);
                    sprites[28].updateSequence(1);
                }
                if(phase == 2 && introTicks < 28)
                {
                    int l2 = 0;
                    drawBorderRect(3119103, 14, 97, 100, 24);
                    // The text index is 162 while introTicks is 14 to 27 and 163 from 13 down.
                    sprites[5].drawPart(screenGraphics, readString(textTable[0 + langIndex], 163 - introTicks / 14), 64, 110, 96, 20, 0, 17, 1);
                }
            }
            drawScreen(screenGraphics);
        }
        if(action == 8)
        {
            // A pass needs state 4 or 5, which is reached only by landing on the last platform.
            confirmed = gameVars[3] >= 4;
            aborted = !confirmed;
        }
        if(action == 3)
        gameVars = null;
    }
}
