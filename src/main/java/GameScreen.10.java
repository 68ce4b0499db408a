import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas whose static screen methods each take a phase (0 init, 1 update, 2 draw, 3 release) and
 * share the static stateData array. Each screen allocates stateData to its own size at phase 0, so
 * only the current screen's layout is valid. Update phases clear all four key fields before
 * returning, so each press is handled in one frame only.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static byte[] resourceBytes;
    public static InputStream resourceStream;
    public static int streamPosition;
    public static int[] firstTileGroup = {1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
            31, 37, 39, 40, 41, 42, 43, 49, 51, 52};
    public static int[] secondTileGroup = {0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50};
    public static int loopCounter;
    public static int frameDelay;
    public static int tickCount;
    public static int timerValue;
    public static int pendingState;
    public static int previousState;
    public static boolean splashDone;
    public static boolean isPaused;
    public static Sprite splashSprite;
    public static Sprite splashOverlay;
    public static int bufferIndex;
    public static boolean firstMenuEntry = true;
    public static boolean menuVisible = false;
    public static boolean cheatMode = false;
    public static int cheatStep = 0;
    public static byte selectedStage;
    public static int currentWorld;
    public static int menuOffset;
    public static int scrollX;
    public static int scrollHalfWidth;
    public static int statusValue;
    public static int scrollTimer;
    public static boolean scrollActive;
    public static boolean scrollFinished;
    public static String scrollText;
    public static int[] menuActions;
    public static int menuIndex;
    public static int visibleMenuRows;
    public static int gameMode;
    public static byte deviceType = 0;
    public static byte languageIndex;
    public static byte maxUnlockedStage;
    public static byte lastWorld;
    public static byte secretPending;
    public static byte[] worldStage;
    public static byte[] worldStatus;
    public static byte[] worldProgress;
    public static byte[][] stageStates;
    public static int[] layoutX;
    public static int[] layoutY;
    public static int[] layoutWidth;
    public static int[] layoutHeight;
    public static Sprite[] sprites;
    public static byte[][] resourceData;
    public static int fadeCounter;
    public static Graphics screen;
    public static int frameCount;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysRepeated;
    public static boolean needsRepaint;
    public static int[] stateData;

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void splashScreen(int i1) {
        if (i1 == 0) {
            stateData = new int[2];
            fadeCounter = 6;
            splashSprite = sprites[33];
            splashOverlay = sprites[34];
            System.currentTimeMillis();
        }
        if (i1 == 1) {
            if (stateData[0] == 0) {
                stateData[0] = 1;
            } else if (stateData[0] == 1) {
                stateData[1]++;
                // The logo stays for 21 update frames before the fade starts.
                if (stateData[1] >= 21) {
                    stateData[0] = 2;
                }
                System.currentTimeMillis();
            } else if (stateData[0] == 2) {
                // fadeCounter counts 6 down to -1, which is 7 frames per step. It is reset to 6
                // here so step 3 gets the same length.
                fadeCounter--;
                if (fadeCounter < 0) {
                    fadeCounter = 6;
                    stateData[0] = 3;
                }
            } else if (stateData[0] == 3) {
                fadeCounter--;
                if (fadeCounter < 0) {
                    stateData[0] = 4;
                }
            } else {
                splashDone = true;
                // The order of these setState calls is kept; applyState runs only after all four
                // are queued.
                setState(0);
                setState(3);
                setState(55);
                setState(2);
                applyState();
            }
        }
        if (i1 == 2) {
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 140);
            switch (stateData[0]) {
                case 0:
                case 1:
                    screen.setColor(16746029);
                    screen.fillRect(16, 58, 97, 23);
                    sprites[33].drawFrame(screen, 0, 64, 70, 0, 0, 0);
                    break;
                case 2:
                    sprites[6].drawString(screen, textAt(resourceData[0 + languageIndex], 73), 64, 70, 3);
                    break;
                case 3:
                    sprites[6].drawString(screen, textAt(resourceData[0 + languageIndex], 74), 64, 70, 3);
                    break;
                default:
                    break;
            }
        }
        if (i1 == 3) {
            disposeSplash();
            prepareGame();
        }
    }

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void messageScreen(int i1) {
        if (i1 == 0) {
            showMessage(128, 140, textAt(resourceData[0 + languageIndex], 69), 13, 0);
            setSoftKeys(-1, 3);
        }
        if (i1 == 1) {
            // The screen leaves when updateMessage reports false or when key 0x2000 is pressed.
            if (!updateMessage() || (keysPressed & 0x2000) != 0) {
                applyState();
            }
            keysDown = 0;
            keysReleased = 0;
            keysPressed = 0;
            keysRepeated = 0;
        }
        if (i1 == 2) {
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 140);
            drawMessage(screen);
        }
        if (i1 == 3) {
            closeMessage();
        }
    }

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void mainMenuScreen(int i1) {
        if (i1 == 0) {
            // The continue item appears only when lastWorld is set (not -1). The stage-select item
            // appears only when maxUnlockedStage is not -1.
            resetMenu(0, 1, 121069);
            if (lastWorld != -1) {
                addMenuItem(textAt(resourceData[0 + languageIndex], 24), 4, true, true);
            }
            menuOffset = 1;
            addMenuItem(textAt(resourceData[0 + languageIndex], 7), 59, true, true);
            if (maxUnlockedStage != -1) {
                addMenuItem(textAt(resourceData[0 + languageIndex], 8), 72, true, true);
            }
            if (cheatMode) {
                addMenuItem(textAt(resourceData[0 + languageIndex], 13), 71, true, true);
            }
            addMenuItem(textAt(resourceData[0 + languageIndex], 14), 60, true, true);
            if (GameMidlet.showExtraItem) {
                addMenuItem(textAt(resourceData[0 + languageIndex], 16), 53, false, true);
                if (deviceType == 0) {
                    sprites[9].setAnimation(0, 0, true);
                }
            }
            addMenuItem(textAt(resourceData[0 + languageIndex], 15), 57, true, true);
            addMenuItem(textAt(resourceData[0 + languageIndex], 17), 50, true, true);
            addMenuItem(textAt(resourceData[0 + languageIndex], 18), 54, true, true);
            addMenuItem(textAt(resourceData[0 + languageIndex], 19), 56, true, true);
            visibleMenuRows = 5;
            layoutMenu();
            // Sound 0 plays only on the first init, or on the first init after a cheat toggle.
            if (firstMenuEntry) {
                playSound(0);
                firstMenuEntry = false;
            }
            sprites[8].setFrame(menuVisible ? 1 : 0);
            setSoftKeys(menuVisible ? 0 : -1, -1);
            needsRepaint = true;
        }
        if (i1 == 1) {
            if (!menuVisible) {
                // ~0 masks every bit, so any key reveals the menu. The key that reveals the menu
                // is cleared below and is not also handled as a menu key.
                if ((keysPressed & ~0) != 0) {
                    menuVisible = true;
                    sprites[8].setFrame(1);
                    setSoftKeys(0, -1);
                    needsRepaint = true;
                }
            } else {
                // 六键作弊序列，输完切换作弊模式
                if ((keysPressed & 0x40) != 0 && cheatStep == 0 || (keysPressed & 0x80) != 0 && cheatStep == 1 || (keysPressed & 8) != 0 && cheatStep == 2
                        || (keysPressed & 0x40) != 0 && cheatStep == 3 || (keysPressed & 0x80) != 0 && cheatStep == 4 || (keysPressed & 8) != 0 && cheatStep == 5) {
                    cheatStep++;
                    // Completing the sequence toggles cheat mode and re-enters state 2 at once.
                    // firstMenuEntry is set again so sound 0 plays on the next init.
                    if (cheatStep == 6) {
                        cheatMode = !cheatMode;
                        setState(2);
                        applyState();
                        cheatStep = 0;
                        needsRepaint = true;
                        firstMenuEntry = true;
                    }
                } else if ((keysPressed & ~0) != 0) {
                    cheatStep = 0;
                }
                if ((keysPressed & 0x20100) != 0) {
                    nextMenuItem();
                    needsRepaint = true;
                }
                if ((keysPressed & 0x4004) != 0) {
                    previousMenuItem();
                    needsRepaint = true;
                }
                if ((keysPressed & 0x41020) != 0) {
                    int i2 = 0;
                    // Action 53 is the only item confirmed without sound 2.
                    if (menuActions[menuIndex] != 53) {
                        playSound(2);
                    }
                    switch (menuActions[menuIndex]) {
                        case 4:
                            {
                                currentWorld = lastWorld;
                                gameMode = 0;
                                setState(0);
                                break;
                            }
                        case 53:
                            {
                                setState(0);
                                break;
                            }
                        case 71:
                            {
                                gameMode = 3;
                                setState(0);
                                setState(4);
                                applyState();
                                i2 = 1;
                                break;
                            }
                        default:
                            break;
                    }
                    // Every action except 71 ends here with setState(action) and applyState. For
                    // action 4, that runs after currentWorld and gameMode are set. Action 71
                    // applies its own states and sets i2 to skip this step.
                    if (i2 == 0) {
                        setState(menuActions[menuIndex]);
                        applyState();
                    }
                    needsRepaint = true;
                }
            }
            keysDown = 0;
            keysReleased = 0;
            keysPressed = 0;
            keysRepeated = 0;
            needsRepaint = true;
        }
        if (i1 == 2 && needsRepaint) {
            sprites[8].drawFrame(screen, 0, 64, 70, 0, 0, 0);
            if (menuVisible) {
                drawMenu(screen, sprites[6], 64, 55, 13);
                if (cheatMode) {
                    sprites[6].drawText(screen, "CHEAT MODE", 5, 120, 20, 0, null);
                }
            } else if (frameCount % 10 < 5) {
                sprites[6].drawText(screen, textAt(resourceData[0 + languageIndex], 44), 64, 116, 17, 0, null);
            }
        }
        if (i1 == 3) {
            clearMenu();
        }
    }

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void stageSelectScreen(int i1) {
        if (i1 == 0) {
            stateData = new int[31];
            // stateData[10..13] are stage icon x offsets and [14..17] are y offsets, both relative
            // to the screen centre (64, 70). [26..30] are the key masks that the direction codes
            // index.
            stateData[10] = -61;
            stateData[14] = 12;
            stateData[11] = 2;
            stateData[15] = 16;
            stateData[12] = -61;
            stateData[16] = -39;
            stateData[13] = 1;
            stateData[17] = -25;
            stateData[26] = 0;
            stateData[27] = 16388;
            stateData[28] = 131328;
            stateData[29] = 32784;
            stateData[30] = 65600;
            // 由关卡布局数据组合出每一关的前进/后退按键掩码
            for (int i2 = 0; i2 < 4; i2++) {
                // Each stage record in resourceData[2] is 8 bytes; bytes 4-5 hold forward
                // direction codes and bytes 6-7 hold back codes. A code c picks the key mask at
                // stateData[26 + c], and code 0 picks stateData[26] = 0, which adds no key. With
                // codes 1 and 2 the forward mask becomes 16388 | 131328. Results are stored at
                // stateData[18..21] (forward) and [22..25] (back).
                stateData[10 + i2 + 8] = stateData[10 + resourceData[2][4 + i2 * 8] + 16 + 0] | stateData[10 + resourceData[2][5 + i2 * 8] + 16 + 0];
                stateData[10 + i2 + 12] = stateData[10 + resourceData[2][6 + i2 * 8] + 16 + 0] | stateData[10 + resourceData[2][7 + i2 * 8] + 16 + 0];
            }
            // Mode 0 starts at the world's saved stage. Other modes use slot 3 of worldStage. A
            // negative stored value is clamped to 0.
            if (gameMode == 0) {
                stateData[1] = worldStage[currentWorld];
            } else {
                stateData[1] = worldStage[3];
            }
            if (stateData[1] < 0) {
                stateData[1] = 0;
            }
            stateData[9] = 0;
            if (gameMode == 0) {
                // In mode 0, a stage in state 2, or a world status of 2, marks a pending stage.
                // stateData[2] records the first such stage and skips straight to slide-in (6). A
                // world status of 2 always selects stage 0.
                for (int i2 = 0; i2 < 4; i2++) {
                    if (stageStates[currentWorld][i2] == 2 || worldStatus[currentWorld] == 2) {
                        stateData[2] = i2;
                        stateData[9] = 1;
                        break;
                    }
                }
            }
            if (stateData[9] == 1) {
                stateData[0] = 6;
            } else {
                stateData[0] = 0;
            }
            setSoftKeys(0, 1);
            Sprite.renderMode = 1;
            needsRepaint = true;
        }
        if (i1 == 1) {
            switch (stateData[0]) {
                case 0:
                    // stateData[22 + stage] is the back mask. Back is tested before forward, so a
                    // key found in both masks only moves back.
                    if ((keysPressed & stateData[10 + stateData[1] + 12]) != 0) {
                        if (stateData[1] > 0) {
                            stateData[1]--;
                        }
                        break;
                    }
                    if ((keysPressed & stateData[10 + stateData[1] + 8]) != 0) {
                        // The cap depends on mode. Mode 3 can reach stage 3, mode 0 can reach one
                        // past worldProgress, and mode 2 can reach maxUnlockedStage. All modes
                        // stay below 4 because the icon arrays hold four stages.
                        if (stateData[1] < 3 && (gameMode == 3 || gameMode == 0 && stateData[1] < worldProgress[currentWorld] + 1 || gameMode == 2 && stateData[1] < maxUnlockedStage)) {
                            if (gameMode == 2) {
                                stateData[1]++;
                                break;
                            }
                            stateData[1]++;
                        }
                        break;
                    }
                    if ((keysPressed & 0x41020) != 0) {
                        selectedStage = (byte) stateData[1];
                        if (gameMode == 3) {
                            // Mode 3 starts only stages 1 and 3. Any other stage goes to state 62.
                            if (stateData[1] != 1 && stateData[1] != 3) {
                                setState(62);
                                applyState();
                                break;
                            }
                            playSound(2);
                            startStage(stateData[1]);
                            break;
                        }
                        if (gameMode == 2) {
                            playSound(2);
                            startStage(stateData[1]);
                            break;
                        }
                        // Mode 0 shows story text first. The panel slides in from offset 0.
                        stateData[0] = 6;
                        stateData[8] = 0;
                        break;
                    }
                    if ((keysPressed & 0x2000) != 0) {
                        setState(0);
                        setState(2);
                        applyState();
                        break;
                    }
                    // Cheat key 0x800 marks every stage of the current world done in mode 0. It
                    // unlocks the world and sets progress to 3. maxUnlockedStage is 3 right before
                    // the test, so world 1 always clears secretPending.
                    if (cheatMode && (keysPressed & 0x800) != 0) {
                        if (gameMode == 0) {
                            maxUnlockedStage = 3;
                            if (currentWorld == 1 && maxUnlockedStage == 3) {
                                secretPending = 0;
                            }
                            unlockWorld(1 << currentWorld);
                            worldStatus[currentWorld] = 1;
                            worldProgress[currentWorld] = 3;
                            worldStage[currentWorld] = worldProgress[currentWorld];
                            for (int i2 = 0; i2 < 4; i2++) {
                                stageStates[currentWorld][i2] = 1;
                            }
                            saveProgress();
                            setState(4);
                            applyState();
                        }
                        break;
                    }
                    // Cheat key 0x400 advances progress by one, and only while it is below 3.
                    // Below 3, the next stage is marked pending (2): for example, progress 1
                    // becomes 2 and stageStates[world][3] = 2. At 3, the world is unlocked and its
                    // status set to 2.
                    if (cheatMode && (keysPressed & 0x400) != 0 && gameMode == 0 && worldProgress[currentWorld] < 3) {
                        worldProgress[currentWorld]++;
                        if (worldProgress[currentWorld] > maxUnlockedStage) {
                            maxUnlockedStage = worldProgress[currentWorld];
                            if (currentWorld == 1 && maxUnlockedStage == 3) {
                                secretPending = 0;
                            }
                        }
                        if (worldProgress[currentWorld] < 3) {
                            stageStates[currentWorld][worldProgress[currentWorld] + 1] = 2;
                        } else {
                            unlockWorld(1 << currentWorld);
                            worldStatus[currentWorld] = 2;
                        }
                        worldStage[currentWorld] = worldProgress[currentWorld];
                        saveProgress();
                        setState(4);
                        applyState();
                    }
                    break;
                case 1:
                    if ((keysPressed & 0x41020) != 0) {
                        // While text is still typing, confirm sets typingPosition to -1 instead of
                        // advancing. Once typing is done, confirm steps stateData[7] up to
                        // stateData[6] - 1. It then moves to the next string up to stateData[3] -
                        // 1, and finally leaves.
                        if (Sprite.typingDone) {
                            if (stateData[7] < stateData[6] - 1) {
                                Sprite.typingPosition = 0;
                                stateData[7]++;
                                break;
                            }
                            if (stateData[4] < stateData[3] - 1) {
                                Sprite.typingPosition = 0;
                                stateData[4]++;
                                stateData[7] = 0;
                                // Called with a null Graphics only for its return value, which
                                // becomes the step count for stateData[7] of the new string.
                                stateData[6] = sprites[6].drawWrappedText(null, textAt(resourceData[0 + languageIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, 20, 3);
                                break;
                            }
                            playSound(2);
                            startStage(stateData[1]);
                            break;
                        }
                        Sprite.typingPosition = -1;
                        break;
                    }
                    // 0x2000 skips any remaining text and starts the stage.
                    if ((keysPressed & 0x2000) != 0) {
                        playSound(2);
                        startStage(stateData[1]);
                    }
                    break;
                case 2:
                    if ((keysPressed & 0x41020) != 0) {
                        if (Sprite.typingDone) {
                            if (stateData[7] < stateData[6] - 1) {
                                Sprite.typingPosition = 0;
                                stateData[7]++;
                                break;
                            }
                            if (stateData[4] < stateData[3] - 1) {
                                Sprite.typingPosition = 0;
                                stateData[4]++;
                                stateData[7] = 0;
                                stateData[6] = sprites[6].drawWrappedText(null, textAt(resourceData[0 + languageIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, 20, 3);
                                break;
                            }
                            // The pending-stage text ends by sliding the panel out (7) rather than
                            // starting a stage.
                            stateData[0] = 7;
                            break;
                        }
                        Sprite.typingPosition = -1;
                        break;
                    }
                    if ((keysPressed & 0x2000) != 0) {
                        stateData[0] = 7;
                    }
                    break;
                case 3:
                    if ((keysPressed & 0x41020) != 0) {
                        if (Sprite.typingDone) {
                            if (stateData[7] < stateData[6] - 1) {
                                Sprite.typingPosition = 0;
                                stateData[7]++;
                                break;
                            }
                            if (stateData[4] < stateData[3] - 1) {
                                Sprite.typingPosition = 0;
                                stateData[4]++;
                                stateData[7] = 0;
                                stateData[6] = sprites[6].drawWrappedText(null, textAt(resourceData[0 + languageIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, 20, 3);
                                break;
                            }
                            playSound(2);
                            startStage(stateData[1]);
                            break;
                        }
                        Sprite.typingPosition = -1;
                        break;
                    }
                    if ((keysPressed & 0x2000) != 0) {
                        playSound(2);
                        startStage(stateData[1]);
                    }
                    break;
                case 4:
                case 8:
                    if ((keysPressed & 0x41020) != 0) {
                        // The first confirm in state 4 may raise maxUnlockedStage. In that case it
                        // shows panel 8, and a second confirm is needed to continue.
                        if (stateData[0] == 4 && stateData[1] > maxUnlockedStage) {
                            maxUnlockedStage = (byte) stateData[1];
                            stateData[0] = 8;
                            break;
                        }
                        if (stateData[1] == 3) {
                            worldStatus[currentWorld] = 1;
                            stateData[9] = 0;
                            // The completed count is compared before and after unlocking worlds
                            // 0..currentWorld. A change shows panel 9; otherwise state 11 leaves
                            // the screen.
                            int d1 = countCompleted();
                            for (int i2 = 0; i2 <= currentWorld; i2++) {
                                unlockWorld(1 << i2);
                            }
                            saveProgress();
                            if (d1 != countCompleted()) {
                                stateData[0] = 9;
                            } else {
                                stateData[0] = 11;
                            }
                        } else {
                            stateData[0] = 5;
                            setSoftKeys(-1, -1);
                        }
                        if (currentWorld == 1 && secretPending != 0 && stateData[1] == 3) {
                            secretPending = 0;
                        }
                    }
                    break;
                case 5:
                    // Runs in a single frame with no input. It marks the pending stage done,
                    // selects it, saves, and returns to stage choice.
                    stageStates[currentWorld][stateData[2]] = 1;
                    stateData[1] = stateData[2];
                    worldStage[currentWorld] = (byte) stateData[1];
                    stateData[9] = 0;
                    saveProgress();
                    stateData[0] = 0;
                    setSoftKeys(0, 1);
                    break;
                case 6:
                    // The panel slides 8 px per frame to 56, which takes 7 frames.
                    stateData[8] += 8;
                    if (stateData[8] >= 56) {
                        stateData[8] = 56;
                        if (stateData[9] == 0) {
                            // With nothing pending, stage progress+1 is the new stage (text set 1)
                            // and an earlier stage is a replay (set 3). A pending stage uses set
                            // 2.
                            if (stateData[1] == worldProgress[currentWorld] + 1) {
                                stateData[0] = 1;
                            } else {
                                stateData[0] = 3;
                            }
                        } else {
                            stateData[0] = 2;
                        }
                        stateData[4] = 0;
                        // storyTextRange returns the first text index when the flag is true, and
                        // the number of strings when it is false.
                        stateData[5] = storyTextRange(stateData[1], stateData[0], true);
                        stateData[3] = storyTextRange(stateData[1], stateData[0], false);
                        stateData[7] = 0;
                        stateData[6] = sprites[6].drawWrappedText(null, textAt(resourceData[0 + languageIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, 20, 3);
                        Sprite.typingPosition = 0;
                        setSoftKeys(4, 3);
                    }
                    break;
                case 7:
                    stateData[8] -= 8;
                    if (stateData[8] <= 0) {
                        stateData[8] = 0;
                        // Stages 0-2 go to the result panel. Stage 3 first scrolls text 57 across
                        // the screen.
                        if (stateData[1] < 3) {
                            resetMenu(0, 0, 121069);
                            addMenuItem(textAt(resourceData[0 + languageIndex], 1), 4, true, true);
                            menuIndex = 0;
                            stateData[0] = 4;
                            setSoftKeys(0, -1);
                            break;
                        }
                        scrollText = textAt(resourceData[0 + languageIndex], 57);
                        sprites[0].setText(scrollText);
                        scrollHalfWidth = Sprite.textWidth / 2;
                        // The text starts fully off the right edge and moves 5 px per frame until
                        // it passes the left edge. With a text width of 60, half is 30, the start
                        // is 158, and it ends after 38 frames.
                        scrollX = 128 + scrollHalfWidth;
                        scrollTimer = 0;
                        scrollActive = true;
                        scrollFinished = false;
                        stateData[0] = 10;
                        setSoftKeys(-1, -1);
                    }
                    break;
                case 9:
                    if ((keysPressed & 0x41020) != 0) {
                        worldStatus[currentWorld] = 1;
                        stateData[9] = 0;
                        if (stateData[1] < 3) {
                            stateData[0] = 0;
                            setSoftKeys(0, 1);
                            break;
                        }
                        stateData[0] = 11;
                    }
                    break;
                case 10:
                    scrollX -= 5;
                    if (scrollX < -scrollHalfWidth) {
                        resetMenu(0, 0, 121069);
                        addMenuItem(textAt(resourceData[0 + languageIndex], 1), 4, true, true);
                        menuIndex = 0;
                        stateData[0] = 4;
                        setSoftKeys(0, -1);
                    }
                    break;
                case 11:
                    {
                        setState(0);
                        // The next state is 77 when showExtraItem is set, otherwise 2.
                        if (GameMidlet.showExtraItem) {
                            setState(77);
                        } else {
                            setState(2);
                        }
                        applyState();
                        break;
                    }
                default:
                    break;
            }
            needsRepaint = true;
            keysDown = 0;
            keysReleased = 0;
            keysPressed = 0;
            keysRepeated = 0;
        }
        if (i1 == 2) {
            // Nothing is drawn in state 11, because the screen is leaving.
            if (stateData[0] == 11) {
                return;
            }
            if (needsRepaint) {
                sprites[5].drawFrame(screen, 0, 64, 70, 0, 0, 0);
                // The selected stage icon is drawn 2 px higher than the others.
                sprites[11].drawFrame(screen, stateData[1], stateData[10 + stateData[1] + 0] + 64, stateData[10 + stateData[1] + 4] + 70 - 2, 0, 0, 0);
                for (int i2 = 0; i2 < 4; i2++) {
                    if (gameMode == 3 || gameMode == 0 && stageStates[currentWorld][i2] == 1 || gameMode == 2 && i2 <= maxUnlockedStage) {
                        sprites[10].drawFrame(screen, i2 + 1, stateData[10 + i2 + 0] + 64, stateData[10 + i2 + 4] + 70 + (i2 == stateData[1] ? -2 : 0), 0, 0,
                                0);
                    }
                }
                // In mode 2, stage 3 uses title text 117 instead of 77 + 3.
                if (gameMode == 2 && stateData[1] == 3) {
                    drawTitleBar(screen, textAt(resourceData[0 + languageIndex], 117),
                            (resourceData[2][1 + stateData[1] * 8] & 0xff) << 16 | (resourceData[2][2 + stateData[1] * 8] & 0xff) << 8
                            | resourceData[2][3 + stateData[1] * 8] & 0xff);
                } else {
                    drawTitleBar(screen, textAt(resourceData[0 + languageIndex], 77 + stateData[1]),
                            (resourceData[2][1 + stateData[1] * 8] & 0xff) << 16 | (resourceData[2][2 + stateData[1] * 8] & 0xff) << 8
                            | resourceData[2][3 + stateData[1] * 8] & 0xff);
                }
                if (stateData[0] != 0 && stateData[0] != 4 && stateData[0] != 8 && stateData[0] != 10 && stateData[0] != 9 && stateData[0] != 5) {
                    screen.setColor((resourceData[2][1 + stateData[1] * 8] & 0xff) << 16 | (resourceData[2][2 + stateData[1] * 8] & 0xff) << 8
                            | resourceData[2][3 + stateData[1] * 8] & 0xff);
                    // At full slide (56) the panel top is at y 99 and it is 35 px high. A 2 px
                    // white line sits above it at y 97.
                    screen.fillRect(0, 155 - stateData[8], 128, 35);
                    screen.setColor(16777215);
                    screen.fillRect(0, 155 - stateData[8] - 2, 128, 2);
                }
                if (stateData[0] == 1 || stateData[0] == 2 || stateData[0] == 3) {
                    sprites[6].drawText(screen, new StringBuffer().append(textAt(resourceData[0 + languageIndex], 86 + stateData[1])).append(":").toString(), 3, 102, 20,
                            0, null);
                    sprites[6].drawWrappedText(screen, textAt(resourceData[0 + languageIndex], stateData[5] + stateData[4]), 8, 113, 112, 2, stateData[7] * 2, 20, 2);
                }
                if (stateData[0] == 4 || stateData[0] == 8 || stateData[0] == 9) {
                    drawPanel(screen, 30, 95);
                    if (stateData[0] == 4) {
                        sprites[6].drawWrappedText(screen, textAt(resourceData[0 + languageIndex], 120 + stateData[1]), 64, 53, 120, 70, -1, 17, 1);
                        if (stateData[1] < 3) {
                            sprites[6].drawWrappedText(screen, textAt(resourceData[0 + languageIndex], 114), 64, 87, 120, 32, -1, 17, 1);
                        } else if (currentWorld == 1 && secretPending != 0) {
                            sprites[6].drawWrappedText(screen, textAt(resourceData[0 + languageIndex], 115), 64, 87, 120, 32, -1, 17, 1);
                        }
                    } else if (stateData[0] == 8) {
                        sprites[6].drawWrappedText(screen, textAt(resourceData[0 + languageIndex], 116), 64, 67, 120, 70, -1, 17, 1);
                    } else {
                        sprites[6].drawWrappedText(screen, textAt(resourceData[0 + languageIndex], 177), 64, 67, 120, 70, -1, 17, 1);
                    }
                    drawMenu(screen, sprites[6], 64, 103, 11);
                }
                if (stateData[0] == 10) {
                    drawBackground(screen);
                    sprites[0].drawText(screen, scrollText, scrollX, 70, 17, 0, null);
                    screen.setClip(0, 0, 128, 130);
                    drawSoftKeys(screen);
                    screen.setClip(0, 0, 128, 140);
                }
            }
        }
        if (i1 == 3) {
            // Mode 0 stores the selected stage per world. Mode 2 stores it in slot 3. Mode 3
            // stores nothing, but progress is saved in every mode.
            if (gameMode == 0) {
                worldStage[currentWorld] = (byte) stateData[1];
            } else if (gameMode == 2) {
                worldStage[3] = (byte) stateData[1];
            }
            saveProgress();
            layoutX = null;
            layoutY = null;
            layoutWidth = null;
            layoutHeight = null;
            stateData = null;
            clearMenu();
        }
    }
}
