/*
 * Drives the menu screens of a 128x128 game drawn on a FullCanvas: time-trial level choice, mode
 * choice, an about scroller, sound prompts, exit and reset confirmations, options, and save-slot
 * choice. Each screen is one static handler called with a phase. Phase 0 builds a list with
 * initMenu, addMenuItem and setSelection; phase 1 reads keyState bitmasks and either moves the
 * cursor or queues screen changes with pushCommand and then hasPendingCommand; phase 2 repaints
 * into screenGraphics; phase 3 tears down. All state sits in shared static fields such as cursor,
 * itemIds, gameVars and levelData, so a handler's phases 1 and 2 rely on its phase 0 having filled
 * them first.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all screens share one copy of the menu, key and save state.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Random random = new Random();
    public static byte[] buffer;
    public static int openFileId;
    public static int streamPosition;
    /**
     * Together with keyCodesB this holds each of the values 0 to 47 exactly once, with no overlap:
     * 32 values here and 16 in keyCodesB.
     */
    public static int[] keyCodesA = {1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33,
            35, 36, 37, 38, 39, 44, 46, 47};
    public static int[] keyCodesB = {0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45};
    public static int ballWidth;
    public static int scrollY;
    public static boolean flashing;
    public static boolean alignRight;
    public static boolean firstRun = true;
    /**
     * When true, the time-trial screen accepts two extra key masks (0x800 and 0x400) that raise
     * stored best scores.
     */
    public static boolean cheatActive = false;
    public static int bannerHeight;
    public static long lastTickTime;
    public static int tickCounter;
    public static int stateTimer;
    public static int pendingState;
    /**
     * Per-screen scratch array: some handlers allocate it in phase 0 and use gameVars[0] as a
     * sub-state, such as prompt versus done, or slot list versus overwrite question.
     */
    public static boolean aborted;
    public static boolean animating;
    public static boolean suspended;
    /**
     * Five byte pairs read as (text offset and second startLevelAt argument, required level). A
     * pair's item is enabled only when its second byte is at most levelLimit. For example, the
     * pair (11, 2) labels item 3 with string 79 + 11 - 5 = 85.
     */
    public static byte[] buttonMask = {5, 0, 7, 0, 6, 0, 11, 2, 12, 2};
    public static int cursor;
    public static int itemCount;
    public static int visibleRows;
    public static int currentSlot;
    public static int mode;
    public static boolean soundEnabled;
    public static Graphics screenGraphics;
    /**
     * Bit 0 is the run flag that the exit screen toggles off.
     */
    public static int runFlags;
    public static int keyHeld;
    /**
     * Bitmask of keys pressed this frame. Each input phase tests it against fixed masks and clears
     * it afterwards.
     */
    public static int keyState;
    public static int keyReleased;
    public static int keyRepeated;
    public static boolean redraw;
    public static int[] gameVars;
    public static int[] itemIds;
    public static String[] itemLabels;
    public static byte chosenIndex;
    public static int lastResult;
    public static int bannerY;
    public static byte levelLimit;
    public static byte bonusLevel;
    public static byte bonusFlag;
    /**
     * Per save slot; -1 marks an empty slot, which the save-slot screen uses to decide which slots
     * to list and whether to ask before overwriting.
     */
    public static byte[] levelData;
    public static byte[] levelState;
    public static byte[] levelMaxCount;
    /**
     * Best time-trial values indexed by buttonMask pair; the extra-score keys cap entries at
     * 5999000.
     */
    public static int[] bestScoreTable;
    public static byte[][] animData;
    public static Sprite[] sprites;
    public static byte[][] textTable;
    public static byte langIndex;
    public static int menuPage;
    public static int introTimer;

    // Screen handlers take a phase: 0 = init, 1 = input, 2 = paint, 3 = exit.
    public static final void timeTrialMenuLoop(int phase) {
        // In mode 1 one entry is built per buttonMask pair, greyed out by passing false when the
        // pair's level requirement exceeds levelLimit. In any other mode, four consecutive strings
        // starting near 79 are listed for the chosen group.
        if (phase == 0) {
            initMenu(0, 0, 16365586);
            if (mode == 1) {
                for (int j = 0; j < buttonMask.length / 2; j++) {
                    if (buttonMask[j * 2 + 1] <= levelLimit) {
                        addMenuItem(readString(textTable[langIndex], 79 + buttonMask[j * 2] - 5), j, true, true);
                    } else {
                        addMenuItem(readString(textTable[langIndex], 79 + buttonMask[j * 2] - 5), j, true, false);
                    }
                }
            } else {
                // Start offset into the group strings: chosenIndex 0 gives 0, 1 gives 1, and 2
                // gives (2 - 1) * 4 + 1 = 5, so group 2 lists strings 84 to 87.
                int j = 0;
                if (chosenIndex < 1) {
                    j = chosenIndex * 4;
                } else {
                    j = (chosenIndex - 1) * 4 + 1;
                }
                for (int c = 0; c < 4; c++) {
                    addMenuItem(readString(textTable[langIndex], 79 + j + c), c, true, true);
                }
            }
            visibleRows = 5;
            cursor = 0;
            setSelection(0, 1);
            redraw = true;
        }
        if (phase == 1) {
            // The masks select the action: 0x20100 moves to the next item, 0x4004 to the previous,
            // 0x41020 confirms, and 0x2000 goes back.
            if ((keyState & 0x20100) != 0) {
                selectNextItem();
                redraw = true;
            } else if ((keyState & 0x4004) != 0) {
                selectPrevItem();
                redraw = true;
            } else if ((keyState & 0x41020) != 0) {
                playSound(1);
                if (mode == 1) {
                    // The item id is the buttonMask pair index, so item 3 starts level 2 with
                    // second argument 11 and records 3 in currentSlot.
                    currentSlot = itemIds[cursor];
                    startLevelAt(buttonMask[itemIds[cursor] * 2 + 1], buttonMask[itemIds[cursor] * 2]);
                } else {
                    // Outside mode 1 the row id (0 to 3) is turned into a level argument by
                    // tileIndex together with the chosen group.
                    startLevelAt(chosenIndex, tileIndex(chosenIndex, itemIds[cursor]));
                }
                redraw = true;
            } else if ((keyState & 0x2000) != 0) {
                // Back in mode 1 queues command 0 and then 2; otherwise only 4. The queued
                // commands take effect through hasPendingCommand.
                if (mode == 1) {
                    pushCommand(0);
                    pushCommand(2);
                } else {
                    pushCommand(4);
                }
                hasPendingCommand();
                redraw = true;
            } else if (cheatActive && (keyState & 0x800) != 0) {
                if (mode == 1) {
                    // Adds 10000 to every listed entry except the highlighted one, clamping at
                    // 5999000. For example, 5995000 becomes 6005000 and is then cut back to
                    // 5999000.
                    for (int j = 0; j < itemCount; j++) {
                        if (j != cursor) {
                            bestScoreTable[itemIds[j]] += 10000;
                            if (bestScoreTable[itemIds[j]] >= 5999000) {
                                bestScoreTable[itemIds[j]] = 5999000;
                            }
                        }
                    }
                }
                // Achievement flags are recomputed after either extra-score key, even outside mode
                // 1 where no score changed.
                setAchievementFlag(getAchievementFlags());
                redraw = true;
            } else if (cheatActive && (keyState & 0x400) != 0) {
                if (mode == 1) {
                    bestScoreTable[itemIds[cursor]] += 10000;
                    if (bestScoreTable[itemIds[cursor]] >= 5999000) {
                        bestScoreTable[itemIds[cursor]] = 5999000;
                    }
                }
                setAchievementFlag(getAchievementFlags());
                redraw = true;
            }
            // Clearing all four key fields makes each press act once; a press left set would
            // repeat the action on the next input call.
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
            keyRepeated = 0;
        }
        // Paints only while redraw is set; the 128x128 fill wipes the previous frame before the
        // frame sprite and title are drawn.
        if (phase == 2 && redraw) {
            screenGraphics.setColor(382965);
            screenGraphics.fillRect(0, 0, 128, 128);
            if (sprites[4] != null) {
                drawFrame(screenGraphics);
            }
            if (mode == 1) {
                drawTitleBar(screenGraphics, readString(textTable[langIndex], 10), 16365586);
                // Shows the level name (string 71 plus the pair's level byte), the formatted best
                // value right-aligned at x 120, and a medal frame chosen by getTimeMedal from that
                // value.
                sprites[5].drawString(screenGraphics, readString(textTable[langIndex], 71 + buttonMask[itemIds[cursor] * 2 + 1]), 10, 39, 20, 0, null);
                sprites[5].drawString(screenGraphics, formatTime(bestScoreTable[itemIds[cursor]]), 120, 39, 24, 0, null);
                sprites[9].paintFrame(screenGraphics, 0 + getTimeMedal(bestScoreTable[itemIds[cursor]], 1), 123, 42, 0, 0, 0);
            } else {
                drawTitleBar(screenGraphics, readString(textTable[langIndex], 12), 16365586);
                sprites[5].drawString(screenGraphics, readString(textTable[langIndex], 71 + chosenIndex), 10, 39, 20, 0, null);
            }
            drawMenu(screenGraphics, sprites[5], 64, 61, 12);
            drawSelectionMarkers(screenGraphics, true);
        }
        // Saves before gameVars is dropped and the menu list is cleared.
        if (phase == 3) {
            writeSave();
            gameVars = null;
            clearMenu();
        }
    }

    public static final void modeSelectLoop(int phase) {
        if (phase == 0) {
            initMenu(0, 0, 121069);
            // Ids 73 and 74 tag the two choices, so confirm can tell them apart whatever order the
            // cursor reaches them in.
            addMenuItem(readString(textTable[langIndex], 10), 73, true, true);
            addMenuItem(readString(textTable[langIndex], 9), 74, true, true);
            setSelection(0, 1);
            redraw = true;
        }
        if (phase == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNextItem();
                redraw = true;
            } else if ((keyState & 0x4004) != 0) {
                selectPrevItem();
                redraw = true;
            } else if ((keyState & 0x41020) != 0) {
                playSound(1);
                // Command 0 is queued first for both choices; id 73 then sets mode 1 and queues
                // 62, and the other choice sets mode 2 and queues 4.
                pushCommand(0);
                if (itemIds[cursor] == 73) {
                    mode = 1;
                    pushCommand(62);
                } else {
                    mode = 2;
                    pushCommand(4);
                }
                hasPendingCommand();
                redraw = true;
            } else if ((keyState & 0x2000) != 0) {
                pushCommand(2);
                hasPendingCommand();
                redraw = true;
                // firstRun is set on each path that returns to the previous screen with command 2.
                firstRun = true;
            }
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
            keyRepeated = 0;
        }
        if (phase == 2 && redraw) {
            drawBackground(screenGraphics);
            sprites[8].paintFrame(screenGraphics, 0, 64, 64, 0, 0, 0);
            drawTitleBar(screenGraphics, readString(textTable[langIndex], 8), 121069);
            drawMenu(screenGraphics, sprites[5], 64, 45, 12);
            drawSelectionMarkers(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void aboutLoop(int phase) {
        if (phase == 0) {
            // menuPage steps through 0 and 1 (single centred strings 67 and 68) and then 2 (the
            // scroller built from strings 66 and 69).
            menuPage = 0;
            introTimer = 6;
            initScroller(128, 128, new StringBuffer().append(readString(textTable[langIndex], 66)).append(readString(textTable[langIndex], 69)).toString(), 14, 0);
            setSelection(-1, 1);
        }
        if (phase == 1) {
            switch (menuPage) {
                case 0:
                    // introTimer starts at 6 and the page changes when it drops below 0, so each
                    // intro page lasts seven input calls (6, 5, ... 0, -1).
                    introTimer--;
                    if (introTimer < 0) {
                        introTimer = 6;
                        menuPage = 1;
                    }
                    break;
                case 1:
                    introTimer--;
                    if (introTimer < 0) {
                        menuPage = 2;
                    }
                    break;
            }
            // Leaves when the scroller on page 2 has finished, or at once on the back mask from
            // any page.
            if ((menuPage == 2 && !isScrolling()) || (keyState & 0x2000) != 0) {
                pushCommand(2);
                hasPendingCommand();
                firstRun = true;
            }
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
            keyRepeated = 0;
        }
        // Unlike the other screens, this repaints on every call regardless of redraw, because the
        // pages and scroller change over time.
        if (phase == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            switch (menuPage) {
                case 0:
                case 1:
                    sprites[5].drawText(screenGraphics, readString(textTable[langIndex], 67 + menuPage), 64, 64, 3);
                    break;
                case 2:
                    drawScroller(screenGraphics);
                    break;
            }
            drawSelectionMarkers(screenGraphics, false);
            // The 100 ms sleep after each paint slows the intro countdown and the scroll.
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {}
        }
        if (phase == 3) {
            clearScroller();
        }
    }

    public static final void soundSettingsLoop(int phase) {
        if (phase == 0) {
            initMenu(0, 0, 121069);
            // Item 0 turns sound on and item 1 turns it off; cursor is set to the second entry
            // before setSelection.
            addMenuItem(readString(textTable[langIndex], 29), 0, true, true);
            addMenuItem(readString(textTable[langIndex], 30), 1, true, true);
            cursor = 1;
            setSelection(0, -1);
            redraw = true;
        }
        if (phase == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNextItem();
                redraw = true;
            } else if ((keyState & 0x4004) != 0) {
                selectPrevItem();
                redraw = true;
            } else if ((keyState & 0x41020) != 0) {
                // Both choices call hasPendingCommand without pushing a command first. There is no
                // back-key branch on this screen.
                switch (itemIds[cursor]) {
                    case 0:
                        soundEnabled = true;
                        hasPendingCommand();
                        break;
                    case 1:
                        soundEnabled = false;
                        hasPendingCommand();
                        break;
                }
                redraw = true;
            }
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
            keyRepeated = 0;
        }
        if (phase == 2 && redraw) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
            sprites[5].drawString(screenGraphics, readString(textTable[langIndex], 34), 64, 55, 17, 0, null);
            drawMenu(screenGraphics, sprites[5], 64, 72, 12);
            drawSelectionMarkers(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void exitConfirmLoop(int phase) {
        if (phase == 0) {
            initMenu(0, 0, 121069);
            addMenuItem(readString(textTable[langIndex], 29), 0, true, true);
            addMenuItem(readString(textTable[langIndex], 30), 1, true, true);
            // The second entry (id 1) is put under the cursor before setSelection, so a hasty
            // confirm lands on it rather than quitting.
            cursor = 1;
            Sprite.textCacheKey = -1;
            setSelection(0, 1);
            redraw = true;
        }
        if (phase == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNextItem();
                redraw = true;
            } else if ((keyState & 0x4004) != 0) {
                selectPrevItem();
                redraw = true;
            } else if ((keyState & 0x41020) != 0) {
                switch (itemIds[cursor]) {
                    case 0:
                        // XOR clears run bit 0 of runFlags, which ends the main loop and quits.
                        runFlags ^= 1;
                        // Returning here skips the key clearing and the redraw = true below,
                        // leaving redraw false so this screen stops repainting.
                        cursor = 0;
                        redraw = false;
                        return;
                    case 1:
                        // Choosing the second entry and pressing back both queue command 2 and set
                        // firstRun.
                        pushCommand(2);
                        hasPendingCommand();
                        firstRun = true;
                        break;
                }
                redraw = true;
            } else if ((keyState & 0x2000) != 0) {
                pushCommand(2);
                hasPendingCommand();
                firstRun = true;
                redraw = true;
            }
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
            keyRepeated = 0;
        }
        if (phase == 2 && redraw) {
            drawBackground(screenGraphics);
            sprites[8].paintFrame(screenGraphics, 0, 64, 64, 0, 0, 0);
            drawTitleBar(screenGraphics, readString(textTable[langIndex], 18), 121069);
            sprites[5].drawWrapped(screenGraphics, readString(textTable[langIndex], 33), 64, 45, 120, 3, 0, 17, 2);
            drawMenu(screenGraphics, sprites[5], 64, 70, 12);
            drawSelectionMarkers(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void resetProgressLoop(int phase) {
        if (phase == 0) {
            // gameVars[0] is 0 while the yes/no question is shown and 1 after the data has been
            // reset. Phase 1 and phase 2 both read it, so this allocation has to happen first.
            gameVars = new int[1];
            initMenu(0, 0, 121069);
            addMenuItem(readString(textTable[langIndex], 29), 0, true, true);
            addMenuItem(readString(textTable[langIndex], 30), 1, true, true);
            cursor = 1;
            Sprite.textCacheKey = -1;
            setSelection(0, 1);
            redraw = true;
        }
        if (phase == 1) {
            // While asking, the cursor keys and confirm work; after the reset only the back mask
            // is accepted, and it queues command 57.
            if (gameVars[0] == 0) {
                if ((keyState & 0x20100) != 0) {
                    selectNextItem();
                    redraw = true;
                } else if ((keyState & 0x4004) != 0) {
                    selectPrevItem();
                    redraw = true;
                } else if ((keyState & 0x41020) != 0) {
                    playSound(1);
                    switch (itemIds[cursor]) {
                        case 0:
                            // After resetSaveData the sub-state flips to 1, and setSelection(-1,
                            // 1) is called before the result message is drawn.
                            resetSaveData();
                            gameVars[0] = 1;
                            setSelection(-1, 1);
                            break;
                        case 1:
                            pushCommand(57);
                            hasPendingCommand();
                            break;
                    }
                    redraw = true;
                } else if ((keyState & 0x2000) != 0) {
                    pushCommand(57);
                    hasPendingCommand();
                    redraw = true;
                }
            } else if ((keyState & 0x2000) != 0) {
                pushCommand(57);
                hasPendingCommand();
                redraw = true;
            }
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
            keyRepeated = 0;
        }
        if (phase == 2 && redraw) {
            drawBackground(screenGraphics);
            sprites[8].paintFrame(screenGraphics, 0, 64, 64, 0, 0, 0);
            drawTitleBar(screenGraphics, readString(textTable[langIndex], 19), 121069);
            // Draws either the wrapped question (string 35) with the menu below it at y 77, or the
            // single result line (string 37).
            if (gameVars[0] == 0) {
                sprites[5].drawWrapped(screenGraphics, readString(textTable[langIndex], 35), 64, 45, 120, 3, 0, 17, 2);
                drawMenu(screenGraphics, sprites[5], 64, 77, 12);
            } else {
                sprites[5].drawString(screenGraphics, readString(textTable[langIndex], 37), 64, 45, 17, 0, null);
            }
            drawSelectionMarkers(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void optionsMenuLoop(int phase) {
        if (phase == 0) {
            initMenu(0, 0, 121069);
            // Entry 0's label reflects the current sound setting: string 25 when on, 26 when off.
            addMenuItem(soundEnabled ? readString(textTable[langIndex], 25) : readString(textTable[langIndex], 26), 0, true, true);
            // Entry 2 appears only when bonusLevel or bonusFlag is not -1; its confirm queues
            // command 63.
            if (bonusLevel != -1 || bonusFlag != -1) {
                addMenuItem(readString(textTable[langIndex], 20), 2, true, true);
            }
            visibleRows = 4;
            setSelection(0, 1);
            redraw = true;
        }
        if (phase == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNextItem();
                redraw = true;
            } else if ((keyState & 0x4004) != 0) {
                selectPrevItem();
                redraw = true;
            } else if ((keyState & 0x41020) != 0) {
                switch (itemIds[cursor]) {
                    case 0:
                        soundEnabled = !soundEnabled;
                        // The label is rewritten in place so the toggled state shows without
                        // rebuilding the menu.
                        itemLabels[cursor] = soundEnabled ? readString(textTable[langIndex], 25) : readString(textTable[langIndex], 26);
                        break;
                    case 2:
                        pushCommand(63);
                        hasPendingCommand();
                        break;
                }
                redraw = true;
                // Runs after every confirm: muting stops any sound at once, and otherwise a click
                // confirms the choice, so turning sound off makes no click.
                if (!soundEnabled) {
                    stopSound();
                } else {
                    playSound(1);
                }
            } else if ((keyState & 0x2000) != 0) {
                pushCommand(2);
                hasPendingCommand();
                redraw = true;
                firstRun = true;
            }
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
            keyRepeated = 0;
        }
        if (phase == 2 && redraw) {
            drawBackground(screenGraphics);
            sprites[8].paintFrame(screenGraphics, 0, 64, 64, 0, 0, 0);
            drawTitleBar(screenGraphics, readString(textTable[langIndex], 14), 121069);
            drawMenu(screenGraphics, sprites[5], 64, 40, 12);
            drawSelectionMarkers(screenGraphics, true);
        }
        if (phase == 3) {
            clearMenu();
        }
    }

    public static final void saveSlotMenuLoop(int phase) {
        if (phase == 0) {
            gameVars = new int[1];
            // When lastResult is 1 and the slot in bannerY already holds data, the screen opens as
            // an overwrite question (gameVars[0] = 1). Otherwise it lists the slots (gameVars[0] =
            // 0).
            if (lastResult == 1 && levelData[bannerY] != -1) {
                initMenu(0, 0, 121069);
                addMenuItem(readString(textTable[langIndex], 29), 0, true, true);
                addMenuItem(readString(textTable[langIndex], 30), 1, true, true);
                cursor = 1;
                setSelection(0, -1);
                gameVars[0] = 1;
            } else {
                initMenu(0, 0, 121069);
                // Slots 0 and 1 are listed when lastResult is 1 or the slot is not empty; slot 2
                // also needs bonusFlag not -1. With lastResult 0, only slots holding data appear.
                if (lastResult == 1 || levelData[0] != -1) {
                    addMenuItem(readString(textTable[langIndex], 38), 0, true, true);
                }
                if (lastResult == 1 || levelData[1] != -1) {
                    addMenuItem(readString(textTable[langIndex], 39), 1, true, true);
                }
                if (bonusFlag != -1 && (lastResult == 1 || levelData[2] != -1)) {
                    addMenuItem(readString(textTable[langIndex], 40), 2, true, true);
                }
                gameVars[0] = 0;
                setSelection(0, 1);
                cursor = 0;
            }
            Sprite.textCacheKey = -1;
            redraw = true;
        }
        if (phase == 1) {
            if ((keyState & 0x20100) != 0) {
                selectNextItem();
                redraw = true;
            } else if ((keyState & 0x4004) != 0) {
                selectPrevItem();
                redraw = true;
            } else if ((keyState & 0x41020) != 0) {
                playSound(1);
                if (gameVars[0] == 0) {
                    // Picking a slot stores it in bannerY and bonusLevel, sets mode 0, and marks
                    // an empty slot (-1) as started (0) before queuing commands 0 and 4.
                    bannerY = itemIds[cursor];
                    mode = 0;
                    if (levelData[bannerY] == -1) {
                        levelData[bannerY] = 0;
                    }
                    bonusLevel = (byte) bannerY;
                    pushCommand(0);
                    pushCommand(4);
                    hasPendingCommand();
                } else {
                    switch (itemIds[cursor]) {
                        case 0:
                            // Confirming the overwrite clears the slot: level and state go to 0,
                            // the max count to -1, and the slot's four animation bytes to {1, 0,
                            // 0, 0}.
                            levelData[bannerY] = 0;
                            levelState[bannerY] = 0;
                            levelMaxCount[bannerY] = -1;
                            for (int j = 0; j < 4; j++) {
                                animData[bannerY][j] = (byte) (j == 0 ? 1 : 0);
                            }
                            // The slot list is rebuilt with the same rules as phase 0, and the
                            // screen returns to list mode so the player can pick the slot just
                            // cleared.
                            initMenu(0, 0, 121069);
                            if (lastResult == 1 || levelData[0] != -1) {
                                addMenuItem(readString(textTable[langIndex], 38), 0, true, true);
                            }
                            if (lastResult == 1 || levelData[1] != -1) {
                                addMenuItem(readString(textTable[langIndex], 39), 1, true, true);
                            }
                            if (bonusFlag != -1 && (lastResult == 1 || levelData[2] != -1)) {
                                addMenuItem(readString(textTable[langIndex], 40), 2, true, true);
                            }
                            setSelection(0, 1);
                            gameVars[0] = 0;
                            break;
                        case 1:
                            pushCommand(2);
                            hasPendingCommand();
                            redraw = true;
                            break;
                    }
                }
                redraw = true;
            } else if ((keyState & 0x2000) != 0 && gameVars[0] == 0) {
                pushCommand(2);
                hasPendingCommand();
                redraw = true;
            }
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
            keyRepeated = 0;
        }
        if (phase == 2 && redraw) {
            drawBackground(screenGraphics);
            sprites[8].paintFrame(screenGraphics, 0, 64, 64, 0, 0, 0);
            // The title uses string 23 when lastResult is 0 and string 21 otherwise.
            drawTitleBar(screenGraphics, readString(textTable[langIndex], lastResult == 0 ? 23 : 21), 121069);
            if (gameVars[0] == 0) {
                drawMenu(screenGraphics, sprites[5], 64, 45, 12);
            } else {
                sprites[5].drawWrapped(screenGraphics, readString(textTable[langIndex], 36), 64, 45, 120, 4, 0, 17, 2);
                drawMenu(screenGraphics, sprites[5], 64, 77, 12);
            }
            drawSelectionMarkers(screenGraphics, true);
        }
        if (phase == 3) {
            // Writes the save before clearing the menu and dropping gameVars, so a slot that was
            // started or cleared is stored.
            writeSave();
            clearMenu();
            gameVars = null;
        }
    }
}
