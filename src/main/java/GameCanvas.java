/*
 * Holds a Nokia full-screen game canvas's shared state in static fields, along with static helpers
 * that draw menu chrome, look up tables and load resources. A menu is built by initMenu and then
 * repeated addMenuItem calls. selectPrevItem and selectNextItem move the cursor and scroll window,
 * and drawMenu renders the rows using the same cursor, scrollTop and visibleRows fields. Resource
 * loading starts with resetLoader; loadNextResource is then called repeatedly, loading at most one
 * entry per call, until it sets busy. The smaller helpers turn indices or scores into frame
 * numbers, file names, tiers and achievement bits, and getSine reads a fixed-point table held in
 * textTable[1].
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State lives in static fields, so every helper here reads and writes it directly, with no
 * instance needed.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int[] keyStates = { 0, 0, 0, 0 };
    public static Random random = new Random();
    public static byte[] buffer;
    public static InputStream resourceStream;
    public static int mode;
    public static int frameCount;
    public static int[] keyCodesA = { 1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33, 35, 36, 37, 38, 39, 44, 46, 47 };
    public static int[] keyCodesB = { 0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45 };
    public static int[] bonusItemIds = { 48, 49 };
    public static final int[] packedRecords = { 219155983, 0, 0, 263, 303239427, 0, 0, 262, 1315075, 11, 0, 264, 219155983, 0, 0, 265, 5909, 0, 0, 266, 202903055, 0, 0, 267, 727306, 0, 0, 268, 1708291, 1444635, 0, 269, 1839363, 0, 0, 270, 857373, 0, 797, 271 };
    public static int level;
    public static int scrollY;
    public static int counter;
    public static boolean flashing;
    public static boolean alignRight;
    public static boolean inited;
    public static boolean vibrating;
    public static Sprite backdrop;
    public static Sprite foreground;
    public static int activeScene;
    public static boolean running = true;
    public static boolean paused = false;
    public static boolean cheatActive = false;
    public static int comboIndex = 0;
    public static byte screenShakeDuration;
    public static int comboCount;
    public static int bannerY;
    public static int lastResult;
    public static long lastTickTime;
    public static int selectedMapIndex;
    public static int difficulty;
    public static int framesSinceLevelStart;
    public static boolean hitPlayer;
    public static boolean hitEnemy;
    public static int stuckTimer;
    public static int enemyHitCount;
    public static int gameState;
    public static int menuIndex;
    /**
     * Number of calls drawProgressBar takes to open or close the gauge fully; it is used as a
     * divisor, so it must stay nonzero.
     */
    public static int gaugeSteps = 4;
    public static boolean animating;
    public static boolean flipped;
    public static String currentTitle;
    /**
     * Only its length is read here: half of it (5) is the number of timed entries
     * getAchievementFlags takes from bestScoreTable.
     */
    public static byte[] buttonMask = { 5, 0, 7, 0, 6, 0, 11, 2, 12, 2 };
    public static int selectedIndex;
    public static int lastIndex;
    /**
     * Parallel per-row arrays: slot i of itemIds, itemEnabled, itemVisible and itemLabels describe
     * the same menu row, filled in order by addMenuItem.
     */
    public static int[] itemIds;
    public static boolean[] itemEnabled;
    public static boolean[] itemVisible;
    public static String[] itemLabels;
    public static int cursor;
    public static int itemCount;
    /**
     * Scrolling is active only when this is positive and smaller than itemCount; otherwise every
     * row is drawn.
     */
    public static int visibleRows;
    public static int scrollTop;
    /**
     * One past the index of the most recently added visible item, so selectPrevItem can find the
     * last visible row.
     */
    public static int lastVisibleIndex;
    public static int menuFont;
    public static int menuBgColor;
    /**
     * Becomes true once loadNextResource has passed the last loader entry; resetLoader sets it
     * back to false.
     */
    public static boolean busy;
    /**
     * Next keyFlags entry (0 to 49) that loadNextResource will examine.
     */
    public static int loaderIndex;
    public static long lastFrameTime;
    public static boolean skipIntro = false;
    public static byte chosenIndex;
    public static int cursorPos;
    public static int health;
    public static int gridIndex;
    public static int score;
    public static int tileSize;
    public static int tileIndex;
    public static int cursorY;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static boolean firstRun = true;
    static int sceneCount;
    public static int timerValue;
    public static int timerLimit;
    public static int bonusScore;
    public static byte retryCount;
    public static byte livesLeft;
    public static byte stageIndex;
    public static int lastKey;
    public static boolean confirmed;
    public static boolean aborted;
    public static boolean pauseRequested;
    public static boolean gameOver;
    public static byte menuState;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    public static int volume;
    public static boolean vibrationEnabled;
    public static int currentSound;
    public static int[] eventQueue;
    public static int[] eventParams;
    public static int eventCount;
    public static int eventIndex;
    public static int stateFrames;
    public static int enemyHp;
    public static int playingSound;
    public static boolean soundPaused;
    public static int pendingSound;
    public static Sound[] sounds;
    public static String statusText;
    public static Image splashImage;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static int playerFrame;
    public static int playerState;
    public static int targetX;
    public static int targetY;
    public static int cameraX;
    public static int cameraY;
    public static int timeLeft;
    public static byte currentStage;
    public static byte achievementBits;
    public static byte unlockedLevels;
    public static byte selectedLevel;
    public static byte selectedMode;
    public static byte settingsFlags;
    public static byte[] saveData;
    public static byte[] levelStars;
    public static byte[] levelFlags;
    public static byte[] bestScores;
    public static int[] bestScoreTable;
    public static byte[][] levelData;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectType;
    public static int[] objectState;
    public static int objectCount;
    public static int activeObjects;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int tileX;
    static int tileY;
    static int tileCols;
    static int tileRows;
    static int mapWidth;
    static int mapHeight;
    static int startX;
    static int startY;
    static int endX;
    static int endY;
    static int layerIndex;
    static int layerCount;
    static int tileCount;
    public static int comboTimer;
    public static int comboBonus;
    public static int hitCount;
    public static boolean[] keysDown;
    static int[] keyRepeat;
    static int[] stageOffsets;
    static int[] bossOffsets;
    public static Sprite[] sprites;
    public static byte[][] textTable;
    public static byte[][] auxTables;
    public static int[] keyFlags;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    static Image backBuffer;
    static Graphics backGraphics;
    static boolean backBufferReady;
    public static Graphics screenGraphics;
    public static int frameDelay;
    public static long frameStart;
    public static long frameEnd;
    public static long elapsedTime;
    public static int fps;
    public static int fpsCounter;
    public static int fpsTimer;
    public static boolean keyPressed;
    public static boolean keyReleased;
    public static int[] keyBuffer;
    public static int pressedKey;
    public static int releasedKey;
    public static int heldKey;
    public static int keyHoldTime;
    public static int lastKeyCode;
    public static boolean paintPending;
    public static boolean hidden;
    public static boolean exitRequested;
    public static int[] timers;
    public static long[] timerStarts;
    public static boolean interrupted;

    static {
        int[] dirX = { 0, 0, -1, 1 };
        int[] dirY = { -1, 1, 0, 0 };
        musicEnabled = true;
        soundEnabled = true;
        // -1 marks that no sound is playing or queued.
        playingSound = -1;
        pendingSound = -1;
        sounds = new Sound[2];
        currentStage = 0;
        layerIndex = 0;
        keyRepeat = new int[4];
        stageOffsets = new int[] { 0, 4, 9, 17, 24, 34 };
        bossOffsets = new int[] { 0, 5, 11, 16, 24, 31 };
    }

    /**
     * Maps resource indices 0 to 9 to their names; any other index yields an empty string.
     */
    public static final String getFileName(int index) {
        switch (index) {
            case 0:
                return "STRINGS";

            case 1:
                return "COMMON";

            case 2:
                return "MAIN_MENU";

            case 3:
                return "REUSE";

            case 4:
                return "HOTEL";

            case 5:
                return "BOSS1";

            case 6:
                return "CLUB";

            case 7:
                return "BOSS2";

            case 8:
                return "IGP";

            case 9:
                return "SOUND";
        }
        return "";
    }

    /**
     * Fills a full-width band from y to y+height-1 with 2-pixel white rules just outside it; for
     * y=50 and height=20 the band covers 50–69 and the rules cover 48–49 and 70–71.
     */
    public static final void drawBanner(Graphics graphics, int y, int height) {
        graphics.setColor(0xF9B812);
        graphics.fillRect(0, y, 128, height);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, y - 2, 128, 2);
        graphics.fillRect(0, y + height, 128, 2);
    }

    /**
     * Only ids 0 to 3 are known; any other id returns -1. Each id and state has its own frame when
     * selected, while unselected items use frame 2 for state 1 and frame 1 otherwise, so id 2 in
     * state 2 gives 125 when selected and 1 when not.
     */
    public static final int getItemFrame(int id, int state, boolean selected) {
        int frame = -1;
        switch (id) {
            case 0:
                if (state == 1) {
                    frame = selected ? 109 : 2;
                } else if (state == 2) {
                    frame = selected ? 112 : 1;
                } else {
                    frame = selected ? 114 : 1;
                }
                break;

            case 1:
                if (state == 1) {
                    frame = selected ? 116 : 1;
                } else if (state == 2) {
                    frame = selected ? 118 : 1;
                } else {
                    frame = selected ? 120 : 1;
                }
                break;

            case 2:
                if (state == 1) {
                    frame = selected ? 122 : 2;
                } else if (state == 2) {
                    frame = selected ? 125 : 1;
                } else {
                    frame = selected ? 127 : 1;
                }
                break;

            case 3:
                if (state == 1) {
                    frame = selected ? 129 : 2;
                } else if (state == 2) {
                    frame = selected ? 132 : 1;
                } else {
                    frame = selected ? 134 : 1;
                }
                break;
        }
        return frame;
    }

    /**
     * Draws a blue gauge centred on a 36-pixel band, with a white strip of at most 12 pixels at
     * its top, then moves menuIndex one step, so calling it once per frame animates the gauge open
     * or closed.
     */
    public static final void drawProgressBar(Graphics graphics) {
        int y = 0, height = 0;
        if (!flipped) {
            y = 60;
            height = 36;
        } else {
            y = 43;
            height = 70;
        }
        graphics.setColor(0x338DE9);
        // Height is menuIndex*height/gaugeSteps, and the top is offset by half of what a 36-pixel
        // band leaves free; unflipped with menuIndex 2 of 4 that gives height 18 at y
        // 60+(36-18)/2=69. The offset always uses 36, even when flipped uses height 70. The x
        // range -1 to 128 spans the whole 128-pixel width.
        graphics.fillRect(-1, y + (36 - (menuIndex * 36) / gaugeSteps) / 2, 130, ((menuIndex * height) / gaugeSteps));
        graphics.setColor(0xffffff);
        // The same position formula, but with both values capped at 12; for the example above the
        // strip is 12 high at 60+(36-12)/2=72.
        graphics.fillRect(-1, y + (36 - ((menuIndex * 36) / gaugeSteps < 12 ? ((menuIndex * 36) / gaugeSteps) : 12)) / 2, 130, (((menuIndex * height) / gaugeSteps) < 12 ? ((menuIndex * height) / gaugeSteps) : 12));

        // Opening grows menuIndex toward gaugeSteps and closing shrinks it toward 0, one unit per
        // call, so neither end overshoots.
        if (animating && menuIndex < gaugeSteps) {
            menuIndex++;
        }

        if (!animating && menuIndex > 0) {
            menuIndex--;
        }

    }

    /**
     * Values are frame numbers that drawSelectionMarkers draws from sprites[7]; -1 hides that
     * marker.
     */
    public static final void setSelection(int selected, int last) {
        if (selectedIndex == selected && lastIndex == last) {
            return;
        }
        selectedIndex = selected;
        lastIndex = last;
    }

    /**
     * Draws the first marker at x=1 and the second at x=117, both at y=119, skipping any that
     * holds -1.
     */
    public static final void drawSelectionMarkers(Graphics graphics, boolean flag) {
        if (selectedIndex > -1) {
            sprites[7].drawFrame(graphics, selectedIndex, 1, 119, 0, 0, 0);
        }

        if (lastIndex > -1) {
            sprites[7].drawFrame(graphics, lastIndex, 117, 119, 0, 0, 0);
        }
    }

    // Fixed-point cosine read from the 16-bit big-endian quarter-wave table in textTable[1]: the
    // table falls from 0 to 90 degrees (findAngle searches it so), and the branches mirror it as a
    // cosine.
    public static final int getSine(int degrees) {
        int div;

        // Java's % keeps the sign of the dividend, so a negative angle is lifted into 0–359; -30
        // gives -30 and then 330.
        if ((div = (degrees) % 360) < 0) {
            div += 360;
        }

        if (div <= 90) {
            // Each degree takes two table bytes, high byte first, at index 2*div; the short cast
            // sign-extends the 16-bit value.
            return (short) (((textTable[1][(div << 1)] & 0xff) << 8) | (textTable[1][((div << 1) + 1)] & 0xff));
        } else if (div <= 180) {
            // Second quadrant mirrors around 180 and negates, so 120 reads entry 60 and returns
            // its negative.
            return -((short) (((textTable[1][((180 - div) << 1)] & 0xff) << 8) | (textTable[1][(((180 - div) << 1) + 1)] & 0xff)));
        } else if (div <= 270) {
            // Third quadrant reflects forward from 180 and negates, so 200 reads entry 20.
            return -((short) (((textTable[1][((div - 180) << 1)] & 0xff) << 8) | (textTable[1][(((div - 180) << 1) + 1)] & 0xff)));
        } else {
            // Fourth quadrant mirrors around 360 without negation, so 300 reads entry 60.
            return (short) (((textTable[1][((360 - div) << 1)] & 0xff) << 8) | (textTable[1][(((360 - div) << 1) + 1)] & 0xff));
        }
    }

    /**
     * Frees the previous menu through clearMenu, then allocates 30 slots per array, so at most 30
     * addMenuItem calls fit before the next initMenu.
     */
    public static final void initMenu(int font, int visibleRows, int bgColor) {
        clearMenu();
        itemIds = new int[30];
        itemEnabled = new boolean[30];
        itemVisible = new boolean[30];
        itemLabels = new String[30];
        cursor = 0;
        itemCount = 0;
        // Assigns the field, not the parameter; -1 leaves scrolling off until the field is set to
        // a positive value.
        GameCanvas.visibleRows = -1;
        GameCanvas.scrollTop = 0;
        menuBgColor = bgColor;
        menuFont = font;
    }

    /**
     * Drops the array references and calls System.gc to ask for their memory back; addMenuItem
     * needs initMenu again after this.
     */
    public static final void clearMenu() {
        itemCount = 0;
        itemIds = null;
        itemEnabled = null;
        itemVisible = null;
        itemIds = null;
        System.gc();
    }

    /**
     * Appends at slot itemCount. Adding a visible, a visible and then a hidden item leaves
     * itemCount 3 and lastVisibleIndex 2.
     */
    public static final void addMenuItem(String label, int id, boolean enabled, boolean visible) {
        itemLabels[itemCount] = label;
        itemIds[itemCount] = id;
        itemEnabled[itemCount] = enabled;
        itemVisible[itemCount] = visible;
        itemCount++;
        if (visible) {
            lastVisibleIndex = itemCount;
        }
    }

    /**
     * Steps backward with wraparound, skipping rows whose itemVisible is false; at least one row
     * must be visible or the loop never ends. Adding itemCount before subtracting keeps the modulo
     * non-negative: cursor 0 of 5 becomes (0+5-1)%5=4.
     */
    public static final void selectPrevItem() {
        if (itemCount > 1) {
            do {
            } while (!itemVisible[cursor = (cursor + itemCount - 1) % itemCount]);
            if (visibleRows > 0 && visibleRows < itemCount) {
                // Wrapping onto the last visible row jumps the window to the end: with
                // lastVisibleIndex 10 and 4 visible rows, scrollTop becomes 6.
                if (cursor == lastVisibleIndex - 1) {
                    scrollTop = lastVisibleIndex - visibleRows;
                } else if (cursor < scrollTop + 1) {
                    scrollTop = cursor - 1;
                }
                // Cursor 0 would give scrollTop -1, so it is clamped to the first row.
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            }
        }
    }

    /**
     * Steps forward with wraparound, skipping rows whose itemVisible is false, with the same need
     * for at least one visible row.
     */
    public static final void selectNextItem() {
        if (itemCount > 1) {
            do {
            } while (!itemVisible[cursor = (cursor + 1) % itemCount]);
            if (visibleRows > 0 && visibleRows < itemCount) {
                // Wrapping back to the first item resets the window to the top.
                if (cursor == 0) {
                    scrollTop = 0;
                } else if (cursor > scrollTop + visibleRows - 2) {
                    scrollTop = cursor - visibleRows + 2;
                    // Stops the window running past the list; with 6 items and 4 rows, scrollTop
                    // never exceeds 2.
                    if (scrollTop > itemCount - visibleRows) {
                        scrollTop = itemCount - visibleRows;
                    }
                }
            }
        }
    }

    /**
     * Paints a highlight behind the cursor row, then the labels from scrollTop onward, then up or
     * down arrows when rows are hidden above or below. The font's palette is restored at the end.
     */
    public static final void drawMenu(Graphics graphics, Sprite font, int centerX, int startY, int rowSpacing) {
        final byte cursorSize = 5;
        int rows = itemCount;
        int y = startY;
        int markerHeight = 0;
        int spare = 0;
        if (visibleRows > 0 && visibleRows < itemCount) {
            rows = visibleRows;
        }
        int previousFont = font.getPalette();
        if (cursor >= 0) {
            // The highlight height is the measured text height of the cursor's label plus 2.
            font.measure(itemLabels[cursor]);
            markerHeight = Sprite.textHeight;
            markerHeight += 2;
        }
        // With startY 40, rowSpacing 15, cursor 5 and scrollTop 3, the highlight starts at
        // 40+2*15-3=67, 3 pixels above the row's text.
        int cursorTop = (startY + (cursor - scrollTop) * rowSpacing - 3);
        graphics.setColor(menuBgColor);
        graphics.fillRect(0, cursorTop, 128, markerHeight);
        for (int index = scrollTop; index < scrollTop + rows; index++) {
            font.setPalette(menuFont);
            // Rows marked not visible are still drawn, but with frame 4 of sprites[9] placed 10
            // pixels left of the centred label's left edge.
            if (!itemVisible[index]) {
                font.measure(itemLabels[index]);
                sprites[9].drawFrame(graphics, 4, centerX - Sprite.textWidth / 2 - 10, y + 6, 0, 0, 0);
            }
            font.drawString(graphics, itemLabels[index], centerX, y, 17, 0, null);
            y += rowSpacing;
        }

        // Scroll arrows above and below the visible rows
        if (scrollTop > 0) {
            // A white shape drawn by drawThickLine goes under a blue outlined triangle, 10 pixels
            // wide, whose tip sits 10 pixels above startY; the zero-length lines plot its three
            // corner points.
            graphics.setColor(0xffffff);
            drawThickLine(graphics, centerX - cursorSize, startY - cursorSize, centerX + cursorSize, startY - cursorSize, centerX, startY - cursorSize - cursorSize);
            graphics.setColor(0x0009ff);
            graphics.drawLine(centerX - cursorSize, startY - cursorSize, centerX + cursorSize, startY - cursorSize);
            graphics.drawLine(centerX + cursorSize, startY - cursorSize, centerX, startY - cursorSize - cursorSize);
            graphics.drawLine(centerX - cursorSize, startY - cursorSize, centerX, startY - cursorSize - cursorSize);
            graphics.drawLine(centerX - cursorSize, startY - cursorSize, centerX - cursorSize, startY - cursorSize);
            graphics.drawLine(centerX + cursorSize, startY - cursorSize, centerX + cursorSize, startY - cursorSize);
            graphics.drawLine(centerX, startY - cursorSize - cursorSize, centerX, startY - cursorSize - cursorSize);
        }

        // The down arrow's base is 2 pixels above the row below the last drawn one, and its tip
        // points 5 pixels lower; with startY 40, 4 rows and spacing 15 the base is at 98 and the
        // tip at 103.
        if ((scrollTop + rows) < itemCount && scrollTop != -1) {
            graphics.setColor(0xffffff);
            drawThickLine(graphics, centerX - cursorSize, startY + rows * rowSpacing - 2, centerX + cursorSize, startY + rows * rowSpacing - 2, centerX, startY + cursorSize + rows * rowSpacing - 2);
            graphics.setColor(0x0009ff);
            graphics.drawLine(centerX - cursorSize, startY + rows * rowSpacing - 2, centerX + cursorSize, startY + rows * rowSpacing - 2);
            graphics.drawLine(centerX + cursorSize, startY + rows * rowSpacing - 2, centerX, startY + cursorSize + rows * rowSpacing - 2);
            graphics.drawLine(centerX - cursorSize, startY + rows * rowSpacing - 2, centerX, startY + cursorSize + rows * rowSpacing - 2);
            graphics.drawLine(centerX - cursorSize, startY + rows * rowSpacing - 2, centerX - cursorSize, startY + rows * rowSpacing - 2);
            graphics.drawLine(centerX + cursorSize, startY + rows * rowSpacing - 2, centerX + cursorSize, startY + rows * rowSpacing - 2);
            graphics.drawLine(centerX, startY + cursorSize + rows * rowSpacing - 2, centerX, startY + cursorSize + rows * rowSpacing - 2);
        }
        font.setPalette(previousFont);
    }

    /**
     * Fills a 19-pixel bar in the given colour, adds a 2-pixel white rule at rows 19–20, and draws
     * the title at the centre point (64, 9) with sprites[5].
     */
    public static final void drawTitleBar(Graphics graphics, String title, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 19);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 19, 128, 2);
        sprites[5].drawString(graphics, title, 64, 9, 3, 0, null);
    }

    /**
     * Returns tier 1, 2 or 3 for the highest threshold reached, or 0 for none. In mode 1, time is
     * in milliseconds and is cut to whole seconds, so 47999 gives 47 and tier 2; other modes
     * compare the raw value against 15, 10 and 5.
     */
    public static final int getTimeMedal(int time, int mode) {
        int timeInSecs;
        if (mode == 1) {
            if ((timeInSecs = time / 1000) >= 60) {
                return 1;
            }
            if (timeInSecs >= 45) {
                return 2;
            }
            if (timeInSecs >= 30) {
                return 3;
            }
        } else {
            if (time >= 15) {
                return 1;
            }
            if (time >= 10) {
                return 2;
            }
            if (time >= 5) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Returns the 1-based position of the highest set bit, or 0 when none is set; bits 2 and 4 set
     * gives 5, because later bits overwrite earlier ones.
     */
    public static final int getHighestBit() {
        int highest = 0;
        for (int bit = 0; bit < 8; bit++) {
            if ((achievementBits & (1 << bit)) != 0) {
                highest = bit + 1;
            }
        }
        return highest;
    }

    /**
     * Reports true when any bit of flag was missing, even if some were already set: with bits at
     * 8, flag 24 sets them to 24 and returns true.
     */
    public static final boolean setAchievementFlag(int flag) {
        if ((achievementBits & flag) != flag) {
            achievementBits |= flag;
            return true;
        }
        return false;
    }

    /**
     * Counts top, middle and low tiers over 4 bestScores entries (thresholds 15/10/5) and 5
     * bestScoreTable times in milliseconds (60/45/30 seconds), 9 entries in all. Bit 8 means all
     * nine reached at least the low tier, 16 at least the middle, and 128 all top; 32 or 64
     * reflect how many are top. All nine top gives 8|16|128|32 = 184.
     */
    public static final int getAchievementFlags() {
        int flags0 = 0, flags1 = 0, flags2 = 0;
        int achievements = 0;
        for (int index = 0; index < 4; index++) {
            if (bestScores[index] >= 15) {
                flags2++;
            } else if (bestScores[index] >= 10) {
                flags1++;
            } else if (bestScores[index] >= 5) {
                flags0++;
            }
        }
        for (int index = 0; index < buttonMask.length / 2; index++) {
            if (bestScoreTable[index] / 1000 >= 60) {
                flags2++;
            } else if (bestScoreTable[index] / 1000 >= 45) {
                flags1++;
            } else if (bestScoreTable[index] / 1000 >= 30) {
                flags0++;
            }
        }
        if ((flags0 + flags1 + flags2) == 4 + buttonMask.length / 2) {
            achievements = 8;
        }
        if ((flags1 + flags2) == 4 + buttonMask.length / 2) {
            achievements |= 16;
        }
        if (flags2 == 4 + buttonMask.length / 2) {
            achievements |= 128;
        }
        if (flags2 >= 10) {
            achievements |= 64;
        } else if (flags2 >= 5) {
            achievements |= 32;
        }
        return achievements;
    }

    /**
     * Must run before a load pass so loadNextResource starts again at entry 0 and busy reads false
     * until that pass ends.
     */
    public static final void resetLoader(boolean soft) {
        busy = false;
        loaderIndex = 0;
    }

    // Loads at most one missing resource per call; marks loading done after the last entry.
    public static final void loadNextResource() {
        // Becomes 1 when an entry needed loading, which ends the loop, so entries already present
        // are skipped within the same call.
        int loaded = 0;
        while (true) {
            if ((loaderIndex < 0) || (loaderIndex >= 50) || (loaded != 0)) {
                break;
            }
            int index = loaderIndex;
            // The low byte of a keyFlags entry is the slot, and bits 16–19 pick the target:
            // 0x10000 for sprites, 0x20000 for textTable, 0x30000 for auxTables. So 0x20001 fills
            // textTable[1].
            int i = keyFlags[loaderIndex] & 0xff;
            int type0 = keyFlags[loaderIndex] & 0xf0000;
            short type = 0;
            switch (type0) {
                case 65536:
                    if (sprites[i] == null) {
                        loaded = 1;
                        sprites[i] = new Sprite(readEntry(index, false), type);
                        System.gc();
                    }
                    break;

                case 131072:
                    if (textTable[i] == null) {
                        loaded = 1;
                        textTable[i] = readEntry(index, false);
                    }
                    break;

                // This type is gated by isSoundMissing rather than a null check of auxTables.
                case 196608:
                    if (isSoundMissing(i)) {
                        loaded = 1;
                        auxTables[i] = readEntry(index, false);
                    }
                    break;
            }
            // Advances even after a load, so the next call resumes at the following entry rather
            // than rechecking this one.
            loaderIndex++;
        }
        // Once all 50 entries are passed, sounds are loaded, any open resource stream is closed
        // and busy is set.
        if (loaderIndex >= 50) {
            loadSounds();
            if (resourceStream != null) {
                closeStream();
            }
            busy = true;
        }
    }

    /**
     * Runs for 2*enemyHp frames and then draws nothing; enemyHp must be nonzero. Six 24-pixel
     * columns alternate: even ones get stateFrames*145/enemyHp and odd ones get 128 minus it, so
     * the two sets move in opposite directions. With enemyHp 10 and stateFrames 5, the values are
     * 72 and 56.
     */
    public static final void drawTransition(Graphics graphics) {
        if (stateFrames >= enemyHp << 1) {
            return;
        }
        // Resets the clip to the full 128x128 screen so no earlier clip cuts off the columns.
        graphics.setClip(0, 0, 128, 128);
        for (int x = 0; x < 128; x += 24) {
            if ((x) / 24 % 2 == 0) {
                drawHeader(graphics, (stateFrames) * 145 / enemyHp, x, true);
            } else {
                drawHeader(graphics, 128 - ((stateFrames) * 145 / enemyHp), x, false);
            }
        }
    }
}
