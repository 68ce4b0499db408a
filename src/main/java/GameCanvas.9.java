/*
 * Runs the screens of a 128x128 phone game, each as a static method called with a phase: 0 sets
 * the screen up, 1 runs one tick of logic, 2 draws, 3 tears down. The screens share static state:
 * gameVars holds per-screen scratch values, the key fields hold this tick's input bitmasks and are
 * zeroed after use, and the images, textTables and sounds arrays hold loaded resources.
 * loadingScreen marks the resources the next scene needs, frees the rest, then loads one resource
 * per tick while drawing a progress bar. The intro, main menu and level-select screens queue scene
 * changes with pushCommand, and the level screen writes progress to the world and level arrays
 * before saving.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Shared random source for any code that needs it.
     */
    public static Random random = new Random();
    public static byte[] buffer;
    public static InputStream inputStream;
    public static int dataOffset;
    public static int dataLength;
    // resource flag index required by each image slot
    public static int[] imageResourceMap = {1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33,
            35, 36, 37, 38, 39, 44, 46, 47};
    // resource flag index required by each text table slot
    public static int[] textResourceMap = {0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45};
    // resource flag index required by each sound slot
    public static int[] soundResourceMap = {48, 49};
    public static int auxCounter;
    public static boolean showLogoPanel;
    public static boolean drawLoadingScreen;
    public static boolean clearLoadingScreen;
    public static boolean loadToggle;
    /**
     * Set by the intro to images[30]; the loading screen draws it while non-null, and loading
     * phase 3 clears it.
     */
    public static Sprite backdrop;
    public static Sprite fgLayer;
    public static int loadTicks;
    /**
     * When set, the next main-menu setup plays sound 0 and then clears it.
     */
    public static boolean firstRun = true;
    public static boolean showMenu = false;
    public static boolean cheatActive = false;
    /**
     * Number of keys matched so far in the cheat sequence; 6 toggles cheatActive.
     */
    public static int cheatStep = 0;
    /**
     * Level index recorded when a level is confirmed on the level-select screen.
     */
    public static byte selectedLevel;
    public static int currentWorld;
    public static int curScheme;
    public static int frameDelay;
    public static boolean suspended;
    public static boolean altLoad;
    public static int scrollX;
    public static int scrollHalfWidth;
    public static int scrollTick;
    public static boolean scrollActive;
    public static boolean scrollEnded;
    public static String scrollText;
    /**
     * Command ids of the current menu items; itemIds[cursor] is the command pushed when an item is
     * confirmed.
     */
    public static int[] itemIds;
    public static int cursor;
    public static int menuPageTotal;
    /**
     * While false, loading phase 1 keeps loading one resource per tick; once true, the next queued
     * command is taken.
     */
    public static boolean resourcesReady;
    /**
     * Scene to load instead when the requested scene is 52.
     */
    public static int returnScene;
    public static byte loadVariant;
    public static int curScene;
    public static byte languageIndex;
    public static byte highestLevel;
    public static byte lastWorld;
    public static byte bonusPending;
    /**
     * Saved cursor level: one slot per world, plus slot 3 used by scenes other than 0.
     */
    public static byte[] worldLevels;
    /**
     * Per-world state; 1 and 2 are the values written when a world is finished.
     */
    public static byte[] worldStates;
    /**
     * Highest unlocked level index per world, 0 to 3; the cursor may go one level past it in scene
     * 0.
     */
    public static byte[] worldProgress;
    /**
     * Per world and level state; 1 marks a level done and 2 marks one waiting to be marked done.
     */
    public static byte[][] levelStates;
    public static int[] workBufferA;
    public static int[] workBufferB;
    public static int[] workBufferC;
    public static int[] workBufferD;
    public static Sprite[] images;
    public static byte[][] textTables;
    public static byte[][] sounds;
    /**
     * One flag per resource, 50 in all; the image, text and sound maps point into it, and 0 means
     * the resource is not needed.
     */
    public static int[] resourceFlags;
    /**
     * loadedCount and loadTotal drive the loading bar width.
     */
    public static int loadedCount;
    public static int loadTotal;
    public static int introTimer;
    public static Graphics g;
    public static int frameCount;
    public static int keyDown;
    /**
     * Bitmask of keys seen this tick, tested with masks such as 0x20100 (next), 0x4004 (previous),
     * 0x41020 (confirm) and 0x2000 (back).
     */
    public static int keyState;
    public static int key_hold;
    public static int keyUp;
    public static boolean keyChanged;
    /**
     * Per-screen scratch array, reallocated by each screen's phase 0 and cut loose when leaving.
     */
    public static int[] gameVars;

    /**
     * Phase 0 works out which resources the next scene needs, frees the others and counts the ones
     * still to load; phase 1 loads them one per tick; phase 2 draws the bar; phase 3 releases the
     * backdrop and clears input.
     */
    public static final void loadingScreen(int phase) {
        if (phase == 0) {
            setSelection(-1, -1);
            // The scene to load for comes from the command queue; 52 stands for returning to
            // returnScene.
            int scene = nextCommand();
            // Drops the previous screen's scratch values; the next screen's phase 0 allocates its
            // own.
            gameVars = null;
            drawLoadingScreen = true;
            clearLoadingScreen = true;
            if (scene == 52) {
                scene = returnScene;
            }
            // These arrays are allocated once and kept, so resources that stay flagged are reused
            // across loads instead of being read again.
            if (images == null) {
                images = new Sprite[32];
            }
            if (textTables == null) {
                textTables = new byte[textResourceMap.length][];
            }
            if (sounds == null) {
                sounds = new byte[soundResourceMap.length][];
            }
            if (scene == 52) {
                scene = returnScene;
            }
            // Flags start at zero for every load, so a resource survives only if this scene's
            // masks mark it again.
            resourceFlags = new int[50];
            switch (scene) {
                case 1:
                    setResourceMasks(798, 0);
                    setResourceMasks(8448, 0);
                    // The language index picks which text table is flagged.
                    setResourceMasks(0, 0 + languageIndex | 0x100);
                    // Scene 1 loads without showing the loading screen.
                    drawLoadingScreen = false;
                    break;
                case 2:
                case 50:
                case 54:
                case 55:
                case 57:
                case 60:
                    setResourceMasks(259, 0);
                    setResourceMasks(776, 0);
                    setResourceMasks(41216, 0);
                    // Scene 55 adds a different resource set from the other menu scenes in this
                    // group.
                    if (scene == 55) {
                        addResourceSet(776);
                    } else {
                        addResourceSet(520);
                    }
                    addResourceSet(773);
                    setResourceMasks(0, 0 + languageIndex | 0x100 | 0 | 0x1000000 | 0x2000000);
                    break;
                case 4:
                case 62:
                    setResourceMasks(265, 0);
                    setResourceMasks(8448, 0);
                    setResourceMasks(263, 0);
                    setResourceMasks(771, 0);
                    addResourceSet(261);
                    setResourceMasks(0, 3842);
                    setResourceMasks(0, 0 + languageIndex | 0x100 | 0 | 0x1000000 | 0x2000000);
                    // Makes the main menu play sound 0 the next time it is set up.
                    firstRun = true;
                    break;
                default:
                    {
                        if (loadVariant == 1 && altLoad) {
                            setResourceMasks(48896, 16850689);
                        } else {
                            setResourceMasks(48896, 16850689);
                        }
                        setResourceMasks(265, 0);
                        setResourceMasks(0, 0 + languageIndex | 0x100);
                        if (loadVariant != 1 || !altLoad) {
                            // four table entries per scene, starting at scene 5
                            int row = scene - 5;
                            addResourceGroup(sceneResourceTable[row * 4]);
                            addResourceGroup(sceneResourceTable[row * 4 + 1]);
                            addResourceSet(sceneResourceTable[row * 4 + 2]);
                            setResourceMasks(0, sceneResourceTable[row * 4 + 3]);
                        }
                        drawLoadingScreen = true;
                        break;
                    }
            }
            prepareResources(false);
            loadedCount = 0;
            loadTotal = 0;
            // drop resources no longer needed and count the ones still to load
            for (int k = 0; k < 32; k++) {
                if (resourceFlags[imageResourceMap[k]] == 0) {
                    images[k] = null;
                } else if (images[k] == null) {
                    loadTotal++;
                }
            }
            for (int k = 0; k < 16; k++) {
                if (resourceFlags[textResourceMap[k]] == 0) {
                    textTables[k] = null;
                } else if (textTables[k] == null) {
                    loadTotal++;
                }
            }
            // Sounds are not held as plain references here, so unloadSound and soundNeedsLoading
            // decide instead of a null check.
            for (int k = 0; k < 2; k++) {
                if (resourceFlags[soundResourceMap[k]] == 0) {
                    unloadSound(k);
                } else if (soundNeedsLoading(k)) {
                    loadTotal++;
                }
            }
            loadTicks = 0;
        }
        if (phase == 1) {
            // The first tick only collects garbage and yields; loading starts on the second tick,
            // one resource per tick so the bar can be redrawn between loads.
            if (!resourcesReady) {
                loadTicks++;
                if (loadTicks > 1) {
                    loadNextResource();
                    loadedCount++;
                } else {
                    System.gc();
                    Thread.yield();
                }
            } else {
                // Once every resource is in, the next queued command is taken.
                hasPendingCommand();
            }
        }
        if (phase == 2 && drawLoadingScreen) {
            g.setClip(0, 0, 128, 128);
            if (clearLoadingScreen) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                if (showLogoPanel) {
                    g.setColor(16746029);
                    g.fillRect(16, 52, 97, 23);
                }
                if (backdrop != null) {
                    backdrop.drawFrame(g, 0, 64, 64, 0, 0, 0);
                }
            }
            g.setColor(16777215);
            // The divisor loadTotal + 1 is never zero. Example: loadTotal 4 and loadedCount 2 give
            // 145*2/5 = 58 pixels; once loadedCount reaches loadTotal the numerator becomes
            // loadTotal + 1, giving 145, which is wider than the screen and fills it. With nothing
            // to load the bar is full at once.
            int barWidth = 145 * (loadedCount < loadTotal ? loadedCount : loadTotal + 1) / (loadTotal + 1);
            g.fillRect(0, 100, 128, 24);
            drawProgressBar(g, barWidth, 100, true);
            // The label needs the font image in slot 5 and the current language's text table,
            // which may not be loaded yet on the first loads.
            if (images[5] != null && textTables[0 + languageIndex] != null) {
                images[5].drawText(g, getString(textTables[0 + languageIndex], 42), 64, 109, 17, 0, null);
            }
        }
        if (phase == 3) {
            if (showLogoPanel) {
                showLogoPanel = false;
            }
            // Clearing key state stops presses made during loading from acting on the next scene.
            backdrop = null;
            System.gc();
            loadToggle = !loadToggle;
            keyDown = 0;
            key_hold = 0;
            keyState = 0;
            keyUp = 0;
        }
    }

    /**
     * Intro sequence held in gameVars[0]. State 1 runs 21 ticks. States 2 and 3 each show one
     * string for 7 ticks (introTimer goes 6 down to -1). State 4 queues the next commands.
     */
    public static final void introScreen(int phase) {
        if (phase == 0) {
            // gameVars[0] is the state, gameVars[1] counts ticks in state 1.
            gameVars = new int[2];
            introTimer = 6;
            // Keeping the logo as backdrop lets the following loading screen draw it under the
            // bar.
            backdrop = images[30];
            fgLayer = images[31];
        }
        if (phase == 1) {
            // State 0 lasts a single tick before the timed logo state.
            if (gameVars[0] == 0) {
                gameVars[0] = 1;
            } else if (gameVars[0] == 1) {
                gameVars[1]++;
                if (gameVars[1] >= 21) {
                    gameVars[0] = 2;
                }
            } else if (gameVars[0] == 2) {
                introTimer--;
                if (introTimer < 0) {
                    introTimer = 6;
                    gameVars[0] = 3;
                }
            } else if (gameVars[0] == 3) {
                introTimer--;
                if (introTimer < 0) {
                    gameVars[0] = 4;
                }
            } else {
                // The next loading screen will draw the orange panel; the three commands are
                // queued in this order and the first is taken at once.
                showLogoPanel = true;
                pushCommand(0);
                pushCommand(55);
                pushCommand(2);
                hasPendingCommand();
            }
        }
        if (phase == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            // States 0 and 1 show the panel and logo; state 4 shows only the black fill.
            switch (gameVars[0]) {
                case 0:
                case 1:
                    g.setColor(16746029);
                    g.fillRect(16, 52, 97, 23);
                    images[30].drawFrame(g, 0, 64, 64, 0, 0, 0);
                    break;
                case 2:
                    images[5].drawString(g, getString(textTables[0 + languageIndex], 67), 64, 64, 3);
                    break;
                case 3:
                    images[5].drawString(g, getString(textTables[0 + languageIndex], 68), 64, 64, 3);
                    break;
                default:
                    break;
            }
        }
        if (phase == 3) {
            // Save data is set up before it is read, so any fields the read does not fill keep
            // their initial values.
            initSaveData();
            readSave();
        }
    }

    public static final void menuScreen(int phase) {
        if (phase == 0) {
            // Menu items get command ids: the id is pushed as a command when the item is
            // confirmed, except ids 4 and 71, which set up state first.
            initMenu(0, 1, 121069);
            // A resume entry appears only when a world was saved (lastWorld is not -1).
            if (lastWorld != -1) {
                addMenuItem(getString(textTables[0 + languageIndex], 22), 4, true, true);
            }
            curScheme = 1;
            addMenuItem(getString(textTables[0 + languageIndex], 7), 59, true, true);
            // Entry 72 appears only once some level has been reached (highestLevel is not -1).
            if (highestLevel != -1) {
                addMenuItem(getString(textTables[0 + languageIndex], 8), 72, true, true);
            }
            // Entry 71 is listed only in cheat mode.
            if (cheatActive) {
                addMenuItem(getString(textTables[0 + languageIndex], 12), 71, true, true);
            }
            addMenuItem(getString(textTables[0 + languageIndex], 13), 60, true, true);
            addMenuItem(getString(textTables[0 + languageIndex], 14), 57, true, true);
            addMenuItem(getString(textTables[0 + languageIndex], 16), 50, true, true);
            addMenuItem(getString(textTables[0 + languageIndex], 17), 54, true, true);
            addMenuItem(getString(textTables[0 + languageIndex], 18), 56, true, true);
            menuPageTotal = 5;
            stopSound();
            // Sound 0 plays only when firstRun is set. That happens at start, after loading scenes 4
            // or 62, and after the cheat toggle. Otherwise the menu stays silent after stopSound.
            if (firstRun) {
                playSound(0);
                firstRun = false;
            }
            // Before any key is pressed the selection markers stay hidden and the prompt is shown
            // instead.
            setSelection(showMenu ? 0 : -1, -1);
            keyChanged = true;
        }
        if (phase == 1) {
            if (!showMenu) {
                // Masking with ~0 keeps every bit, so any key at all opens the menu.
                if ((keyState & ~0) != 0) {
                    showMenu = true;
                    setSelection(0, -1);
                    keyChanged = true;
                }
            } else {
                // key sequence that toggles cheat mode
                if ((keyState & 0x40) != 0 && cheatStep == 0 || (keyState & 0x80) != 0 && cheatStep == 1
                        || (keyState & 8) != 0 && cheatStep == 2 || (keyState & 0x40) != 0 && cheatStep == 3
                        || (keyState & 0x80) != 0 && cheatStep == 4 || (keyState & 8) != 0 && cheatStep == 5) {
                    // cheatStep counts matched steps of the sequence 0x40, 0x80, 8, 0x40,
                    // 0x80, 8. A matching key still falls through to the navigation checks below.
                    cheatStep++;
                    // The toggle queues command 2 and takes it at once, and firstRun makes that
                    // menu play sound 0 when it is set up.
                    if (cheatStep == 6) {
                        cheatActive = !cheatActive;
                        pushCommand(2);
                        hasPendingCommand();
                        cheatStep = 0;
                        keyChanged = true;
                        firstRun = true;
                    }
                } else if ((keyState & ~0) != 0) {
                    cheatStep = 0;
                }
                if ((keyState & 0x20100) != 0) {
                    selectNextItem();
                    keyChanged = true;
                }
                if ((keyState & 0x4004) != 0) {
                    selectPrevItem();
                    keyChanged = true;
                }
                if ((keyState & 0x41020) != 0) {
                    int handled = 0;
                    playSound(1);
                    // Item 4 resumes the saved world in scene 0 and queues 0, then falls through
                    // to also queue its own id 4; item 71 sets scene 3 and queues 0 and 4 itself,
                    // so handled skips the generic push.
                    switch (itemIds[cursor]) {
                        case 4:
                            {
                                currentWorld = lastWorld;
                                curScene = 0;
                                pushCommand(0);
                                break;
                            }
                        case 71:
                            {
                                curScene = 3;
                                pushCommand(0);
                                pushCommand(4);
                                hasPendingCommand();
                                handled = 1;
                                break;
                            }
                        default:
                            break;
                    }
                    if (handled == 0) {
                        pushCommand(itemIds[cursor]);
                        hasPendingCommand();
                    }
                    keyChanged = true;
                }
            }
            // Input is cleared every tick so each press acts only once.
            keyDown = 0;
            key_hold = 0;
            keyState = 0;
            keyUp = 0;
            // While the prompt is showing, keyChanged is forced so the blinking text is redrawn
            // each frame; phase 2 draws only when keyChanged is set.
            if (!showMenu) {
                keyChanged = true;
            }
        }
        if (phase == 2 && keyChanged) {
            drawBackdrop(g);
            images[8].drawFrame(g, 0, 64, 64, 0, 0, 0);
            if (showMenu) {
                drawMenu(g, images[5], 64, 45, 12);
                drawSelectionMarkers(g, true);
                if (cheatActive) {
                    images[5].drawText(g, "CHEAT MODE", 3, 30, 20, 0, null);
                }
            } else {
                // Blinks the prompt: visible for 5 of every 10 frames.
                if (frameCount % 10 < 5) {
                    images[5].drawText(g, getString(textTables[0 + languageIndex], 41), 64, 95, 17, 0, null);
                }
                images[5].drawText(g, getString(textTables[0 + languageIndex], 65), 64, 126, 33, 0, null);
            }
        }
        if (phase == 3) {
            // Releases the menu items built in phase 0.
            clearMenu();
        }
    }

    /**
     * Level list and story flow. gameVars slots: [0] state, [1] level under the cursor, [2]
     * level waiting to be marked done, [3] page count, [4] current page, [5] first text index, [6]
     * measured line count, [7] line position, [8] panel slide offset, [9] set when a level has
     * state 2.
     */
    public static final void levelSelectScreen(int phase) {
        if (phase == 0) {
            // Only some of the 31 slots are used; the doc comment above lists their meanings.
            gameVars = new int[31];
            initMenu(0, 0, 16365586);
            if (curScene == 0) {
                // Scene 0 resumes at the saved level of world currentWorld. Other scenes use slot 3,
                // and a negative saved value falls back to level 0.
                gameVars[1] = worldLevels[currentWorld];
            } else {
                gameVars[1] = worldLevels[3];
            }
            if (gameVars[1] < 0) {
                gameVars[1] = 0;
            }
            gameVars[9] = 0;
            // A level is added with last argument false when outside scene 3 it is not level 0,
            // its state is neither 1 nor 2, and the world state is not 2; level 0 and every level
            // in scene 3 take the other branch. A level with state 2, or every level when the
            // world state is 2, sets the pending flag, so gameVars[2] ends as the last such level.
            for (int level = 0; level < 4; level++) {
                if (curScene != 3 && level != 0 && levelStates[currentWorld][level] != 1 && levelStates[currentWorld][level] != 2
                        && worldStates[currentWorld] != 2) {
                    addMenuItem(getString(textTables[0 + languageIndex], 71 + level), level, true, false);
                } else {
                    addMenuItem(getString(textTables[0 + languageIndex], 71 + level), level, true, true);
                    if (levelStates[currentWorld][level] == 2 || worldStates[currentWorld] == 2) {
                        gameVars[9] = 1;
                        gameVars[2] = level;
                    }
                }
            }
            // A pending level skips the list and goes straight to the story panel slide-in.
            if (gameVars[9] == 1) {
                gameVars[0] = 6;
            } else {
                gameVars[0] = 0;
            }
            // The menu cursor starts on the remembered level.
            cursor = gameVars[1];
            setSelection(0, 1);
            Sprite.textMode = 1;
            keyChanged = true;
        }
        if (phase == 1) {
            switch (gameVars[0]) {
                case 0:
                    if ((keyState & 0x4004) != 0) {
                        selectPrevItem();
                        gameVars[1] = cursor;
                        keyChanged = true;
                        break;
                    }
                    if ((keyState & 0x20100) != 0) {
                        // Moving down is blocked in scene 0 once the cursor reaches worldProgress
                        // + 1, in scene 2 once it reaches highestLevel, and always in scenes other
                        // than 0, 2 and 3. Example: worldProgress 1 lets the cursor reach level 2
                        // but not 3.
                        if (curScene != 3 && (curScene != 0 || gameVars[1] >= worldProgress[currentWorld] + 1)
                                && (curScene != 2 || gameVars[1] >= highestLevel)) {
                            break;
                        }
                        selectNextItem();
                        gameVars[1] = cursor;
                        keyChanged = true;
                        break;
                    }
                    if ((keyState & 0x41020) != 0) {
                        // In scene 3 only levels 1 and 3 start directly and the others queue
                        // command 62; scene 2 starts at once; scene 0 first slides the story panel
                        // in from offset 0.
                        selectedLevel = (byte) gameVars[1];
                        if (curScene == 3) {
                            if (gameVars[1] != 1 && gameVars[1] != 3) {
                                pushCommand(62);
                                hasPendingCommand();
                                break;
                            }
                            playSound(1);
                            startLevel(gameVars[1]);
                            break;
                        }
                        if (curScene == 2) {
                            playSound(1);
                            startLevel(gameVars[1]);
                            break;
                        }
                        gameVars[0] = 6;
                        gameVars[8] = 0;
                        break;
                    }
                    // Back queues command 0 then 2.
                    if ((keyState & 0x2000) != 0) {
                        pushCommand(0);
                        pushCommand(2);
                        hasPendingCommand();
                        break;
                    }
                    // cheat: complete the whole world
                    if (cheatActive && (keyState & 0x800) != 0) {
                        // Completes the current world in scene 0: every level is set to state 1,
                        // progress to 3, and the result is saved before the scene is reloaded with
                        // command 4.
                        if (curScene == 0) {
                            highestLevel = 3;
                            if (currentWorld == 1 && highestLevel == 3) {
                                bonusPending = 0;
                            }
                            // Each world owns one bit, 1 << currentWorld, in the completed-worlds
                            // mask.
                            markWorldsComplete(1 << currentWorld);
                            worldStates[currentWorld] = 1;
                            worldProgress[currentWorld] = 3;
                            worldLevels[currentWorld] = worldProgress[currentWorld];
                            for (int level = 0; level < 4; level++) {
                                levelStates[currentWorld][level] = 1;
                            }
                            saveProgress();
                            pushCommand(4);
                            hasPendingCommand();
                        }
                        break;
                    }
                    // cheat: unlock the next level
                    if (cheatActive && (keyState & 0x400) != 0 && curScene == 0 && worldProgress[currentWorld] < 3) {
                        worldProgress[currentWorld]++;
                        if (worldProgress[currentWorld] > highestLevel) {
                            highestLevel = worldProgress[currentWorld];
                            if (currentWorld == 1 && highestLevel == 3) {
                                bonusPending = 0;
                            }
                        }
                        if (worldProgress[currentWorld] < 3) {
                            levelStates[currentWorld][worldProgress[currentWorld] + 1] = 2;
                        } else {
                            markWorldsComplete(1 << currentWorld);
                            worldStates[currentWorld] = 2;
                        }
                        worldLevels[currentWorld] = worldProgress[currentWorld];
                        saveProgress();
                        pushCommand(4);
                        hasPendingCommand();
                    }
                    break;
                case 1:
                    if ((keyState & 0x41020) != 0) {
                        // While the text is still revealing, confirm sets revealCount to -1; once
                        // revealDone, confirm moves to the next line, then to the next page
                        // (re-measuring its lines by drawing with a null Graphics at width 100),
                        // and after the last page starts the level.
                        if (Sprite.revealDone) {
                            if (gameVars[7] < gameVars[6] - 1) {
                                Sprite.revealCount = 0;
                                gameVars[7]++;
                                break;
                            }
                            if (gameVars[4] < gameVars[3] - 1) {
                                Sprite.revealCount = 0;
                                gameVars[4]++;
                                gameVars[7] = 0;
                                gameVars[6] = images[5].drawWrapped(null,
                                        getString(textTables[0 + languageIndex], gameVars[5] + gameVars[4]), 0, 0, 100, 2, 0, 20, 3);
                                break;
                            }
                            playSound(1);
                            startLevel(gameVars[1]);
                            break;
                        }
                        Sprite.revealCount = -1;
                        break;
                    }
                    // Back skips the story and starts the level.
                    if ((keyState & 0x2000) != 0) {
                        playSound(1);
                        startLevel(gameVars[1]);
                    }
                    break;
                case 2:
                    // Same paging as state 1 but measured at width 112, and the last page slides
                    // the panel out (state 7) instead of starting a level.
                    if ((keyState & 0x41020) != 0) {
                        if (Sprite.revealDone) {
                            if (gameVars[7] < gameVars[6] - 1) {
                                Sprite.revealCount = 0;
                                gameVars[7]++;
                                break;
                            }
                            if (gameVars[4] < gameVars[3] - 1) {
                                Sprite.revealCount = 0;
                                gameVars[4]++;
                                gameVars[7] = 0;
                                gameVars[6] = images[5].drawWrapped(null,
                                        getString(textTables[0 + languageIndex], gameVars[5] + gameVars[4]), 0, 0, 112, 2, 0, 20, 3);
                                break;
                            }
                            gameVars[0] = 7;
                            break;
                        }
                        Sprite.revealCount = -1;
                        break;
                    }
                    // Back here slides the panel out without starting a level.
                    if ((keyState & 0x2000) != 0) {
                        gameVars[0] = 7;
                    }
                    break;
                case 3:
                    // Same paging as state 1, measured at width 64, ending by starting the level.
                    if ((keyState & 0x41020) != 0) {
                        if (Sprite.revealDone) {
                            if (gameVars[7] < gameVars[6] - 1) {
                                Sprite.revealCount = 0;
                                gameVars[7]++;
                                break;
                            }
                            if (gameVars[4] < gameVars[3] - 1) {
                                Sprite.revealCount = 0;
                                gameVars[4]++;
                                gameVars[7] = 0;
                                gameVars[6] = images[5].drawWrapped(null,
                                        getString(textTables[0 + languageIndex], gameVars[5] + gameVars[4]), 0, 0, 64, 2, 0, 20, 3);
                                break;
                            }
                            playSound(1);
                            startLevel(gameVars[1]);
                            break;
                        }
                        Sprite.revealCount = -1;
                        break;
                    }
                    if ((keyState & 0x2000) != 0) {
                        playSound(1);
                        startLevel(gameVars[1]);
                    }
                    break;
                case 4:
                    if ((keyState & 0x41020) != 0) {
                        // A level past highestLevel, other than level 1, records a new highest
                        // level and shows dialog state 8.
                        if (gameVars[1] > highestLevel && gameVars[1] != 1) {
                            highestLevel = (byte) gameVars[1];
                            gameVars[0] = 8;
                        } else if (gameVars[1] == 3) {
                            // Level 3 adds the world's bit; if the mask changed the world was
                            // newly completed and dialog state 9 follows, otherwise the world is
                            // marked state 1 and saved straight away. Example: mask 0b01 and world
                            // 1 give 0b11, which differs, so state 9.
                            int completedBefore = completedWorldsMask();
                            markWorldsComplete(1 << currentWorld);
                            if (completedBefore != completedWorldsMask()) {
                                gameVars[0] = 9;
                            } else {
                                worldStates[currentWorld] = 1;
                                gameVars[9] = 0;
                                saveProgress();
                                gameVars[0] = 0;
                                setSelection(0, 1);
                            }
                        } else {
                            gameVars[0] = 5;
                            setSelection(-1, -1);
                        }
                        if (currentWorld == 1 && bonusPending != 0 && gameVars[1] == 3) {
                            bonusPending = 0;
                        }
                    }
                    break;
                case 5:
                    // Runs for one tick: marks the pending level done, moves the cursor to it,
                    // saves and returns to the list.
                    levelStates[currentWorld][gameVars[2]] = 1;
                    gameVars[1] = gameVars[2];
                    worldLevels[currentWorld] = (byte) gameVars[1];
                    gameVars[9] = 0;
                    saveProgress();
                    gameVars[0] = 0;
                    setSelection(0, 1);
                    break;
                case 6:
                    // slide the story panel in
                    gameVars[8] += 8;
                    if (gameVars[8] >= 56) {
                        gameVars[8] = 56;
                        // A pending level shows story state 2; a cursor on the newest unlocked
                        // level (worldProgress + 1) shows state 1; any other level shows state 3.
                        if (gameVars[9] == 0) {
                            if (gameVars[1] == worldProgress[currentWorld] + 1) {
                                gameVars[0] = 1;
                            } else {
                                gameVars[0] = 3;
                            }
                        } else {
                            gameVars[0] = 2;
                        }
                        gameVars[4] = 0;
                        // storyTextIndex gives the first text index and, with false, the page
                        // count for this level and story state; the first page's line count is
                        // measured at width 64.
                        gameVars[5] = storyTextIndex(gameVars[1], gameVars[0], true);
                        gameVars[3] = storyTextIndex(gameVars[1], gameVars[0], false);
                        gameVars[7] = 0;
                        gameVars[6] = images[5].drawWrapped(null,
                                getString(textTables[0 + languageIndex], gameVars[5] + gameVars[4]), 0, 0, 64, 2, 0, 20, 3);
                        Sprite.revealCount = 0;
                        setSelection(0, 3);
                    }
                    break;
                case 7:
                    // slide the story panel out
                    gameVars[8] -= 8;
                    if (gameVars[8] <= 0) {
                        gameVars[8] = 0;
                        // Levels below 3 go to dialog state 4 with one item of id 4; level 3
                        // starts the end scroller instead.
                        if (gameVars[1] < 3) {
                            initMenu(0, 0, 121069);
                            addMenuItem(getString(textTables[0 + languageIndex], 1), 4, true, true);
                            cursor = 0;
                            gameVars[0] = 4;
                            setSelection(0, -1);
                            break;
                        }
                        scrollText = getString(textTables[0 + languageIndex], 54);
                        images[5].prepareText(scrollText);
                        scrollHalfWidth = Sprite.textWidth / 2;
                        // Starting at 128 plus half the text width places the centred text just
                        // past the right edge.
                        scrollX = 128 + scrollHalfWidth;
                        scrollTick = 0;
                        scrollActive = true;
                        scrollEnded = false;
                        gameVars[0] = 10;
                        setSelection(-1, -1);
                    }
                    break;
                case 8:
                    if ((keyState & 0x41020) != 0) {
                        if (gameVars[1] == 3) {
                            int completedBefore = completedWorldsMask();
                            markWorldsComplete(1 << currentWorld);
                            if (completedBefore != completedWorldsMask()) {
                                gameVars[0] = 9;
                                break;
                            }
                            worldStates[currentWorld] = 1;
                            gameVars[9] = 0;
                            saveProgress();
                            gameVars[0] = 0;
                            setSelection(0, 1);
                            break;
                        }
                        gameVars[0] = 5;
                        setSelection(-1, -1);
                    }
                    break;
                case 9:
                    if ((keyState & 0x41020) != 0) {
                        worldStates[currentWorld] = 1;
                        gameVars[9] = 0;
                        saveProgress();
                        gameVars[0] = 0;
                        setSelection(0, 1);
                    }
                    break;
                case 10:
                    // scroll the end text across the screen
                    scrollX -= 5;
                    // Ends once the text is fully past the left edge. Example: a 100-pixel text
                    // starts at 178 and ends after 46 ticks, when x reaches -52.
                    if (scrollX < -scrollHalfWidth) {
                        initMenu(0, 0, 121069);
                        addMenuItem(getString(textTables[0 + languageIndex], 1), 4, true, true);
                        cursor = 0;
                        gameVars[0] = 4;
                        setSelection(0, -1);
                    }
                    break;
                default:
                    break;
            }
            // This screen redraws every frame, since state changes and the scroller move without
            // key presses.
            keyChanged = true;
            keyDown = 0;
            key_hold = 0;
            keyState = 0;
            keyUp = 0;
        }
        if (phase == 2 && keyChanged) {
            drawBackdrop(g);
            // States 1 to 3 are the story panel; every other state shows the titled level list.
            if (gameVars[0] != 1 && gameVars[0] != 2 && gameVars[0] != 3) {
                drawTitle(g, getString(textTables[0 + languageIndex], 7), 121069);
                drawMenu(g, images[5], 64, 35, 12);
            } else {
                images[5].drawText(g, getString(textTables[0 + languageIndex], 71 + gameVars[1]), 64, 45, 17, 0, null);
                // The panel colour comes from text table 2: level n reads bytes 8n+1, 8n+2 and
                // 8n+3 as red, green and blue. Example: level 1 reads bytes 9, 10 and 11.
                g.setColor((textTables[2][1 + gameVars[1] * 8] & 0xff) << 16 | (textTables[2][2 + gameVars[1] * 8] & 0xff) << 8
                        | textTables[2][3 + gameVars[1] * 8] & 0xff);
                g.fillRect(0, 84, 138, 44);
                images[5].drawText(g, new StringBuffer().append(getString(textTables[0 + languageIndex], 75 + gameVars[1])).append(":").toString(), 0, 89, 20, 0,
                        null);
                // gameVars[7] * 2 picks which wrapped line the text starts from as the reader
                // pages through it.
                images[5].drawWrapped(g, getString(textTables[0 + languageIndex], gameVars[5] + gameVars[4]), 2, 99, 120, 2, gameVars[7] * 2, 20, 2);
            }
            // States 4, 8 and 9 draw a dialog box over the list, each with its own message.
            if (gameVars[0] == 4 || gameVars[0] == 8 || gameVars[0] == 9) {
                drawDialogBox(g, 30, 95);
                if (gameVars[0] == 4) {
                    images[5].drawWrapped(g, getString(textTables[0 + languageIndex], 104 + gameVars[1]), 64, 53, 120, 58, -1, 17, 1);
                    if (gameVars[1] < 3) {
                        images[5].drawWrapped(g, getString(textTables[0 + languageIndex], 99), 64, 87, 120, 32, -1, 17, 1);
                    } else if (currentWorld == 1 && bonusPending != 0) {
                        images[5].drawWrapped(g, getString(textTables[0 + languageIndex], 100), 64, 87, 120, 32, -1, 17, 1);
                    }
                } else if (gameVars[0] == 8) {
                    images[5].drawWrapped(g, getString(textTables[0 + languageIndex], 101), 64, 67, 120, 58, -1, 17, 1);
                } else {
                    images[5].drawWrapped(g, getString(textTables[0 + languageIndex], 161), 64, 67, 120, 58, -1, 17, 1);
                }
                drawMenu(g, images[5], 64, 103, 11);
            }
            if (gameVars[0] == 10) {
                drawScrollerBackground(g);
                images[5].drawText(g, scrollText, scrollX, 70, 17, 0, null);
                // The overlay is drawn clipped to 118 rows, then the full-screen clip is restored
                // for the markers.
                g.setClip(0, 0, 128, 118);
                drawScrollerOverlay(g);
                g.setClip(0, 0, 128, 128);
            }
            drawSelectionMarkers(g, true);
        }
        if (phase == 3) {
            // The cursor level is stored per world for scene 0 and in slot 3 for scene 2, then
            // saved so the next visit resumes there.
            if (curScene == 0) {
                worldLevels[currentWorld] = (byte) gameVars[1];
            } else if (curScene == 2) {
                worldLevels[3] = (byte) gameVars[1];
            }
            saveProgress();
            workBufferA = null;
            workBufferB = null;
            workBufferC = null;
            workBufferD = null;
            gameVars = null;
            clearMenu();
        }
    }
}
