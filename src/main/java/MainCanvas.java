/*
 * Runs a fixed-rate game loop on a Canvas. The loop reschedules itself with Display.callSerially,
 * and each repaint goes through renderFrame. renderFrame reads the key masks that the key
 * callbacks fill, then runs phases of the screen id at the head of an eight-slot ring queue: phase
 * 0 once when the screen starts, phase 1 to update, phase 2 to paint, and phase 3 to clean up when
 * a screen change has been flagged, after which the head advances. runRoundEnd is the largest such
 * screen. It moves through numbered sub-states held in state, and all screens share their data
 * through static fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: the screen state machine, the action queue of screens, the key
// handling, the per-frame render and the run loop.
public final class MainCanvas extends Canvas implements Runnable {

    public static byte[] data;
    public static InputStream resourceStream;
    public static int currentFile;
    public static int frameCount;

    /**
     * Between them, idGroupA and idGroupB list each id from 0 to 53 exactly once, and bonusIds
     * continues the range with 54 to 60.
     */
    public static int[] idGroupA = {1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 38, 40, 41, 42, 43, 44, 50, 52, 53
    };
    public static int[] idGroupB = {0, 9, 10, 11, 12, 13, 33, 34, 35, 36, 37, 39, 45, 46, 47, 48, 49, 51
    };
    public static int[] bonusIds = {54, 55, 56, 57, 58, 59, 60
    };

    public static int cameraX, cameraY;
    public static int groundOffset;

    public static int boxLeft, boxRight, boxTop, boxBottom;
    public static int otherBoxLeft;

    public static int money, energy;
    public static int levelIndex2;

    public static boolean active, drawEnabled, needsRedraw;

    public static Sprite background2, cursorImage;

    public static int frameTick;
    public static boolean firstFrame = true;
    public static boolean cheatMenuOpen = false;
    public static boolean cheatActive = false;
    public static int cheatComboStep = 0;
    public static byte currentStage;
    public static int currentLevel;
    public static int maxLives;
    public static long startTime;
    /**
     * Countdown in milliseconds. It is set to 8000 or 500, reduced by real time in runRoundEnd
     * phase 1 and clamped at 0. States 14, 15, 16 and 18 leave by themselves once it reaches 0.
     */
    public static int timeLeft;
    /**
     * Frame countdown for state 12, reloaded from countdownLength. It is decremented once per
     * update.
     */
    public static int countdownTicks;
    public static int countdownLength;
    public static boolean roundWon, roundLost;
    /**
     * captionX is the centre x of the scrolling caption, and captionHalfWidth is half its measured
     * width. lineEnd is the right end of the white line drawn in states 10 and 14.
     */
    public static int captionX, captionHalfWidth, lineEnd;
    /**
     * barStep is reset to 0 whenever a transition starts. In state 14 the caption under the bar
     * appears only once barStep equals barSteps (4).
     */
    public static int barStep, barSteps = 4;
    public static boolean fadeIn, skipTransition;
    public static String loadedText;
    static Image backBufferImage;
    /**
     * Holds two bytes per slot. For a slot s, startLevelAt receives index 2*s+1 as its first
     * argument and index 2*s as its second. Slot 1, for example, passes 0 and 7.
     */
    public static byte[] timeAttackStages = {5, 0, 7, 0, 6, 0, 12, 2, 14, 2
    };
    public static int leftSoftKey, rightSoftKey;
    /**
     * Maps a menu row (selectedIndex) to the item id given to addMenuItem. In state 20, row ids 0
     * and 1 choose replay or leave.
     */
    public static int[] menuItemIds;
    public static int selectedIndex;
    public static boolean initialized = false;
    public static byte levelIndex;
    public static int savedState;
    /**
     * state holds the round-end sub-state: 9, 11, 12 and 14 to 20 are handled in phase 1, and 6 is
     * the paused state set by resumeGame. previousState keeps the state interrupted by the pause.
     */
    public static int previousState, state, selectedIndex2;
    public static int ammo;
    public static int kills, deaths, currentSlot;
    /**
     * Kept between 1 and 5 by the cheat keys. A round loss decrements it, and at 0 the round-end
     * screen takes the game-over branches.
     */
    public static byte lives;
    public static byte roundsWon;
    public static byte difficulty;
    public static int gameMode;
    public static boolean dragging, confirmPending, canSave, rightPressed;
    public static boolean animating = true;
    public static int mapType;
    public static int bestScore;
    public static int bossHp;
    public static int currentSound = -1;
    public static int lastSound = -1;

    public static byte languageIndex;
    public static byte[] levelLocked;
    public static byte[] bestStage;
    public static byte[] bestValues;
    public static int[] bestScores;
    public static byte[][] mapTiles;

    public static int[] cacheA;
    public static int[] cacheB;
    public static int[] cacheC;
    public static int[] cacheD;

    public static Sprite[] sprites;
    public static byte[][] levelData;

    /**
     * A 132x176 image holding the static part of the round-end screen. It exists while screen 52
     * or a game screen is queued next to screen 0.
     */
    static Image backBuffer;
    static Graphics bufferGraphics;
    /**
     * Cleared at every phase 0. While false, the next round-end paint draws the static layer into
     * backBuffer instead of onto the screen.
     */
    static boolean bufferReady;
    public static Graphics screenGraphics;

    public static int flags; // 1=running 2=paused
    public static long frameStart, frameTime, elapsedTime;

    public static int animTick;
    public static int actionHead, actionTail; // head and tail of the action queue
    public static boolean actionPending;

    public static boolean firstPaint;
    /**
     * Ring buffer of screen ids, indexed with & 7. One slot always stays empty to tell full from
     * empty, so at most seven ids can be queued.
     */
    public static int[] actionQueue;
    /**
     * Key bit masks built from toKeyBit. The callbacks write pressedKeys, keysDown and
     * keyReleasedBits, and pollKeys copies them into newKeyBits and heldKeys once per frame.
     */
    public static int pressedKeys, newKeyBits, keysDown, heldKeys, keyReleasedBits;
    public static boolean forceRedraw;
    public static boolean resumeFlag;

    public static int[] gameVars;
    public static long[] timestamps;

    /**
     * Set between hideNotify and showNotify. It makes repeated pause or resume notifications do
     * nothing.
     */
    public static boolean suspended;

    /**
     * Runs the round-end screen.
     * @param phase 0=init, 1=update, 2=paint, 3=cleanup
     */
    public static final void runRoundEnd(int phase) {
        // Picks the first sub-state from how the round ended. The order of the tests matters:
        // running out of lives in mode 1 or 2 comes first, then confirmPending, then roundWon,
        // then roundLost, and otherwise the countdown state 12.
        if (phase == 0) {
            countdownTicks = countdownLength;
            startTime = System.currentTimeMillis();
            if (gameMode == 1 && lives == 0) {
                state = 11;
            } else if (gameMode == 2 && lives == 0) {
                state = 11;
            } else if (confirmPending) {
                state = 12;
                confirmPending = false;
                barStep = 0;
                fadeIn = true;
                skipTransition = false;
            } else if (roundWon) {
                sprites[4].setAnim(0, 0, false);
                state = 11;
            } else if (roundLost) {
                // A lost round costs its life here, once. State 9 then turns into 11 on the next
                // update.
                lives--;
                state = 9;
            } else {
                state = 12;
                barStep = 0;
                fadeIn = true;
                skipTransition = false;
            }
            // When savedState was 5 on entry, the chosen state is parked in savedState and state 5
            // is shown instead. The update switch has no case for 5, so the state stays until
            // other code changes it.
            if (savedState == 5) {
                savedState = state;
                state = 5;
            }
            setSoftKeys(2, -1);
        }
        if (phase == 1) {
            // With cheatActive set, two key bits adjust lives within 1..5. Input is then cleared so
            // the same press does not also reach the state switch below.
            if (cheatActive && (newKeyBits & 2048) != 0) {
                if (lives < 5) {
                    lives++;
                }
                pressedKeys = 0;
                keysDown = 0;
                newKeyBits = 0;
                heldKeys = 0;
            }
            else if (cheatActive && (newKeyBits & 1024) != 0) {
                if (lives > 1) {
                    lives--;
                }
                pressedKeys = 0;
                keysDown = 0;
                newKeyBits = 0;
                heldKeys = 0;
            }
            // Each case below runs once per frame. Most cases end by setting the next sub-state,
            // so a round-end sequence runs through several cases over many frames.
            switch (state) {
                // State 9 lasts one update and only delays state 11 by a frame.
                case 9:
                    state = 11;
                    break;
                case 11:
                {
                    // Mode 1 game over: the text is string 55, the score and then string 56 for a
                    // new record or string 58 otherwise. A record also saves and leads to state
                    // 16, while a normal result leads to state 15. Both wait 8000 ms.
                    if (gameMode == 1 && lives == 0) {
                        loadedText = new StringBuffer().append(readString(levelData[0 + languageIndex], 55)).append('|').append(formatScore(bestScore)).append('|').toString();
                        // The comparison is strict, so equalling the stored best is not a record
                        // and skips saveProgress.
                        if (bestScores[currentSlot] < bestScore) {
                            bestScores[currentSlot] = bestScore;
                            timeLeft = 8000;
                            state = 16;
                            saveProgress();
                            loadedText = new StringBuffer().append(loadedText).append(readString(levelData[0 + languageIndex], 56)).toString();
                        } else {
                            timeLeft = 8000;
                            state = 15;
                            loadedText = new StringBuffer().append(loadedText).append(readString(levelData[0 + languageIndex], 58)).toString();
                        }
                        break;
                    }
                    if (gameMode == 2 && lives == 0) {
                        loadedText = new StringBuffer().append(readString(levelData[0 + languageIndex], 55)).append('|').append(roundsWon).append('|').toString();
                        // Caps the count at 99 before it is compared with and stored in
                        // bestValues[difficulty]. bestValues is a byte array, so the stored value
                        // stays small.
                        if (roundsWon > 99) {
                            roundsWon = 99;
                        }
                        if (bestValues[difficulty] < roundsWon) {
                            bestValues[difficulty] = roundsWon;
                            timeLeft = 8000;
                            state = 16;
                            saveProgress();
                            loadedText = new StringBuffer().append(loadedText).append(readString(levelData[0 + languageIndex], 56)).toString();
                        } else {
                            timeLeft = 8000;
                            state = 15;
                            loadedText = new StringBuffer().append(loadedText).append(readString(levelData[0 + languageIndex], 58)).toString();
                        }
                        break;
                    }
                    // Waits until animation 0 of sprites[4] has finished, unless roundLost.
                    if (!sprites[4].isAnimDone(0) && !roundLost) {
                        break;
                    }
                    // A won round is counted only here, after the win animation has finished, so
                    // each round adds at most one.
                    if (roundWon) {
                        roundsWon++;
                    }
                    byte levelByte;
                    // Each difficulty owns eight bytes in levelData[2], and the first of them is
                    // read here. Difficulty 2, for example, reads levelData[2][16]. When that byte
                    // is positive and equals mapType in mode 0, the run ends with caption 54
                    // scrolling in state 19.
                    if ((levelByte = levelData[2][0 + difficulty * 8]) > 0 && mapType == levelByte && gameMode == 0) {
                        // Progress is stored only when this difficulty is beyond bestStage. With
                        // difficulty 1 and bestStage 0, mapTiles[currentLevel][2] becomes 2 and
                        // bestStage becomes 1. Difficulty 3 also sets levelLocked to 2.
                        if (bestStage[currentLevel] < difficulty) {
                            if (difficulty < 3) {
                                mapTiles[currentLevel][difficulty + 1] = 2;
                            }
                            if (difficulty < 4) {
                                bestStage[currentLevel] = difficulty;
                            }
                            if (difficulty == 3) {
                                levelLocked[currentLevel] = 2;
                            }
                            saveProgress();
                        }
                        loadedText = readString(levelData[0 + languageIndex], 54);
                        timeLeft = 0;
                        sprites[0].measureText(loadedText);
                        // The text is drawn centred on captionX. Starting at 132 plus half its width
                        // places it just past the right edge, and it scrolls left until it is
                        // fully off the left edge at -captionHalfWidth.
                        captionHalfWidth = Sprite.textWidth / 2;
                        captionX = 132 + captionHalfWidth;
                        barStep = 0;
                        fadeIn = true;
                        skipTransition = false;
                        state = 19;
                        // Clearing every mask keeps the press of this frame from carrying into the
                        // next snapshot, where state 19 would leave at once on key bit 8192.
                        pressedKeys = 0;
                        keysDown = 0;
                        newKeyBits = 0;
                        heldKeys = 0;
                        break;
                    }
                    // Out of lives in mode 0: the game-over state 14 starts with skipTransition
                    // set and 8000 ms on timeLeft.
                    if (lives == 0) {
                        barStep = 0;
                        fadeIn = true;
                        skipTransition = true;
                        timeLeft = 8000;
                        state = 14;
                        break;
                    }
                    // A win on map type 3 or 6 first shows a scrolling caption in state 17 and
                    // only then counts down. Map type 3 also reloads bossHp, countdownLength,
                    // kills and deaths from bytes 4 to 7 of levelData[4], and the last two are
                    // multiplied by 100, so a byte of 3 gives 300.
                    if ((mapType == 3 || mapType == 6) && roundWon) {
                        if (mapType == 3) {
                            loadedText = readString(levelData[0 + languageIndex], 52);
                            bossHp = levelData[4][4];
                            countdownLength = levelData[4][5];
                            kills = levelData[4][6] * 100;
                            deaths = levelData[4][7] * 100;
                        } else if (difficulty == 1 || difficulty == 3) {
                            loadedText = readString(levelData[0 + languageIndex], 60);
                        } else {
                            loadedText = readString(levelData[0 + languageIndex], 53);
                        }
                        timeLeft = 0;
                        sprites[0].measureText(loadedText);
                        captionHalfWidth = Sprite.textWidth / 2;
                        captionX = 132 + captionHalfWidth;
                        state = 17;
                    } else {
                        // Every other case goes straight to the countdown, so countdownTicks is
                        // reloaded here.
                        countdownTicks = countdownLength;
                        state = 12;
                    }
                    barStep = 0;
                    fadeIn = true;
                    skipTransition = false;
                    break;
                }
                case 12:
                    countdownTicks--;
                    // countdownTicks counts down once per frame from countdownLength. At zero the next screen
                    // state starts, with ammo taken from kills.
                    if (countdownTicks == 0) {
                        selectedIndex2 = 0;
                        initialized = false;
                        fadeIn = true;
                        animating = true;
                        state = 13;
                        ammo = kills;
                    }
                    break;
                // States 14, 15 and 18 share one exit: a two-item menu in state 20, built from
                // strings 31 and 32 with ids 0 and 1.
                case 14:
                case 15:
                case 18:
                    setSoftKeys(2, 3);
                    // Leaves on key bit 8192, or by itself once timeLeft reaches 0.
                    if ((newKeyBits & 8192) == 0 && timeLeft != 0) {
                        break;
                    }
                    state = 20;
                    initMenu(0, 0, 121069);
                    addMenuItem(readString(levelData[0 + languageIndex], 31), 0, true, true);
                    addMenuItem(readString(levelData[0 + languageIndex], 32), 1, true, true);
                    selectedIndex = 0;
                    setSoftKeys(0, -1);
                    pressedKeys = 0;
                    keysDown = 0;
                    newKeyBits = 0;
                    heldKeys = 0;
                    break;
                case 16:
                    setSoftKeys(2, 3);
                    if ((newKeyBits & 8192) == 0 && timeLeft != 0) {
                        break;
                    }
                    // State 16 merges the medal flags into the unlock bits and compares the
                    // highest unlocked bit before and after. A change shows string 177 in state 18
                    // and saves the progress, and no change opens the same menu as states 14 and
                    // 15.
                    int oldUnlock = getHighestUnlockBit();
                    setUnlockBit(getMedalFlags());
                    if (oldUnlock != getHighestUnlockBit()) {
                        loadedText = readString(levelData[0 + languageIndex], 177);
                        timeLeft = 8000;
                        state = 18;
                        saveProgress();
                    } else {
                        state = 20;
                        initMenu(0, 0, 121069);
                        addMenuItem(readString(levelData[0 + languageIndex], 31), 0, true, true);
                        addMenuItem(readString(levelData[0 + languageIndex], 32), 1, true, true);
                        selectedIndex = 0;
                        setSoftKeys(0, -1);
                        pressedKeys = 0;
                        keysDown = 0;
                        newKeyBits = 0;
                        heldKeys = 0;
                    }
                    break;
                case 17:
                    // The caption moves only while timeLeft is 0. The 500 ms hold set below
                    // therefore stops it in the centre until the countdown runs out.
                    if (timeLeft == 0) {
                        captionX -= 20;
                        // captionX moves in steps of 20, so landing exactly on 66 would give a
                        // distance of 0 and skip the hold below. Bumping it to 67 makes the
                        // distance 1, so the snap to 66 still happens.
                        if (captionX == 66) {
                            captionX += 1;
                        }
                    }
                    // When the text is within 1..19 px right of the centre (66 = 132 / 2), it
                    // snaps to the centre and holds for 500 ms of timeLeft. On the next
                    // frames the distance is 0, so the snap happens only once.
                    if (captionX - 66 > 0 && captionX - 66 < 20) {
                        captionX = 66;
                        timeLeft = 500;
                        break;
                    }
                    // Once the caption is fully past the left edge, the countdown state 12 starts.
                    if (captionX < -captionHalfWidth) {
                        countdownTicks = countdownLength;
                        state = 12;
                        barStep = 0;
                        fadeIn = true;
                        skipTransition = false;
                    }
                    break;
                case 19:
                {
                    setSoftKeys(2, 3);
                    // Scrolls 5 px per update, much slower than state 17. Key bit 8192 cuts it
                    // short.
                    captionX -= 5;
                    if (captionX >= -captionHalfWidth && (newKeyBits & 8192) == 0) {
                        break;
                    }
                    // Queues screen 0 and then screen 4 behind this one. flagPendingAction makes
                    // the next renderFrame run phase 3 here and advance the head, so screen 0 runs
                    // next and screen 4 after it.
                    enqueueAction(0);
                    enqueueAction(4);
                    flagPendingAction();
                    break;
                }
                case 20:
                    if ((newKeyBits & 131328) != 0) {
                        selectNextItem();
                    } else if ((newKeyBits & 16388) != 0) {
                        selectPrevItem();
                    } else if ((newKeyBits & 266272) != 0) {
                        // Item ids come from menuItemIds. Id 0 replays and id 1 leaves to the menu
                        // screens.
                        if (menuItemIds[selectedIndex] == 1) {
                            playSound(2);
                        }
                        switch (menuItemIds[selectedIndex]) {
                            case 0:
                                // Modes 0 and 2 replay at the current difficulty. Any other mode
                                // restarts the stage pair for currentSlot from timeAttackStages.
                                if (gameMode == 0) {
                                    startLevel(difficulty);
                                } else if (gameMode == 2) {
                                    startLevel(difficulty);
                                } else {
                                    // timeAttackStages holds a pair per slot, so its 10 entries cover
                                    // slots 0..4.
                                    startLevelAt(timeAttackStages[currentSlot * 2 + 1], timeAttackStages[currentSlot * 2]);
                                }
                                break;
                            case 1:
                            {
                                // state is reset to 0 before leaving. Mode 1 returns through
                                // screen 62 and the other modes through screen 4, both after
                                // screen 0.
                                state = 0;
                                enqueueAction(0);
                                if (gameMode == 1) {
                                    enqueueAction(62);
                                } else {
                                    enqueueAction(4);
                                }
                                flagPendingAction();
                                break;
                            }
                        }
                    }
                    // State 20 consumes all input on every update, even without a match, so no
                    // press reaches the code after the switch.
                    pressedKeys = 0;
                    keysDown = 0;
                    newKeyBits = 0;
                    heldKeys = 0;
                    break;
                default:
                    break;
            }
            // timeLeft is a countdown in milliseconds, reduced by the real time since the previous
            // update. Gaps of 500 ms or more, such as after a pause, are not subtracted. State 6
            // freezes the countdown.
            if (System.currentTimeMillis() - startTime < 500L && state != 6) {
                timeLeft -= (int) (System.currentTimeMillis() - startTime);
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
            }
            // startTime is refreshed on every update, so each gap is measured from the previous
            // update and not from the start of the screen.
            startTime = System.currentTimeMillis();
            update();
        }
        if (phase == 2) {
            // While paused in state 6 nothing is drawn unless forceRedraw is set, but paintScreen
            // still runs at the end.
            if (state != 6 || forceRedraw) {
                // The first paint after phase 0 only renders the background, footer, lives, labels
                // and title into backBuffer. It returns before paintScreen, and later paints copy
                // the buffer and draw the moving parts over it.
                if (!bufferReady) {
                    Graphics g = bufferGraphics;
                    g.setColor(0x05d7f5);
                    g.fillRect(0, 0, 132, 176);
                    g.setColor(0);
                    g.fillRect(0, 166, 132, 10);
                    paintFooter(g);
                    if (gameMode != 1 && gameMode != 2) {
                        String text = readString(levelData[0 + languageIndex], 61);
                        sprites[6].drawText(g, text, 4, 30, 20, 0, null);
                        // Up to three life icons sit on the first row at y 42, 16 px apart, and
                        // the rest continue at y 61. With 5 lives, for example, three are drawn on
                        // top and two below at x 4 and 20.
                        for (int i = 0; i < 3; i++) {
                            if (i < lives) {
                                sprites[4].paintFrame(g, 1, 4 + i * 16, 42, 0, 0, 0);
                            }
                        }
                        for (int i = 3; i < lives; i++) {
                            sprites[4].paintFrame(g, 1, 4 + (i - 3) * 16, 61, 0, 0, 0);
                        }
                    }
                    // Mode 0 uses label 63 and mode 2 uses label 62. Mode 2 draws it higher, at y
                    // 55, and the round count below is placed to match.
                    if (gameMode != 1) {
                        String text = readString(levelData[0 + languageIndex], 62);
                        if (gameMode == 0) {
                            text = readString(levelData[0 + languageIndex], 63);
                        }
                        if (gameMode == 2) {
                            sprites[6].drawText(g, text, 10, 55, 20, 0, null);
                        } else {
                            sprites[6].drawText(g, text, 15, 83, 20, 0, null);
                        }
                    }
                    // The title is string 77 plus difficulty, centred at x 66.
                    sprites[0].drawText(g, readString(levelData[0 + languageIndex], 77 + difficulty), 66, 5, 17, 0, null);
                    if (cheatActive) {
                        sprites[6].drawText(g, new StringBuffer().append("LV ").append(levelIndex).toString(), 5, 130, 20, 0, null);
                    }
                    if (state == 14) {
                        g.setColor(0xffffff);
                        g.drawLine(0, 61, 132, 61);
                        drawProgressBar(g);
                        if (barSteps == barStep) {
                            sprites[0].drawText(g, readString(levelData[0 + languageIndex], 58), 66, 59, 3, 0, null);
                        }
                    }
                    bufferReady = true;
                    return;
                }
                screenGraphics.drawImage(backBuffer, 0, 0, 0);
                if (gameMode != 1) {
                    // roundsWon changes between frames, so it is drawn on every paint instead of
                    // into the buffer. Each digit is frame 10 plus the digit of sprites[1], and x
                    // advances by that frame's width, 12 px below the label.
                    byte[] digits = new byte[10];
                    int digitCount = formatDigits(roundsWon, digits, 1);
                    int x = 15;
                    int y = 83;
                    if (gameMode == 2) {
                        x = 15;
                        y = 55;
                    }
                    for (int j = 0; j < digitCount; j++) {
                        sprites[1].paintFrame(screenGraphics, 10 + digits[j], x, y + 12 + 0, 0, 0, 0);
                        x += sprites[1].getFrameWidth(10 + digits[j]);
                    }
                }
                // The win animation advances one step per painted frame. State 11 waits for it to
                // finish before it counts the win.
                if (state == 11 && roundWon && gameMode != 1 && gameMode != 2) {
                    sprites[4].paintAnim(screenGraphics, 0, 15, 95, 0, 0, 0);
                    sprites[4].updateAnim(0);
                }
                if (state == 12) {
                    drawProgressBar(screenGraphics);
                    int frame;
                    // Example with countdownLength 40: the divisor is 10. countdownTicks 35 gives frame 4,
                    // which is not drawn. 25 gives 3, 15 gives 2 and 9 gives 1, so the icons count
                    // down through the last three quarters.
                    if ((frame = countdownTicks / (countdownLength / 4) + 1) < 4) {
                        sprites[1].paintFrame(screenGraphics, 0 + frame, 61, 70, 0, 0, 0);
                    }
                }
                if (state == 17 || state == 19) {
                    drawProgressBar(screenGraphics);
                    sprites[0].drawText(screenGraphics, loadedText, captionX, 70, 17, 0, null);
                }
                // The result text uses a line height of 18, which is put back to 0 right after so
                // other text on sprites[6] is not affected.
                if (state == 16 || state == 15) {
                    drawBand(screenGraphics, 30, 90);
                    sprites[6].lineHeight = 18;
                    sprites[6].drawTextBox(screenGraphics, loadedText, 66, 88, 132, 176, -1, 17, 1);
                    sprites[6].lineHeight = 0;
                    if (gameMode == 1) {
                        // The star icon is frame 1 plus the rating, from the best score in mode 1
                        // or from roundsWon in mode 2.
                        sprites[10].paintFrame(screenGraphics, 1 + getStarRating(bestScore, 1), 105, 87, 0, 0, 0);
                    } else if (gameMode == 2) {
                        sprites[10].paintFrame(screenGraphics, 1 + getStarRating(roundsWon, 2), 105, 87, 0, 0, 0);
                    }
                }
                if (state == 16 || state == 19) {
                    // The clip keeps drawHud out of the bottom 10 px footer and is then restored
                    // to the full 176 px screen.
                    screenGraphics.setClip(0, 0, 132, 166);
                    drawHud(screenGraphics);
                    screenGraphics.setClip(0, 0, 132, 176);
                }
                if (state == 18) {
                    drawBand(screenGraphics, 30, 90);
                    sprites[6].drawTextBox(screenGraphics, loadedText, 66, 88, 132, 176, -1, 17, 1);
                }
                if (state == 20) {
                    drawBand(screenGraphics, 30, 90);
                    sprites[6].drawTextBox(screenGraphics, readString(levelData[0 + languageIndex], 34), 66, 55, 132, 0, -1, 17, 1);
                    drawMenu(screenGraphics, sprites[6], 66, 70, 13);
                }
                if (state == 10) {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(0, 61, lineEnd, 61);
                }
                if (state == 14) {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(0, 61, lineEnd, 61);
                    drawProgressBar(screenGraphics);
                    if (barSteps == barStep) {
                        sprites[0].drawText(screenGraphics, readString(levelData[0 + languageIndex], 58), 66, 59, 3, 0, null);
                    }
                }
            }
            // Runs after every screen paint except the frame that builds the background, state 6
            // included.
            paintScreen(screenGraphics);
        }
        // Cleanup drops the caches and clears both round flags, so the next round-end screen does
        // not see the result of this one.
        if (phase == 3) {
            cacheA = null;
            cacheB = null;
            cacheC = null;
            cacheD = null;
            roundWon = false;
            roundLost = false;
        }
    }

    /**
     * Creates the 132x176 mutable image once and returns the same one afterwards. dispatchAction
     * may drop its own reference, but backBufferImage keeps the image for the next time it is
     * needed.
     */
    private static Image getBackBuffer() {
        if (backBufferImage == null) {
            backBufferImage = Image.createImage(132, 176);
        }
        return backBufferImage;
    }

    /**
     * Runs the given phase of the screen at the head of the action queue.
     */
    public static final void dispatchAction(int phase) {
        // On phase 0 the buffer is managed first. Screen 52 makes sure backBuffer exists. Screen 0
        // frees it when the screen queued after it is neither a game (5 to 16) nor 52, so with 0
        // then 4 queued it is freed, and with 0 then 7 it is kept.
        if (phase == 0) {
            if (actionQueue[actionHead] == 52) {
                if (backBuffer == null) {
                    backBuffer = getBackBuffer();
                    bufferGraphics = backBuffer.getGraphics();
                }
            } else if (actionQueue[actionHead] == 0 && (peekAction() < 5 || peekAction() > 16) && peekAction() != 52 && backBuffer != null) {
                backBuffer = null;
                bufferGraphics = null;
                System.gc();
            }
            // Reset on every screen start, so the round-end screen always rebuilds its static
            // layer.
            bufferReady = false;
        }
        // Each id runs one handler with the same phase and returns. An id with no match does
        // nothing.
        if (actionQueue[actionHead] == 5) {
            runCatchThrownGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 6) {
            runJumpHurdlesGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 7) {
            runBallPaddleGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 8) {
            runMazeChaseGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 9) {
            runCatchFallingGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 10) {
            runShellGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 11) {
            runCountGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 12) {
            runClimbGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 13) {
            runCrossingGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 14) {
            runObstacleJumpGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 15) {
            updateJumper(phase);
            return;
        }
        if (actionQueue[actionHead] == 16) {
            runTableDuelGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 0) {
            setupScreen(phase);
            return;
        }
        if (actionQueue[actionHead] == 1) {
            runIntro(phase);
            return;
        }
        if (actionQueue[actionHead] == 2) {
            runMainMenu(phase);
            return;
        }
        if (actionQueue[actionHead] == 3) {
            runStartupText(phase);
            return;
        }
        if (actionQueue[actionHead] == 4) {
            runLevelSelect(phase);
            return;
        }
        if (actionQueue[actionHead] == 62) {
            showStageSelect(phase);
            return;
        }
        if (actionQueue[actionHead] == 72) {
            showArcadeModeSelect(phase);
            return;
        }
        if (actionQueue[actionHead] == 53) {
            showMoreGames(phase);
            return;
        }
        if (actionQueue[actionHead] == 77) {
            showMoreGamesPrompt(phase);
            return;
        }
        if (actionQueue[actionHead] == 54) {
            showAbout(phase);
            return;
        }
        if (actionQueue[actionHead] == 55) {
            showSoundPrompt(phase);
            return;
        }
        if (actionQueue[actionHead] == 56) {
            showExitConfirm(phase);
            return;
        }
        if (actionQueue[actionHead] == 63) {
            showResetConfirm(phase);
            return;
        }
        if (actionQueue[actionHead] == 57) {
            showOptions(phase);
            return;
        }
        if (actionQueue[actionHead] == 59) {
            showSaveSlot(phase);
            return;
        }
        if (actionQueue[actionHead] == 60) {
            showStatsScreen(phase);
            return;
        }
        if (actionQueue[actionHead] == 64) {
            showNewGame(phase);
            return;
        }
        if (actionQueue[actionHead] == 50) {
            showHelp(phase);
            return;
        }
        if (actionQueue[actionHead] == 52) {
            runRoundEnd(phase);
            return;
        }
        if (actionQueue[actionHead] == 77) {
            showMoreGamesPrompt(phase);
            return;
        }
    }

    /**
     * Pauses the game. Called when the canvas is hidden.
     */
    public static final void pauseGame() {
        // Repeated hide notifications are ignored. The playing sound is kept so a resume can restart it.
        if (suspended) {
            return;
        }
        // Bit 2 makes renderFrame return at once and stops run from repainting until resumeGame
        // clears it.
        suspended = true;
        flags |= 2;
        lastSound = currentSound;
        stopSound();
        // Keys held while hidden are dropped so they do not act after the resume.
        pressedKeys = 0;
        keysDown = 0;
        newKeyBits = 0;
        heldKeys = 0;
    }

    /**
     * Resumes the game. Called when the canvas is shown again.
     */
    public static final void resumeGame() {
        if (!suspended) {
            return;
        }
        suspended = false;
        // Clearing bit 2 restarts painting. resumeFlag is consumed by the next renderFrame, which
        // sets forceRedraw again for that frame.
        flags &= -3;
        resumeFlag = true;
        forceRedraw = true;
        // On game screens and the round-end screen, a resume with leftSoftKey or rightSoftKey at 2 enters
        // state 6 and keeps the interrupted state in previousState.
        if (actionQueue[actionHead] >= 5 && actionQueue[actionHead] <= 16 || actionQueue[actionHead] == 52) {
            if (leftSoftKey == 2 || rightSoftKey == 2) {
                setSoftKeys(0, 1);
                previousState = state;
                state = 6;
                dragging = true;
            } else if (state == 6) {
                if (canSave || rightPressed || confirmPending) {
                    if (canSave || rightPressed) {
                        selectedIndex = 1;
                    }
                } else {
                    selectedIndex = 0;
                }
            } else {
                selectedIndex = 0;
            }
        } else if (actionQueue[actionHead] == 55 || actionQueue[actionHead] == 56 || actionQueue[actionHead] == 63 || actionQueue[actionHead] == 59 && gameVars[0] == 1) {
            selectedIndex = 1;
        }
        // Only a saved sound 0 is restarted, and only when the current screen is not screen
        // 0.
        if (lastSound == 0 && actionQueue[actionHead] != 0) {
            playSound(lastSound);
        }
        // The saved sound is used at most once and is then forgotten.
        lastSound = -1;
        pressedKeys = 0;
        keysDown = 0;
        newKeyBits = 0;
        heldKeys = 0;
    }

    /**
     * Releases the buffers and game variables and forces garbage collection.
     */
    public static final void releaseResources() {
        releaseBuffers();
        gameVars = null;
        timestamps = null;
        System.gc();
    }

    /**
     * Adds a screen id to the action queue.
     * @return false if the queue is full
     */
    public static final boolean enqueueAction(int action) {
        // Full when one more entry would make the tail reach the head. With head 0 and tail 7,
        // seven ids are queued and the call returns false.
        if ((actionTail + 1 & 7) == actionHead) {
            return false;
        }
        actionQueue[actionTail] = action;
        // The tail wraps from 7 back to 0 through the & 7 mask.
        actionTail = ++actionTail & 7;
        return true;
    }

    /**
     * Returns the screen id queued after the current one, or -1 if there is none.
     */
    public static final int peekAction() {
        // Returns -1 both for an empty queue and for a queue holding only the current screen. With
        // head 6 and tail 0, it returns actionQueue[7].
        if (actionHead == actionTail || (actionHead + 1 & 7) == actionTail) {
            return -1;
        }
        return actionQueue[actionHead + 1 & 7];
    }

    /**
     * Signals dispatchAction to be called with phase=3 on next loop.
     * @return true if successfuly flagged
     */
    public static final boolean flagPendingAction() {
        // An empty queue has no screen to clean up, so nothing is flagged.
        if (actionHead == actionTail) {
            return false;
        }
        actionPending = true;
        return true;
    }

    /**
     * Order per frame: snapshot the keys, run phase 0 if a screen has just started, then update.
     * Painting, cleanup and the head advance happen only while bit 1 (running) is set.
     */
    public final void renderFrame(Graphics screen) {
        if ((flags & 2) != 0) {
            return;
        }
        screenGraphics = screen;
        pollKeys();
        if (resumeFlag) {
            resumeFlag = false;
            forceRedraw = true;
        }
        if (firstPaint) {
            dispatchAction(0);
            firstPaint = false;
        }
        dispatchAction(1);
        if ((flags & 1) != 0) {
            dispatchAction(2);
            if (actionPending) {
                // Phase 3 still runs on the old head. Advancing afterwards and setting firstPaint
                // makes the next frame start the next queued screen with phase 0.
                dispatchAction(3);
                System.gc();
                actionPending = false;
                firstPaint = true;
                if (actionHead != actionTail) {
                    actionHead = ++actionHead & 7;
                }
            }
            // animTick counts frames that were fully painted.
            animTick++;
            forceRedraw = false;
            // Consuming presses after paint makes each press visible in newKeyBits for exactly one
            // frame.
            clearConsumedKeys();
        } else {
            forceRedraw = false;
        }
    }

    /**
     * The queue starts filled with -1, then screens 0 and 1 are queued, so the first frame runs
     * screen 0 and the one after it screen 1. Bit 1 is set last, after loadData.
     */
    public MainCanvas() {
        setFullScreenMode(true);
        actionHead = 0;
        actionTail = 0;
        actionPending = false;
        firstPaint = true;
        actionQueue = new int[8];
        for (int i = 0; i < 8; i++) {
            actionQueue[i] = -1;
        }
        frameTime = System.currentTimeMillis();
        animTick = 0;
        enqueueAction(0);
        enqueueAction(1);
        loadData();
        System.gc();
        flags |= 1; // marks the canvas as running
    }

    /**
     * Each call handles one frame and queues the next call on the event thread. elapsedTime is
     * measured before painting, so it is the gap since the previous call, including that call's
     * sleep.
     */
    public final void run() {
        if ((flags & 1) != 0) {
            frameStart = frameTime;
            frameTime = System.currentTimeMillis();
            elapsedTime = frameTime - frameStart;
            if ((flags & 2) == 0) {
                try {
                    repaint();
                    serviceRepaints();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                // The sleep tops a short gap up to 130 ms, and a negative gap gets no top-up.
                // Another 5 ms is always added.
                if (elapsedTime < 130L && elapsedTime >= 0L) {
                    Thread.sleep(130L - elapsedTime);
                }
                Thread.sleep(5L);
            } catch (Exception ex) {
                // ignore
            }
            // Clearing bit 1 lets one more scheduled call reach the branch below, which clears the
            // display and destroys the MIDlet instance.
            if (AppControl.exitRequest != null) {
                flags &= -2;
            }
            Display.getDisplay(GloftOKTO.instance).callSerially(this);
            return;
        }
        Display.getDisplay(GloftOKTO.instance).setCurrent(null);
        GloftOKTO.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        renderFrame(graphics);
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        pauseGame();
    }

    protected final void keyPressed(int key) {
        // A new press replaces both masks with this key's bit alone, so bits of other keys still
        // held are dropped.
        pressedKeys = keysDown = toKeyBit(key);
    }

    protected final void keyRepeated(int key) {
        // Repeats of key codes -1 and -4 are ignored. Other repeats add to keysDown only, so they
        // show as held and never as new presses.
        if (key != -1 && key != -4) {
            keysDown |= toKeyBit(key);
        }
    }

    protected final void keyReleased(int key) {
        // Releases accumulate until the next pollKeys applies them.
        keyReleasedBits |= toKeyBit(key);
    }

    private void pollKeys() {
        // Snapshots the masks for this frame. newKeyBits holds new presses and heldKeys holds held or
        // repeated keys. Released bits are removed only after the snapshot.
        heldKeys = keysDown;
        newKeyBits = pressedKeys;
        if (keyReleasedBits != 0) {
            // The held keys that remain also become pressedKeys. With bits 4 and 16 held and 4
            // released, pressedKeys becomes 16, and newKeyBits shows 16 on the next frame.
            pressedKeys = keysDown &= ~keyReleasedBits;
        }
        keyReleasedBits = 0;
    }

    private void clearConsumedKeys() {
        // Once a press has been seen in newKeyBits it is dropped, so it counts only one frame. A
        // different key pressed meanwhile is kept.
        if ((newKeyBits & pressedKeys) != 0) {
            pressedKeys = 0;
        }
    }
}
