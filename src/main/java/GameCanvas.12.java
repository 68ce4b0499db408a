/*
 * Runs a full-screen game through a ring queue of state ids, handing each one four steps: 0 to
 * enter, 1 to update, 2 to paint and 3 to leave. The run loop repaints roughly every 60 ms. Each
 * paint snapshots the key bitmasks gathered by the key callbacks, runs enter if a state change is
 * pending, then update. Only while the loop is running does it also run paint and, once a change
 * has been requested, leave the head state and advance the queue. The handler of the round result
 * screen is a phase machine over shared static fields: lives, score, timers, best records and a
 * retry or quit menu. Hiding and showing the canvas pause and resume frame processing through a
 * flag bit.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the static state handlers read and change the same fields that
 * the instance callbacks fill.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Random random = new Random();
    public static byte[] dataBuffer;
    public static InputStream dataStream;
    public static int dataOffset;
    public static int dataLength;
    public static int[] preloadIds = {1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33,
            35, 36, 37, 38, 39, 44, 46, 47};
    public static int[] lazyIds = {0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45};
    public static int[] fontIds = {48, 49};
    public static int loadStep;
    public static int loadTotal;
    public static int loadProgress;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean soundPaused;
    public static boolean resourcesLoaded;
    public static Sprite mainSprite;
    public static Sprite overlaySprite;
    public static int spriteCount;
    public static boolean firstRun = true;
    public static boolean loaded = false;
    public static boolean debugMode = false;
    public static int menuDepth = 0;
    public static byte gameSubState;
    public static int profileIndex;
    public static int levelProgress;
    /**
     * One bit per variant (0 or 1); it is set when that variant is picked and cleared back to 0
     * once both bits are set.
     */
    public static int usedVariantMask;
    /**
     * Time of the last result update, used to turn real elapsed time into messageTimer decrements.
     */
    public static long lastTickTime;
    /**
     * Milliseconds left before a result message may close on its own; set to 8000 for the 8-second
     * screens and to 500 for the pause of a scrolling message. It is clamped at 0.
     */
    public static int messageTimer;
    /**
     * Update steps left before the next round starts; it counts down from countdownMax in phase
     * 12.
     */
    public static int countdown;
    public static int countdownMax;
    public static boolean roundWon;
    public static boolean roundLost;
    /**
     * Horizontal anchor of the scrolling message. It is drawn with anchor 17, so it marks the
     * centre of the text.
     */
    public static int textX;
    public static int textHalfWidth;
    public static int lineLength;
    public static int animStep;
    public static int animSteps = 4;
    public static boolean animRunning;
    public static boolean animClosing;
    public static String message;
    /**
     * Five pairs read as startChallenge(challengeLinks[i*2+1], challengeLinks[i*2]) for challenge
     * i, so the second byte of each pair is passed first.
     */
    public static byte[] challengeLinks = {5, 0, 7, 0, 6, 0, 11, 2, 12, 2};
    public static int dialogState;
    public static int dialogStateAlt;
    /**
     * Action id for each menu row, indexed by menuCursor; in the result menu 0 means retry and 1
     * means leave.
     */
    public static int[] menuActions;
    public static int menuCursor;
    public static boolean playStarted = false;
    public static byte level;
    /**
     * When this is 5 on entry to the result screen, the chosen phase is parked here and phase 5 is
     * shown instead.
     */
    public static int returnPhase;
    public static int pausedPhase;
    public static int phase;
    public static int roundTicks;
    public static int timeLeft;
    public static int timeLimit;
    public static int timeLimitAlt;
    public static int challengeIndex;
    public static byte lives;
    public static byte score;
    public static byte stageIndex;
    public static int gameMode;
    public static boolean pauseShown;
    public static boolean restartPending;
    public static boolean quitPending;
    public static boolean optionsPending;
    public static boolean roundRunning;
    public static int roundIndex;
    public static int elapsedTime;
    public static int roundParam;
    public static int currentMusic;
    public static int pausedMusic;
    public static byte langIndex;
    public static byte[] chapterState;
    public static byte[] stageProgress;
    public static byte[] bestScores;
    public static int[] bestTimes;
    public static byte[][] stageUnlock;
    public static int[] roundPosX;
    public static int[] roundPosY;
    public static int[] roundTypes;
    public static int[] roundTimers;
    public static Sprite[] sprites;
    public static byte[][] textTable;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static boolean bufferReady;
    public static Graphics currentGraphics;
    /**
     * Bit 1 keeps the run loop going and lets paintFrame run the paint and leave steps; bit 2
     * marks the game as paused, so no frames are processed.
     */
    public static int runFlags;
    public static long prevFrameTime;
    public static long frameTime;
    public static long frameDelta;
    public static int frameCount;
    /**
     * Index of the current state in stateQueue; queueTail is the next free slot. head == tail
     * means empty, so at most 7 entries fit.
     */
    public static int queueHead;
    public static int queueTail;
    /**
     * Set by requestNextState. It is acted on only after the paint step of the same frame.
     */
    public static boolean stateChangeRequested;
    /**
     * Makes the next frame run the enter step of the head state before its update.
     */
    public static boolean stateEnterPending;
    public static int[] stateQueue;
    /**
     * keysPressed and keysHeld are written by the key callbacks between frames; keysCurrent and
     * keysHeldCurrent are their per-frame snapshots, which handlers read and clear to swallow a
     * press.
     */
    public static int keysPressed;
    public static int keysCurrent;
    public static int keysHeld;
    public static int keysHeldCurrent;
    public static int keysReleased;
    /**
     * Forces the result screen to paint during phase 6 and is cleared at the end of each frame;
     * resume sets it.
     */
    public static boolean fullRedraw;
    public static boolean resumed;
    public static int[] dialogParams;
    public static long[] dialogTimes;
    public static boolean paused;

    // Round result screen: step 0 = enter, 1 = update, 2 = paint, 3 = leave
    public static final void handleRoundResult(int step) {
        // On entry the starting phase is chosen in priority order: mode 1 or 2 with no lives goes
        // to 11, a pending restart to the countdown 12, a win starts animation 0 of sprite 4 and
        // goes to 11, a loss costs a life and goes to 9, and anything else goes to 12.
        if (step == 0) {
            countdown = countdownMax;
            lastTickTime = System.currentTimeMillis();
            if (gameMode == 1 && lives == 0) {
                phase = 11;
            } else if (gameMode == 2 && lives == 0) {
                phase = 11;
            } else if (restartPending) {
                phase = 12;
                restartPending = false;
                animStep = 0;
                animRunning = true;
                animClosing = false;
            } else if (roundWon) {
                sprites[4].setAnimation(0, 0, false);
                phase = 11;
            } else if (roundLost) {
                lives--;
                phase = 9;
            } else {
                phase = 12;
                animStep = 0;
                animRunning = true;
                animClosing = false;
            }
            // The update switch has no case 5, so the parked phase is not advanced there.
            if (returnPhase == 5) {
                returnPhase = phase;
                phase = 5;
            }
            setSelection(2, -1);
            // The two roundIndex tests together admit only values below 3.
            if (lives > 0 && roundIndex <= 3 && roundIndex != 3) {
                int pick;
                // pick a variant not used yet; the mask resets once both are used
                do {
                    // Masking off the sign bit keeps the remainder at 0 or 1. With the mask below
                    // 3 a free value always exists, so the loop ends. Example: mask 1 accepts only
                    // 1, the mask becomes 3 and is reset to 0.
                    pick = (random.nextInt() & 0x7fffffff) % 2 + 0;
                } while ((usedVariantMask & 1 << pick) != 0);
                usedVariantMask |= 1 << pick;
                if (usedVariantMask == 3) {
                    usedVariantMask = 0;
                }
            }
        }
        if (step == 1) {
            // Debug keys move lives up or down within 1 to 4. All key state is cleared so one
            // press counts once.
            if (debugMode && (keysCurrent & 0x800) != 0) {
                if (lives < 4) {
                    lives++;
                }
                keysPressed = 0;
                keysHeld = 0;
                keysCurrent = 0;
                keysHeldCurrent = 0;
            } else if (debugMode && (keysCurrent & 0x400) != 0) {
                if (lives > 1) {
                    lives--;
                }
                keysPressed = 0;
                keysHeld = 0;
                keysCurrent = 0;
                keysHeldCurrent = 0;
            }
            switch (phase) {
                // A lost round shows phase 9 for a single update and then moves to the result
                // phase 11.
                case 9:
                    phase = 11;
                    break;
                case 11:
                    {
                        // Time mode out of lives: the message is text 52, the elapsed time and a
                        // separator. A larger elapsed time beats the stored best, which then goes
                        // to phase 16 with a save; otherwise the screen goes to phase 15. Either
                        // way the message stays for 8 seconds.
                        if (gameMode == 1 && lives == 0) {
                            message = new StringBuffer().append(readString(textTable[0 + langIndex], 52)).append('|').append(formatTime(elapsedTime)).append('|')
                                    .toString();
                            if (bestTimes[challengeIndex] < elapsedTime) {
                                bestTimes[challengeIndex] = elapsedTime;
                                messageTimer = 8000;
                                phase = 16;
                                writeSave();
                                message = new StringBuffer().append(message).append(readString(textTable[0 + langIndex], 53)).toString();
                                break;
                            }
                            messageTimer = 8000;
                            phase = 15;
                            message = new StringBuffer().append(message).append(readString(textTable[0 + langIndex], 55)).toString();
                            break;
                        }
                        if (gameMode == 2 && lives == 0) {
                            // The score goes into the message before the clamp, so the cap of 99
                            // applies to the value compared and stored as best.
                            message = new StringBuffer().append(readString(textTable[0 + langIndex], 52)).append('|').append(score).append('|')
                                    .toString();
                            if (score > 99) {
                                score = 99;
                            }
                            if (bestScores[stageIndex] < score) {
                                bestScores[stageIndex] = score;
                                messageTimer = 8000;
                                phase = 16;
                                writeSave();
                                message = new StringBuffer().append(message).append(readString(textTable[0 + langIndex], 53)).toString();
                                break;
                            }
                            messageTimer = 8000;
                            phase = 15;
                            message = new StringBuffer().append(message).append(readString(textTable[0 + langIndex], 55)).toString();
                            break;
                        }
                        // Unless the round was lost, nothing below runs until animation 0 of
                        // sprite 4 reports done, so the win is counted only after its animation
                        // finishes.
                        if (!sprites[4].isAnimationDone(0) && !roundLost) {
                            break;
                        }
                        if (roundWon) {
                            score++;
                        }
                        byte roundCount;
                        // Row 2 of textTable holds 8 bytes per stage, and the first is the stage's
                        // round count, e.g. textTable[2][8] for stage 1. The stage counts as
                        // cleared only in mode 0, when that count is positive and roundIndex has
                        // reached it.
                        if ((roundCount = textTable[2][0 + stageIndex * 8]) > 0 && roundIndex == roundCount && gameMode == 0) {
                            // Runs only the first time a stage beyond the recorded progress is
                            // cleared. Stages 0 to 2 unlock the next stage with value 2, stage 3
                            // sets chapterState to 2, and the progress is saved.
                            if (stageProgress[profileIndex] < stageIndex) {
                                if (stageIndex < 3) {
                                    stageUnlock[profileIndex][stageIndex + 1] = 2;
                                }
                                if (stageIndex < 4) {
                                    stageProgress[profileIndex] = stageIndex;
                                }
                                if (stageIndex == 3) {
                                    chapterState[profileIndex] = 2;
                                }
                                writeSave();
                            }
                            // The cleared message starts just off the right edge. A text 60 wide
                            // gives textHalfWidth 30 and textX 158, so its left edge sits at 128;
                            // phase 19 then moves it 5 px per update.
                            message = readString(textTable[0 + langIndex], 51);
                            messageTimer = 0;
                            sprites[5].measureText(message);
                            textHalfWidth = Sprite.textWidth / 2;
                            textX = 128 + textHalfWidth;
                            animStep = 0;
                            animRunning = true;
                            animClosing = false;
                            phase = 19;
                            keysPressed = 0;
                            keysHeld = 0;
                            keysCurrent = 0;
                            keysHeldCurrent = 0;
                            break;
                        }
                        // Mode 0 out of lives goes to phase 14 with the closing animation and an
                        // 8-second message.
                        if (lives == 0) {
                            animStep = 0;
                            animRunning = true;
                            animClosing = true;
                            messageTimer = 8000;
                            phase = 14;
                            break;
                        }
                        // Only won rounds 3 and 6 get a scrolling interlude in phase 17. Every
                        // other case goes straight back to the countdown.
                        if (roundIndex != 3 && roundIndex != 6 || !roundWon) {
                            countdown = countdownMax;
                            phase = 12;
                        } else {
                            // After round 3 the next rounds take new parameters from row 4, bytes
                            // 4 to 7 of textTable, with both time limits scaled by 100. Round 6
                            // shows text 57 in stages 1 and 3 and text 50 otherwise.
                            if (roundIndex == 3) {
                                message = readString(textTable[0 + langIndex], 49);
                                roundParam = textTable[4][4];
                                countdownMax = textTable[4][5];
                                timeLimit = textTable[4][6] * 100;
                                timeLimitAlt = textTable[4][7] * 100;
                            } else if (stageIndex != 1 && stageIndex != 3) {
                                message = readString(textTable[0 + langIndex], 50);
                            } else {
                                message = readString(textTable[0 + langIndex], 57);
                            }
                            messageTimer = 0;
                            sprites[5].measureText(message);
                            textHalfWidth = Sprite.textWidth / 2;
                            textX = 128 + textHalfWidth;
                            phase = 17;
                        }
                        // Both paths restart the opening animation used by the panel.
                        animStep = 0;
                        animRunning = true;
                        animClosing = false;
                        break;
                    }
                case 12:
                    // One step per update. At zero the round starts in phase 13 with the full time
                    // limit.
                    countdown--;
                    if (countdown == 0) {
                        roundTicks = 0;
                        playStarted = false;
                        animRunning = true;
                        roundRunning = true;
                        phase = 13;
                        timeLeft = timeLimit;
                    }
                    break;
                // The message closes on key bit 0x2000 or when messageTimer reaches 0. It is then
                // replaced by a two-row menu in phase 20 (text 29 retries, text 30 leaves). The
                // keys are cleared so the same press does not also pick a row.
                case 14:
                case 15:
                case 18:
                    setSelection(2, 3);
                    if ((keysCurrent & 0x2000) == 0 && messageTimer != 0) {
                        break;
                    }
                    phase = 20;
                    initMenu(0, 0, 121069);
                    addMenuItem(readString(textTable[0 + langIndex], 29), 0, true, true);
                    addMenuItem(readString(textTable[0 + langIndex], 30), 1, true, true);
                    menuCursor = 0;
                    setSelection(0, -1);
                    keysPressed = 0;
                    keysHeld = 0;
                    keysCurrent = 0;
                    keysHeldCurrent = 0;
                    break;
                case 16:
                    {
                        setSelection(2, 3);
                        if ((keysCurrent & 0x2000) == 0 && messageTimer != 0) {
                            break;
                        }
                        // If setting the achievement flags raises the highest set bit, an extra
                        // 8-second message (text 161) is shown in phase 18 and saved; case 18 then
                        // leads to the same menu.
                        int before = getHighestBit();
                        setAchievementFlag(getAchievementFlags());
                        if (before != getHighestBit()) {
                            message = readString(textTable[0 + langIndex], 161);
                            messageTimer = 8000;
                            phase = 18;
                            writeSave();
                            break;
                        }
                        phase = 20;
                        initMenu(0, 0, 121069);
                        addMenuItem(readString(textTable[0 + langIndex], 29), 0, true, true);
                        addMenuItem(readString(textTable[0 + langIndex], 30), 1, true, true);
                        menuCursor = 0;
                        setSelection(0, -1);
                        keysPressed = 0;
                        keysHeld = 0;
                        keysCurrent = 0;
                        keysHeldCurrent = 0;
                        break;
                    }
                case 17:
                    // While messageTimer is 0 the text moves 20 px left per update. Landing
                    // exactly on 64 is nudged to 65 so the next test still catches it and starts
                    // the pause.
                    if (messageTimer == 0) {
                        textX -= 20;
                        if (textX == 64) {
                            textX++;
                        }
                    }
                    // Snaps the text to the centre and holds it for 500 ms. Example: from 158 it
                    // goes 138, 118, 98, 78; 78 lies within 20 px of 64, so it snaps there. When
                    // the timer runs out it moves on to 44, 24 and so on.
                    if (textX - 64 > 0 && textX - 64 < 20) {
                        textX = 64;
                        messageTimer = 500;
                        break;
                    }
                    // Once the text is fully past the left edge (textX < -textHalfWidth), the
                    // countdown to the next round begins.
                    if (textX < -textHalfWidth) {
                        countdown = countdownMax;
                        phase = 12;
                        animStep = 0;
                        animRunning = true;
                        animClosing = false;
                    }
                    break;
                case 19:
                    {
                        setSelection(2, 3);
                        // Ends when the text has scrolled off or key bit 0x2000 is pressed.
                        // Loading state 0 and then state 4 are queued behind the current head, and
                        // the change takes effect after this frame's paint step.
                        textX -= 5;
                        if (textX >= -textHalfWidth && (keysCurrent & 0x2000) == 0) {
                            break;
                        }
                        pushState(0);
                        pushState(4);
                        requestNextState();
                        break;
                    }
                case 20:
                    // Each key bitmask is one action: one set moves the cursor down, another moves
                    // it up, and a third picks the row.
                    if ((keysCurrent & 0x20100) != 0) {
                        moveCursorDown();
                    } else if ((keysCurrent & 0x4004) != 0) {
                        moveCursorUp();
                    } else if ((keysCurrent & 0x41020) != 0) {
                        if (menuActions[menuCursor] == 1) {
                            playSound(1);
                        }
                        switch (menuActions[menuCursor]) {
                            case 0:
                                // Retry restarts the current stage in modes 0 and 2. Any other
                                // mode restarts the challenge through its challengeLinks pair.
                                if (gameMode == 0) {
                                    startStage(stageIndex);
                                    break;
                                }
                                if (gameMode == 2) {
                                    startStage(stageIndex);
                                    break;
                                }
                                startChallenge(challengeLinks[challengeIndex * 2 + 1], challengeLinks[challengeIndex * 2]);
                                break;
                            case 1:
                                {
                                    // Leaving goes through the loading state to state 62 in mode 1
                                    // and to state 4 otherwise.
                                    phase = 0;
                                    pushState(0);
                                    if (gameMode == 1) {
                                        pushState(62);
                                    } else {
                                        pushState(4);
                                    }
                                    requestNextState();
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    // The keys are cleared on every update of the menu, whether or not a key was
                    // used.
                    keysPressed = 0;
                    keysHeld = 0;
                    keysCurrent = 0;
                    keysHeldCurrent = 0;
                    break;
                default:
                    break;
            }
            // Only gaps under 500 ms count, so a stall such as a pause does not use up a message.
            // Phase 6 also freezes the timer, while lastTickTime is refreshed on every update.
            if (System.currentTimeMillis() - lastTickTime < 500L && phase != 6) {
                messageTimer -= (int) (System.currentTimeMillis() - lastTickTime);
                if (messageTimer < 0) {
                    messageTimer = 0;
                }
            }
            lastTickTime = System.currentTimeMillis();
            updateScreenOffset();
        }
        if (step == 2) {
            // During phase 6 the screen is painted only when a full redraw is forced, but
            // drawScreen still runs every time.
            if (phase != 6 || fullRedraw) {
                // The first paint after entry renders the static layer into the off-screen image
                // and returns at once, so nothing reaches the screen and drawScreen is skipped on
                // that frame. dispatchState resets bufferReady on every enter.
                if (!bufferReady) {
                    // static background is drawn once into the off-screen buffer
                    Graphics g;
                    (g = bufferGraphics).setColor(382965);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(0);
                    g.fillRect(0, 118, 128, 10);
                    drawBackground(g);
                    if (gameMode != 1 && gameMode != 2) {
                        String label = readString(textTable[0 + langIndex], 58);
                        sprites[5].drawString(g, label, 4, 30, 20, 0, null);
                        // Up to three life icons sit on the row at y 42 and any further lives on
                        // the row at y 61. Example: 4 lives put icons at x 4, 14 and 24 on the
                        // first row and at x 4 on the second.
                        for (int n = 0; n < 3; n++) {
                            if (n < lives) {
                                sprites[4].drawFrame(g, 1, 4 + n * 10, 42, 0, 0, 0);
                            }
                        }
                        for (int n = 3; n < lives; n++) {
                            sprites[4].drawFrame(g, 1, 4 + (n - 3) * 10, 61, 0, 0, 0);
                        }
                    }
                    if (gameMode != 1) {
                        String label = readString(textTable[0 + langIndex], 59);
                        if (gameMode == 0) {
                            label = readString(textTable[0 + langIndex], 60);
                        }
                        if (gameMode == 2) {
                            sprites[5].drawString(g, label, 10, 55, 20, 0, null);
                        } else {
                            sprites[5].drawString(g, label, 15, 83, 20, 0, null);
                        }
                    }
                    sprites[5].drawString(g, readString(textTable[0 + langIndex], 71 + stageIndex), 64, 5, 17, 0, null);
                    if (debugMode) {
                        sprites[5].drawString(g, new StringBuffer().append("LV ").append(level).toString(), 3, 30, 20, 0, null);
                    }
                    // The phase 14 line and panel go into the buffer only if phase 14 is already
                    // active when the buffer is built.
                    if (phase == 14) {
                        g.setColor(16777215);
                        g.drawLine(0, 61, 128, 61);
                        drawPanel(g);
                        if (animSteps == animStep) {
                            sprites[5].drawString(g, readString(textTable[0 + langIndex], 55), 64, 52, 3, 0, null);
                        }
                    }
                    bufferReady = true;
                    return;
                }
                // Each frame copies the buffer and then draws the changing parts on top. The score
                // digits come from frames 16 plus digit, advance by each frame's width and sit 12
                // px below their label.
                currentGraphics.drawImage(bufferImage, 0, 0, 0);
                if (gameMode != 1) {
                    byte[] digits = new byte[10];
                    int digitCount = formatDigits(score, digits, 1);
                    int x = 15;
                    int y = 83;
                    if (gameMode == 2) {
                        x = 15;
                        y = 55;
                    }
                    for (int n = 0; n < digitCount; n++) {
                        sprites[5].drawFrame(currentGraphics, 16 + digits[n], x, y + 12, 0, 0, 0);
                        x += sprites[5].getFrameWidth(16 + digits[n]);
                    }
                }
                if (phase == 11 && roundWon && gameMode != 1 && gameMode != 2) {
                    sprites[4].drawAnimation(currentGraphics, 0, 15, 95, 0, 0, 0);
                    sprites[4].updateAnimation(0);
                }
                if (phase == 12) {
                    drawPanel(currentGraphics);
                    int seconds;
                    // countdownMax must be at least 4, since countdownMax / 4 is the divisor. With
                    // countdownMax 40, countdown 39 gives 4, which is not drawn, while 29, 19 and
                    // 9 give 3, 2 and 1.
                    if ((seconds = countdown / (countdownMax / 4) + 1) < 4) {
                        sprites[5].drawFrame(currentGraphics, 16 + seconds, 61, 70, 0, 0, 0);
                    }
                }
                if (phase == 17 || phase == 19) {
                    drawPanel(currentGraphics);
                    sprites[5].drawString(currentGraphics, message, textX, 70, 17, 0, null);
                }
                if (phase == 16 || phase == 15) {
                    drawBanner(currentGraphics, 30, 90);
                    // The wider line spacing is set only around this call and reset to 0, so other
                    // text drawn with sprite 5 keeps the default.
                    sprites[5].lineSpacing = 10;
                    sprites[5].drawWrappedString(currentGraphics, message, 64, 64, 128, 128, -1, 17, 1);
                    sprites[5].lineSpacing = 0;
                    if (gameMode == 1) {
                        sprites[9].drawFrame(currentGraphics, 0 + getTimeMedal(elapsedTime, 1), 105, 63, 0, 0, 0);
                    } else if (gameMode == 2) {
                        sprites[9].drawFrame(currentGraphics, 0 + getTimeMedal(score, 2), 105, 63, 0, 0, 0);
                    }
                }
                if (phase == 16 || phase == 19) {
                    // Particles are clipped to the top 118 rows so the 10-pixel bar at the bottom
                    // stays untouched; the full 128x128 clip is restored afterwards.
                    currentGraphics.setClip(0, 0, 128, 118);
                    drawParticles(currentGraphics);
                    currentGraphics.setClip(0, 0, 128, 128);
                }
                if (phase == 18) {
                    drawBanner(currentGraphics, 30, 90);
                    sprites[5].drawWrappedString(currentGraphics, message, 64, 64, 128, 128, -1, 17, 1);
                }
                if (phase == 20) {
                    drawBanner(currentGraphics, 30, 90);
                    sprites[5].drawWrappedString(currentGraphics, readString(textTable[0 + langIndex], 32), 64, 55, 128, 0, -1, 17, 1);
                    drawMenu(currentGraphics, sprites[5], 64, 70, 13);
                }
                if (phase == 10) {
                    currentGraphics.setColor(16777215);
                    currentGraphics.drawLine(0, 61, lineLength, 61);
                }
                if (phase == 14) {
                    currentGraphics.setColor(16777215);
                    currentGraphics.drawLine(0, 61, lineLength, 61);
                    drawPanel(currentGraphics);
                    if (animSteps == animStep) {
                        sprites[5].drawString(currentGraphics, readString(textTable[0 + langIndex], 55), 64, 52, 3, 0, null);
                    }
                }
            }
            drawScreen(currentGraphics);
        }
        if (step == 3) {
            // Leaving drops the round arrays and clears both outcome flags, so the next entry
            // starts with no stale result.
            roundPosX = null;
            roundPosY = null;
            roundTypes = null;
            roundTimers = null;
            roundWon = false;
            roundLost = false;
        }
    }

    // Forwards the step to the handler of the state at the head of the queue
    public static final void dispatchState(int step) {
        if (step == 0) {
            // The 128x128 buffer is created once for the result screen. Entering loading state 0
            // frees it only when the state after loading is not a minigame (5 to 14) or the result
            // screen, so it survives a minigame, loading, result sequence.
            if (stateQueue[queueHead] == 52) {
                if (bufferImage == null) {
                    bufferImage = Image.createImage(128, 128);
                    bufferGraphics = bufferImage.getGraphics();
                }
            } else if (stateQueue[queueHead] == 0 && (peekNextState() < 5 || peekNextState() > 14) && peekNextState() != 52 && bufferImage != null) {
                bufferImage = null;
                bufferGraphics = null;
                System.gc();
            }
            bufferReady = false;
        }
        // Each id maps to one handler. An id with no match, such as -1, does nothing.
        if (stateQueue[queueHead] == 5) {
            handleCatchThrownGame(step);
            return;
        }
        if (stateQueue[queueHead] == 6) {
            handleHurdleGame(step);
            return;
        }
        if (stateQueue[queueHead] == 7) {
            updateBounceGame(step);
            return;
        }
        if (stateQueue[queueHead] == 8) {
            updateCatchGame(step);
            return;
        }
        if (stateQueue[queueHead] == 9) {
            updateMemoryGame(step);
            return;
        }
        if (stateQueue[queueHead] == 10) {
            runCountGame(step);
            return;
        }
        if (stateQueue[queueHead] == 11) {
            runLaneGame(step);
            return;
        }
        if (stateQueue[queueHead] == 12) {
            handleJumpScene(step);
            return;
        }
        if (stateQueue[queueHead] == 13) {
            handlePlatformGame(step);
            return;
        }
        if (stateQueue[queueHead] == 14) {
            updateTableDuel(step);
            return;
        }
        if (stateQueue[queueHead] == 0) {
            loadingScreen(step);
            return;
        }
        if (stateQueue[queueHead] == 1) {
            introScreen(step);
            return;
        }
        if (stateQueue[queueHead] == 2) {
            menuScreen(step);
            return;
        }
        if (stateQueue[queueHead] == 4) {
            levelSelectScreen(step);
            return;
        }
        if (stateQueue[queueHead] == 62) {
            timeTrialMenuLoop(step);
            return;
        }
        if (stateQueue[queueHead] == 72) {
            modeSelectLoop(step);
            return;
        }
        if (stateQueue[queueHead] == 54) {
            aboutLoop(step);
            return;
        }
        if (stateQueue[queueHead] == 55) {
            soundSettingsLoop(step);
            return;
        }
        if (stateQueue[queueHead] == 56) {
            exitConfirmLoop(step);
            return;
        }
        if (stateQueue[queueHead] == 63) {
            resetProgressLoop(step);
            return;
        }
        if (stateQueue[queueHead] == 57) {
            optionsMenuLoop(step);
            return;
        }
        if (stateQueue[queueHead] == 59) {
            saveSlotMenuLoop(step);
            return;
        }
        if (stateQueue[queueHead] == 60) {
            runStatsPage(step);
            return;
        }
        if (stateQueue[queueHead] == 64) {
            runNewGamePage(step);
            return;
        }
        if (stateQueue[queueHead] == 50) {
            runHelpPage(step);
            return;
        }
        if (stateQueue[queueHead] == 52) {
            handleRoundResult(step);
            return;
        }
    }

    public static final void pause() {
        // Calling it again while paused has no effect. Bit 2 makes both the run loop and
        // paintFrame skip frames, and the music in play is remembered for resume.
        if (paused) {
            return;
        }
        paused = true;
        runFlags |= 2;
        pausedMusic = currentMusic;
        stopSound();
        keysPressed = 0;
        keysHeld = 0;
        keysCurrent = 0;
        keysHeldCurrent = 0;
    }

    public static final void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        runFlags &= ~2;
        resumed = true;
        fullRedraw = true;
        // For minigames and the result screen, a dialog state of 2 opens the pause overlay: the
        // phase is saved in pausedPhase and phase 6 is shown. Otherwise only the cursor is reset.
        if (stateQueue[queueHead] >= 5 && stateQueue[queueHead] <= 14 || stateQueue[queueHead] == 52) {
            if (dialogState != 2 && dialogStateAlt != 2) {
                if (phase == 6) {
                    // In phase 6 the cursor goes to row 0 when nothing is pending and to row 1
                    // when a quit or options change is pending. It is left as it was when only a
                    // restart is pending.
                    if (!quitPending && !optionsPending && !restartPending) {
                        menuCursor = 0;
                    } else if (quitPending || optionsPending) {
                        menuCursor = 1;
                    }
                } else {
                    menuCursor = 0;
                }
            } else {
                setSelection(0, 1);
                pausedPhase = phase;
                phase = 6;
                pauseShown = true;
            }
        } else if (stateQueue[queueHead] == 55 || stateQueue[queueHead] == 56 || stateQueue[queueHead] == 63 || stateQueue[queueHead] == 59 && dialogParams[0] == 1) {
            menuCursor = 1;
        }
        // The remembered music is restarted only when it is 0 and the loading state is not active.
        // pausedMusic is then reset to -1 either way.
        if (pausedMusic == 0 && stateQueue[queueHead] != 0) {
            playSound(pausedMusic);
        }
        pausedMusic = -1;
        keysPressed = 0;
        keysHeld = 0;
        keysCurrent = 0;
        keysHeldCurrent = 0;
    }

    public static final void freeDialogData() {
        dialogParams = null;
        dialogTimes = null;
        System.gc();
    }

    // The state queue is a ring buffer of 8 entries
    public static final boolean pushState(int state) {
        // The queue is full when moving the tail would meet the head. Example: head 0 and tail 7
        // gives (8 & 7) == 0, so the push is refused and false is returned.
        if ((queueTail + 1 & 7) == queueHead) {
            return false;
        }
        stateQueue[queueTail] = state;
        queueTail = ++queueTail & 7;
        return true;
    }

    public static final int peekNextState() {
        // Needs at least two queued entries: the current head and the one after it. Example: head
        // 2 and tail 4 returns stateQueue[3], while head 2 and tail 3 returns -1.
        if (queueHead != queueTail && (queueHead + 1 & 7) != queueTail) {
            return stateQueue[queueHead + 1 & 7];
        }
        return -1;
    }

    public static final boolean requestNextState() {
        // Only raises the flag; paintFrame runs the leave step and advances the head after the
        // frame's paint step. It returns false when the queue is empty.
        if (queueHead != queueTail) {
            stateChangeRequested = true;
            return true;
        }
        return false;
    }

    public final void paintFrame(Graphics graphics) {
        // The order is fixed: keys are latched before any step, enter runs before update, and
        // paint runs before a pending leave. The head only moves after leave, and the new state's
        // enter runs on the next frame.
        if ((runFlags & 2) != 0) {
            return;
        }
        currentGraphics = graphics;
        latchKeys();
        if (resumed) {
            resumed = false;
            fullRedraw = true;
        }
        if (stateEnterPending) {
            dispatchState(0);
            stateEnterPending = false;
        }
        dispatchState(1);
        // When bit 1 is clear only enter and update run. Paint and state changes then wait, and
        // frameCount does not advance.
        if ((runFlags & 1) != 0) {
            dispatchState(2);
            if (stateChangeRequested) {
                dispatchState(3);
                System.gc();
                stateChangeRequested = false;
                stateEnterPending = true;
                if (queueHead != queueTail) {
                    queueHead = ++queueHead & 7;
                }
            }
            frameCount++;
            fullRedraw = false;
            clearConsumedKeys();
            return;
        }
        fullRedraw = false;
    }

    public GameCanvas() {
        // Every slot starts at -1. Loading state 0 and then state 1 are queued, and the pending
        // enter makes the loading screen's enter step run on the first frame.
        queueHead = 0;
        queueTail = 0;
        stateChangeRequested = false;
        stateEnterPending = true;
        stateQueue = new int[8];
        for (int n = 0; n < 8; n++) {
            stateQueue[n] = -1;
        }
        frameTime = System.currentTimeMillis();
        frameCount = 0;
        pushState(0);
        pushState(1);
        loadResources();
        System.gc();
    }

    public final void run() {
        // Keeps looping until bit 1 is cleared, then clears the display and destroys the app
        // instance. An exception thrown while repainting is printed and the loop continues.
        runFlags |= 1;
        while ((runFlags & 1) != 0) {
            prevFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            frameDelta = frameTime - prevFrameTime;
            if ((runFlags & 2) == 0) {
                try {
                    repaint();
                    serviceRepaints();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // frameDelta is the time between the starts of two iterations. A delta under 60 ms
                // is topped up to 60, and 5 ms are always added. Example: a delta of 40 sleeps 20
                // ms and then 5 ms.
                if (frameDelta < 60L && frameDelta >= 0L) {
                    Thread.sleep(60L - frameDelta);
                }
                Thread.sleep(5L);
            } catch (Exception e) {}
        }
        Display.getDisplay(GloftOKTO.instance).setCurrent(null);
        GloftOKTO.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    protected final void keyPressed(int keyCode) {
        // A new press replaces both masks with the new key's bits instead of adding to them.
        keysPressed = keysHeld = mapKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        // Key codes -6 and -7 never add to keysHeld through repeats.
        if (keyCode != -6 && keyCode != -7) {
            keysHeld |= mapKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        keysReleased |= mapKey(keyCode);
    }

    private void latchKeys() {
        // The frame's snapshot is taken before releases are applied, so a key pressed and released
        // between two frames is still seen once. Example: held 0x3 and released 0x1 leave held and
        // pressed at 0x2.
        keysHeldCurrent = keysHeld;
        keysCurrent = keysPressed;
        if (keysReleased != 0) {
            keysPressed = keysHeld &= ~keysReleased;
        }
        keysReleased = 0;
    }

    private void clearConsumedKeys() {
        // Clears a press that this frame's snapshot already saw, so it counts only once. A
        // different key pressed during the frame does not overlap the snapshot and is kept for the
        // next frame.
        if ((keysCurrent & keysPressed) != 0) {
            keysPressed = 0;
        }
    }
}
