import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    public static Random rand = new Random();
    public static byte[] dataBuffer;
    public static InputStream resourceStream;
    public static int startup;
    /**
     * Together, alphaToFrame and blockedAlpha list every value from 0 to 52 exactly once.
     */
    public static int[] alphaToFrame = {1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 37, 39, 40, 41, 42, 43, 49, 51, 52};
    public static int[] blockedAlpha = {0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50};
    public static int frameCounter;
    public static int loadStep;
    public static int menuIndex;
    public static int menuCount;
    public static int optionIndex;
    public static int pageIndex;
    public static boolean stageWon;
    public static boolean stageLost;
    public static boolean gameStarted = false;
    public static byte level;
    public static int gamePhase;
    public static int timeLeft;
    public static int selectedIndex;
    static int trackWidth;
    static int backgroundY;
    static int targetX;
    static int moveDirection;
    static int targetSpeed;
    static int acceleration;
    static int minDelay;
    static int maxDelay;
    static int directionTimer;
    static int phaseTimer;
    static int idleTicks;
    static int targetHitLeft;
    static int targetHitRight;
    static int hitTop;
    static int hitBottom;
    static int playerHitLeft;
    static int playerHitRight;
    static int fallDuration;
    static int blinkCounter = 0;
    static int counterX;
    static int counterY;
    public static AnimatedSprite[] sprites;
    public static byte[][] levelTables;
    static Image backgroundImage;
    static Graphics backgroundGraphics;
    static boolean backgroundReady;
    public static Graphics screenGraphics;
    public static long currentTime;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysHeld;
    public static boolean drawWhilePaused;
    public static int[] data;
    public static long[] timing;

    // Catch mini game: 0 = init, 1 = update, 2 = draw, 8 = result, 3 = release
    public static final void runCatchGame(int mode)
    {
        if (mode == 0)
        {
            data = new int[12];
            timing = new long[3];
            backgroundY = 70;
            trackWidth = 112;
            data[0] = 64;
            data[1] = 116;
            targetX = 64;
            targetHitLeft = -5;
            targetHitRight = 10;
            data[6] = 0;
            data[5] = 19;
            playerHitLeft = -2;
            playerHitRight = 29;
            // With data[1] = 116, the catch zone spans rows 117 to 141.
            hitTop = data[1] + 1;
            hitBottom = data[1] + 25;
            // Each level uses a 6-byte row of table 10, so level 2 reads bytes 12 to 17. The &
            // 0xff mask reads the bytes as 0 to 255.
            data[4] = levelTables[10][0 + level * 6] & 0xff;
            data[10] = levelTables[10][1 + level * 6] & 0xff;
            data[11] = levelTables[10][4 + level * 6] & 0xff;
            acceleration = 10 * (levelTables[10][5 + level * 6] & 0xff);
            minDelay = 10 * (levelTables[10][2 + level * 6] & 0xff);
            maxDelay = 10 * (levelTables[10][3 + level * 6] & 0xff);
            data[8] = 68;
            // The object starts 41 rows above the target: 68 - 41 = 27.
            data[3] = data[8] - 41;
            data[2] = 0;
            data[7] = 0;
            sprites[18].setAnimation(0, 5, false);
            sprites[18].setAnimation(1, 3, false);
            data[9] = 0;
            directionTimer = 0;
            moveDirection = (rand.nextInt() & 0x7fffffff) % 2 == 0 ? -1 : 1;
            // Integer division happens before the multiply, and data[4] must be nonzero. For
            // example, with data[4] = 4: (140 - 27) / 4 = 28, and 28 * 150 = 4200.
            fallDuration = (140 - data[3]) / data[4] * 150;
            phaseTimer = 0;
            idleTicks = 0;
            gameStarted = true;
            gamePhase = 0;
        }

        if (mode == 1)
        {
            // timing[1] is the time since the previous update. timing[2] starts at 0, so the first
            // delta equals currentTime itself.
            timing[1] = currentTime - timing[2];
            timing[2] = currentTime;

            if (gamePhase == 3 && (data[2] == 0 || data[2] == 1))
            {
                if (data[7] == 0)
                {
                    if ((keysPressed & 0x44024) != 0)
                    {
                        // Clearing all key state makes one press trigger one catch attempt, and
                        // because keysHeld is cleared, the player does not also move on this
                        // update.
                        keysDown = 0;
                        keysReleased = 0;
                        keysPressed = 0;
                        keysHeld = 0;

                        // The falling object spans data[3] + data[6] to data[3] + data[5] + 2 *
                        // data[4], which is two fall steps ahead, and must overlap rows hitTop to
                        // hitBottom (117 to 141). Horizontally, the target spans targetX - 5 to
                        // targetX + 10 and the player spans data[0] - 2 to data[0] + 29. All
                        // comparisons are strict.
                        if (data[3] + data[6] < hitBottom && data[3] + data[5] + data[4] * 2 > hitTop && targetX + targetHitLeft < data[0] + playerHitRight
                                && targetX + targetHitRight > data[0] + playerHitLeft)
                        {
                            data[7] = 2;
                            sprites[18].setAnimation(0, 2, false);
                        }
                        else
                        {
                            // After a miss, controls are locked and the object keeps falling until
                            // it passes row 140, which ends the stage as a loss.
                            data[7] = 1;
                            sprites[18].setAnimation(0, 10, false);
                        }
                    }

                    if ((keysHeld & 0x10040) != 0)
                    {
                        data[0] += 3;
                    }
                    else if ((keysHeld & 0x8010) != 0)
                    {
                        data[0] -= 3;
                    }

                    idleTicks--;
                }
                else if (data[7] == 2)
                {
                    if (sprites[18].isAnimationFinished(0))
                    {
                        data[10]--;

                        if (data[10] <= 0)
                        {
                            data[2] = 2;
                            data[9] = 3;
                            sprites[15].setAnimation(3, 3, true);
                            sprites[15].setAnimation(6, 4, true);
                            endStage();
                        }
                        else
                        {
                            data[2] = 1;
                            data[7] = 4;

                            if (data[10] > 0)
                            {
                                // The remaining time is split across the remaining catches,
                                // reserving fallDuration per catch plus 250. For example, timeLeft
                                // 20000, fallDuration 4200 and 3 left gives (20000 - 12600 - 250)
                                // / 3 = 2383. A negative result makes the next phase start on the
                                // following update.
                                phaseTimer = (timeLeft - fallDuration * data[10] - 250) / data[10];
                            }

                            sprites[18].setAnimation(0, 5, false);
                        }
                    }
                }
                else if (data[2] == 1)
                {
                    if ((keysHeld & 0x10040) != 0)
                    {
                        data[0] += 3;
                    }
                    else if ((keysHeld & 0x8010) != 0)
                    {
                        data[0] -= 3;
                    }

                    directionTimer = (int) (directionTimer - timing[1]);
                    phaseTimer = (int) (phaseTimer - timing[1]);

                    if (directionTimer <= 0)
                    {
                        // This flips direction with a one-in-four chance. Masking off the sign bit
                        // keeps the remainder non-negative.
                        moveDirection *= (rand.nextInt() & 0x7fffffff) % 4 == 0 ? -1 : 1;
                        // maxDelay must be positive or the modulo throws. The result ranges from
                        // minDelay to minDelay + maxDelay - 1; table values 5 and 20 give 50 to
                        // 249.
                        directionTimer = minDelay + (rand.nextInt() & 0x7fffffff) % maxDelay;

                        if (moveDirection == 1)
                        {
                            sprites[18].setAnimation(1, 0, true);
                        }
                        else
                        {
                            sprites[18].setAnimation(1, 1, true);
                        }
                    }

                    // The product is truncated to an int each update, so a small acceleration
                    // times a short delta adds nothing. For example, 100 * 5 / 1000 = 0.
                    targetSpeed = (int) (targetSpeed + acceleration * moveDirection * timing[1] / 1000L);

                    if (targetSpeed > data[11])
                    {
                        targetSpeed = data[11];
                    }

                    if (targetSpeed < -data[11])
                    {
                        targetSpeed = -data[11];
                    }

                    targetX = (int) (targetX + targetSpeed * timing[1] / 1000L);

                    // keep the target inside the track and bounce it back
                    if (targetX > 64 + trackWidth / 2 - 21 - 7)
                    {
                        targetX = 64 + trackWidth / 2 - 21 - 7;
                        moveDirection = -1;
                    }

                    if (targetX < 64 - trackWidth / 2 + 7)
                    {
                        targetX = 64 - trackWidth / 2 + 7;
                        moveDirection = 1;
                    }

                    // When the phase time runs out, the object respawns at the top and falls again
                    // (data[2] = 0).
                    if (phaseTimer <= 0)
                    {
                        data[2] = 0;
                        data[7] = 0;
                        data[3] = data[8] - 41;
                        sprites[18].setAnimation(1, 3, false);
                        idleTicks = 20;
                    }
                }

                if (data[7] == 2)
                {
                    // A caught object keeps sinking but never goes past hitBottom.
                    if (data[3] + data[4] < hitBottom)
                    {
                        data[3] += data[4];
                    }
                }
                else if (data[2] == 0)
                {
                    data[3] += data[4];

                    if (data[3] > 120)
                    {
                        sprites[18].setAnimation(4, 9, true);
                        sprites[18].setAnimation(0, 4, false);
                    }

                    if (data[3] > 140)
                    {
                        data[2] = 3;
                        endStage();
                    }
                }
            }

            // data[9] is a vertical shake offset added when drawing. It is set to 3 on a win and
            // decays by one per update.
            if (data[9] > 0)
            {
                data[9]--;
            }

            updateTimer();
        }

        if (mode == 2)
        {
            if (gamePhase != 6 || drawWhilePaused)
            {
                if (!backgroundReady)
                {
                    drawBackground(backgroundGraphics);
                    backgroundReady = true;
                    // The first draw pass only renders the cached background, so that frame shows
                    // no sprites or overlay.
                    return;
                }

                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                sprites[18].drawAnimation(screenGraphics, 1, targetX, data[8], 0, 0, 0);
                sprites[18].advanceFrame(1);
                sprites[17].drawFrame(screenGraphics, 0, 64, backgroundY, 0, 0, 0);

                if (data[2] != 1)
                {
                    sprites[18].drawFrame(screenGraphics, 10, targetX, data[3] + data[9], 0, 0, 0);
                }

                sprites[18].drawAnimation(screenGraphics, 0, data[0], data[1] + data[9], 0, 0, 0);
                sprites[18].advanceFrame(0);

                if (data[2] == 2)
                {
                    sprites[15].drawAnimation(screenGraphics, 4, targetX, data[8] + 0, 0, 0, 0);
                    sprites[15].advanceFrame(4);
                    sprites[15].drawAnimation(screenGraphics, 6, data[0], hitTop, 0, 0, 0);
                    sprites[15].advanceFrame(6);
                }
                else if (data[2] == 3)
                {
                    sprites[18].drawAnimation(screenGraphics, 4, targetX, data[8] + 0, 0, 0, 0);
                    sprites[18].advanceFrame(4);
                }
            }

            drawOverlay(screenGraphics);
        }

        if (mode == 8)
        {
            stageWon = data[2] == 2;
            stageLost = !stageWon;
        }

        if (mode == 3)
        {
            data = null;
        }
    }

    // Memory mini game: remember the highlighted cells of a 3x3 grid
    public static final void runMemoryGame(int mode)
    {
        if (mode == 0)
        {
            // Pieces are stored in data[10] to data[12], so at most 3 pieces fit. data[9] is a
            // bitmask of occupied cells 0 to 8.
            data = new int[13];
            blinkCounter = 0;
            // Each level uses a 4-byte row of table 11.
            int tableOffset = level * 4;
            data[7] = levelTables[11][0 + tableOffset] & 0xff;
            data[1] = levelTables[11][1 + tableOffset] & 0xff;
            data[2] = levelTables[11][2 + tableOffset] & 0xff;
            data[3] = levelTables[11][3 + tableOffset] & 0xff;

            // pick distinct cells for every piece
            for (int piece = 0; piece < data[3]; piece++)
            {
                do
                {
                    data[5] = (rand.nextInt() & 0x7fffffff) % 9 + 0;
                }
                while ((data[9] & 1 << data[5]) != 0);

                data[10 + piece] = data[5];
                data[9] |= 1 << data[5];
            }

            for (int piece = 0; piece < data[3]; piece++)
            {
                sprites[26].setAnimation(piece, 0, true);
            }

            // Animation slot 3 draws empty cells, and slots 0 to 2 draw the pieces.
            sprites[26].setAnimation(3, 0, true);
            data[5] = 0;
            data[0] = 0;
            selectedIndex = -1;
            gamePhase = 0;
        }

        if (mode == 1)
        {
            // A timeout overrides any state except 3 (answer being checked) and 5 (finished). It
            // plays animation 4, then 13, then ends the stage.
            if (timeLeft <= 0 && gamePhase != 0 && data[0] != 5 && data[0] != 3)
            {
                data[0] = 4;

                if (sprites[26].getAnimation(0) == 0)
                {
                    sprites[26].setAnimation(0, 4, false);
                }
                else if (sprites[26].getAnimation(0) == 4 && sprites[26].isAnimationFinished(0))
                {
                    sprites[26].setAnimation(0, 13, false);
                }
                else if (sprites[26].getAnimation(0) == 13 && sprites[26].isAnimationFinished(0))
                {
                    data[0] = 5;
                    endStage();
                    // data[10] is never negative, so setting data[8] to -1 makes the mode 8 check
                    // compare against -2 and always report a loss on timeout.
                    data[8] = -1;
                }
            }

            if (gamePhase == 2)
            {
                if (data[0] == 0)
                {
                    blinkCounter++;

                    if (sprites[26].getAnimation(0) == 0)
                    {
                        for (int piece = 0; piece < data[3]; piece++)
                        {
                            sprites[26].setAnimation(piece, 4 + piece, false);
                        }
                    }
                    else if (sprites[26].isAnimationFinished(0))
                    {
                        for (int piece = 0; piece < data[3]; piece++)
                        {
                            sprites[26].setAnimation(piece, 1 + piece, true);
                        }

                        data[0] = 1;
                    }
                }
                else if (data[0] == 1)
                {
                    // data[4] counts updates up to the current interval data[7]. Each time it is
                    // reached, data[7] shrinks by one until it equals data[1], and only shuffles
                    // made at that final interval count towards data[2]. With data[7] = 10 and
                    // data[1] = 6, shuffles at intervals 10, 9, 8 and 7 are extra, and counting
                    // starts at 6.
                    data[4]++;

                    if (data[4] == data[7])
                    {
                        data[4] = 0;

                        if (data[1] != data[7])
                        {
                            data[7]--;
                        }
                        else
                        {
                            data[6]++;
                        }

                        if (data[6] < data[2])
                        {
                            // shuffle every piece to a new free cell
                            for (int piece = 0; piece < data[3]; piece++)
                            {
                                if (piece == 0)
                                {
                                    data[9] = 0;
                                }

                                // A new cell must differ from the piece's own previous cell and
                                // from cells taken earlier in this pass, so every piece moves and
                                // none share a cell.
                                do
                                {
                                    data[5] = (rand.nextInt() & 0x7fffffff) % 9 + 0;
                                }
                                while (data[5] == data[10 + piece] || (data[9] & 1 << data[5]) != 0);

                                data[10 + piece] = data[5];
                                data[9] |= 1 << data[5];
                            }
                        }
                        else if (sprites[26].getAnimation(0) == 1)
                        {
                            for (int piece = 0; piece < data[3]; piece++)
                            {
                                sprites[26].setAnimation(piece, 7 + piece, false);
                            }
                        }
                        else if (sprites[26].isAnimationFinished(0))
                        {
                            for (int piece = 0; piece < data[3]; piece++)
                            {
                                sprites[26].setAnimation(piece, 0, true);
                            }

                            selectedIndex = 0;
                            data[0] = 2;
                        }
                    }
                }
            }
            else if (gamePhase == 3 || gamePhase == 7 || gamePhase == 8)
            {
                if (data[0] == 2)
                {
                    if ((keysPressed & 0x3fe) != 0 && gamePhase == 3)
                    {
                        data[0] = 3;

                        // turn the pressed key bit into a cell number
                        while ((keysPressed & 1) != 1)
                        {
                            keysPressed >>= 1;
                            data[8]++;
                        }
                    }
                }
                else if (data[0] == 3)
                {
                    for (int piece = 0; piece < data[3]; piece++)
                    {
                        // Only the piece in the chosen cell reveals itself. data[10] holds piece
                        // 0, the one to be found, so picking any other cell also plays the fail
                        // animation on piece 0.
                        if (data[10 + piece] == data[8] - 1)
                        {
                            if (sprites[26].getAnimation(piece) == 0)
                            {
                                sprites[26].setAnimation(piece, 4 + piece, false);
                            }
                            else if (sprites[26].isAnimationFinished(piece))
                            {
                                sprites[26].setAnimation(piece, 10 + piece, false);
                                data[0] = 4;
                                break;
                            }
                        }
                    }

                    if (data[10] != data[8] - 1)
                    {
                        if (sprites[26].getAnimation(0) == 0)
                        {
                            sprites[26].setAnimation(0, 4, false);
                        }
                        else if (sprites[26].isAnimationFinished(0))
                        {
                            sprites[26].setAnimation(0, 13, false);
                            data[0] = 4;
                        }
                    }
                }
                else if (data[0] == 4 && sprites[26].isAnimationFinished(0))
                {
                    data[0] = 5;

                    if (gamePhase == 3)
                    {
                        endStage();
                    }
                }
            }

            updateTimer();
        }

        if (mode == 2)
        {
            if (gamePhase != 6 || drawWhilePaused)
            {
                if (!backgroundReady)
                {
                    drawGridBackground(backgroundGraphics);
                    backgroundReady = true;
                }
                else
                {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                }

                for (int row = 0; row < 3; row++)
                {
                    for (int column = 0; column < 3; column++)
                    {
                        boolean isEmpty = true;
                        int piece;

                        for (piece = 0; piece < data[3]; piece++)
                        {
                            if (row * 3 + column == data[10 + piece])
                            {
                                isEmpty = false;
                                break;
                            }
                        }

                        if (isEmpty)
                        {
                            // Cell centres are at x 20, 62, 104 and y 61, 93, 125.
                            sprites[26].drawAnimation(screenGraphics, 3, 3 + column * 42 + 17, 50 + row * 32 + 11, 0, 0, 0);
                            sprites[26].advanceFrame(3);
                        }
                        else
                        {
                            // blinkCounter advances once per update in state 0, so piece 0 is
                            // drawn only on even counts.
                            if (data[0] == 0 && piece == 0)
                            {
                                // the first piece blinks while the round starts
                                if (blinkCounter % 2 == 0)
                                {
                                    sprites[26].drawAnimation(screenGraphics, piece, 3 + column * 42 + 17, 50 + row * 32 + 11, 0, 0, 0);
                                    sprites[26].advanceFrame(piece);
                                }
                            }
                            else
                            {
                                sprites[26].drawAnimation(screenGraphics, piece, 3 + column * 42 + 17, 50 + row * 32 + 11, 0, 0, 0);
                            }

                            sprites[26].advanceFrame(piece);
                        }
                    }
                }

                sprites[26].advanceFrame(3);

                if (data[0] == 2)
                {
                    // Cell number labels appear only while waiting for the player's choice.
                    for (int cell = 0; cell < 9; cell++)
                    {
                        sprites[1].drawFrame(screenGraphics, 11 + cell, 3 + cell % 3 * 42 + 20, 50 + cell / 3 * 32 + 10, 0, 0, 0);
                    }
                }
            }

            drawOverlay(screenGraphics);
        }

        if (mode == 8)
        {
            // A win requires the chosen cell to hold piece 0.
            stageWon = data[10] == data[8] - 1;
            stageLost = !stageWon;
        }

        if (mode == 3)
        {
            data = null;
        }
    }

    // Counting mini game: count the objects passing by and enter the total
    public static final void runCountGame(int mode)
    {
        if (mode == 0)
        {
            // Slot fields lie at data[18 + slot + 7 * k] for k from 0 to 5, with k = 5 being the
            // state (0 free, 1 moving, 2 passed). The highest index is 18 + slot + 35, so data[3]
            // must be at most 7 to stay within 60 entries.
            data = new int[60];
            counterX = 64;
            counterY = 49;
            data[3] = levelTables[12][0 + 8 * level] & 0xff;
            // data[15] is the timeLeft value at which the next object spawns. It starts at 15000,
            // and spawning stops once it is at or below 1800.
            data[14] = 100 * (levelTables[12][1 + 8 * level] & 0xff);
            data[4] = levelTables[12][2 + 8 * level] & 0xff;
            data[5] = levelTables[12][3 + 8 * level] & 0xff;
            data[6] = levelTables[12][4 + 8 * level] & 0xff;
            data[7] = levelTables[12][5 + 8 * level] & 0xff;
            data[16] = levelTables[12][6 + 8 * level] & 0xff;
            data[11] = levelTables[12][7 + 8 * level] & 0xff;
            data[13] = 0;

            for (int slot = 0; slot < data[3]; slot++)
            {
                data[18 + slot + 35] = 0;
            }

            data[0] = 0;
            data[1] = 0;
            data[15] = 15000;
            sprites[27].setAnimation(0, 0, true);
            sprites[14].setAnimation(1, 0, true);

            if (data[11] > 0)
            {
                // This picks 1 to data[11] decoys. The first is due at 7000 - 5200 / (n + 2), and
                // later ones come 5200 / n apart. For example, n = 2 gives 5700, then 3100.
                data[11] = (rand.nextInt() & 0x7fffffff) % data[11] + 1;
                data[12] = 7000 - 5200 / (data[11] + 2);
            }

            gamePhase = 0;
        }

        if (mode == 1)
        {
            if (gamePhase == 3)
            {
                if (data[15] >= timeLeft && data[15] > 1800)
                {
                    // Each spawn moves the next spawn time down by data[14], with a random offset
                    // of -300 to 299.
                    data[15] -= data[14] + ((rand.nextInt() & 0x7fffffff) % 600 - 300);

                    // When data[13] is -1, all slots are busy: the spawn is skipped, but its time
                    // is still used up.
                    if (data[13] >= 0)
                    {
                        data[0]++;

                        // About every data[16] real objects, an extra gap of 800 to 1199 is added.
                        // data[16] must be at least 2, or the divisor can reach 0.
                        if (data[0] % (data[16] + ((rand.nextInt() & 0x7fffffff) % 3 - 1)) == 0)
                        {
                            data[15] -= 1000 + ((rand.nextInt() & 0x7fffffff) % 400 - 200);
                        }

                        data[18 + data[13] + 7] = 0;
                        data[18 + data[13] + 14] = 140;
                        // The speed lies in data[5] to data[4] - 1, so data[4] must exceed
                        // data[5]. Likewise, data[6] must exceed data[7] on the next line.
                        data[18 + data[13] + 21] = (rand.nextInt() & 0x7fffffff) % (data[4] - data[5]) + data[5];
                        data[18 + data[13] + 28] = -((rand.nextInt() & 0x7fffffff) % (data[6] - data[7]) + data[7]);
                        data[18 + data[13] + 35] = 1;
                        data[18 + data[13] + 0] = 0;
                        boolean isDecoy = false;

                        // decoys pass by but do not count
                        if (data[11] > 0 && data[12] >= timeLeft)
                        {
                            // A decoy undoes the count increment, so data[0] counts only real
                            // objects.
                            data[0]--;
                            isDecoy = true;
                            data[12] -= 5200 / data[11];
                        }

                        sprites[27].setAnimation(2 + data[13], isDecoy ? 2 : 1, true);
                        int slot = data[13];
                        // The search starts after the slot just used and wraps around, leaving -1
                        // if no slot is free.
                        data[13] = -1;

                        // find the next free slot
                        for (int tries = 0; tries < data[3]; tries++)
                        {
                            slot = (slot + 1) % data[3];

                            if (data[18 + slot + 35] == 0)
                            {
                                data[13] = slot;
                                break;
                            }
                        }
                    }
                }

                for (int slot = 0; slot < data[3]; slot++)
                {
                    if (data[18 + slot + 35] == 1)
                    {
                        data[18 + slot + 7] += data[18 + slot + 21];

                        // Past x 64 an object is finished, and its slot is offered for the next
                        // spawn. Drawing clips to x below 64, so objects vanish at the centre.
                        if (data[18 + slot + 7] > 64)
                        {
                            data[18 + slot + 35] = 2;
                            data[13] = slot;
                        }
                    }
                }

                // Any key outside 0x3c00 adds one to the count. Clearing the key state makes each
                // press count once, and data[17] holds a 3-update flash.
                if ((keysPressed & ~0x3c00) != 0)
                {
                    data[1]++;
                    keysDown = 0;
                    keysReleased = 0;
                    keysPressed = 0;
                    keysHeld = 0;
                    data[17] = 3;
                }
            }

            if (data[17] > 0)
            {
                data[17]--;
            }

            updateTimer();
        }

        if (mode == 2)
        {
            if (gamePhase != 6 || drawWhilePaused)
            {
                if (!backgroundReady)
                {
                    Graphics background = backgroundGraphics;
                    drawBackground(background);
                    sprites[27].drawAnimation(background, 0, 64, 62, 0, 0, 0);
                    sprites[27].advanceFrame(0);
                    sprites[17].drawFrame(background, 0, 64, 70, 0, 0, 0);
                    sprites[27].drawFrame(background, 13, counterX + 15, counterY - 8, 0, 0, 0);
                    backgroundReady = true;
                }
                else
                {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                }

                sprites[14].drawAnimation(screenGraphics, 1, 115, 47, 0, 0, 0);
                sprites[14].advanceFrame(1);

                // counter frame
                for (int border = 0; border < 3; border++)
                {
                    if (border != 0 && border != 2)
                    {
                        screenGraphics.setColor(10594981);
                    }
                    else
                    {
                        screenGraphics.setColor(0);
                    }

                    // Two overlapping rectangles per ring give the frame cut corners. Rings 0 and
                    // 2 are black.
                    screenGraphics.fillRect(69 + border, 125 + border, 25 - border * 2, 12 - border * 2);
                    screenGraphics.fillRect(70 + border, 124 + border, 23 - border * 2, 14 - border * 2);
                }

                for (int shade = 0; shade < 3; shade++)
                {
                    for (int digit = 0; digit < 3; digit++)
                    {
                        // shade 0, 1 and 2 give 0x222222, 0x444444 and 0x666666.
                        screenGraphics.setColor(2236962 + 4473924 * shade / 2);
                        screenGraphics.fillRect(71 + 7 * digit, 125 + shade, 6, 9 - shade * 2);
                    }
                }

                // The count is shown as three separate digits: hundreds, tens and ones.
                sprites[6].drawString(screenGraphics, new StringBuffer().append("").append(data[1] / 100).toString(), 72, 127, 20, 0, null);
                sprites[6].drawString(screenGraphics, new StringBuffer().append("").append(data[1] / 10 % 10).toString(), 79, 127, 20, 0, null);
                sprites[6].drawString(screenGraphics, new StringBuffer().append("").append(data[1] % 10).toString(), 86, 127, 20, 0, null);
                screenGraphics.setClip(0, 0, 64, 140);

                for (int slot = 0; slot < data[3]; slot++)
                {
                    if (data[18 + slot + 35] == 1)
                    {
                        sprites[27].drawAnimation(screenGraphics, 2 + slot, data[18 + slot + 7], data[18 + slot + 14], 0, 0, 0);
                        sprites[27].advanceFrame(2 + slot);
                    }

                    // A finished slot is freed here, so it returns to the pool only after a draw
                    // pass.
                    if ((data[18 + slot + 35] == 1 || data[18 + slot + 35] == 2) && data[18 + slot + 35] == 2)
                    {
                        data[18 + slot + 35] = 0;
                    }
                }

                screenGraphics.setClip(0, 0, 128, 140);
            }

            drawOverlay(screenGraphics);
        }

        if (mode == 8)
        {
            // A win requires the number of presses to equal the number of real objects that
            // passed.
            stageWon = data[1] == data[0];
            stageLost = !stageWon;
        }
    }

    /**
     * Each button uses two animation slots, 1 + 2 * button and 2 + 2 * button. A nonzero data[48 +
     * button] selects animation 4, otherwise 5.
     */
    public static final void setButtonAnimation(int button)
    {
        int animation = 5;

        if (data[48 + button] != 0)
        {
            animation = 4;
        }

        sprites[28].setAnimation(1 + button * 2, animation, true);
        sprites[28].setAnimation(2 + button * 2, animation, true);
    }
}
