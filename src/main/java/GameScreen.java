import com.samsung.util.AudioClip;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int[] counters = {0, 0, 0, 0};
    public static Random random = new Random();
    public static byte[] buffer;
    public static InputStream resourceStream;
    public static int resourceOffset;
    public static int resourceSize;
    /**
     * hitSet1 and hitSet2 split 0 to 52 between them with no overlap; hitSet3 holds 53 to 59.
     */
    public static int[] hitSet1 = {1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 37, 39, 40, 41, 42, 43, 49, 51, 52};
    public static int[] hitSet2 = {0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50};
    public static int[] hitSet3 = {53, 54, 55, 56, 57, 58, 59};
    public static final int[] bgFills = {252842001, 0, 0, 263, 336925443, 0, 0, 262, 1446659, 13, 0, 264, 1644567, 0, 0, 265,
            252842001, 0, 0, 266, 6679, 0, 0, 267, 236654609, 0, 0, 268, 859148, 0, 0, 269, 1644567, 0, 0, 270, 1905411,
            1641758, 0, 271, 2036483, 0, 0, 272, 988960, 0, 800, 273};
    public static int gameState;
    public static int nextState;
    public static int previousState;
    public static int stateTimer;
    public static int frameCounter;
    public static int keyCode;
    public static int keyPressed;
    public static int keyHeld;
    public static int keyReleased;
    public static int score;
    public static int lives;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static boolean needsRepaint;
    public static Sprite font;
    public static Sprite smallFont;
    public static int level;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public static boolean demoMode = false;
    public static int combo = 0;
    public static byte selectedSlot;
    public static int hp;
    public static int coins;
    public static int timeLeft;
    public static long startTime;
    public static int playerX;
    public static int playerY;
    public static int playerDirection;
    public static boolean playerMoving;
    public static boolean playerHit;
    public static int cameraX;
    public static int cameraY;
    public static int shakeTimer;
    public static int loadingBarStep;
    public static int loadingBarSteps = 4;
    public static boolean loadingBarOpening;
    public static boolean loadingBarTall;
    public static String messageText;
    /**
     * Read in pairs, so computeMedals counts timedLevels.length / 2 = 5 timed levels.
     */
    public static byte[] timedLevels = {5, 0, 7, 0, 6, 0, 12, 2, 14, 2};
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static String leftSoftKeyText;
    public static String rightSoftKeyText;
    public static Command leftCommand;
    public static Command rightCommand;
    public static int[] menuItemIds;
    public static boolean[] menuItemPlain;
    public static boolean[] menuItemSelectable;
    public static String[] menuItemTexts;
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuVisibleRows;
    public static int menuScrollTop;
    public static int menuSelectableEnd;
    public static int menuTextOffset;
    public static int menuTextStep;
    public static int menuPlainFont;
    public static int menuOptionFont;
    public static int menuHighlightColor;
    public static boolean resourcesLoaded;
    public static int loadIndex;
    public static long lastFrameTime;
    public static boolean interrupted = false;
    public static byte menuPage;
    public static int textScroll;
    public static int textPage;
    public static int textPageCount;
    public static int dialogType;
    public static int dialogTimer;
    public static int dialogResult;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static boolean firstRun = true;
    static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Index 0 moves up and 1 moves down on screen, since y grows downward; 2 moves left and 3
     * moves right.
     */
    public static int[] directionDx = {0, 0, -1, 1};
    public static int[] directionDy = {-1, 1, 0, 0};
    public static int mapWidth;
    public static int mapHeight;
    public static int mapTileCount;
    public static byte tileLayer;
    public static byte tileFlags;
    public static byte tileType;
    public static int itemCount;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static byte facing;
    public static boolean musicEnabled = true;
    public static boolean effectsEnabled = true;
    public static int currentSound;
    public static boolean soundPlaying;
    public static int enemyTotal;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int enemyIndex;
    public static int bossHealth;
    public static int transitionTick;
    public static int transitionLength;
    public static AudioClip[] audioClips = new AudioClip[7];
    public static boolean audioLoaded;
    public static int currentClip = -1;
    public static int queuedClip = -1;
    public static long clipStartTime;
    public static long clipLength;
    public static int[] clipDurations = {31000, 33000};
    public static String versionText;
    public static Image splashImage;
    public static int splashX;
    public static int splashY;
    public static int bonusX;
    public static int bonusY;
    public static int bonusTimer;
    public static int bonusValue;
    public static int scoreTextTimer;
    public static int scoreTextX;
    public static int scoreTextY;
    public static int scoreTextValue;
    public static byte menuStyle = 0;
    public static byte unlockedFlags;
    public static byte language;
    public static byte difficulty;
    public static byte currentLevel;
    public static byte levelStage;
    public static byte[] recordBuffer;
    public static byte[] levelFlags;
    public static byte[] levelProgress;
    public static byte[] levelScores;
    public static int[] levelTimes;
    public static byte[][] mapLayers;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectType;
    public static int[] objectState;
    public static int objectCount;
    public static int activeObject;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int tileStartX;
    static int tileStartY;
    static int tileEndX;
    static int tileEndY;
    static int drawOffsetX;
    static int drawOffsetY;
    static int bufferX;
    static int bufferY;
    static int bufferTileX;
    static int bufferTileY;
    static int scrollDx;
    static int scrollDy;
    static int lastScrollX;
    static int lastScrollY;
    static int redrawColumns;
    static int redrawRows;
    static int redrawCount = 0;
    static int clipX;
    static int clipY;
    public static int hudScore;
    public static int hudTime;
    public static int hudLives;
    public static boolean[] objectVisible;
    static int[] boxX = new int[4];
    static int[] boxY = new int[4];
    static int[] rankOffsetsX = {0, 4, 9, 17, 24, 34};
    static int[] rankOffsetsY = {0, 5, 11, 16, 24, 31};
    static int rankIndex;
    public static Sprite[] sprites;
    public static byte[][] dataBlocks;
    public static byte[][] imageData;
    public static int[] resourceTable;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static boolean bufferValid;
    public static Graphics fullGraphics;
    public static int frameRate;
    public static long frameStart;
    public static long frameEnd;
    public static long pauseTime;
    public static long totalTime;
    public static boolean suspended = false;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static boolean pointerPressed;
    public static boolean pointerDragged;
    public static int[] scoreDigits;
    public static int highScore;
    public static int totalScore;
    public static int bestCombo;
    public static int medalCount;
    public static int medalFlags;
    public static boolean newHighScore;
    public static boolean newMedal;
    public static boolean medalsShown;
    public static int[] highScores;
    public static long[] highScoreTimes;
    public static boolean saveNeeded;

    public static final String getScreenName(int screenId) {
		String screenName = "";
		switch (screenId) {
			case 0:
				screenName = "STRINGS";
				break;
			case 1:
				screenName = "COMMON";
				break;
			case 2:
				screenName = "MAIN_MENU";
				break;
			case 3:
				screenName = "REUSE";
				break;
			case 4:
				screenName = "HOTEL";
				break;
			case 5:
				screenName = "BOSS1";
				break;
			case 6:
				screenName = "CLUB";
				break;
			case 7:
				screenName = "BOSS2";
				break;
			case 8:
				screenName = "IGP";
				break;
			case 9:
				screenName = "SOUND";
				break;
		}

		// An unknown id gives an empty string.
		return screenName;
	}


    public static final void drawBand(Graphics g, int y, int height) {
		g.setColor(0xF9B812);
		g.fillRect(0, y, 128, height);
		g.setColor(0xFFFFFF);
		// The white 2-pixel rules lie just outside the band, above y and below y + height, across
		// the 128-pixel width.
		g.fillRect(0, y - 2, 128, 2);
		g.fillRect(0, y + height, 128, 2);
	}

    /** Returns the icon frame for a menu group, item index and pressed state */
    public static final int getMenuIcon(int inc, int index, boolean pressed) {
		int n = -1;
		switch (inc) {
			case 0:
				if (index == 1) {
					if (pressed)
						n = 125;
					else
						n = 2;
				} else if (index == 2) {
					if (pressed)
						n = 128;
					else
						n = 1;
				} else {
					if (pressed)
						n = 130;
					else
						n = 1;
				}
				break;
			case 1:
				if (index == 1) {
					if (pressed)
						n = 132;
					else
						n = 1;
				} else if (index == 2) {
					if (pressed)
						n = 134;
					else
						n = 1;
				} else {
					if (pressed)
						n = 136;
					else
						n = 1;
				}
				break;
			case 2:
				if (index == 1) {
					if (pressed)
						n = 138;
					else
						n = 2;
				} else if (index == 2) {
					if (pressed)
						n = 141;
					else
						n = 1;
				} else {
					if (pressed)
						n = 143;
					else
						n = 1;
				}
				break;
			case 3:
				if (index == 1) {
					if (pressed)
						n = 145;
					else
						n = 2;
				} else if (index == 2) {
					if (pressed)
						n = 148;
					else
						n = 1;
				} else {
					if (pressed)
						n = 150;
					else
						n = 1;
				}
				break;
		}

		// Returns -1 for a group outside 0 to 3. Any index other than 1 or 2 takes the last
		// branch.
		return n;
	}

	/** Draws the loading bar and steps its open/close animation */
    public static final void drawProgressBar(Graphics a12) {
		int t1, t2;
		if (!loadingBarTall) {
			t1 = 0x3C;
			t2 = 0x24;
		} else {
			t1 = 0x2B;
			t2 = 0x46;
		}
        a12.setColor(0x338DE9);
		// With 4 steps, step 2 and the short layout, y is 60 + (36 - 18) / 2 = 69 and the height
		// is 18. loadingBarSteps must not be 0.
		a12.fillRect(-1, t1 + (0x24 - (loadingBarStep * 0x24 / loadingBarSteps)) / 2, 0x82, loadingBarStep * t2 / loadingBarSteps);
		a12.setColor(0xFFFFFF);
		// The white stripe uses the same formula, but its height is capped at 12.
		a12.fillRect(-1, t1 + (0x24 - (loadingBarStep * 0x24 / loadingBarSteps < 0xC ? loadingBarStep * 0x24 / loadingBarSteps : 0xC)) / 2, 0x82, loadingBarStep * t2 / loadingBarSteps < 0xC ? loadingBarStep * t2 / loadingBarSteps : 0xC);
        // The step changes after drawing, so each frame shows the state from before this call's
        // step.
        if (loadingBarOpening && loadingBarStep < loadingBarSteps) {
			loadingBarStep++;
		}
		if (!loadingBarOpening && loadingBarStep > 0) {
			loadingBarStep--;
		}
	}


	/** Sets bottom button text soft keys */
    public static final void setSoftKeys(int left, int right) {
		// Unchanged keys return early, so the Commands are not rebuilt on every call.
		if (leftSoftKey == left && rightSoftKey == right) {
			return;
		}
		leftSoftKey = left;
		rightSoftKey = right;
		String leftText = " ", rightText = " ";
		for (int k = 0; k < 2; k++) {
			int task = (k == 0) ? left : right;
			String text = leftText;
			switch (task) {
			case -1:
				text = " ";
				break;
			case 0:
				// Soft key strings come from the data block indexed by language.
				text = readString(dataBlocks[0 + language], 3);
				break;
			case 1:
				text = readString(dataBlocks[0 + language], 2);
				break;
			case 2:
				text = readString(dataBlocks[0 + language], 4);
				break;
			case 3:
				text = readString(dataBlocks[0 + language], 5);
				break;
			case 4:
				text = readString(dataBlocks[0 + language], 6);
				break;
			default:
				break;
			}
			if (k == 0) {
				leftText = text;
			} else {
				rightText = text;
			}
		}
		// set softkeys
		((Displayable)GloftOKTO.display).setCommandListener(null);
        // The listener stays detached from here until the old commands have been swapped for the
        // new ones and it is attached again.
        Command newLeft = new Command(leftText, Command.SCREEN, 1);
        Command newRight = new Command(rightText, Command.SCREEN, 1);
		((Displayable)GloftOKTO.display).removeCommand(leftCommand);
		((Displayable)GloftOKTO.display).removeCommand(rightCommand);
		((Displayable)GloftOKTO.display).addCommand(newLeft);
		((Displayable)GloftOKTO.display).addCommand(newRight);
        leftCommand = newLeft;
        rightCommand = newRight;
		((Displayable)GloftOKTO.display).setCommandListener(GloftOKTO.display);
	}

	/**
	 * @param degree
	 * @return sin(degree) as a signed 16-bit value read from the sine table
	 */
    public static final int getSinValue(int degree) {
		// Java's % keeps the sign of the dividend, so -30 % 360 is -30 and needs the +360 to
		// become 330.
		if ((degree = degree % 360) < 0) {
			degree += 360;
		}
		// The table holds only 0 to 90 degrees, as two big-endian bytes per entry (182 bytes). The
		// other quadrants mirror or negate it: 200 reads entry 20 negated, and 300 reads entry 60
		// unchanged.
		if (degree <= 90) {
			// 0-90
            return (short) ((dataBlocks[1][degree << 1] & 0xFF) << 8 | (dataBlocks[1][(degree << 1) + 1] & 0xFF));
		} else if (degree <= 0xB4) {
			// 91-180
            return -(short) ((dataBlocks[1][((0xB4 - degree) << 1)] & 0xFF) << 8 | (dataBlocks[1][((0xB4 - degree) << 1) + 1] & 0xFF));
		} else if (degree <= 0x10E) {
			// 181-270
            return -(short) ((dataBlocks[1][(degree - 0xB4) << 1] & 0xFF) << 8 | (dataBlocks[1][((degree - 0xB4) << 1) + 1] & 0xFF));
		} else {
			// 271-359
            return (short) ((dataBlocks[1][((0x168 - degree) << 1)] & 0xFF) << 8 | (dataBlocks[1][((0x168 - degree) << 1) + 1] & 0xFF));
		}

	}


    /** Initializes a new menu */
    public static final void initMenu(int a17, int a18, int a19) {
		releaseMenu();
        // Capacity is fixed at 30 items; adding a 31st throws ArrayIndexOutOfBoundsException.
        menuItemIds = new int[30];
        menuItemPlain = new boolean[30];
        menuItemSelectable = new boolean[30];
        menuItemTexts = new String[30];
        menuSelection = 0;
        menuItemCount = 0;
        // -1 means every item is shown and nothing scrolls. drawMenu and the select methods only
        // scroll when this value is between 1 and the item count.
        menuVisibleRows = -1;
        menuScrollTop = 0;
        menuHighlightColor = a19;
        menuPlainFont = a17;
        menuOptionFont = a18;
    }

    /** Frees the memory of the menu array objects */
    public static final void releaseMenu() {
        menuItemCount = 0;
        menuItemIds = null;
        menuItemPlain = null;
        menuItemSelectable = null;
        menuItemIds = null;
		System.gc();
	}

    /** Adds a new menu item */
    public static final void addMenuItem(String name, int type, boolean isPlain, boolean isSelectable) {
        // initMenu must run first, since releaseMenu leaves these arrays null.
        menuItemTexts[menuItemCount] = name;
        menuItemIds[menuItemCount] = type;
        menuItemPlain[menuItemCount] = isPlain;
        menuItemSelectable[menuItemCount] = isSelectable;
        menuItemCount++;
        if (isSelectable) {
            // Unselectable items added later do not move this value.
            menuSelectableEnd = menuItemCount;// one past the last selectable item
		}
	}

	/** Changes selected menu item to the upper one */
    public static final void selectPrevItem() {
        if (menuItemCount > 1) {
            do {
                // Adding menuItemCount before % keeps the index non-negative when moving up from
                // 0. Both select loops run forever unless at least one item is selectable.
                menuSelection = (menuSelection + menuItemCount - 1) % menuItemCount;
            } while (!menuItemSelectable[menuSelection]);
			// update scrollable menu offset
            if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
                // Wrapping to the last selectable item scrolls so that it sits on the bottom row.
                // Otherwise one row is kept visible above the selection.
                if (menuSelection == menuSelectableEnd - 1) {
                    menuScrollTop = menuSelectableEnd - menuVisibleRows;
                } else if (menuSelection < menuScrollTop + 1) {
                    menuScrollTop = menuSelection - 1;
				}
                if (menuScrollTop < 0) {
                    menuScrollTop = 0;
				}

			}
            if (!menuItemPlain[menuSelection]) {
                menuTextOffset = 0;
                menuTextStep = 1;
			}
		}
	}


	/** Changes selected menu item to the next one */
    public static final void selectNextItem() {
        if (menuItemCount > 1) {
            do {
                menuSelection = (menuSelection + 1) % menuItemCount;
            } while (!menuItemSelectable[menuSelection]);
			// update scrollable menu offset
            if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
                if (menuSelection == 0) {
                    menuScrollTop = 0;
                } else if (menuSelection > menuScrollTop + menuVisibleRows - 2) {
                    menuScrollTop = menuSelection - menuVisibleRows + 2;
                    if (menuScrollTop > menuItemCount - menuVisibleRows) {
                        menuScrollTop = menuItemCount - menuVisibleRows;
					}
				}
			}
            if (!menuItemPlain[menuSelection]) {
                menuTextOffset = 0;
                menuTextStep = 1;
			}
		}
	}

	/**
	 * draws menu UI
	 *
	 * @param g
	 * @param font
	 * @param centerX
	 * @param topY
	 * @param rowHeight
	 */
    public static final void drawMenu(Graphics g, Sprite font, int centerX, int topY, int rowHeight) {
        int rows = menuItemCount;// number of items on menu
        int rowY = topY;
        int boxHeight = 0, arrowOffset = 0;
        if (menuVisibleRows > 0 && menuVisibleRows < menuItemCount) {
            rows = menuVisibleRows;
		}
        int color = font.getFontIndex();
        if (menuSelection >= 0) {
            font.setText(menuItemTexts[menuSelection]);
            boxHeight = Sprite.textHeight;
            boxHeight += 2;
            // The arrows sit a quarter of the free width beyond the text edges. A 40-pixel text
            // gives 20 + (128 - 40 + 3) / 4 = 42.
            arrowOffset = Sprite.textWidth / 2 + (128 - Sprite.textWidth + 3) / 4;
            if (!menuItemPlain[menuSelection] && menuStyle == 0) {
                arrowOffset = 18;
			}
		}
        // The box is placed relative to menuScrollTop, so it follows the selection while the menu
        // scrolls. With menuSelection negative, boxHeight stays 0 and no box shows.
        int boxY = topY + (menuSelection - menuScrollTop) * rowHeight - 3;
		// draw selection box
        g.setColor(menuHighlightColor);
        g.fillRect(0, boxY, 128, boxHeight);
		// draw two arrows on the sides of selection box
        int arrowY = boxY + (boxHeight >> 1);
		if (sprites[9] != null) {
            sprites[9].drawFrameFlipped(g, 0, centerX - arrowOffset, arrowY, 0, 0, 0);// left
            sprites[9].drawFrameFlipped(g, 0, centerX + arrowOffset, arrowY, 0, 0, 0);// right
		}

        for (int i = menuScrollTop; i < menuScrollTop + rows; i++) {// only visible rows of the menu
            if (!menuItemPlain[i]) {
                font.setFontIndex(menuOptionFont);
                if (menuStyle == 0) {
                    font.setText(menuItemTexts[i]);
                    sprites[9].drawFrame(g, 0, centerX + (i == menuSelection ? 40 : Sprite.textWidth / 2) + 3, rowY + 5, 0, 0, 0);
                    sprites[9].setFrame(0);
				}
			} else {
                font.setFontIndex(menuPlainFont);
			}
            if (!menuItemSelectable[i]) {// if unselectable
                font.setText(menuItemTexts[i]);

                sprites[9].drawFrameFlipped(g, 5, centerX - Sprite.textWidth / 2 - 10, rowY + 6, 0, 0, 0);

			}
            if (!menuItemPlain[i] && i == menuSelection) {
                font.setText(menuItemTexts[i]);
                int textWidth = Sprite.textWidth;
                if (textWidth > 80) {
                    // too wide: scroll the text back and forth inside a clipped area
                    g.setClip(24, 0, 80, 140);
                    font.drawText(g, menuItemTexts[i], centerX + menuTextOffset, rowY, 0x11, 0, null);
                    // Restores the clip to the full 128 by 140 canvas for the remaining rows.
                    g.setClip(0, 0, 128, 140);
                    menuTextOffset += menuTextStep;
                    // The text bounces inside the 80-pixel clip from x 24 to 104. A 100-pixel text
                    // turns back once its offset passes 10 or -10.
                    if (menuTextOffset > (textWidth - 80) >> 1 || menuTextOffset < -((textWidth - 80) >> 1)) {
                        menuTextStep = -menuTextStep;
					}
				} else {
                    font.drawText(g, menuItemTexts[i], centerX, rowY, 0x11, 0, null);
				}
			} else {
                font.drawText(g, menuItemTexts[i], centerX, rowY, 0x11, 0, null);
			}

            rowY += rowHeight;// next row
		}

        if (menuScrollTop > 0) {// draw arrow up
            g.setColor(0xFFFFFF);
            g.fillTriangle(centerX - 5, topY - 5, centerX + 5, topY - 5, centerX, topY - 5 - 5);
            g.setColor(0x9FF);
            g.drawLine(centerX - 5, topY - 5, centerX + 5, topY - 5);
            g.drawLine(centerX + 5, topY - 5, centerX, topY - 5 - 5);
            g.drawLine(centerX - 5, topY - 5, centerX, topY - 5 - 5);
            g.drawLine(centerX - 5, topY - 5, centerX - 5, topY - 5);
            g.drawLine(centerX + 5, topY - 5, centerX + 5, topY - 5);
            g.drawLine(centerX, topY - 5 - 5, centerX, topY - 5 - 5);
		}
        // Drawn only while items remain below the last visible row.
        if (menuScrollTop + rows < menuItemCount && menuScrollTop != -1) {// draw arrow down
            g.setColor(0xFFFFFF);
            g.fillTriangle(centerX - 5, topY + rows * rowHeight - 2, centerX + 5,
                    topY + rows * rowHeight - 2, centerX, topY + 5 + rows * rowHeight - 2);
            g.setColor(0x9FF);
            g.drawLine(centerX - 5, topY + rows * rowHeight - 2, centerX + 5, topY + rows * rowHeight - 2);
            g.drawLine(centerX + 5, topY + rows * rowHeight - 2, centerX, topY + 5 + rows * rowHeight - 2);
            g.drawLine(centerX - 5, topY + rows * rowHeight - 2, centerX, topY + 5 + rows * rowHeight - 2);
            g.drawLine(centerX - 5, topY + rows * rowHeight - 2, centerX - 5, topY + rows * rowHeight - 2);
            g.drawLine(centerX + 5, topY + rows * rowHeight - 2, centerX + 5, topY + rows * rowHeight - 2);
            g.drawLine(centerX, topY + 5 + rows * rowHeight - 2, centerX, topY + 5 + rows * rowHeight - 2);
		}
        // Restores the caller's font index, since the rows switch between the plain and option
        // fonts.
        font.setFontIndex(color);
	}

	/**
	 * draws the title bar used on main screens
	 *
	 * @param g
	 * @param title
	 * @param a
	 */
    public static final void drawTitleBar(Graphics g, String title, int a) {

        g.setColor(a);
        g.fillRect(0, 0, 128, 0x17);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0x17, 128, 2);

        sprites[0].drawText(g, title, 64, 0x0B, 3, 0, null);
	}

	/**
	 * Get rank of a level record: 1 is best, 0 is none
	 *
	 * @param a score, or time in milliseconds
	 * @param b 1 for a timed level
	 * @return
	 */
	public static final int getTimeRank(int a, int b) {

		if (b == 1) {
			// Integer division truncates, so 59999 ms counts as 59 s and ranks 2, while 60000 ms
			// ranks 1.
			int time = a / 1000;
			
			if (time >= 60)
				return 1;
			else
				if (time >= 45)
					return 2;
				else
					if(time >= 30)
						return 3;
		} else {
			if (a >= 15) {
				return 1;
			} else if (a >= 10) {
				return 2;
			} else if (a >= 5) {
				return 3;
			}
		}
		return 0;
	}

	/**
	 * Returns one more than the highest set bit of the low 8 bits, or 0 when none is set. Flags
	 * 0b00000101 give 3.
	 */
	public static final int getUnlockedLevel() {
		int num = 0;
		for (int i = 0; i < 8; i++) {
			if ((unlockedFlags & (1 << i)) != 0) {
				num = i + 1;
			}
		}
		return num;
	}

	/** Sets the flag bits; returns true if any of them was not set before */
	public static final boolean unlockFlag(int flag) {
		if ((unlockedFlags ^ flag) != unlockedFlags) {
			unlockedFlags |= flag;
			return true;
		}
		return false;
	}

	public static final int computeMedals() {
		int p = 0, g = 0, s = 0;
		// score levels
		for (int i = 0; i < 4; i++) {
            if (levelScores[i] >= 15) {
				s++;
            } else if (levelScores[i] >= 10) {
				g++;
            } else if (levelScores[i] >= 5) {
				p++;
			}
		}
		// timed levels
        for (int i = 0; i < timedLevels.length / 2; i++) {
            // Times are milliseconds truncated to whole seconds, with the same limits as
            // getTimeRank.
            if ((levelTimes[i] / 1000) >= 60) {
				s++;
            } else if ((levelTimes[i] / 1000) >= 45) {
				g++;
            } else if ((levelTimes[i] / 1000) >= 30) {
				p++;
			}
		}

		int m = 0;
        // Nine levels are counted: four score levels and timedLevels.length / 2 = 5 timed ones.
        // Each threshold here is therefore 8, all levels but one. levelScores needs 4 entries and
        // levelTimes needs 5.
        if ((p + g + s) >= (4 + timedLevels.length / 2) - 1) {
			m = 0x08;
		}

        if ((g + s) >= (4 + timedLevels.length / 2) - 1) {
			m |= 0x10;
		}

        if (s >= (4 + timedLevels.length / 2) - 1) {
			m |= 0x80;
		}

		// These two bits exclude each other: 7 or more top ranks give 0x40, and 4 to 6 give 0x20.
		if (s >= 7) {
			m |= 0x40;
        } else if (s >= 4) {
			m |= 0x20;
		}

		return m;
	}

	/** Restarts resource loading from the first entry */
    public static final void resetLoader(boolean full) {
        // The argument does not change the reset; loading always restarts at entry 0.
        resourcesLoaded = false;
        loadIndex = 0;
    }

	/** Loads resources until one is loaded in this call, or all are done */
	public static final void loadResources() {
		boolean loaded = false;
        // Each call loads at most one missing resource and then returns, so loading can be spread
        // over several frames. Entries already present are skipped within the same call. An entry
        // packs the id in bits 0-7, a frame mask in bits 8-15 and the kind in bits 16-19. For
        // example 0x00010300 is the sprite with id 0, and only its frames 0 and 1 get offsets. A
        // negative loadIndex stops loading without ever finishing.
        while (loadIndex >= 0 && loadIndex < 60 && !loaded) {
            int i = loadIndex;
            int id = resourceTable[loadIndex] & 0xFF;
            int m = resourceTable[loadIndex] & 0x000F0000;
            int off = resourceTable[loadIndex] & 0xFF00;

            switch (m) {
                case 0x00010000: {
                    if (sprites[id] == null) {
                        loaded = true;
                        sprites[id] = new Sprite(readResourceEntry(i, false), 0);
                        // set offset of the selected frames, or of all when none are selected
                        for (int m2 = 0; m2 < sprites[id].frameCount; m2++) {
                            // Bit m2 + 8 selects frame m2, so the mask can only pick frames 0 to
                            // 7. A mask of 0 applies the offset to every frame.
                            if (off == 0 || (off & (1 << (m2 + 8))) != 0) {
                                sprites[id].setFrameOffset(m2, 0, -1, -1);
                            }
                        }

                        // Pixel data is dropped only after the frame offsets have been set from
                        // it.
                        sprites[id].pixelData = null;
                        System.gc();
                    }
                    break;
                }
                case 0x00020000: {
                    if (dataBlocks[id] == null) {
                        loaded = true;
                        dataBlocks[id] = readResourceEntry(i, false);
                    }
                    break;
                }
                case 0x00030000: {
                    if (needsImageLoad(id)) {
                        loaded = true;
                        imageData[id] = readResourceEntry(i, false);
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            // The index advances even after a load, so the next call resumes at the following
            // entry instead of retrying this one.
            loadIndex++;
        }
        // Finishing runs only once the index passes 60, the fixed table length. The stream is
        // closed here, not after each entry.
        if (loadIndex >= 60) {
			// end of loading resources
			clearSpriteCache();

            if (resourceStream != null) {
				closeResourceStream();
			}
            resourcesLoaded = true;
		}
	}

	public static final void drawSlideTransition(Graphics g) {
		/* strips slide in alternately from the left and from the right */
        if (transitionTick >= (transitionLength << 1))
			return;
        int q = 0;
        g.setClip(0, 0, 128, 140);
        // 140 / 22 gives seven strips, at y 0, 22, ..., 132. Even strips come from the left and
        // odd ones from the right. With length 10 and tick 5 the positions are 72 and 128 - 72 =
        // 56.
        for (; q < 140; q += 22) {
            if ((q / 22) % 2 == 0) {
                drawTime(g, transitionTick * 145 / transitionLength, q, true);
            } else {
                drawTime(g, 128 - transitionTick * 145 / transitionLength, q, false);
			}
		}
	}
}
