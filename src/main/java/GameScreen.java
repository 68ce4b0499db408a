import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int[] counters = {0, 0, 0, 0};
    public static Random random = new Random();
    public static byte[] resourceRecords;
    public static InputStream resourceStream;
    public static int resourceOffset;
    public static int resourceSize;
    /**
     * spriteSlots and dataSlots split 0 to 52 between them with no overlap; soundSlots holds 53 to 59.
     */
    public static int[] spriteSlots = {1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 37, 39, 40, 41, 42, 43, 49, 51, 52};
    public static int[] dataSlots = {0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50};
    public static int[] soundSlots = {53, 54, 55, 56, 57, 58, 59};
    public static final int[] stageResources = {252842001, 0, 0, 263, 336925443, 0, 0, 262, 1446659, 13, 0, 264, 1644567, 0, 0, 265,
            252842001, 0, 0, 266, 6679, 0, 0, 267, 236654609, 0, 0, 268, 859148, 0, 0, 269, 1644567, 0, 0, 270, 1905411,
            1641758, 0, 271, 2036483, 0, 0, 272, 988960, 0, 800, 273};
    public static int gameState;
    public static int nextState;
    public static int previousState;
    public static int stateTimer;
    public static int runFlags;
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
    public static byte level;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public static boolean demoMode = false;
    public static int combo = 0;
    public static byte selectedRegion;
    public static int messageTimer;
    public static int countdownTicks;
    public static int timeLeft;
    public static long lastUpdateTime;
    public static int playerX;
    public static int playerY;
    public static int playerDirection;
    public static boolean playerMoving;
    public static boolean playerHit;
    public static int captionX;
    public static int captionHalfWidth;
    public static int barWidth;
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
    public static Command leftCommand = new Command(" ", Command.SCREEN, 1);
    public static Command rightCommand = new Command(" ", Command.SCREEN, 1);
    public static int[] menuItems;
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
    public static boolean menuMusicPending = true;
    static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * Index 0 moves up and 1 moves down on screen, since y grows downward; 2 moves left and 3
     * moves right.
     */
    public static int[] dirDeltaX = {0, 0, -1, 1};
    public static int[] dirDeltaY = {-1, 1, 0, 0};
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
	public static int currentSound = -1;
    public static boolean soundPlaying;
    public static int enemyTotal;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int enemyIndex;
    public static int bossHealth;
    public static int slideProgress;
    public static int slideHalfLength;
    public static AudioClip[] audioClips = new AudioClip[7];
    public static boolean audioLoaded;
    public static int currentClip = -1;
    public static int queuedClip = -1;
    public static long clipStartTime;
    public static long clipLength;
    public static int[] clipDurations = {31000, 33000};
    public static String scrollText;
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
    public static byte hintShown = 0;
    public static byte unlockedFlags;
    public static byte langIndex;
    public static byte maxUnlockedStage;
    public static byte lastWorld;
    public static byte bonusFlag;
    public static byte[] worldStage;
    public static byte[] worldStatus;
    public static byte[] worldProgress;
    public static byte[] bestScores;
    public static int[] bestTimes;
    public static byte[][] levelCellStates;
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
    static int[] frameOffsetX = {0, 4, 9, 17, 24, 34};
    static int[] frameOffsetY = {0, 5, 11, 16, 24, 31};
    static int rankIndex;
    public static Sprite[] sprites;
    public static byte[][] dataBlocks;
    public static byte[][] soundData;
    public static int[] resourceTable;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static boolean bufferReady;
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

    public static final String getPackName(int packId) {
		String packName = "";
		switch (packId) {
			case 0:
				packName = "STRINGS";
				break;
			case 1:
				packName = "COMMON";
				break;
			case 2:
				packName = "MAIN_MENU";
				break;
			case 3:
				packName = "REUSE";
				break;
			case 4:
				packName = "HOTEL";
				break;
			case 5:
				packName = "BOSS1";
				break;
			case 6:
				packName = "CLUB";
				break;
			case 7:
				packName = "BOSS2";
				break;
			case 8:
				packName = "IGP";
				break;
			case 9:
				packName = "SOUND";
				break;
		}

		// An unknown id gives an empty string.
		return packName;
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

    /** Returns the first string index of a story text for a stage and text set, or with first false its string count */
    public static final int getStoryText(int stageIndex, int textSet, boolean first) {
		int n = -1;
		switch (stageIndex) {
			case 0:
				if (textSet == 1) {
					if (first)
						n = 125;
					else
						n = 2;
				} else if (textSet == 2) {
					if (first)
						n = 128;
					else
						n = 1;
				} else {
					if (first)
						n = 130;
					else
						n = 1;
				}
				break;
			case 1:
				if (textSet == 1) {
					if (first)
						n = 132;
					else
						n = 1;
				} else if (textSet == 2) {
					if (first)
						n = 134;
					else
						n = 1;
				} else {
					if (first)
						n = 136;
					else
						n = 1;
				}
				break;
			case 2:
				if (textSet == 1) {
					if (first)
						n = 138;
					else
						n = 2;
				} else if (textSet == 2) {
					if (first)
						n = 141;
					else
						n = 1;
				} else {
					if (first)
						n = 143;
					else
						n = 1;
				}
				break;
			case 3:
				if (textSet == 1) {
					if (first)
						n = 145;
					else
						n = 2;
				} else if (textSet == 2) {
					if (first)
						n = 148;
					else
						n = 1;
				} else {
					if (first)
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
    public static final void drawProgressBar(Graphics g) {
		int barTop, barHeight;
		if (!loadingBarTall) {
			barTop = 0x3C;
			barHeight = 0x24;
		} else {
			barTop = 0x2B;
			barHeight = 0x46;
		}
        g.setColor(0x338DE9);
		// With 4 steps, step 2 and the short layout, y is 60 + (36 - 18) / 2 = 69 and the height
		// is 18. loadingBarSteps must not be 0.
		g.fillRect(-1, barTop + (0x24 - (loadingBarStep * 0x24 / loadingBarSteps)) / 2, 0x82, loadingBarStep * barHeight / loadingBarSteps);
		g.setColor(0xFFFFFF);
		// The white stripe uses the same formula, but its height is capped at 12.
		g.fillRect(-1, barTop + (0x24 - (loadingBarStep * 0x24 / loadingBarSteps < 0xC ? loadingBarStep * 0x24 / loadingBarSteps : 0xC)) / 2, 0x82, loadingBarStep * barHeight / loadingBarSteps < 0xC ? loadingBarStep * barHeight / loadingBarSteps : 0xC);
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
				text = readString(dataBlocks[0 + langIndex], 3);
				break;
			case 1:
				text = readString(dataBlocks[0 + langIndex], 2);
				break;
			case 2:
				text = readString(dataBlocks[0 + langIndex], 4);
				break;
			case 3:
				text = readString(dataBlocks[0 + langIndex], 5);
				break;
			case 4:
				text = readString(dataBlocks[0 + langIndex], 6);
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
		GloftOKTO.game.setCommandListener(null);
        // The listener stays detached from here until the old commands have been swapped for the
        // new ones and it is attached again.
        Command newLeft = new Command(leftText, Command.SCREEN, 1);
        Command newRight = new Command(rightText, Command.SCREEN, 1);
		GloftOKTO.game.removeCommand(leftCommand);
		GloftOKTO.game.removeCommand(rightCommand);
		GloftOKTO.game.addCommand(newLeft);
		GloftOKTO.game.addCommand(newRight);
        leftCommand = newLeft;
        rightCommand = newRight;
		GloftOKTO.game.setCommandListener(GloftOKTO.game);
	}

	/**
	 * @param degree
	 * @return cos(degree) as a signed 16-bit value: block 1 holds cos 0 to 90 degrees, which falls, as
	 *         angleIndex expects, and the branches below mirror it as a cosine
	 */
    public static final int getCosValue(int degree) {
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
            return -(short) ((dataBlocks[1][(0xB4 - degree) << 1] & 0xFF) << 8 | (dataBlocks[1][((0xB4 - degree) << 1) + 1] & 0xFF));
		} else if (degree <= 0x10E) {
			// 181-270
            return -(short) ((dataBlocks[1][(degree - 0xB4) << 1] & 0xFF) << 8 | (dataBlocks[1][((degree - 0xB4) << 1) + 1] & 0xFF));
		} else {
			// 271-359
            return (short) ((dataBlocks[1][(0x168 - degree) << 1] & 0xFF) << 8 | (dataBlocks[1][((0x168 - degree) << 1) + 1] & 0xFF));
		}

	}


    /** Initializes a new menu */
    public static final void initMenu(int plainFont, int optionFont, int highlightColor) {
		releaseMenu();
        // Capacity is fixed at 30 items; adding a 31st throws ArrayIndexOutOfBoundsException.
        menuItems = new int[30];
        menuItemPlain = new boolean[30];
        menuItemSelectable = new boolean[30];
        menuItemTexts = new String[30];
        menuSelection = 0;
        menuItemCount = 0;
        // -1 means every item is shown and nothing scrolls. drawMenu and the select methods only
        // scroll when this value is between 1 and the item count.
        menuVisibleRows = -1;
        menuScrollTop = 0;
        menuHighlightColor = highlightColor;
        menuPlainFont = plainFont;
        menuOptionFont = optionFont;
    }

    /** Frees the memory of the menu array objects */
    public static final void releaseMenu() {
        menuItemCount = 0;
        menuItems = null;
        menuItemPlain = null;
        menuItemSelectable = null;
        menuItems = null;
		System.gc();
	}

    /** Adds a new menu item */
    public static final void addMenuItem(String name, int type, boolean isPlain, boolean isSelectable) {
        // initMenu must run first, since releaseMenu leaves these arrays null.
        menuItemTexts[menuItemCount] = name;
        menuItems[menuItemCount] = type;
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
        int savedPalette = font.getPalette();
        if (menuSelection >= 0) {
            font.setText(menuItemTexts[menuSelection]);
            boxHeight = Sprite.textHeight;
            boxHeight += 2;
            // The arrows sit a quarter of the free width beyond the text edges. A 40-pixel text
            // gives 20 + (128 - 40 + 3) / 4 = 42.
            arrowOffset = Sprite.textWidth / 2 + (128 - Sprite.textWidth + 3) / 4;
            if (!menuItemPlain[menuSelection] && hintShown == 0) {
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
            sprites[9].drawFrame(g, 0, centerX - arrowOffset, arrowY, 0, 0, 0);// left
            sprites[9].drawFrame(g, 0, centerX + arrowOffset, arrowY, 0, 0, 0);// right
		}

        for (int i = menuScrollTop; i < menuScrollTop + rows; i++) {// only visible rows of the menu
            if (!menuItemPlain[i]) {
                font.setPalette(menuOptionFont);
                if (hintShown == 0) {
                    font.setText(menuItemTexts[i]);
                    sprites[9].drawAnimation(g, 0, centerX + (i == menuSelection ? 40 : Sprite.textWidth / 2) + 3, rowY + 5, 0, 0, 0);
                    sprites[9].advanceFrame(0);
				}
			} else {
                font.setPalette(menuPlainFont);
			}
            if (!menuItemSelectable[i]) {// if unselectable
                font.setText(menuItemTexts[i]);

                sprites[9].drawFrame(g, 5, centerX - Sprite.textWidth / 2 - 10, rowY + 6, 0, 0, 0);

			}
            if (!menuItemPlain[i] && i == menuSelection) {
                font.setText(menuItemTexts[i]);
                int textWidth = Sprite.textWidth;
                if (textWidth > 80) {
                    // too wide: scroll the text back and forth inside a clipped area
                    g.setClip(24, 0, 80, 140);
                    font.drawString(g, menuItemTexts[i], centerX + menuTextOffset, rowY, Graphics.TOP | Graphics.HCENTER, 0, null);
                    // Restores the clip to the full 128 by 140 canvas for the remaining rows.
                    g.setClip(0, 0, 128, 140);
                    menuTextOffset += menuTextStep;
                    // The text bounces inside the 80-pixel clip from x 24 to 104. A 100-pixel text
                    // turns back once its offset passes 10 or -10.
                    if (menuTextOffset > (textWidth - 80) >> 1 || menuTextOffset < -((textWidth - 80) >> 1)) {
                        menuTextStep = -menuTextStep;
					}
				} else {
                    font.drawString(g, menuItemTexts[i], centerX, rowY, Graphics.TOP | Graphics.HCENTER, 0, null);
				}
			} else {
                font.drawString(g, menuItemTexts[i], centerX, rowY, Graphics.TOP | Graphics.HCENTER, 0, null);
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
        font.setPalette(savedPalette);
	}

	/**
	 * draws the title bar used on main screens
	 *
	 * @param g
	 * @param title
	 * @param color
	 */
    public static final void drawTitleBar(Graphics g, String title, int color) {

        g.setColor(color);
        g.fillRect(0, 0, 128, 0x17);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0x17, 128, 2);

        sprites[0].drawString(g, title, 64, 0x0B, Graphics.HCENTER | Graphics.VCENTER, 0, null);
	}

	/**
	 * Get rank of a level record: 1 is best, 0 is none
	 *
	 * @param value score, or time in milliseconds
	 * @param type 1 for a timed level
	 * @return
	 */
	public static final int getTimeRank(int value, int type) {

		if (type == 1) {
			// Integer division truncates, so 59999 ms counts as 59 s and ranks 2, while 60000 ms
			// ranks 1.
			int time = value / 1000;
			
			if (time >= 60)
				return 1;
			else
				if (time >= 45)
					return 2;
				else
					if(time >= 30)
						return 3;
		} else {
			if (value >= 15) {
				return 1;
			} else if (value >= 10) {
				return 2;
			} else if (value >= 5) {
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
		if ((unlockedFlags & flag) != flag) {
			unlockedFlags |= flag;
			return true;
		}
		return false;
	}

	public static final int computeMedals() {
		int rank3Count = 0, rank2Count = 0, rank1Count = 0;
		// score levels
		for (int i = 0; i < 4; i++) {
            if (bestScores[i] >= 15) {
				rank1Count++;
            } else if (bestScores[i] >= 10) {
				rank2Count++;
            } else if (bestScores[i] >= 5) {
				rank3Count++;
			}
		}
		// timed levels
        for (int i = 0; i < timedLevels.length / 2; i++) {
            // Times are milliseconds truncated to whole seconds, with the same limits as
            // getTimeRank.
            if ((bestTimes[i] / 1000) >= 60) {
				rank1Count++;
            } else if ((bestTimes[i] / 1000) >= 45) {
				rank2Count++;
            } else if ((bestTimes[i] / 1000) >= 30) {
				rank3Count++;
			}
		}

		int medalBits = 0;
        // Nine levels are counted: four score levels and timedLevels.length / 2 = 5 timed ones.
        // Each threshold here is therefore 8, all levels but one. bestScores needs 4 entries and
        // bestTimes needs 5.
        if ((rank3Count + rank2Count + rank1Count) >= (4 + timedLevels.length / 2) - 1) {
			medalBits = 0x08;
		}

        if ((rank2Count + rank1Count) >= (4 + timedLevels.length / 2) - 1) {
			medalBits |= 0x10;
		}

        if (rank1Count >= (4 + timedLevels.length / 2) - 1) {
			medalBits |= 0x80;
		}

		// These two bits exclude each other: 7 or more top ranks give 0x40, and 4 to 6 give 0x20.
		if (rank1Count >= 7) {
			medalBits |= 0x40;
        } else if (rank1Count >= 4) {
			medalBits |= 0x20;
		}

		return medalBits;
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
        // packs the id in bits 0-7, a palette mask in bits 8-15 and the kind in bits 16-19. For
        // example 0x00010300 is the sprite with id 0, and only its palettes 0 and 1 are prepared. A
        // negative loadIndex stops loading without ever finishing.
        while (loadIndex >= 0 && loadIndex < 60 && !loaded) {
            int id = resourceTable[loadIndex] & 0xFF;
            int kind = resourceTable[loadIndex] & 0x000F0000;
            int paletteMask = resourceTable[loadIndex] & 0xFF00;

            switch (kind) {
                case 0x00010000: {
                    if (sprites[id] == null) {
                        loaded = true;
                        sprites[id] = new Sprite(readResourceEntry(loadIndex, false), 0);
                        // prepare the selected palettes, or all of them when none are selected
                        for (int palette = 0; palette < sprites[id].paletteCount; palette++) {
                            // Bit palette + 8 selects that palette, so the mask can only pick palettes
                            // 0 to 7. A mask of 0 prepares every palette.
                            if (paletteMask == 0 || (paletteMask & (1 << (palette + 8))) != 0) {
                                sprites[id].preparePalette(palette, 0, -1, -1);
                            }
                        }

                        // Pixel data is dropped only after the palettes have been prepared from
                        // it.
                        sprites[id].pixelData = null;
                        System.gc();
                    }
                    break;
                }
                case 0x00020000: {
                    if (dataBlocks[id] == null) {
                        loaded = true;
                        dataBlocks[id] = readResourceEntry(loadIndex, false);
                    }
                    break;
                }
                case 0x00030000: {
                    if (isSoundEmpty(id)) {
                        loaded = true;
                        soundData[id] = readResourceEntry(loadIndex, false);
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
			loadSounds();

            if (resourceStream != null) {
				closeResourceStream();
			}
            resourcesLoaded = true;
		}
	}

	public static final void drawSlideTransition(Graphics g) {
		/* strips slide in alternately from the left and from the right */
        if (slideProgress >= (slideHalfLength << 1))
			return;
        int stripY = 0;
        g.setClip(0, 0, 128, 140);
        // 140 / 22 gives seven strips, at y 0, 22, ..., 132. Even strips come from the left and
        // odd ones from the right. With length 10 and tick 5 the positions are 72 and 128 - 72 =
        // 56.
        for (; stripY < 140; stripY += 22) {
            if ((stripY / 22) % 2 == 0) {
                drawArrowBar(g, slideProgress * 145 / slideHalfLength, stripY, true);
            } else {
                drawArrowBar(g, 128 - slideProgress * 145 / slideHalfLength, stripY, false);
			}
		}
	}
    public static boolean timerActive = true;
    public static boolean ready = false;
    public static long lastTickTime;
    public static long frameStartMs;

    public static int currentPack;
    public static int pausedState;
    public static int stateAfterSlide;
    public static boolean musicOn;
    public static int keyState;
    public static int gameMode;
	public static byte currentRegion;
	public static byte resultMessageIndex;
	public static int roundIndex;
	public static boolean roundFailed;
	public static int timerAtRoundEnd;
	public static int stateTimeLeft;
	public static int captionTime;
	public static int resultTime;
	public static int countdownLength;
	public static int heldKeyBits;
	public static int musicTimer;
	public static int counter2;
	public static int elapsedTime;
	public static int nextStageId;	
    public static int lastStageId;
    public static byte livesLeft;
    public static byte roundsWon;
     
    public static int state;
    public static int leadInTime;
    public static boolean rebuildPauseMenu;
    public static boolean levelListOpen;
    public static boolean quitToMenuAsked;
    public static boolean exitAsked;
    public static boolean roundLost;
    public static int pressedKeys;
    public static int downKeys;
    public static int keyBits;
    public static int currentWorld;
    public static boolean roundWon;
    public static int[] commandQueue;
    public static int commandHead;
    public static boolean wobbleReset = true;
    
    public static boolean forceRedraw;
    public static boolean pauseMenuOpened;
    public static boolean cheatActive = false;
    public static boolean initialized;
    public static int[] stagePairs;
    public static int[] wobbleOffsets;
    public static int wobbleScrollX;
    public static int wobbleScrollDir;
	
    static {
        // spriteSlots and dataSlots split the ids 0..52 between them with no overlap: 35 ids here
        // and 18 in dataSlots, 53 in all. Moving an id means taking it out of the other table.
        int[] ids = new int[35];
        ids[0] = 1;
        ids[1] = 2;
        ids[2] = 3;
        ids[3] = 4;
        ids[4] = 5;
        ids[5] = 6;
        ids[6] = 7;
        ids[7] = 8;
        ids[8] = 14;
        ids[9] = 15;
        ids[10] = 16;
        ids[11] = 17;
        ids[12] = 18;
        ids[13] = 19;
        ids[14] = 20;
        ids[15] = 21;
        ids[16] = 22;
        ids[17] = 23;
        ids[18] = 24;
        ids[19] = 25;
        ids[20] = 26;
        ids[21] = 27;
        ids[22] = 28;
        ids[23] = 29;
        ids[24] = 30;
        ids[25] = 31;
        ids[26] = 37;
        ids[27] = 39;
        ids[28] = 40;
        ids[29] = 41;
        ids[30] = 42;
        ids[31] = 43;
        ids[32] = 49;
        ids[33] = 51;
        ids[34] = 52;
        spriteSlots = ids;
        int[] ids2 = new int[18];
        ids2[0] = 0;
        ids2[1] = 9;
        ids2[2] = 10;
        ids2[3] = 11;
        ids2[4] = 12;
        ids2[5] = 13;
        ids2[6] = 32;
        ids2[7] = 33;
        ids2[8] = 34;
        ids2[9] = 35;
        ids2[10] = 36;
        ids2[11] = 38;
        ids2[12] = 44;
        ids2[13] = 45;
        ids2[14] = 46;
        ids2[15] = 47;
        ids2[16] = 48;
        ids2[17] = 50;
        dataSlots = ids2;
    }

    public static final void updateState() {
        // cheat keys while a round is running
        switch (state) {
            case 2:
            case 3:
            case 7:
            case 8:
                if (cheatActive && (keyBits & 2048) != 0) {
                    // In mode 1 this cheat adds 10 s to the elapsed score. Other modes end the
                    // round as a success through the state 5 slide.
                    if (gameMode == 1) {
                        elapsedTime = elapsedTime + 10000;
                        break;
                    }
                    roundWon = true;
                    slideProgress = 0;
                    state = 5;
                    pressedKeys = 0;
                    downKeys = 0;
                    keyBits = 0;
                    heldKeyBits = 0;
                    break;
                }
                if (cheatActive && (keyBits & 1024) != 0) {
                    roundLost = true;
                    slideProgress = 0;
                    state = 5;
                    pressedKeys = 0;
                    downKeys = 0;
                    keyBits = 0;
                    heldKeyBits = 0;
                }
                break;
            default:
                break;
        }
        switch (state) {
            case 0:
                setSoftKeys(2, -1);
                roundWon = false;
                state = 1;
                if (gameMode == 1) {
                    timerActive = true;
                    timeLeft = 7000;
                    elapsedTime = 0;
                    roundFailed = false;
                } else if (ready) {
                    // ready suppresses the countdown for one round only and is cleared here.
                    timerActive = false;
                    ready = false;
                } else {
                    timerActive = true;
                    // The time limit depends on the pending command: 15000 ms for commands 6, 7,
                    // 11 and 14, and 7000 ms for all others.
                    switch (commandQueue[commandHead]) {
                        case 6:
                        case 7:
                        case 11:
                        case 14:
                            timeLeft = 15000;
                            break;
                        default:
                            timeLeft = 7000;
                            break;
                    }
                }
                frameStartMs = System.currentTimeMillis();
                break;
            case 1:
                slideProgress++;
                // slideProgress runs from 0 to 2 * slideHalfLength. The midpoint frame pushes the level
                // command, and the last frame hands over to the countdown: state 2 if
                // leadInTime is nonzero, otherwise state 3.
                if (slideProgress == slideHalfLength) {
                    setSoftKeys(-1, -1);
                    pushCommand(nextStageId);
                    lastStageId = nextStageId;
                    flagCommandPending();
                    break;
                }
                if (slideProgress >= slideHalfLength << 1) {
                    if (leadInTime != 0) {
                        state = 2;
                        break;
                    }
                    state = 3;
                }
                break;
            case 2:
                if (leadInTime >= 0 && System.currentTimeMillis() - lastTickTime < 500L) {
                    // leadInTime counts down in milliseconds and is clamped at 0 before the
                    // main timer starts. Input is cleared so keys held during the lead-in do not
                    // carry over.
                    leadInTime -= (int) (System.currentTimeMillis() - lastTickTime);
                    if (leadInTime < 0) {
                        leadInTime = 0;
                        state = 3;
                        pressedKeys = 0;
                        downKeys = 0;
                        keyBits = 0;
                        heldKeyBits = 0;
                    }
                }
                break;
            case 3:
            case 7:
                // Elapsed time is only counted when the gap since the last tick is under 500 ms. A
                // stall or a return from the pause menu therefore does not use up the countdown.
                if (musicEnabled && timeLeft >= 0 && System.currentTimeMillis() - lastTickTime < 500L && timerActive) {
                    if (gameMode == 1 && roundFailed == false) {
                        elapsedTime += (int) (System.currentTimeMillis() - lastTickTime);
                        // The elapsed-time score is capped at 5999000 ms, which is 5999 s, shown
                        // as 99:59 once drawTime switches to minutes and seconds.
                        if (elapsedTime >= 5999000) {
                            elapsedTime = 5999000;
                        }
                    }
                    if (!ready) {
                        timeLeft -= (int) (System.currentTimeMillis() - lastTickTime);
                    }
                }
                // In mode 1 each 7000 ms interval ends a round, and the timer is refilled.
                if (gameMode == 1 && timeLeft < 0) {
                    timeLeft = 7000;
                    endRound();
                }
                if ((timeLeft < 0 && timerActive)
                		|| (!timerActive && state == 7) 
                		|| (timerActive && (timerAtRoundEnd - timeLeft) > 700 && state == 7)
                		|| (gameMode == 1 && state == 7)) {
                    if (timeLeft < 0) {
                        timeLeft = 0;
                    }
                    slideProgress = 0;
                    runScreen(8);
                    wobbleReset = true;
                    // This cycles 0, 1, 2 and picks one of three messages from string 46 or 49
                    // onward in drawScreen.
                    resultMessageIndex = (byte) ((resultMessageIndex + 1) % 3);
                    state = 8;
                    // resultTime is stored in units of 100 ms, so a stage byte of 20 shows the state 8
                    // message for 2000 ms.
                    stateTimeLeft = resultTime;
                    pressedKeys = 0;
                    downKeys = 0;
                    keyBits = 0;
                    heldKeyBits = 0;
                }
                lastTickTime = System.currentTimeMillis();
                break;
            case 5:
                slideProgress++;
                if (slideProgress == slideHalfLength) {
                	if (gameMode == 1) {
                		// level is capped at 8 in modes 1 and 2. Mode 3 wraps it from 8 back to 0,
                		// and mode 0 reads it from the stage table or lowers it on a miss.
                		if (level < 8) {
                			level++;
                		}
                    	if (roundLost) {
                    		livesLeft = 0;
                            pushCommand(52);
                            flagCommandPending();
                    	}                    	
                    	roundWon = false;
                    	roundLost = false;
                    	
                	} else if (gameMode == 2) {
	                	if (roundWon) {
	                		roundsWon++;
	                		roundIndex++;
	                        // roundIndex 0..3 walks the four stagePairs pairs. At 4 a region-specific
	                        // pick follows, and past 4 the cycle restarts at 0 with level raised.
	                        if (roundIndex < 4 && currentRegion != 1 && currentRegion != 3) {
	                            nextStageId = levelCode(stagePairs[roundIndex * 2],
	                                    stagePairs[roundIndex * 2 + 1]);
	                        } else if (roundIndex == 4) {
	                        	if (currentRegion == 1 || currentRegion == 3) {
	                                nextStageId = levelCode(currentRegion, 0);
	                            } else {
	                                nextStageId = levelCode(currentRegion, 4);
	                        	}
	                        } else {
                                if (level < 8) {
                                	level++;
                                }                                    
	                        	roundIndex = 0;
	                            nextStageId = levelCode(currentRegion, 0);
	                        }
	    	                leadInTime = 0;
	                        pushCommand(0);
	                        pushCommand(52);
	                        flagCommandPending();
	                    } else if (roundLost) {
                    		livesLeft = 0;
                            pushCommand(52);
                            flagCommandPending();
                    	}
	                	roundWon = false;
	                	roundLost = false;
                		
                	} else if (gameMode == 0) {
	                    if (roundWon) {
	                        roundIndex++;
	                        if (currentRegion != 1 && currentRegion != 3) {
	                            if (roundIndex < 5) {
	                                // dataBlocks[3] holds 28 entries per save slot, 7 per region.
	                                // For example, currentWorld 1, currentRegion 2 and roundIndex 3 read index
	                                // 3 + 14 + 28 = 45.
	                                level = dataBlocks[3][0 + roundIndex + currentRegion * 7
	                                        + currentWorld * 28];
	                            }
	                            if (roundIndex < 4) {
	                                nextStageId = levelCode(stagePairs[roundIndex * 2],
	                                        stagePairs[roundIndex * 2 + 1]);
	                            } else if (currentRegion == 1 || currentRegion == 3) {
	                            	nextStageId = levelCode(currentRegion, 0);
	                            } else {
	                                nextStageId = levelCode(currentRegion, 4);
	                            }
	                        }
	                    } else if (roundIndex < 4 && currentRegion != 1 && currentRegion != 3) {
	                        // move the missed pair to the end of the queue
	                        int xtemp = stagePairs[roundIndex * 2];
	                        int ytemp = stagePairs[roundIndex * 2 + 1];
	                        // Rotate the missed pair to the back of the four (x,y) pairs in
	                        // stagePairs[0..7]. With roundIndex 1 and pairs A,B,C,D this gives
	                        // A,C,D,B, and the retry uses C.
	                        for (int k = roundIndex; k < 3; k++) {
	                            stagePairs[k * 2] = stagePairs[(k + 1) * 2];
	                            stagePairs[k * 2 + 1] = stagePairs[(k + 1) * 2 + 1];
	                        }
	                        stagePairs[6] = xtemp;
	                        stagePairs[7] = ytemp;
	                        nextStageId = levelCode(stagePairs[roundIndex * 2],
	                                stagePairs[roundIndex * 2 + 1]);
	                    }
	                    // A missed round lowers level by one, never below 0.
	                    if (roundWon == false && level > 0) {
	                        level--;
	                    }
	                    leadInTime = 0;
	                    pushCommand(0);
	                    pushCommand(52);
	                    flagCommandPending();
                	} else if (gameMode == 3) {
                		level++;
                		if (level == 9) {
                			level = 0;
                		}
                		leadInTime = 0;
                		roundLost = false;
	                	// Command 0 is only pushed when the level actually changed. Command 52 is
	                	// always pushed.
	                	if (nextStageId != lastStageId) {
	                		pushCommand(0);
	                	}
	                	pushCommand(52);
	                    flagCommandPending();
                	}
                    stateAfterSlide = state;
                    setSoftKeys(-1, -1);
                    break;
                }
                if (slideProgress >= slideHalfLength << 1) {
                    state = stateAfterSlide;
                }
                break;
            case 6:
                if (currentSound != -1 && currentSound != 2) {
                    stopSound();
                }
                if ((keyBits & 266272) != 0) {
                    if (levelListOpen) {
                        playSound(2);
                        slideProgress = 0;
                        state = 5;
                        level = 0;
                        livesLeft = 5;
                        roundsWon = 0;
                        // While levelListOpen is set, the menu shows the five level names, and picking
                        // one restarts play at that entry for the current region.
                        nextStageId = levelCode(currentRegion, menuItems[menuSelection]);
                        pressedKeys = 0;
                        downKeys = 0;
                        keyBits = 0;
                        heldKeyBits = 0;
                        break;
                    }
                    switch (menuItems[menuSelection]) {
                        case 0:
                            if (pausedState == 19 || pausedState == 14
                                    || pausedState == 15 || pausedState == 18
                                    || pausedState == 16) {
		                        setSoftKeys(2, 3);
                            } else {
		                        setSoftKeys(2, -1);
                            }
                            state = pausedState;
                            break;
                        case 1:
                            initMenu(0, 0, 121069);
                            int index = 0;
                            // String offset for the region's five level names. For example, currentRegion
                            // 2 gives index 6, so strings 96..100.
                            if (currentRegion < 1) {
                                index = currentRegion * 5;
                            } else {
                                index = 1 + (currentRegion - 1) * 5;
                            }
                            for (int k = 0; k < 5; k++) {
                                addMenuItem(readString(dataBlocks[0 + langIndex], 90 + index + k), k, true, true);
                            }
                            menuVisibleRows = 5;
                            menuSelection = 0;
                            levelListOpen = true;
                            break;
                        case 2:
                            if (musicOn) {
                            	musicOn = false;
                            } else {
                            	musicOn = true;
                            }
                            if (musicOn) {
                                menuItemTexts[menuSelection] = readString(dataBlocks[0 + langIndex], 27);
                            } else {
                                menuItemTexts[menuSelection] = readString(dataBlocks[0 + langIndex], 28);
                            }
                            break;
                        case 3:
                            initMenu(0, 0, 121069);
                            addMenuItem(readString(dataBlocks[0 + langIndex], 31), 4, true, true);
                            addMenuItem(readString(dataBlocks[0 + langIndex], 32), 5, true, true);
                            menuVisibleRows = -1;
                            // Selection starts on the second entry, id 5 or 8, which only returns
                            // to the main menu.
                            menuSelection = 1;
                            quitToMenuAsked = true;
                            break;
                        case 4:
                            pushCommand(0);
                            pushCommand(2);
                            flagCommandPending();
                            break;
                        case 5:
                            quitToMenuAsked = false;
                            rebuildPauseMenu = true;
                            break;
                        case 6:
                            initMenu(0, 0, 121069);
                            addMenuItem(readString(dataBlocks[0 + langIndex], 31), 7, true, true);
                            addMenuItem(readString(dataBlocks[0 + langIndex], 32), 8, true, true);
                            menuVisibleRows = -1;
                            menuSelection = 1;
                            exitAsked = true;
                            break;
                        case 7:
                            // Only bit 0 of runFlags is toggled.
                            runFlags ^= 1;
                            break;
                        case 8:
                            exitAsked = false;
                            rebuildPauseMenu = true;
                            break;
                        default:
                            break;
                    }
                    forceRedraw = true;
                    if (musicOn == false) {
                        stopSound();
                    } else {
                        playSound(2);
                    }
                } else if ((keyBits & 8192) != 0) {
                    if (levelListOpen) {
                        levelListOpen = false;
                        rebuildPauseMenu = true;
                    } else if (quitToMenuAsked) {
                        quitToMenuAsked = false;
                        rebuildPauseMenu = true;
                    } else if (exitAsked) {
                        exitAsked = false;
                        rebuildPauseMenu = true;
                    } else {
                        if (pausedState == 19 || pausedState == 14
                                || pausedState == 15 || pausedState == 18
                                || pausedState == 16) {
			                setSoftKeys(2, 3);
                        } else {
			                setSoftKeys(2, -1);
                        }
                        state = pausedState;
                    }
                    forceRedraw = true;
                } else if ((keyBits & 131328) != 0) {
                    selectNextItem();
                    forceRedraw = true;
                } else if ((keyBits & 16388) != 0) {
                    selectPrevItem();
                    forceRedraw = true;
                }
                pressedKeys = 0;
                downKeys = 0;
                keyBits = 0;
                heldKeyBits = 0;
                downKeys = pressedKeys = 0;
                break;
            case 8:
                stateTimeLeft = stateTimeLeft - (int) (System.currentTimeMillis() - lastTickTime);
                if (stateTimeLeft < 0) {
                    slideProgress = 0;
                    state = 5;
                }
                break;
            case 13:
                // State 13 only moves on to the slide when loadingBarStep is 0. Otherwise it stays here
                // after the timer runs out.
                stateTimeLeft = stateTimeLeft - (int) (System.currentTimeMillis() - lastTickTime);
                if (stateTimeLeft < 0) {
                    loadingBarOpening = false;
                    if (loadingBarStep == 0) {
                        slideProgress = 0;
                        state = 1;
                    }
                }
                break;
            default:
                break;
        }
        lastTickTime = System.currentTimeMillis();
        // open the pause menu
        if ((keyBits & 4096) != 0) {
            // Pausing is refused on the exact frame of a slide midpoint, when a level command has
            // just been pushed. It is also refused while already paused and in state 20.
            if (state != 6 && state != 20
                    && (state != 5 || slideProgress != slideHalfLength)
                    && (state != 1 || slideProgress != slideHalfLength)) {
                setSoftKeys(0, 1);
                // Resume and back both return to this state, and it decides which soft keys to
                // restore.
                pausedState = state;
                state = 6;
                rebuildPauseMenu = true;
                pauseMenuOpened = true;
                forceRedraw = true;
                stopSound();
                pressedKeys = 0;
                downKeys = 0;
                keyBits = 0;
                heldKeyBits = 0;
            }
        }
        // rebuild the main pause menu
        if (rebuildPauseMenu) {
	        initMenu(0, 0, 121069);
	        addMenuItem(readString(dataBlocks[0 + langIndex], 25), 0, true, true);

	        if (musicOn) {
	            addMenuItem(readString(dataBlocks[0 + langIndex], 27), 2, true, true);
	        } else {
	            addMenuItem(readString(dataBlocks[0 + langIndex], 28), 2, true, true);
	        }

            addMenuItem(readString(dataBlocks[0 + langIndex], 30), 3, true, true);
            addMenuItem(readString(dataBlocks[0 + langIndex], 19), 6, true, true);

	        menuVisibleRows = -1;
	        levelListOpen = false;
	        quitToMenuAsked  = false;
	        exitAsked  = false;
	        rebuildPauseMenu = false;
        }
    }

    public static final void drawBoardFrame(Graphics g) {
        // The board is laid out for a fixed 128 x 140 area.
        g.setClip(0, 0, 128, 140);

        g.setColor(0xffffff);
        g.fillRect(26, -6, 76, 22);
        g.fillRect(0, 46, 26, 94);
        g.fillRect(102, 46, 26, 94);
        g.fillRect(26, 64, 76, 76);

        for (int stripe = 0; stripe < 7; ++stripe) {
            if (stripe % 2 == 1)
                g.setColor(10976103);
            else
                g.setColor(8543822);
            // Seven 4 px stripes alternate colours on each side, mirrored about x = 64. The first
            // left stripe spans -3..1 and the first right one spans 127..131.
            g.fillRect(-3 + stripe * 4, 16, 4, 30);
            g.fillRect(128 - (stripe + 1) * 4 + 3, 16, 4, 30);
        }

        g.setColor(1517353);
        g.fillRect(27, 32, 74, 32);

        g.setColor(9600623);
        g.fillRect(27, 32, 6, 32);
        g.fillRect(95, 32, 6, 32);
        g.fillRect(62, 32, 4, 32);
        g.drawLine(27, 42, 27 + 74, 42);
        g.drawLine(27, 52, 27 + 74, 52);
        g.drawLine(45, 32, 45, 64);
        g.drawLine(81, 32, 81, 64);

        g.setColor(13799735);
        g.fillRect(0, 64, 128, 3);
        g.fillRect(0, 76, 128, 3);

        for (int post = 0; post < 7; ++post) {
            // Seven posts 18 px apart, at x = 0, 18, ..., 108.
            g.fillRect(0 + post * 18, 67, 3, 9);
        }

        g.fillRect(23, 79, 3, 61);
        g.fillRect(102, 79, 3, 61);

        sprites[16].drawFrame(g, 0, 0, 70, 0, 0, 0);

        g.fillRect(24, 22, 3, 42);
        g.fillRect(101, 22, 3, 42);
        g.fillRect(0, 46, 24, 3);
        g.fillRect(104, 46, 24, 3);
    }

    public static final void drawTopBottomBars(Graphics g) {
        sprites[23].drawFrame(g, 0, 64, 70, 0, 0, 0);
        g.setColor(6310171);
        g.fillRect(0, 10, 128, 8);
        g.setColor(6310171);
        g.fillRect(0, 126, 128, 8);
    }

    public static final void drawBackdrop(Graphics g) {
        sprites[3].drawFrame(g, 0, 64, 70, 0, 0, 0);
        g.setColor(16250593);
        g.fillRect(0, 31, 36, 41);

        g.setColor(16766515);
        g.fillRect(0, 96, 128, 38);

        g.setColor(15446346);
        g.drawLine(36, 95, 128, 101);

        sprites[4].drawFrame(g, 0, 64, 70, 0, 0, 0);
    }

    public static final void drawScreen(Graphics g) {
        g.setClip(0, 0, 128, 140);
        switch (state) {
            case 1:
                drawSlideTransition(g);
                return;
            case 2:
            case 3:
            case 7:
            case 8:
                if (timerActive) {
                	if (gameMode == 1) {
	                    sprites[2].setPalette(0);
	                    sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);

	                    // From 60000 ms the elapsed score shows as minutes:seconds, so 75500 gives
	                    // 1:15. Below that it shows seconds:hundredths, so 12340 gives 12:34.
	                    if (elapsedTime >= 60000) {
	                    	drawTime(g, (elapsedTime / 1000) / 60, (elapsedTime / 1000) % 60, true);
	                    } else {
	                    	drawTime(g, (elapsedTime / 1000), (elapsedTime % 1000) / 10, false);
	                    }
                	} else {
	                    // The countdown switches to the second variant in its last 2000 ms.
	                    if (timeLeft > 2000) {
	                        sprites[2].setPalette(0);
	                    } else {
	                        sprites[2].setPalette(1);
	                    }
	                    sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);
	                    drawTime(g, (timeLeft / 1000), (timeLeft % 1000) / 10, false);
                	}
                }
                if (state == 8) {
                    if (roundWon) {
                        drawWobblyText(g, readString(dataBlocks[0 + langIndex], 46 + resultMessageIndex));
                    } else {
                        drawWobblyText(g, readString(dataBlocks[0 + langIndex], 49 + resultMessageIndex));
                    }
                }
                return;
            case 5:
                drawSlideTransition(g);
                return;
            case 6:
                if (pauseMenuOpened || forceRedraw) {
                    if (pausedState == 1 || pausedState == 5) {
                        drawSlideTransition(g);
                    }
                    if (pausedState == 3 || pausedState == 2 || pausedState == 7
                            || pausedState == 8) {
                        sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);
                        sprites[0].drawString(g, readString(dataBlocks[0 + langIndex], 4), 64, 11, Graphics.HCENTER | Graphics.VCENTER, 0, null);
                    }

                    drawBand(g, 32, 76);
                    if (quitToMenuAsked) {
                        sprites[6].drawWrappedText(g,
                                readString(dataBlocks[0 + langIndex], 33), 64, 55, 128, 0, -1,
                                  Graphics.TOP | Graphics.HCENTER, 1);
                        drawMenu(g, sprites[6], 64, 70, 13);
                    } else if (exitAsked) {
                        sprites[6].drawWrappedText(g,
                                readString(dataBlocks[0 + langIndex], 35), 64, 55, 128, 0, -1,
                                Graphics.TOP | Graphics.HCENTER, 1);
                            drawMenu(g, sprites[6], 64, 70, 13);
                    } else {
                        drawMenu(g, sprites[6], 64, 45, 13);
                    }
                    forceRedraw = false;
                    return;
                }
                return;
            case 13:
                drawProgressBar(g);
                // Level ids are offset by 5 in the string table, so nextStageId 5 reads string
                // 102.
                drawWobblyText(g, readString(dataBlocks[0 + langIndex], 102 + nextStageId - 5));
                return;
        }
    }

    // draws the leading value right-aligned before x = 57, a separator, then the trailing value
    public static final void drawTime(Graphics g, int leading, int fraction, boolean showMinutes) {
        byte[] digits = new byte[10];
        int number_x = 57;
        int next_x;
        // Leading digits are drawn right to left, so their right edge ends at x = 57 whatever the
        // digit widths.
        int i = formatDigits(leading, digits, 1);
        for (i--; i >= 0; i--) {
            number_x = number_x - sprites[1].getFrameWidth(0 + digits[i]);
            sprites[1].drawFrame(g, 0 + digits[i], number_x, 2, 0, 0, 0);
        }

        if (showMinutes) {
        	sprites[1].drawFrame(g, 20, 57, 2, 0, 0, 0);
        } else {
        	sprites[1].drawFrame(g, 21, 57, 2, 0, 0, 0);
        }

        // At least two trailing digits are drawn, so 5 shows as 05.
        int k = formatDigits(fraction, digits, 2);
        next_x = 63;

        for (i = 0; i < k; i++) {
            sprites[1].drawFrame(g, 10 + digits[i], next_x, 6, 0, 0, 0);
            next_x += sprites[1].getFrameWidth(10 + digits[i]);
        }
    }

    public static final void drawWobblyText(Graphics g, String s) {
        int strLen = s.length();
        if (wobbleReset) {
            sprites[0].setText(s);
            if (Sprite.textWidth > 128) {
                // Text wider than 128 px starts shifted right by half its overflow plus 15 px, and
                // wobbleScrollDir = -1 starts the scroll leftward.
                wobbleScrollX = (Sprite.textWidth - 128) / 2 + 15;
            } else {
                wobbleScrollX = 0;
            }
            wobbleScrollDir = -1;
            // Four ints per character hold a phase and an offset for each of two axes. Odd
            // characters start out of phase with even ones.
            wobbleOffsets = new int[strLen * 4];
            for (int k = 0; k < strLen; k++) {
                wobbleOffsets[k * 4] = k % 2;
                wobbleOffsets[k * 4 + 1] = 0;
                wobbleOffsets[k * 4 + 2] = k % 2;
                wobbleOffsets[k * 4 + 3] = 0;
            }
            wobbleReset = false;
        } else {
            // Each offset steps by 1 per frame and reverses at ±1, so every character bobs between
            // -1 and 1. wobbleOffsets must have been sized for a string of this length, so a new string
            // needs wobbleReset set first.
            for (int l = 0; l < strLen; l++) {
                wobbleOffsets[l * 4 + 1] += wobbleOffsets[l * 4] != 0 ? 1 : -1;
                wobbleOffsets[l * 4 + 3] += wobbleOffsets[l * 4 + 2] != 0 ? 1 : -1;
                if (wobbleOffsets[l * 4 + 1] <= -1 || wobbleOffsets[l * 4 + 1] >= 1) {
                    wobbleOffsets[l * 4 + 1] = wobbleOffsets[l * 4] != 0 ? 1 : -1;
                    wobbleOffsets[l * 4] = 1 - wobbleOffsets[l * 4];
                }
                if (wobbleOffsets[l * 4 + 3] <= -1 || wobbleOffsets[l * 4 + 3] >= 1) {
                    wobbleOffsets[l * 4 + 3] = wobbleOffsets[l * 4 + 2] != 0 ? 1 : -1;
                    wobbleOffsets[l * 4 + 2] = 1 - wobbleOffsets[l * 4 + 2];
                }
            }
        }

        sprites[0].drawString(g, s, 64 + wobbleScrollX, 70, Graphics.TOP | Graphics.HCENTER, 1, wobbleOffsets);

        // text wider than the screen scrolls back and forth
        int width;
        if ((width = Sprite.textWidth) > 128) {
            width += 15;
            wobbleScrollX += wobbleScrollDir * 5;
            // Scrolled text moves 5 px per frame and reverses past half the overflow. A width of
            // 188 plus 15 gives 203, so the limit is ±37.
            if ((wobbleScrollDir > 0 && wobbleScrollX > (width - 128) / 2) || (wobbleScrollDir < 0 && wobbleScrollX < -(width - 128) / 2)) {
                wobbleScrollDir = -wobbleScrollDir;
            }
        }
    }

    /**
     * digit must hold count bytes. Zero has no digits and is padded to minDigits, so (7, buf, 2)
     * fills 0,7 and returns 2, and (0, buf, 1) fills 0.
     */
    public static final int formatDigits(int value, byte[] digits, int minDigits) {
        int count = 0;
        for (int rest = value; rest != 0; rest /= 10) {
            count++;
        }

        if (count < minDigits) {
            count = minDigits;
        }

        for (int pos = count - 1; pos >= 0; pos--) {
            digits[pos] = (byte) (value % 10);
            value /= 10;
        }

        return count;
    }

    public static final void endRound() {
    	 // In mode 1, roundFailed ends the round normally through state 7. Otherwise the level
    	 // rises, capped at 8, and screen 9 is queued.
    	 if (gameMode == 1) {
    		 if (roundFailed == true) {
    			 state = 7;
		         timerAtRoundEnd = elapsedTime;
    			 return;
    		 }
    		 
    		 if (level < 8) {
    			 level++;
    		 }

	         runScreen(9);
    	 } else {
	         state = 7;
	         timerAtRoundEnd = timeLeft;
    	 }
    }
    
    public static final void loadStage(int region) {
	    roundWon = false;	
	    roundLost = false;	        
        currentRegion = (byte) region;
        roundIndex = 0;
        // The four stage bytes are the half-length of the slide, countdownLength, and two durations in
        // units of 100 ms. For example, 15 becomes 1500 ms.
        slideHalfLength = dataBlocks[4][0];
        countdownLength = dataBlocks[4][1];
        captionTime = dataBlocks[4][2] * 100;
        resultTime = dataBlocks[4][3] * 100;
        if (gameMode != 0 && gameMode != 2) {
        	nextStageId = levelCode(currentRegion, 0);
        	
        } else {
            if (currentRegion != 1 && currentRegion != 3) {
                // Regions 1 and 3 skip the block mask and the stagePairs pairs and pick their level
                // directly from the region.
                shuffleStagePairs(1 << currentRegion, 4);
            }
            
            if (gameMode == 0) {
            	level = dataBlocks[3][0 + currentRegion * 7 + currentWorld * 28];
            } else {
            	level = 0;
            }
            
            if (currentRegion != 1 && currentRegion != 3) {
                nextStageId = levelCode(stagePairs[0], stagePairs[1]);
            } else {
            	nextStageId = levelCode(currentRegion, 0);
            }
        }
        if (gameMode == 2) {
        	livesLeft = 1;
        } else {
        	livesLeft = 5;
        }
        roundsWon = 0;
        pushCommand(0);
        // lastStageId matches the new level, so the next mode 3 advance only pushes command 0 when
        // the level changes.
        lastStageId = nextStageId;
        pushCommand(52);
        flagCommandPending();
    }
 
    /**
     * This sets up a stage like loadStage, but plays the given map index directly from level 0
     * instead of picking one.
     */
    public static final void startLevel(int region, int mapIdx) {
        roundWon = false;	
	    roundLost = false;        
	     currentRegion = (byte) region;
        roundIndex = 0;
        slideHalfLength = dataBlocks[4][0];
        countdownLength = dataBlocks[4][1];
        captionTime = dataBlocks[4][2] * 100;
        resultTime = dataBlocks[4][3] * 100;
        level = 0;
	     livesLeft = 1;
	     roundsWon = 0;
        pushCommand(0);
        nextStageId = mapIdx;
        pushCommand(52);
        flagCommandPending();
    }
    public static int dataOffset;
    public static int dataLength;
    public static int workValue1;
    public static int workValue2;
    public static int workValue3;
    public static int workValue4;
    public static int workValue5;
    public static int workValue6;
    public static int workValue7;
    public static int workValue8;
    public static Sprite arrowSprite;
    public static long soundStart;
    public static Graphics screenGraphics;

    public static byte[] timeAttackStages =
    {
        5, 0, 7, 0, 6, 0, 12, 2, 14, 
        2
    };
    public static AudioClip[] sounds = new AudioClip[7];
    public static Image scrollImage;
    public static int scrollWidth;
    public static int scrollHeight;
    public static int scrollTextLength;
    public static int lineHeight;
    public static int scrollBgColor;
    public static int scrollOffset;
    public static int lineStart;
    public static int lineLength;
    public static int lineY;
    public static int lastLineScroll;
    public static int[] snowX;
    public static int[] snowY;
    public static int[] snowSpeed;
    public static int[] snowDir;
    public static int snowWind;
    public static int snowWindFrames;

    /**
     * Lays out contactCount distinct random slots as (row, column) pairs in stagePairs. Only bits 0
     * and 2 of level open slots: bit 0 opens row 0 and bit 2 opens row 2, each with columns 0 to
     * 3. contactCount must not exceed the number of open slots, or the retry loop below never
     * ends.
     */
    public static final void shuffleStagePairs(int regionMask, int pairCount)
    {
        stagePairs = new int[pairCount * 2];
        int mask1 = 0;
        int mask2 = 0;
        for(int i = 0; i < 4; i++)
        {
            if((regionMask & 1 << i) == 0)
                continue;
            if(i < 1)
            {
                for(int j = 0; j < 4; j++)
                    mask1 |= 1 << j + 4 * i;

                continue;
            }
            if((i <= 1) || (i >= 3))
                continue;
            for(int j = 0; j < 4; j++)
                mask2 |= 1 << j + 4 * (i - 2);

        }

        // pick a free random slot for each entry until all are placed
        for(int idx = 0; idx < pairCount; idx++)
        {
            int placed;
            do
            {
                placed = 0;
                // Values 0 to 3 map to row 0 and values 4 to 7 map to row 2. Each slot's bit is
                // cleared once used, so no slot is handed out twice.
                int bit = (random.nextInt() & 0x7fffffff) % 8 + 0;
                if(bit < 4)
                {
                    if((mask1 & 1 << bit) != 0)
                    {
                        placed = 1;
                        mask1 &= ~(1 << bit);
                        stagePairs[idx * 2] = bit / 4;
                        stagePairs[idx * 2 + 1] = bit % 4;
                    }
                    continue;
                }
                if((mask2 & 1 << bit - 4) == 0)
                    continue;
                placed = 1;
                mask2 &= ~(1 << bit - 4);
                stagePairs[idx * 2] = (bit - 4) / 4 + 2;
                stagePairs[idx * 2 + 1] = (bit - 4) % 4;
            } while(placed == 0);
        }

    }

    /**
     * Example: level 0 gives 5 + part, level 2 with part 3 gives 14, and levels 1 and 3 ignore
     * part.
     */
    public static final short levelCode(int region, int part)
    {
        if(region == 1)
            return 10;
        if(region == 3)
            return 16;
        if(region < 1)
            return (short)(5 + 5 * region + part);
        else
            return (short)(11 + 5 * (region - 2) + part);
    }

    public static final void drawFramedRect(int borderColor, int x, int y, int width, int height)
    {
        screenGraphics.setColor(borderColor);
        screenGraphics.fillRect(x - 2, y - 2, 4 + width, 4 + height);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(x, y, width, height);
    }
    
    /**
     * Returns the first direction 0 to 3 whose key bits are set, checked in that order, or -1 if
     * none are.
     */
    public static final int getKeyDirection()
    {
        int dir;
        dir = -1;
        if((heldKeyBits & 0x4004) != 0)
            dir = 0;
        else
        if((heldKeyBits & 0x20100) != 0)
            dir = 1;
        else
        if((heldKeyBits & 0x8010) != 0)
            dir = 2;
        else
        if((heldKeyBits & 0x10040) != 0)
            dir = 3;
        return dir;
    }
    
    public static final void loadSounds()
    {
        try
        {
            for(int i = 0; i < soundData.length; i++)
                if(soundData[i] != null)
                {
                    // data starting with "MMMD" is created as clip type 1, everything else as type 3
                    if(soundData[i][0] == 77 && soundData[i][1] == 77 && soundData[i][2] == 77 && soundData[i][3] == 68)
                        sounds[i] = new AudioClip(1, soundData[i], 0, soundData[i].length);
                    else
                        sounds[i] = new AudioClip(3, soundData[i], 0, soundData[i].length);
                    // The raw bytes are dropped once a clip is built. An exception stops the
                    // remaining entries, and sounds holds only 7 clips.
                    soundData[i] = null;
                    System.gc();
                }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static final void releaseSound(int snd)
    {
        // Clip 2 is never released.
        if(snd == 2)
        {
            return;
        } else
        {
            stopSound();
            if(sounds != null && sounds[snd] != null)
            {
                sounds[snd] = null;
                System.gc();
            }
            return;
        }
    }

    public static final void stopAllSounds()
    {
        if(sounds == null)
            return;
        for(int i = 0; i < soundData.length; i++)
            if(sounds[i] != null)
            {
                try
                {
                    sounds[i].stop();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                sounds[i] = null;
            }

        System.gc();
    }

    public static final void playSound(int snd)
    {
        if(!musicOn || snd < 0)
            return;
        stopSound();
        try
        {
            // A missing clip throws here and is caught, so currentSound only changes after a
            // successful play.
            sounds[snd].play(1, 5);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        currentSound = snd;
        // soundStart is recorded only for sound 0.
        if(currentSound == 0)
            soundStart = System.currentTimeMillis();
    }
    
    public static final void stopSound()
    {
        // Sound 2 keeps playing while the queue head is 0, so commandQueue must already exist. If
        // stop throws, currentSound stays set.
        if(currentSound == 2 && 0 == commandQueue[commandHead])
        {
            return;
        } else
        {
            if(currentSound >= 0)
                try
                {
                    if(currentSound != -1)
                    {
                        sounds[currentSound].stop();
                        currentSound = -1;
                    }
                }
                catch(Exception ex) { }
            return;
        }
    }

    public static final boolean isSoundEmpty(int snd)
    {
        if(sounds[snd] == null)
            return true;
        return false;
    }

    public static final void buildScrollText(int width, int height, String text, int step, int backgroundColor)
    {
        scrollWidth = width;
        // round the height up to a multiple of three lines
        scrollHeight = height % (3 * step) <= 0 ? height : (height / (3 * step) + 1) * (3 * step);
        scrollText = text;
        int offset = -1;
        if((offset = scrollText.indexOf("X.X.X")) >= 0)
        {
            // The placeholder "X.X.X" is replaced by the MIDlet-Version property.
            String versionStr = GloftOKTO.instance.getAppProperty("MIDlet-Version");
            scrollText = (new StringBuffer()).append(scrollText.substring(0, offset)).append(versionStr).append(scrollText.substring(offset + 5, scrollText.length())).toString();
        }
        lineHeight = step;
        scrollBgColor = backgroundColor;
        scrollTextLength = scrollText.length();
        lineStart = 0;
        lineLength = -1;
        scrollOffset = 0;
        lineY = -step;
        scrollImage = Image.createImage(scrollWidth, scrollHeight);
        Graphics g = scrollImage.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, scrollWidth, scrollHeight);
    }

    /**
     * Scrolls the credits ring image by 3 pixels per call and returns false once the last line has
     * scrolled a full image height plus one line past where it started. lineStart and lineLength hold the
     * current line's start and length, lineY the y of the next line, and scrollOffset the pixels scrolled
     * so far.
     */
    public static final boolean updateScrollText()
    {
        Graphics g = scrollImage.getGraphics();
        if(lineY + lineHeight <= scrollOffset + 3)
        {
            // Adding lineLength + 1 skips the '|' that ended the previous line. On the first call this
            // gives -1 + 1 = 0.
            lineStart += lineLength + 1;
            if(scrollTextLength > lineStart + 1)
            {
                // lines are separated by '|'
                lineLength = -1;
                do
                    lineLength++;
                while(scrollText.charAt(lineStart + lineLength) != '|' && scrollTextLength > (lineStart + lineLength) + 1);
                if(scrollText.charAt(lineStart + lineLength) != '|')
                    lineLength++;
                lastLineScroll = scrollOffset;
            } else
            {
                // Past the end of the text an empty line is drawn, and lastLineScroll stays at the last
                // real line so the end test still counts from it.
                lineStart = scrollTextLength - 1;
                lineLength = 0;
            }
            lineY += lineHeight;
        }
        g.setColor(scrollBgColor);
        // Only the 3-pixel strip just exposed is cleared and drawn. scrollOffset % scrollHeight wraps it inside
        // the image.
        g.setClip(0, scrollOffset % scrollHeight, scrollWidth, 3);
        g.fillRect(0, scrollOffset % scrollHeight, scrollWidth, 3);
        String substr = scrollText.substring(lineStart, lineStart + lineLength);
        // A line's strips span about y-3 to y+10 of its own y; the 13-px font is drawn 2 px up to fit.
        sprites[6].drawString(g, substr, 64, lineY % scrollHeight - 2, Graphics.TOP | Graphics.HCENTER, 0, null);
        scrollOffset += 3;
        if(lastLineScroll + scrollHeight + lineHeight < scrollOffset)
            return false;
        else
            return true;
    }

    public static final void drawScrollText(Graphics g)
    {
        // -scrollOffset % scrollHeight lies between -scrollHeight and 0. The second copy, one image height lower,
        // fills the wrapped gap.
        g.drawImage(scrollImage, 0, -scrollOffset % scrollHeight, 0);
        g.drawImage(scrollImage, 0, -scrollOffset % scrollHeight + scrollHeight, 0);
    }

    public static final void freeScrollText()
    {
        scrollImage = null;
        System.gc();
    }

    /**
     * Must run before loadState or resetProgress, which write into these arrays. bestTimes gets
     * timeAttackStages.length / 2 = 5 entries.
     */
    public static final void initLevelData()
    {
        worldStage = new byte[4];
        worldStatus = new byte[3];
        worldProgress = new byte[3];
        bestScores = new byte[4];
        bestTimes = new int[timeAttackStages.length / 2];
        levelCellStates = new byte[3][4];
    }
    
    /**
     * The byte layout must match loadState exactly: 5 single bytes, 4 stars, 3 pairs, unlockedFlags, 4
     * scores, 5 big-endian times of 4 bytes each, then 12 cell states. That is 52 bytes of the
     * 100-byte record.
     */
    public static final void saveState(byte saveBuffer[])
    {
        int offset = 0;
        saveBuffer[offset++] = hintShown;
        saveBuffer[offset++] = langIndex;
        saveBuffer[offset++] = maxUnlockedStage;
        saveBuffer[offset++] = lastWorld;
        saveBuffer[offset++] = bonusFlag;
        for(int i = 0; i < 4; i++)
            saveBuffer[offset++] = worldStage[i];

        for(int i = 0; i < 3; i++)
        {
            saveBuffer[offset++] = worldStatus[i];
            saveBuffer[offset++] = worldProgress[i];
        }

        saveBuffer[offset++] = unlockedFlags;
        for(int i = 0; i < 4; i++)
            saveBuffer[offset++] = bestScores[i];

        for(int i = 0; i < timeAttackStages.length / 2; i++)
        {
            saveBuffer[offset] = (byte)(bestTimes[i] >>> 24);
            saveBuffer[offset + 1] = (byte)(bestTimes[i] >>> 16);
            saveBuffer[offset + 2] = (byte)(bestTimes[i] >>> 8);
            saveBuffer[offset + 3] = (byte)(bestTimes[i] & 0xff);
            offset += 4;
        }

        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 4; j++)
                saveBuffer[offset++] = levelCellStates[i][j];

        }

    }

    public static final void loadState(byte saveBuffer[])
    {
        int offset = 0;
        hintShown = saveBuffer[offset++];
        langIndex = saveBuffer[offset++];
        maxUnlockedStage = saveBuffer[offset++];
        lastWorld = saveBuffer[offset++];
        bonusFlag = saveBuffer[offset++];
        for(int i = 0; i < 4; i++)
            worldStage[i] = saveBuffer[offset++];

        for(int i = 0; i < 3; i++)
        {
            worldStatus[i] = saveBuffer[offset++];
            worldProgress[i] = saveBuffer[offset++];
        }

        unlockedFlags = saveBuffer[offset++];
        for(int i = 0; i < 4; i++)
            bestScores[i] = saveBuffer[offset++];

        for(int i = 0; i < timeAttackStages.length / 2; i++)
        {
            bestTimes[i] = (saveBuffer[offset] & 0xff) << 24 | (saveBuffer[offset + 1] & 0xff) << 16 | (saveBuffer[offset + 2] & 0xff) << 8 | saveBuffer[offset + 3] & 0xff;
            offset += 4;
        }

        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 4; j++)
                levelCellStates[i][j] = saveBuffer[offset++];

        }

    }

    /**
     * Leaves flags and langIndex as they are and writes the reset state to the store immediately.
     */
    public static final void resetProgress()
    {
        maxUnlockedStage = -1;
        lastWorld = -1;
        bonusFlag = -1;
        for(int i = 0; i < 4; i++)
            worldStage[i] = -1;

        for(int i = 0; i < 3; i++)
        {
            worldStatus[i] = 0;
            worldProgress[i] = -1;
        }

        unlockedFlags = 0;
        for(int i = 0; i < 4; i++)
            bestScores[i] = 0;

        for(int i = 0; i < timeAttackStages.length / 2; i++)
            bestTimes[i] = 0;

        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 4; j++)
                levelCellStates[i][j] = (byte)(j == 0 ? 1 : 0);

        }

        saveRecord();
    }

    public static final void saveRecord()
    {
        byte[] saveBuffer = new byte[100];
        saveState(saveBuffer);
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("SPR_BRK", true);
            // The first added record gets id 1, which setRecord and loadRecord rely on.
            if(recordStore.getNumRecords() == 0)
                recordStore.addRecord(saveBuffer, 0, 100);
            else
                recordStore.setRecord(1, saveBuffer, 0, 100);
            recordStore.closeRecordStore();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // A failed add or set still closes the store (a failed open leaves it null).
            try { recordStore.closeRecordStore(); } catch(Exception e) {}
        }
    }

    public static final void loadRecord()
    {
        boolean resetFlag = false;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("SPR_BRK", true);
            if(recordStore.getNumRecords() == 0)
            {
                resetFlag = true;
            } else
            {
                byte[] saveBuffer = recordStore.getRecord(1);
                // A record of any other length is treated as missing and progress is reset. If
                // opening the store throws, the values in memory are kept.
                if(saveBuffer.length != 100)
                    resetFlag = true;
                else
                    loadState(saveBuffer);
            }
            recordStore.closeRecordStore();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        if(resetFlag)
            resetProgress();
    }
    
    public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
    {
        // Strict comparisons, so rectangles that only share an edge do not overlap.
        return right1 > left2 && top1 < bottom2 && left1 < right2 && bottom1 > top2;
    }

    // approximates the distance without a square root
    public static final int getApproxDistance(int x1, int y1, int x2, int y2)
    {
        int deltaX = x1 - x2;
        int deltaY = y1 - y2;
        if(deltaX < 0)
            deltaX = -deltaX;
        if(deltaY < 0)
            deltaY = -deltaY;
        // Result is the larger delta plus 110/256 of smaller²/larger. For (30, 40): 40 +
        // (900*110/40 >> 8) = 49, against the true 50. Deltas above about 4400 overflow the int
        // product.
        if(deltaY >= deltaX)
        {
            if(deltaY == 0)
                return 0;
            else
                return deltaY + ((deltaX * deltaX * 110) / deltaY >> 8);
        }
        if(deltaX == 0)
            return 0;
        else
            return deltaX + ((deltaY * deltaY * 110) / deltaX >> 8);
    }

    public static final void drawSnow(Graphics g)
    {
        // The first call only seeds the flakes and draws nothing. nextInt() % 100 can be negative,
        // so x starts between -126 and 126, y between -59 and 59, and speed is 3 to 5. snowDir is
        // -1, 0 or 1.
        if(snowX == null)
        {
            snowX = new int[30];
            snowY = new int[30];
            snowSpeed = new int[30];
            snowDir = new int[30];
            for(int idx = 0; idx < 30; idx++)
            {
                snowX[idx] = 128 * (GameScreen.random.nextInt() % 100) / 100;
                snowY[idx] = -60 * (GameScreen.random.nextInt() % 100) / 100;
                snowSpeed[idx] = 3 + ((GameScreen.random.nextInt() & 0x7fffffff) % 100 + 0) * 3 / 100;
                snowDir[idx] = GameScreen.random.nextInt() % 2;
            }

            return;
        }
        if(snowWindFrames > 1)
        {
            snowWindFrames--;
        } else
        {
            // The wind value is ±1 (0 is rejected) and is held for this many frames. Values of 1
            // or less are re-rolled on the next frame.
            snowWindFrames = 2 + GameScreen.random.nextInt() % 8;
            snowWind = GameScreen.random.nextInt() % 2;
            while(snowWind == 0)
                snowWind = GameScreen.random.nextInt() % 2;
        }
        for(int idx = 0; idx < 30; idx++)
        {
            snowX[idx] += snowDir[idx] + snowWind;
            // Java's remainder keeps the sign, so flakes above the top stay negative until they
            // reach y 0.
            snowY[idx] = (snowY[idx] + snowSpeed[idx]) % 140;
            // Each colour channel is random in the range 0 to 254, re-picked every frame.
            g.setColor((GameScreen.random.nextInt() & 0x7fffffff) % 255 + 0 << 16 | (GameScreen.random.nextInt() & 0x7fffffff) % 255 + 0 << 8 | (GameScreen.random.nextInt() & 0x7fffffff) % 255 + 0);
            g.fillRect(snowX[idx], snowY[idx], 4, 4);
        }

    }

    public static final void drawArrowBar(Graphics g, int x, int y, boolean extendLeft)
    {
        // A selected bar extends 145 pixels to the left of x, an unselected one to the right.
        if(extendLeft)
        {
            g.setColor(0xffffff);
            g.fillRect(x - 145, y, 145, 22);
            g.setColor(3378665);
            g.fillRect(x - 145, y, 145, 8);
            g.fillRect(x - 145, y + 16, 145, 8);
            arrowSprite.drawFrame(g, 0, x, y, 0, 0, 0);
            return;
        } else
        {
            g.setColor(3378665);
            g.fillRect(x, y, 145, 22);
            g.setColor(0xffffff);
            g.fillRect(x, y, 145, 8);
            g.fillRect(x, y + 16, 145, 8);
            arrowSprite.drawFrame(g, 1, x, y, 0, 0, 0);
            return;
        }
    }

    /**
     * Formats as M'SS"CC with two digits each. Example: 75430 ms gives 01'15"43, and 100 minutes
     * or more clamp to 99'59"99.
     */
    public static final String formatTime(int milliseconds)
    {
        int minutes = 0;
        int seconds = 0;
        int centiseconds = 0;
        String timeString = null;
        minutes = milliseconds / 60000;
        if(minutes > 99)
            timeString = "99'59\"99";
        else
        if(minutes > 9)
            timeString = (new StringBuffer()).append("").append(minutes).append('\'').toString();
        else
        if(minutes > 0)
            timeString = (new StringBuffer()).append("0").append(minutes).append('\'').toString();
        else
            timeString = "00'";
        if(minutes < 100)
        {
            seconds = (milliseconds -= minutes * 60 * 1000) / 1000;
            if(seconds > 9)
                timeString = (new StringBuffer()).append(timeString).append("").append(seconds).append('"').toString();
            else
            if(seconds > 0)
                timeString = (new StringBuffer()).append(timeString).append("0").append(seconds).append('"').toString();
            else
                timeString = (new StringBuffer()).append(timeString).append("00\"").toString();
            centiseconds = (milliseconds -= seconds * 1000) / 10;
            if(centiseconds > 9)
                timeString = (new StringBuffer()).append(timeString).append("").append(centiseconds).toString();
            else
            if(centiseconds > 0)
                timeString = (new StringBuffer()).append(timeString).append("0").append(centiseconds).toString();
            else
                timeString = (new StringBuffer()).append(timeString).append("00").toString();
        }
        return timeString;
    }
    public static int packPosition;
    public static int stage;
    public static int[] gameVars;
    public static long[] timers;

    // Catching mini-game. Phases: 0 init, 9 reload level values, 1 update, 2 draw, 8 result, 3 release.
    // Projectile slots (15 each) start at gameVars[26]: +0 start x, +15 x, +30 y, +45 angle,
    // +60 ticks, +75 direction, +90 active flag, +105 gravity.
    public static final void runCatchThrownGame(int phase) {
        int slot;
        int offset;
        if (phase == 0) {
            gameVars = new int[146];
            timers = new long[3];
            // Each difficulty owns 9 consecutive bytes of dataBlocks[7]. The & 255 reads each byte
            // as unsigned (0..255).
            offset = 9 * level;
            gameVars[2] = dataBlocks[7][0 + offset] & 255;
            gameVars[3] = dataBlocks[7][1 + offset] & 255;
            gameVars[16] = dataBlocks[7][6 + offset] & 255;
            gameVars[15] = dataBlocks[7][7 + offset] & 255;
            // Scaled by 10, so a stored byte of 25 becomes 250. gameVars[7], [8], [10] and [11]
            // are millisecond intervals, because [6] and [9] count down by elapsed ms.
            gameVars[15] *= 10;
            gameVars[7] = dataBlocks[7][4 + offset] & 255;
            gameVars[7] *= 10;
            gameVars[8] = dataBlocks[7][5 + offset] & 255;
            gameVars[8] *= 10;
            gameVars[10] = dataBlocks[7][2 + offset] & 255;
            gameVars[10] *= 10;
            gameVars[11] = dataBlocks[7][3 + offset] & 255;
            gameVars[11] *= 10;
            gameVars[0] = dataBlocks[7][8 + offset] & 255;
            gameVars[25] = 1;
            gameVars[1] = 70;
            gameVars[20] = 60;
            gameVars[19] = 1100;
            gameVars[22] = 0;
            gameVars[23] = 0;
            gameVars[21] = 0;
            // Clearing the sign bit keeps the modulo non-negative, so the start x is 63, 64 or 65.
            gameVars[12] = (64 + (((random.nextInt() & Integer.MAX_VALUE) % 3) - 1));
            gameVars[14] = 0;
            gameVars[13] = (((random.nextInt() & Integer.MAX_VALUE) % 2) == 0 ? 1 : 0);
            gameVars[4] = 42 - 15;
            gameVars[5] = 140;
            gameVars[17] = (128 >> 1);
            gameVars[18] = 0;
            // Seeds the previous timestamp so the first update's delta is measured from init.
            timers[2] = System.currentTimeMillis();
            gameVars[6] = 0;
            gameVars[9] = 0;
            sprites[18].setAnimation(1, 5, false);
            sprites[18].setAnimation(0, 0, true);
            ready = true;
            state = 0;
        }
        // Reload refreshes only the level-derived values and the catch counters. Positions,
        // projectiles and countdowns keep running.
        if (phase == 9) {
            offset = 9 * level;
            gameVars[2] = dataBlocks[7][0 + offset] & 255;
            gameVars[3] = dataBlocks[7][1 + offset] & 255;
            gameVars[16] = dataBlocks[7][6 + offset] & 255;
            gameVars[15] = dataBlocks[7][7 + offset] & 255;
            gameVars[15] *= 10;
            gameVars[7] = dataBlocks[7][4 + offset] & 255;
            gameVars[7] *= 10;
            gameVars[8] = dataBlocks[7][5 + offset] & 255;
            gameVars[8] *= 10;
            gameVars[10] = dataBlocks[7][2 + offset] & 255;
            gameVars[10] *= 10;
            gameVars[11] = dataBlocks[7][3 + offset] & 255;
            gameVars[11] *= 10;
            gameVars[0] = dataBlocks[7][8 + offset] & 255;
            gameVars[22] = 0;
            gameVars[23] = 0;
        }
        int speedX;
        int speedY;
        if (phase == 1) {
            timers[0] = System.currentTimeMillis();
            // All movement below uses this delta as rate * ms / 1000, and integer division
            // truncates. At 40 ms, a speed of 250 moves 10 units, but any speed under 25 moves
            // nothing.
            timers[1] = timers[0] - timers[2];
            timers[2] = timers[0];
            if (state == 3) {
                gameVars[6] -= (int) timers[1];
                if (gameVars[6] <= 0) {
                    gameVars[13] = gameVars[13] == 0 ? 1 : 0;
                    // New interval is gameVars[7] plus 0..gameVars[8] ms, inclusive.
                    gameVars[6] = gameVars[7] + ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[8] + 1));
                    if (gameVars[13] == 1) {
                        sprites[18].setAnimation(0, 0, true);
                    } else {
                        sprites[18].setAnimation(0, 1, true);
                    }
                }

                if (gameVars[13] == 1) {
                    gameVars[14] = (int) (gameVars[14] + gameVars[15] * timers[1] / 1000L);
                    gameVars[14] = gameVars[14] < gameVars[20] ? gameVars[14] : gameVars[20];
                } else {
                    gameVars[14] = (int) (gameVars[14] - gameVars[15] * timers[1] / 1000L);
                    gameVars[14] = gameVars[14] > -1 * gameVars[20] ? gameVars[14] : -1 * gameVars[20];
                }

                gameVars[12] = (int) (gameVars[12] + gameVars[14] * timers[1] / 1000L);
                if (gameVars[12] > 128 - 36) {
                    gameVars[12] = 128 - 36;
                }

                if (gameVars[12] < 0 + 15) {
                    gameVars[12] = 0 + 15;
                }

                gameVars[9] -= (int) timers[1];
                if (gameVars[9] <= 0) {
                    gameVars[9] = gameVars[10] + ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[11] + 1));
                    // Only the first free slot is used. When all 15 are active, nothing is thrown
                    // and the interval still restarts.
                    for (slot = 0; slot < 15; ++slot) {
                        if (gameVars[26 + slot + 90] == 0) {
                            sprites[18].setAnimation(0, 3, false);

                            gameVars[26 + slot + 90] = 1;
                            gameVars[26 + slot + 15] = gameVars[12] + 10 - 4;
                            gameVars[26 + slot + 30] = gameVars[4];
                            gameVars[26 + slot + 105] = gameVars[3];
                            gameVars[26 + slot + 0] = gameVars[26 + slot + 15];
                            gameVars[26 + slot + 45] = gameVars[1];
                            gameVars[26 + slot + 75] = 1;
                            gameVars[26 + slot + 60] = 0;
                            break;
                        }
                    }
                }

                for (slot = 0; slot < 15; ++slot) {
                    if (gameVars[26 + slot + 90] == 1) {
                        speedX = getCosValue(gameVars[26 + slot + 45]) * 10000 * gameVars[2] >> 12;
                        speedY = getCosValue(90 - gameVars[26 + slot + 45]) * 10000 * gameVars[2] >> 12;
                        gameVars[26 + slot + 15] = gameVars[26 + slot + 0] + gameVars[26 + slot + 75] * (speedX * gameVars[26 + slot + 60] / 3 / 10000);
                        // Height is launch height minus vertical travel plus a gravity term that
                        // grows with ticks squared, so each projectile follows a parabola. Each
                        // tick counts as a third of a time unit: the straight-line terms divide by
                        // 3 and the squared term by 9.
                        gameVars[26 + slot + 30] = gameVars[4] - (speedY * gameVars[26 + slot + 60] / 3 / 10000 - gameVars[26 + slot + 105] * gameVars[26 + slot + 60] * gameVars[26 + slot + 60] / 3 / 3);
                        // Ticks advance once per update, not per elapsed millisecond, so
                        // projectile flight speed depends on the update rate while the thrower and
                        // catcher use real elapsed time.
                        ++gameVars[26 + slot + 60];
                        if (gameVars[26 + slot + 15] > 128 - 18) {
                            gameVars[26 + slot + 15] = 128 - 18;
                        }

                        if (gameVars[26 + slot + 90] == 1 && gameVars[26 + slot + 30] > gameVars[5]) {
                            gameVars[26 + slot + 90] = 0;
                            gameVars[24] = 1;
                            sprites[18].setAnimation(2, 9, true);
                            break;
                        }

                        // Catch window: the projectile must be between heights 104 and 135, and
                        // its 4-pixel half-width must overlap the catcher's 15-pixel half-width
                        // around gameVars[17].
                        if (gameVars[26 + slot + 30] > 140 - 36 && gameVars[26 + slot + 30] <= 140 - 5 && gameVars[26 + slot + 15] + 4 > gameVars[17] - 30 / 2 && gameVars[26 + slot + 15] - 4 < gameVars[17] + 30 / 2) {
                            ++gameVars[22];
                            // Tier rises from 1 to 3 as catches approach the target, and once it
                            // is 3 it stays there. With a target of 9 and 4 catches: 4*3/9+1 = 2.
                            // This division requires level byte 8 to be nonzero.
                            gameVars[21] = gameVars[21] == 3 ? gameVars[21] : gameVars[22] * 3 / gameVars[0] + 1;
                            if (gameVars[21] > 3) {
                                gameVars[21] = 3;
                            }

                            gameVars[26 + slot + 90] = 0;
                            sprites[18].setAnimation(1, 7, false);
                            sprites[15].setAnimation(3, 4, true);
                            if (gameVars[22] >= gameVars[0]) {
                                sprites[15].setAnimation(2, 3, true);
                                endRound();
                            }
                        }
                    }
                }

                if ((heldKeyBits & 32784) != 0) {
                    // At 40 ms, speed changes by 1100*40/1000 = 44, capped at ±gameVars[20].
                    gameVars[18] = (int) (gameVars[18] - gameVars[19] * timers[1] / 1000L);
                    gameVars[18] = gameVars[18] > -1 * gameVars[20] ? gameVars[18] : -1 * gameVars[20];
                } else if ((heldKeyBits & 65600) != 0) {
                    gameVars[18] = (int) (gameVars[18] + gameVars[19] * timers[1] / 1000L);
                    gameVars[18] = gameVars[18] < gameVars[20] ? gameVars[18] : gameVars[20];
                } else {
                    // With no direction held, speed halves every update: 60, 30, 15, 7, 3, 1, 0.
                    gameVars[18] = gameVars[18] * 50 / 100;
                }

                gameVars[17] = (int) (gameVars[17] + gameVars[18] * timers[1] / 1000L);
                if (gameVars[17] < 0 + 10) {
                    gameVars[17] = 0 + 10;
                } else if (gameVars[17] > 128 - 10) {
                    gameVars[17] = 128 - 10;
                }

                if (gameVars[24] == 1) {
                    roundFailed = true;
                    endRound();
                }
            }

            updateState();
        }

        if (phase == 2) {
            if (state != 6 || forceRedraw) {
                // The first draw after the background is invalidated only renders into the buffer
                // and returns, so nothing reaches the screen that frame.
                if (!bufferReady) {
                    drawBoardFrame(bufferGraphics);
                    bufferReady = true;
                    return;
                }
                screenGraphics.drawImage(bufferImage, 0, 0, 0);
                if (state == 3 && !sprites[18].isAnimationFinished(0)) {
                    sprites[18].drawAnimation(screenGraphics, 0, gameVars[12], 68, 0, 0, 0);
                    sprites[18].advanceFrame(0);
                } else {
                    sprites[18].drawFrame(screenGraphics, 0, gameVars[12], 68, 0, 0, 0);
                }
                sprites[17].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                for (slot = 0; slot < 15; ++slot) {
                    if (gameVars[26 + slot + 90] == 1) {
                        sprites[18].drawFrame(screenGraphics, 6, gameVars[26 + slot + 15] - 4, gameVars[26 + slot + 30], 0, 0, 0);
                    }
                }
                if (sprites[18].isAnimationFinished(1)) {
                    if (sprites[18].getAnimation(1) == 4) {
                        sprites[18].drawAnimation(screenGraphics, 1, gameVars[17] - 14, 116, 0, 0, 0);
                    } else {
                        sprites[18].drawFrame(screenGraphics, 13, gameVars[17] - 14, 116, 0, 0, 0);
                    }
                } else {
                    sprites[18].drawAnimation(screenGraphics, 1, gameVars[17] - 14, 116, 0, 0, 0);
                    sprites[18].advanceFrame(1);
                    if (sprites[18].getAnimation(1) != 4) {
                        sprites[15].drawAnimation(screenGraphics, 3, gameVars[17] - 14, 116, 0, 0, 0);
                        sprites[15].advanceFrame(3);
                    }
                }
                if (gameMode != 1) {
                    sprites[6].drawString(screenGraphics, "" + gameVars[22] + "/" + gameVars[0], 120, 10, Graphics.TOP | Graphics.RIGHT, 0, null);
                }
                if (gameVars[22] >= gameVars[0]) {
                    sprites[15].drawAnimation(screenGraphics, 2, gameVars[12], 68, 0, 0, 0);
                    sprites[15].advanceFrame(2);
                } else if (gameVars[24] == 1) {
                    sprites[18].drawAnimation(screenGraphics, 2, gameVars[12], 68, 0, 0, 0);
                    sprites[18].advanceFrame(2);
                }
            }

            drawScreen(screenGraphics);
        }

        if (phase == 8) {
            // Continuing needs no miss and gameMode other than 1. In mode 1 the result is always
            // restart.
            if (gameVars[24] == 0 && gameMode != 1) {
                sprites[18].setAnimation(1, 8, true);
                roundWon = true;
            } else {
                sprites[18].setAnimation(1, 4, false);
                roundLost = true;
            }
        }

        // After release, any phase other than 0 would dereference null arrays.
        if (phase == 3) {
            gameVars = null;
            timers = null;
        }
    }

    // Jumping mini-game. Phases: 0 init, 9 reload level values, 1 update, 2 draw, 8 result, 3 release.
    // Obstacle slots (5 each) start at gameVars[20]: +0 active flag, +5 x, +10 frame.
    public static final void runJumpGame(int phase) {
        if (phase == 0) {
            gameVars = new int[35];
            // Each difficulty owns 4 bytes and bytes 36 and 37 are shared, so difficulties 0..8
            // stay clear of the shared bytes.
            gameVars[1] = dataBlocks[6][0 + level * 4] & 255;
            gameVars[2] = dataBlocks[6][1 + level * 4] & 255;
            gameVars[3] = dataBlocks[6][2 + level * 4] & 255;
            gameVars[4] = dataBlocks[6][3 + level * 4] & 255;
            gameVars[5] = dataBlocks[6][36] & 255;
            gameVars[6] = dataBlocks[6][37] & 255;
            sprites[21].setAnimation(0, 0, true);
            sprites[21].setAnimation(1, 8, true);
            gameVars[13] = 80;
            gameVars[12] = 30;
            gameVars[10] = 0;
            gameVars[11] = 111;
            gameVars[0] = 0;
            gameVars[15] = 0;
            gameVars[16] = 140;
            leadInTime = -1;
            state = 0;
            // The value is discarded; this only advances the shared generator.
            random.nextInt();
            sprites[20].setAnimation(0, 0, true);
        }
        if (phase == 9) {
            gameVars[1] = dataBlocks[6][0 + level * 4] & 255;
            gameVars[2] = dataBlocks[6][1 + level * 4] & 255;
            gameVars[3] = dataBlocks[6][2 + level * 4] & 255;
            gameVars[4] = dataBlocks[6][3 + level * 4] & 255;
            gameVars[5] = dataBlocks[6][36] & 255;
            gameVars[6] = dataBlocks[6][37] & 255;
            // Reload moves states 0 and 4 to 1, but keeps 2 and 3 so a hit sequence in progress is
            // not cancelled.
            if (gameVars[0] != 2 && gameVars[0] != 3) {
                gameVars[0] = 1;
            }
        }
        if (phase == 1) {
            if (gameMode != 1 && timeLeft == 0 && gameVars[0] == 1) {
                gameVars[0] = 4;
                gameVars[18] = 10;
            }
            if (gameVars[0] != 0 && gameVars[0] != 3 && state <= 3) {
                gameVars[8] += gameVars[3];
                if (gameVars[8] > gameVars[9] && timeLeft > 1500) {
                    for (int slot = 0; slot < 5; slot++) {
                        if (gameVars[20 + slot + 0] == 0) {
                            gameVars[17] = slot;
                            gameVars[20 + slot + 0] = 1;
                            gameVars[20 + slot + 5] = 128;
                            // Rerolls while the frame equals the previous slot's frame, which is
                            // slot 4 for slot 0. It stops rerolling when gameVars[4] is 1, and
                            // gameVars[4] must be at least 1 for the modulo.
                            do {
                                gameVars[20 + slot + 10] = (random.nextInt() & Integer.MAX_VALUE) % (gameVars[4] - 0) + 0;
                            } while (gameVars[20 + slot + 10] == gameVars[20 + (slot - 1 + 5) % 5 + 10]
                                    && gameVars[20 + slot + 10] == gameVars[20 + (slot - 1 + 5) % 5 + 10] && gameVars[4] > 1);
                            break;
                        }
                    }
                    gameVars[9] = gameVars[8] + gameVars[1] + ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[2] + 1 - gameVars[2]) + gameVars[2]);
                }
            }
            if (gameVars[0] != 3 && (state <= 3 || state == 8) && (gameVars[0] != 4 || gameVars[18] != 0)) {
                gameVars[14]++;
                for (int slot = 0; slot < 5; slot++) {
                    if (gameVars[20 + slot + 0] == 1) {
                        gameVars[20 + slot + 5] -= gameVars[3];
                        // A slot is freed once x + 65 <= -80, that is, once x <= -145.
                        if (gameVars[20 + slot + 5] + 65 <= -80) {
                            gameVars[20 + slot + 0] = 0;
                        }
                    }
                }
            }
            if (state == 2) {
                // After 10 frames the intro slides the runner left 5 per frame. From 80 it reaches
                // 20 in 12 steps and then play starts in state 1.
                if (gameVars[14] > 10 && gameVars[0] == 0) {
                    gameVars[13] -= 5;
                    gameVars[12] -= 5;
                }

                if (gameVars[13] <= 20 && gameVars[0] == 0) {
                    gameVars[13] = 20;
                    gameVars[0] = 1;
                }

                if (gameVars[20] == 1 && gameVars[25] <= 96) {
                    leadInTime = 0;
                }
            } else if (state == 3 || state == 8) {
                // A jump needs state 1, gameState 3, the runner on the ground, and any action key
                // outside 0x3c00.
                if (gameVars[0] == 1 && state == 3 && (keyBits & ~0x3c00) != 0 && gameVars[10] == 0) {
                    gameVars[10] = 1;
                    sprites[21].setAnimation(0, 1, true);
                    gameVars[7] = gameVars[5];
                }

                if (gameVars[10] == 1) {
                    // Height drops by velocity, then velocity drops by gravity. The apex animation
                    // fires on the single step where velocity first turns negative: with impulse
                    // 12 and gravity 2, when it goes from 0 to -2.
                    gameVars[11] -= gameVars[7];
                    gameVars[7] -= gameVars[6];
                    if (gameVars[7] < 0 && gameVars[7] + gameVars[6] >= 0 && gameVars[0] != 2) {
                        sprites[21].setAnimation(0, 2, true);
                    }

                    // Ground level is 111, matching the start height in gameVars[11].
                    if (gameVars[11] >= 140 - 29) {
                        gameVars[10] = 0;
                        gameVars[11] = 140 - 29;
                        if (gameVars[0] != 2) {
                            sprites[21].setAnimation(0, 0, true);
                            // Landing while the last spawned obstacle is left of x 20 and under
                            // 1500 ms remain finishes the round through state 4.
                            if (gameVars[20 + gameVars[17] + 5] < 20 && timeLeft < 1500) {
                                gameVars[0] = 4;
                                gameVars[18] = 10;
                                if (gameMode == 1) {
                                    timeLeft = -1;
                                }
                            }
                        }
                    }
                }

                if (gameVars[0] == 2 && gameVars[11] == 140 - 29) {
                    sprites[21].setAnimation(0, 4, false);
                    roundFailed = true;
                    gameVars[0] = 3;
                    gameVars[12] = -80;
                }

                if (gameVars[0] == 1 && state == 3) {
                    for (int slot = 0; slot < 5; ++slot) {
                        // Runner box is offset 20 px right and follows the jump height. Obstacle
                        // boxes sit on the ground. Animations 3, 4, 5 and 7 never collide.
                        if (gameVars[20 + slot + 0] == 1 && rectsOverlap(sprites[21].getFrameX(sprites[21].getCurrentFrame(0)) + 20, sprites[21].getFrameY(sprites[21].getCurrentFrame(0)) + gameVars[11], sprites[21].getFrameWidth(sprites[21].getCurrentFrame(0)) + sprites[21].getFrameX(sprites[21].getCurrentFrame(0)) + 20, sprites[21].getFrameHeight(sprites[21].getCurrentFrame(0)) + sprites[21].getFrameY(sprites[21].getCurrentFrame(0)) + gameVars[11], sprites[20].getFrameX(0 + gameVars[20 + slot + 10]) + gameVars[20 + slot + 5], sprites[20].getFrameY(0 + gameVars[20 + slot + 10]) + 140 - 29, sprites[20].getFrameWidth(0 + gameVars[20 + slot + 10]) + sprites[20].getFrameX(0 + gameVars[20 + slot + 10]) + gameVars[20 + slot + 5], sprites[20].getFrameHeight(0 + gameVars[20 + slot + 10]) + sprites[20].getFrameY(0 + gameVars[20 + slot + 10]) + 140 - 29)
                                && sprites[21].getAnimation(0) != 3 && sprites[21].getAnimation(0) != 4 && sprites[21].getAnimation(0) != 7 && sprites[21].getAnimation(0) != 5) {
                            roundFailed = true;
                            sprites[21].setAnimation(0, 3, true);
                            gameVars[0] = 2;
                            break;
                        }
                    }
                }
            }

            // State 4 counts down 10 updates. At zero, everything drawn shifts up by 20 via
            // gameVars[19].
            if (gameVars[0] == 4 && gameVars[18] > 0) {
                --gameVars[18];
                if (gameVars[18] == 0) {
                    gameVars[19] = -20;
                    if (state == 3) {
                        endRound();
                    }
                }
            }

            if (gameVars[0] == 3) {
                // Climbs 5 per update from -80. Once animation 7 is set, the else branch clamps at
                // 80 and ends the round after 32 updates in all.
                gameVars[12] += 5;
                if (gameVars[12] > 20 && sprites[21].getAnimation(0) != 7) {
                    sprites[21].setAnimation(0, 7, true);
                } else if (gameVars[12] > 140 - 60) {
                    gameVars[12] = 140 - 60;

                    if (state == 3) {
                        roundFailed = true;
                        endRound();
                    }
                }
            }

            updateState();
        }

        if (phase == 2) {
            if (state != 6 || forceRedraw) {
                // The first frame draws the background into the buffer, and this frame's sprites
                // are drawn without it.
                if (!bufferReady) {
                    Graphics g = bufferGraphics;
                    int x = 0;
                    // The tile width is the loop stride, so it must be positive or the loop never
                    // ends.
                    gameVars[16] = sprites[19].getTileWidth(1);
                    sprites[3].drawFrame(g, 0, 64, 70, 0, 0, 0);
                    for (; x < 128; x += gameVars[16]) {
                        sprites[19].drawFrame(g, 0, x, 140, 0, 0, 0);
                    }

                    bufferReady = true;
                } else {
                    screenGraphics.drawImage(bufferImage, 0, 0, 0);
                }

                for (int slot = 0; slot < 5; ++slot) {
                    if (gameVars[20 + slot + 0] == 1) {
                        sprites[20].drawFrame(screenGraphics, 0 + gameVars[20 + slot + 10], gameVars[20 + slot + 5], 140 - 29 + gameVars[19], 0, 0, 0);
                    }
                }

                if (gameVars[0] != 0 && (gameVars[0] != 3 || gameVars[12] == 140 - 60)) {
                    if (gameVars[0] == 4 && gameVars[18] == 0) {
                        sprites[21].drawAnimation(screenGraphics, 1, 30, 140 - 29 + gameVars[19] + 20, 0, 0, 0);
                    }
                } else if (gameVars[0] == 0) {
                    sprites[21].drawAnimation(screenGraphics, 1, gameVars[12], 140 - 29 + gameVars[19], 0, 0, 0);
                    sprites[21].advanceFrame(1);
                } else {
                    sprites[21].drawAnimation(screenGraphics, 1, gameVars[12] - 40, 140 - 29 + gameVars[19], 0, 0, 0);
                    sprites[21].advanceFrame(1);
                }

                boolean drawRunner = true;
                if (gameVars[0] == 3 && gameVars[12] == 140 - 60) {
                    drawRunner = false;
                }

                if (drawRunner) {
                    if (gameVars[0] == 4 && gameVars[18] == 0) {
                        sprites[21].drawAnimation(screenGraphics, 0, 66, gameVars[11] + gameVars[19] + 20, 0, 0, 0);
                    } else if (gameVars[18] != 4) {
                        sprites[21].drawAnimation(screenGraphics, 0, gameVars[13], gameVars[11] + gameVars[19], 0, 0, 0);
                        sprites[21].advanceFrame(0);
                    }
                }

                if (gameVars[0] == 4 && gameVars[18] < 5) {
                    if (gameVars[18] == 4) {
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, 128, 140);
                    } else if (gameVars[18] == 0) {
                        screenGraphics.setColor(5921370);
                        screenGraphics.fillRect(0, 0, 128, 32);
                        screenGraphics.fillRect(0, 32, 5, 132);
                        screenGraphics.fillRect(123, 32, 128, 132);
                        screenGraphics.fillRect(0, 132, 128, 140);
                        screenGraphics.setColor(16777215);

                        for (int border = 0; border < 2; ++border) {
                            screenGraphics.drawRect(0 + 5 + border, 32 + border, 128 - 11 - border * 2, 140 - 40 - border * 2);
                        }

                        screenGraphics.setColor(0);

                        for (int border = 0; border < 2; ++border) {
                            screenGraphics.drawLine(5 + 2, 32 + 100 + border + 1, 128 - 5, 32 + 100 + border + 1);
                            screenGraphics.drawLine(128 - 5 + 1 + border + 1, 32 + 2, 128 - 5 + 1 + border + 1, 32 + 100 + 2);
                        }
                    } else {
                        screenGraphics.setColor(0);
                        // Odd counts draw two 35-pixel bars, 0..35 and 105..140. Even counts cover
                        // the whole 140-pixel height.
                        screenGraphics.fillRect(0, 0, 128, gameVars[18] % 2 == 1 ? 70 >> 1 : 70);
                        screenGraphics.fillRect(0, gameVars[18] % 2 == 1 ? 70 + (70 >> 1) : 70, 128, gameVars[18] % 2 == 1 ? 70 >> 1 : 70);
                    }
                }

                if (gameVars[0] == 3 && gameVars[12] == 140 - 60) {
                    sprites[20].drawAnimation(screenGraphics, 0, gameVars[12] - 40, 140 - 29 + gameVars[19], 0, 0, 0);
                    sprites[20].advanceFrame(0);
                }
            }

            drawScreen(screenGraphics);
        }

        if (phase == 8) {
            // Hit (2) and fall (3) both mean restart. Every other state can continue.
            roundWon = gameVars[0] != 3 && gameVars[0] != 2;
            roundLost = !roundWon;
        }

        if (phase == 3) {
            gameVars = null;
        }
    }
   public static int resourceIndex;
   public static int ballWidth;
   public static int ballHeight;
   public static int paddleOffset;
   // Hit box of the player and of an enemy in the maze level
   public static int playerLeft;
   public static int playerRight;
   public static int playerTop;
   public static int playerBottom;
   public static int enemyLeft;
   public static int enemyRight;
   public static int enemyTop;
   public static int enemyBottom;
   static int introCountdown;
   public static int inputDirection;
   static int exitMarkX;
   static int exitMarkY;
   /**
    * Per-level state, built in phase 0 and set to null in phase 3.
    */
   public static int[] roundVars;

   // Ball and paddle level; ball position and speed are kept in 12 bit fixed point
   public static final void runBallPaddleGame(int phase) {
      // Phase 0 sets up, 9 reloads speed and width, 1 updates, 2 draws, 8 sets the result, 3 drops
      // roundVars.
      if (phase == 0) {
         roundVars = new int[16];
         paddleOffset = 47;
         ballWidth = 35;
         ballHeight = 17;
         roundVars[9] = dataBlocks[8][0 + 3 * level] & 255;
         roundVars[10] = dataBlocks[8][1 + 3 * level] & 255;
         roundVars[12] = dataBlocks[8][2 + 3 * level] & 255;
         // Spec 20 gives 20000, about 4.9 pixels per tick.
         roundVars[9] *= 1000;
         roundVars[11] = 64;
         // Paddle x is kept in pixels and ball x in fixed point; both start at 64, the middle of
         // the 128 pixel field.
         roundVars[1] = roundVars[11] << 12;
         roundVars[2] = 94 << 12;
         // Masking the sign bit keeps the remainder nonnegative, giving -12000 to 11999, under 3
         // pixels per tick.
         roundVars[3] = (random.nextInt() & Integer.MAX_VALUE) % 24000 - 12000;
         roundVars[4] = -roundVars[9];
         roundVars[6] = 0;
         // roundVars[8] is the paddle's drop offset and roundVars[7] its countdown; from 6 with a count of 2
         // it rises 6, 9, 12 to rest.
         roundVars[8] = 6;
         roundVars[7] = 2;
         timeLeft += 2000;
         sprites[22].setAnimation(3, 4, true);
         sprites[22].setAnimation(5, 2, true);
         state = 0;
      }

      if (phase == 9) {
         // Reloads launch speed and paddle width without moving ball or paddle.
         roundVars[9] = dataBlocks[8][0 + 3 * level] & 255;
         roundVars[10] = dataBlocks[8][1 + 3 * level] & 255;
         roundVars[9] *= 1000;
      }

      if (phase == 1) {
         if (state == 3) {
            if (roundVars[6] == 0) {
               roundVars[1] += roundVars[3];
               roundVars[2] += roundVars[4];
               // roundVars[15] keeps the speed before gravity, so roundVars[2] - roundVars[15] is last tick's y,
               // used to see the ball cross the paddle line.
               roundVars[15] = roundVars[4];
               // Gravity of 8000 per tick is about 2 pixels.
               roundVars[4] += 8000;
               // Flips only while moving outward, so a ball still past the edge after a flip is
               // not turned back in again.
               if ((roundVars[1] >> 12) + (ballWidth >> 1) > 128 && roundVars[3] > 0 || (roundVars[1] >> 12) - (ballWidth >> 1) < 0 && roundVars[3] < 0) {
                  roundVars[3] *= -1;
               }

               if ((heldKeyBits & 32784) != 0) {
                  // The paddle moves only while its centre is more than half its width from the
                  // edge.
                  if (roundVars[11] > roundVars[10] >> 1) {
                     roundVars[11] -= roundVars[12];
                  }
               } else if ((heldKeyBits & 65600) != 0 && roundVars[11] < 128 - (roundVars[10] >> 1)) {
                  roundVars[11] += roundVars[12];
               }
            }

            // Bounce off the paddle, or lose the ball when it falls past it
            if ((roundVars[2] >> 12) + (ballHeight >> 1) >= 140 - paddleOffset + 15 && roundVars[4] > 0 && (roundVars[2] - roundVars[15] >> 12) + (ballHeight >> 1) <= 140 - paddleOffset + 15 && roundVars[6] == 0 && roundVars[1] >> 12 >= roundVars[11] - (roundVars[10] >> 1) && roundVars[1] >> 12 <= roundVars[11] + (roundVars[10] >> 1)) {
               // The paddle line is 140 - 47 + 15 = 108; the ball's centre snaps to 100 so each
               // rise starts from the same height.
               roundVars[2] = 140 - paddleOffset + 15 - (ballHeight >> 1) << 12;
               roundVars[4] = -roundVars[9];
               // A hit 10 pixels right of centre gives 40960 / 5 = 8192, 2 pixels per tick.
               roundVars[3] = (roundVars[1] - (roundVars[11] << 12)) / 5;
               // Below 1 pixel per tick (4096) becomes exactly 1 in a random direction, so the
               // ball never rises straight up.
               if (Math.abs(roundVars[3]) < 4096) {
                  roundVars[3] = (random.nextInt() % 2 == 0 ? 1 : -1) * 4096;
               }

               // The bounce dips the paddle: roundVars[8] goes from 12 to 9, 6, 6, 9 and back to 12.
               roundVars[7] = 5;
            } else if (roundVars[6] == 0 && (roundVars[2] >> 12) - (ballHeight >> 1) >= 125 && roundVars[4] > 0 && (roundVars[2] - roundVars[15] >> 12) + (ballHeight >> 1) > 140 - paddleOffset + 6) {
               roundVars[5] = 5;
               sprites[22].setAnimation(5, 1, true);
               roundVars[6] = 1;
               roundFailed = true;
               endRound();
            }

            if (roundVars[7] > 0) {
               --roundVars[7];
               if (roundVars[7] > 2) {
                  roundVars[8] -= 3;
                  if (roundVars[8] < 0) {
                     roundVars[8] = 0;
                  }
               } else if (roundVars[7] < 2) {
                  roundVars[8] += 3;
               }
            }
         }

         if (roundVars[5] != 0) {
            // The shake offset flips sign and shrinks by one each tick: 5, -4, 3, -2, 1, 0.
            roundVars[5] = roundVars[5] > 0 ? roundVars[5] * -1 + 1 : roundVars[5] * -1 - 1;
         }

         updateState();
      }

      if (phase == 2) {
         if (state != 6 || forceRedraw) {
            // The static background is drawn once into the buffer; later ticks copy it.
            if (!bufferReady) {
               Graphics buffer = bufferGraphics;
               sprites[3].drawFrame(buffer, 0, 64, 70, 0, 0, 0);
               sprites[19].drawFrame(buffer, 1, 0, 102, 0, 0, 0);
               bufferReady = true;
            } else {
               screenGraphics.drawImage(bufferImage, 0, 0, 0);
            }

            int previousFrame = roundVars[14];
            // Near the apex (within 8000) frame 1, falling 3, rising 2; setAnimation is called only
            // when the frame changes.
            if (roundVars[4] > -8000 && roundVars[4] < 8000) {
               roundVars[14] = 1;
            } else if (roundVars[4] > 0) {
               roundVars[14] = 3;
            } else {
               roundVars[14] = 2;
            }

            if (roundVars[14] != previousFrame) {
               sprites[22].setAnimation(5, roundVars[14], true);
            }

            if (!roundWon) {
               sprites[22].drawAnimation(screenGraphics, 5, roundVars[1] >> 12, (roundVars[2] >> 12) + 10, 0, 0, 0);
               sprites[22].advanceFrame(5);
            } else {
               sprites[22].drawAnimation(screenGraphics, 5, roundVars[1] >> 12, (roundVars[2] >> 12) + 10, 0, 0, 0);
            }

            if (roundWon) {
               int quarterSize = sprites[22].getFrameSize(roundVars[14]) / 4;
               int frameSize = sprites[22].getFrameSize(roundVars[14]);
               sprites[13].drawFrame(screenGraphics, 3, (roundVars[1] >> 12) - quarterSize, (roundVars[2] >> 12) - frameSize + 10, 0, 0, 0);
            } else if (roundVars[6] == 1 && roundVars[5] == 0) {
               sprites[13].drawFrame(screenGraphics, 0, roundVars[1] >> 12, 140 - paddleOffset + roundVars[5] + 10, 0, 0, 0);
            }

            if (roundWon) {
               sprites[22].drawAnimation(screenGraphics, 3, roundVars[11], 140 + roundVars[5] + roundVars[8] + 10, 0, 0, 0);
            } else {
               sprites[22].drawAnimation(screenGraphics, 3, roundVars[11], 140 + roundVars[5] + roundVars[8] + 10, 0, 0, 0);
            }
         }

         drawScreen(screenGraphics);
      }

      if (phase == 8) {
         roundWon = roundVars[6] == 0;
         roundLost = !roundWon;
      }

      if (phase == 3) {
         roundVars = null;
      }

   }

   // Maze level on a 7x7 grid of 15 pixel cells: walls start at slot 26, cell frames at slot 75,
   // enemy direction choices at slot 124
   public static final void runMazeGame(int phase) {
      if (phase == 0) {
         playerLeft = 3;
         playerRight = 11;
         playerTop = 3;
         playerBottom = 13;
         enemyLeft = 3;
         enemyRight = 12;
         enemyTop = 3;
         enemyBottom = 14;
         roundVars = new int[144];
         roundVars[7] = dataBlocks[9][0 + 3 * level] & 255;
         roundVars[8] = dataBlocks[9][1 + 3 * level] & 255;
         roundVars[10] = dataBlocks[9][2 + 3 * level] & 255;
         int frame = 1 + roundVars[7];

         for(int col = 0; col < 7; ++col) {
            for(int row = 0; row < 7; ++row) {
               if (col % 2 == 0 && row % 2 == 0) {
                  // Pillars stand where column and row are both even: 16 walls of value 1, each
                  // with its own frame. Other cells are open (0) with no frame (-1).
                  roundVars[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 1;
                  roundVars[11 + col + row * 7 + 49 + 15] = frame;
                  sprites[24].setAnimation(frame++, 8, true);
               } else {
                  roundVars[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 0;
                  roundVars[11 + col + row * 7 + 49 + 15] = -1;
               }
            }
         }

         roundVars[5] = 1;
         int corner = (random.nextInt() & Integer.MAX_VALUE) % 4 + 0;
         int startCol = 0;
         int startRow = 0;
         switch(corner) {
         case 0:
            startCol = 1;
            startRow = 1;
            break;
         case 1:
            startCol = 1;
            startRow = 5;
            break;
         case 2:
            startCol = 5;
            startRow = 5;
            break;
         case 3:
            startCol = 5;
            startRow = 1;
            break;
         default:
            break;
         }

         // The exit is the opposite corner, e.g. start (1, 1) gives exit (5, 5). Its -1 marks it
         // as the single pickup counted in roundVars[5].
         int exitCol = 6 - startCol;
         int exitRow = 6 - startRow;
         roundVars[11 + (exitCol + 7) % 7 + (exitRow + 7) % 7 * 7 + 0 + 15] = -1;
         roundVars[11 + exitCol + exitRow * 7 + 49 + 15] = frame;
         sprites[24].setAnimation(frame, 12, true);
         roundVars[1] = startCol * 15;
         roundVars[2] = startRow * 15;
         roundVars[3] = -1;
         sprites[24].setAnimation(0, 6, false);

         // Enemies start on the exit cell heading enemy % 4. Each coordinate has 5 slots, so
         // roundVars[7] is at most 5.
         for(int enemy = 0; enemy < roundVars[7]; ++enemy) {
            roundVars[11 + enemy + 0] = exitCol * 15;
            roundVars[11 + enemy + 5] = exitRow * 15;
            roundVars[11 + enemy + 10] = enemy % 4;
            sprites[24].setAnimation(1 + enemy, 0 + roundVars[11 + enemy + 10], true);
         }

         roundVars[6] = -1;
         roundVars[9] = 0;
         sprites[25].setAnimation(0, 5, true);
         // The exit cell centre in pixels, e.g. 12 + 5 * 15 + 7 = 94 for column 5.
         exitMarkX = 12 + exitCol * 15 + 7;
         exitMarkY = 26 + exitRow * 15 - 4;
         leadInTime = -1;
         introCountdown = -1;
         state = 0;
      }

      if (phase == 1) {
         inputDirection = getKeyDirection();
         if (state == 2) {
            --introCountdown;
            if (introCountdown <= 0) {
               leadInTime = 0;
            }
         } else if (state == 3 && roundVars[9] == 0) {
            // Positions wrap around the 105 pixel wide maze
            roundVars[1] = (roundVars[1] + 105) % 105;
            roundVars[2] = (roundVars[2] + 105) % 105;

            for(int enemy = 0; enemy < roundVars[7]; ++enemy) {
               roundVars[11 + enemy + 0] = (roundVars[11 + enemy + 0] + 105) % 105;
               roundVars[11 + enemy + 5] = (roundVars[11 + enemy + 5] + 105) % 105;
            }

            // The requested direction follows input only while pickups remain.
            if (roundVars[5] > 0) {
               roundVars[4] = inputDirection;
            }

            int col = roundVars[1] / 15;
            int row = roundVars[2] / 15;
            // A pickup is taken only when the player sits exactly on its cell. The last one starts
            // a 5 tick countdown in roundVars[0], ends the round and skips movement.
            if (roundVars[1] % 15 == 0 && roundVars[2] % 15 == 0 && roundVars[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] == -1) {
               roundVars[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 0;
               roundVars[11 + col + row * 7 + 49 + 15] = -1;
               --roundVars[5];
               if (roundVars[5] == 0) {
                  roundVars[0] = 5;
                  roundVars[3] = -1;
                  roundVars[4] = -1;
                  sprites[24].setAnimation(0, 11, true);
                  endRound();
                  return;
               }
            }

            // Walls stand only where column and row are both even, and every start is odd in both.
            // A straight run therefore stays on an odd row or column and never meets a wall, and
            // only a change of direction needs checking. Cells at 0 or -1 are open.
            if (roundVars[4] != roundVars[3] && roundVars[1] % 15 == 0 && roundVars[2] % 15 == 0) {
               // Cleared first so that a blocked turn stops the player.
               roundVars[3] = -1;
               if (roundVars[4] == 0 && row >= 0 && roundVars[11 + (col + 7) % 7 + (row - 1 + 7) % 7 * 7 + 0 + 15] <= 0 || roundVars[4] == 1 && row <= 6 && roundVars[11 + (col + 7) % 7 + (row + 1 + 7) % 7 * 7 + 0 + 15] <= 0 || roundVars[4] == 2 && col >= 0 && roundVars[11 + (col - 1 + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] <= 0 || roundVars[4] == 3 && col <= 6 && roundVars[11 + (col + 1 + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] <= 0) {
                  roundVars[3] = roundVars[4];
               }

               if (roundVars[3] != -1) {
                  sprites[24].setAnimation(0, 4 + roundVars[3], false);
               }
            }

            int stepX = 0;
            int stepY = 0;
            if (roundVars[3] >= 0) {
               // 5 pixels per tick divides 15, so the player lands on every cell boundary.
               stepX = 5 * dirDeltaX[roundVars[3]];
               stepY = 5 * dirDeltaY[roundVars[3]];
            }

            for(int enemy = 0; enemy < roundVars[7]; ++enemy) {
               int enemyCol = roundVars[11 + enemy + 0] / 15;
               int enemyRow = roundVars[11 + enemy + 5] / 15;
               // At a cell centre the enemy picks a new direction, weighted towards its current one and the player
               if (roundVars[11 + enemy + 0] % 15 == 0 && roundVars[11 + enemy + 5] % 15 == 0 && roundVars[6] >= 0) {
                  // roundVars[6] is -1 only on the first tick, so enemies leave the exit cell on their
                  // starting directions; here it becomes the list length.
                  roundVars[6] = 0;

                  // The current direction goes in roundVars[8] times. Each open turn other than
                  // reversing goes in once, plus roundVars[8] more times if it heads toward the player.
                  // With roundVars[8] = 2, an enemy going right, with right and down open and the player
                  // straight below, gets 3, 3, 3, 1, 1, 1: an even chance to turn down.
                  for(int repeat = 0; repeat < roundVars[8]; ++repeat) {
                     // The choice list has 20 slots, 124 to 143, and one pick writes at most 4 *
                     // roundVars[8] + 3 entries, so the list fits only while roundVars[8] is at most 4.
                     roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = roundVars[11 + enemy + 10];
                  }

                  if (roundVars[11 + enemy + 10] != 3 && enemyCol > 0 && roundVars[11 + (enemyCol - 1 + 7) % 7 + (enemyRow + 7) % 7 * 7 + 0 + 15] <= 0) {
                     roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = 2;
                     if (roundVars[1] < roundVars[11 + enemy + 0]) {
                        for(int repeat = 0; repeat < roundVars[8]; ++repeat) {
                           roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = 2;
                        }
                     }
                  }

                  if (roundVars[11 + enemy + 10] != 2 && enemyCol < 6 && roundVars[11 + (enemyCol + 1 + 7) % 7 + (enemyRow + 7) % 7 * 7 + 0 + 15] <= 0) {
                     roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = 3;
                     if (roundVars[1] > roundVars[11 + enemy + 0]) {
                        for(int repeat = 0; repeat < roundVars[8]; ++repeat) {
                           roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = 3;
                        }
                     }
                  }

                  if (roundVars[11 + enemy + 10] != 1 && enemyRow > 0 && roundVars[11 + (enemyCol + 7) % 7 + (enemyRow - 1 + 7) % 7 * 7 + 0 + 15] <= 0) {
                     roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = 0;
                     if (roundVars[2] < roundVars[11 + enemy + 5]) {
                        for(int repeat = 0; repeat < roundVars[8]; ++repeat) {
                           roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = 0;
                        }
                     }
                  }

                  if (roundVars[11 + enemy + 10] != 0 && enemyRow < 6 && roundVars[11 + (enemyCol + 7) % 7 + (enemyRow + 1 + 7) % 7 * 7 + 0 + 15] <= 0) {
                     roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = 1;
                     if (roundVars[2] > roundVars[11 + enemy + 5]) {
                        for(int repeat = 0; repeat < roundVars[8]; ++repeat) {
                           roundVars[11 + roundVars[6]++ + 98 + 15 + 0] = 1;
                        }
                     }
                  }

                  // The pick is uniform over the list, so all weighting comes from repeated
                  // entries.
                  roundVars[11 + enemy + 10] = roundVars[11 + ((random.nextInt() & Integer.MAX_VALUE) % (roundVars[6] - 0) + 0) + 98 + 15 + 0];
                  sprites[24].setAnimation(1 + enemy, 0 + roundVars[11 + enemy + 10], true);
               }

               if (playerLeft + roundVars[1] < roundVars[11 + enemy + 0] + enemyRight && playerRight + roundVars[1] > roundVars[11 + enemy + 0] + enemyLeft && playerTop + roundVars[2] < roundVars[11 + enemy + 5] + enemyBottom && playerBottom + roundVars[2] > roundVars[11 + enemy + 5] + enemyTop) {
                  roundVars[9] = 1 + enemy;
               }

               int enemyStepX = 0;
               int enemyStepY = 0;
               if (roundVars[9] == 0) {
                  // Enemies turn only at exact multiples of 15, so roundVars[10] has to divide 15 for
                  // them to reach cell centres.
                  enemyStepX = roundVars[10] * dirDeltaX[roundVars[11 + enemy + 10]];
                  enemyStepY = roundVars[10] * dirDeltaY[roundVars[11 + enemy + 10]];
                  // Also caught when, in the same vertical band, the player starts at or right of
                  // the enemy and would end at or left of it after both steps.
                  if (playerTop + roundVars[2] + stepY < roundVars[11 + enemy + 5] + enemyBottom && playerBottom + roundVars[2] + stepY > roundVars[11 + enemy + 5] + enemyTop && roundVars[1] >= roundVars[11 + enemy + 0] && roundVars[1] + stepX <= roundVars[11 + enemy + 0] + enemyStepX) {
                     roundVars[9] = 1 + enemy;
                  }
               }

               if (roundVars[9] > 0) {
                  sprites[24].setAnimation(1 + enemy, 9, false);
                  sprites[24].setAnimation(0, 10, false);
                  endRound();
                  // Stops at the first catch, so no later enemy moves this tick; roundVars[9] holds that
                  // enemy plus one.
                  break;
               }

               roundVars[11 + enemy + 0] += enemyStepX;
               roundVars[11 + enemy + 5] += enemyStepY;
            }

            roundVars[1] += stepX;
            roundVars[2] += stepY;
            // Ends the first tick's hold on enemy turns.
            if (roundVars[6] < 0) {
               roundVars[6] = 0;
            }
         }

         if (roundVars[0] > 0) {
            --roundVars[0];
         }

         updateState();
      }

      if (phase == 2) {
         if (state != 6 || forceRedraw) {
            if (!bufferReady) {
               Graphics buffer;
               drawTopBottomBars(buffer = bufferGraphics);

               for(int col = 0; col < 7; ++col) {
                  for(int row = 0; row < 7; ++row) {
                     if (roundVars[11 + col + row * 7 + 49 + 15] != -1) {
                        sprites[24].drawAnimation(buffer, roundVars[11 + col + row * 7 + 49 + 15], 12 + col * 15 + 7, 26 + row * 15 + 7, 0, 0, 0);
                        sprites[24].advanceFrame(roundVars[11 + col + row * 7 + 49 + 15]);
                     }
                  }
               }

               bufferReady = true;
            } else {
               screenGraphics.drawImage(bufferImage, 0, 0, 0);
            }

            screenGraphics.setClip(15, 23, 98, 104);
            // 19 is 12 + 7, the maze's left edge plus half a cell; 33 is 26 + 7.
            int playerX = 19 + roundVars[1];
            int playerY = 33 + roundVars[2];
            if (roundVars[5] > 0 && roundVars[9] == 0) {
               sprites[25].drawAnimation(screenGraphics, 0, exitMarkX, exitMarkY, 0, 0, 0);
               sprites[25].advanceFrame(0);
            }

            if (roundVars[9] == 0 && roundVars[5] != 0 && roundVars[3] == -1) {
               sprites[24].drawAnimation(screenGraphics, 0, playerX, playerY, 0, 0, 0);
            } else {
               sprites[24].drawAnimation(screenGraphics, 0, playerX, playerY, 0, 0, 0);
            }

            sprites[24].advanceFrame(0);

            for(int enemy = 0; enemy < roundVars[7]; ++enemy) {
               int enemyX = 19 + roundVars[11 + enemy + 0];
               int enemyY = 33 + roundVars[11 + enemy + 5];
               sprites[24].drawAnimation(screenGraphics, 1 + enemy, enemyX, enemyY, 0, 0, 0);
               // Enemy animations advance only during play, or for the enemy that caught the
               // player.
               if (state == 3 || roundVars[9] - 1 == enemy) {
                  sprites[24].advanceFrame(1 + enemy);
               }
            }
         }

         drawScreen(screenGraphics);
      }

      if (phase == 8) {
         roundWon = roundVars[5] == 0;
         roundLost = !roundWon;
      }

      if (phase == 3) {
         roundVars = null;
      }

   }
    public static Random rand = new Random();
    public static int startup;
    public static int loadStep;
    public static int loadTicks;
    public static int menuCount;
    public static int optionIndex;
    public static int pageIndex;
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
    public static long currentTime;
    public static int[] data;
    public static long[] timing;

    // Catch mini game: 0 = init, 1 = update, 2 = draw, 8 = result, 3 = release
    public static final void runCatchFallingGame(int phase)
    {
        if (phase == 0)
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
            data[4] = dataBlocks[10][0 + level * 6] & 0xff;
            data[10] = dataBlocks[10][1 + level * 6] & 0xff;
            data[11] = dataBlocks[10][4 + level * 6] & 0xff;
            acceleration = 10 * (dataBlocks[10][5 + level * 6] & 0xff);
            minDelay = 10 * (dataBlocks[10][2 + level * 6] & 0xff);
            maxDelay = 10 * (dataBlocks[10][3 + level * 6] & 0xff);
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
            ready = true;
            state = 0;
        }

        if (phase == 1)
        {
            // timing[1] is the time since the previous update. timing[2] starts at 0, so the first
            // delta equals currentTime itself.
            timing[1] = currentTime - timing[2];
            timing[2] = currentTime;

            if (state == 3 && (data[2] == 0 || data[2] == 1))
            {
                if (data[7] == 0)
                {
                    if ((keyBits & 0x44024) != 0)
                    {
                        // Clearing all key state makes one press trigger one catch attempt, and
                        // because downKeys is cleared, the player does not also move on this
                        // update.
                        pressedKeys = 0;
                        downKeys = 0;
                        keyBits = 0;
                        heldKeyBits = 0;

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

                    if ((heldKeyBits & 0x10040) != 0)
                    {
                        data[0] += 3;
                    }
                    else if ((heldKeyBits & 0x8010) != 0)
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
                            sprites[15].setAnimation(4, 3, true);
                            sprites[15].setAnimation(6, 4, true);
                            endRound();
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
                    if ((heldKeyBits & 0x10040) != 0)
                    {
                        data[0] += 3;
                    }
                    else if ((heldKeyBits & 0x8010) != 0)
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
                        endRound();
                    }
                }
            }

            // data[9] is a vertical shake offset added when drawing. It is set to 3 on a win and
            // decays by one per update.
            if (data[9] > 0)
            {
                data[9]--;
            }

            updateState();
        }

        if (phase == 2)
        {
            if (state != 6 || forceRedraw)
            {
                if (!bufferReady)
                {
                    drawBoardFrame(bufferGraphics);
                    bufferReady = true;
                    // The first draw pass only renders the cached background, so that frame shows
                    // no sprites or overlay.
                    return;
                }

                screenGraphics.drawImage(bufferImage, 0, 0, 0);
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

            drawScreen(screenGraphics);
        }

        if (phase == 8)
        {
            roundWon = data[2] == 2;
            roundLost = !roundWon;
        }

        if (phase == 3)
        {
            data = null;
        }
    }

    // Memory mini game: remember the highlighted cells of a 3x3 grid
    public static final void runShellGame(int phase)
    {
        if (phase == 0)
        {
            // Pieces are stored in data[10] to data[12], so at most 3 pieces fit. data[9] is a
            // bitmask of occupied cells 0 to 8.
            data = new int[13];
            blinkCounter = 0;
            // Each level uses a 4-byte row of table 11.
            int tableOffset = level * 4;
            data[7] = dataBlocks[11][0 + tableOffset] & 0xff;
            data[1] = dataBlocks[11][1 + tableOffset] & 0xff;
            data[2] = dataBlocks[11][2 + tableOffset] & 0xff;
            data[3] = dataBlocks[11][3 + tableOffset] & 0xff;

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
            leadInTime = -1;
            state = 0;
        }

        if (phase == 1)
        {
            // A timeout overrides any state except 3 (answer being checked) and 5 (finished). It
            // plays animation 4, then 13, then ends the stage.
            if (timeLeft <= 0 && state != 0 && data[0] != 5 && data[0] != 3)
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
                    endRound();
                    // data[10] is never negative, so setting data[8] to -1 makes the mode 8 check
                    // compare against -2 and always report a loss on timeout.
                    data[8] = -1;
                }
            }

            if (state == 2)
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

                            leadInTime = 0;
                            data[0] = 2;
                        }
                    }
                }
            }
            else if (state == 3 || state == 7 || state == 8)
            {
                if (data[0] == 2)
                {
                    if ((keyBits & 0x3fe) != 0 && state == 3)
                    {
                        data[0] = 3;

                        // turn the pressed key bit into a cell number
                        while ((keyBits & 1) != 1)
                        {
                            keyBits >>= 1;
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

                    if (state == 3)
                    {
                        endRound();
                    }
                }
            }

            updateState();
        }

        if (phase == 2)
        {
            if (state != 6 || forceRedraw)
            {
                if (!bufferReady)
                {
                    drawTopBottomBars(bufferGraphics);
                    bufferReady = true;
                }
                else
                {
                    screenGraphics.drawImage(bufferImage, 0, 0, 0);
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

            drawScreen(screenGraphics);
        }

        if (phase == 8)
        {
            // A win requires the chosen cell to hold piece 0.
            roundWon = data[10] == data[8] - 1;
            roundLost = !roundWon;
        }

        if (phase == 3)
        {
            data = null;
        }
    }

    // Counting mini game: count the objects passing by and enter the total
    public static final void runCountGame(int phase)
    {
        if (phase == 0)
        {
            // Slot fields lie at data[18 + slot + 7 * k] for k from 0 to 5, with k = 5 being the
            // state (0 free, 1 moving, 2 passed). The highest index is 18 + slot + 35, so data[3]
            // must be at most 7 to stay within 60 entries.
            data = new int[60];
            counterX = 64;
            counterY = 49;
            data[3] = dataBlocks[12][0 + 8 * level] & 0xff;
            // data[15] is the timeLeft value at which the next object spawns. It starts at 15000,
            // and spawning stops once it is at or below 1800.
            data[14] = 100 * (dataBlocks[12][1 + 8 * level] & 0xff);
            data[4] = dataBlocks[12][2 + 8 * level] & 0xff;
            data[5] = dataBlocks[12][3 + 8 * level] & 0xff;
            data[6] = dataBlocks[12][4 + 8 * level] & 0xff;
            data[7] = dataBlocks[12][5 + 8 * level] & 0xff;
            data[16] = dataBlocks[12][6 + 8 * level] & 0xff;
            data[11] = dataBlocks[12][7 + 8 * level] & 0xff;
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

            state = 0;
        }

        if (phase == 1)
        {
            if (state == 3)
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
                if ((keyBits & ~0x3c00) != 0)
                {
                    data[1]++;
                    pressedKeys = 0;
                    downKeys = 0;
                    keyBits = 0;
                    heldKeyBits = 0;
                    data[17] = 3;
                }
            }

            if (data[17] > 0)
            {
                data[17]--;
            }

            updateState();
        }

        if (phase == 2)
        {
            if (state != 6 || forceRedraw)
            {
                if (!bufferReady)
                {
                    Graphics background = bufferGraphics;
                    drawBoardFrame(background);
                    sprites[27].drawAnimation(background, 0, 64, 62, 0, 0, 0);
                    sprites[27].advanceFrame(0);
                    sprites[17].drawFrame(background, 0, 64, 70, 0, 0, 0);
                    sprites[27].drawFrame(background, 13, counterX + 15, counterY - 8, 0, 0, 0);
                    bufferReady = true;
                }
                else
                {
                    screenGraphics.drawImage(bufferImage, 0, 0, 0);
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
                sprites[6].drawString(screenGraphics, new StringBuffer().append("").append(data[1] / 100).toString(), 72, 127, Graphics.TOP | Graphics.LEFT, 0, null);
                sprites[6].drawString(screenGraphics, new StringBuffer().append("").append(data[1] / 10 % 10).toString(), 79, 127, Graphics.TOP | Graphics.LEFT, 0, null);
                sprites[6].drawString(screenGraphics, new StringBuffer().append("").append(data[1] % 10).toString(), 86, 127, Graphics.TOP | Graphics.LEFT, 0, null);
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

            drawScreen(screenGraphics);
        }

        if (phase == 8)
        {
            // A win requires the number of presses to equal the number of real objects that
            // passed.
            roundWon = data[1] == data[0];
            roundLost = !roundWon;
        }
    }

    /**
     * Each button uses two animation slots, 1 + 2 * button and 2 + 2 * button. A nonzero data[48 +
     * button] selects animation 4, otherwise 5.
     */
    public static final void setGroupAnimation(int group)
    {
        int animation = 5;

        if (data[48 + group] != 0)
        {
            animation = 4;
        }

        sprites[28].setAnimation(1 + group * 2, animation, true);
        sprites[28].setAnimation(2 + group * 2, animation, true);
    }
  public static int    boxTop;
  public static int    boxBottom;
  public static int    hitLeft2;
  static int   countdown;
  public static int    stepDirection              = 0;
  public static int   spawnTimeLeft                 = 0;
  public static int   remaining             = 0;
  public static int   cleared               = 0;
  public static boolean[] passedFlags            = null;
  static int[] hitOffset     = new int[4];
  static int[] playerBox     = new int[4];
  static int   topRowOffset   = 0;
  public static final void initClimbGame(boolean resume)
  {
    cleared = 0;
    passedFlags = new boolean[15];

    for (int i = 0; i < 15; i++)
    {
      passedFlags[i] = false;
    }

    if (resume == false)
    {
      // Layout: per-group blocks of 15 from 33 (active), 48 (type), 63 (segment count), 78 (slope
      // sign), 93 (head x) and 108 (y). The last index, 108 + 14 = 122, fills all 123 slots.
      data = new int[123];
      data[2] = 93;
      data[3] = 60;

      sprites[28].setAnimation(0, 0, true);

      playerBox[0] = -4;
      playerBox[1] = -8;
      playerBox[2] = 10;
      playerBox[3] = 1;
      data[29] = -4;
      data[30] = -8;
      data[31] = 10;
      data[32] = 1;
      data[25] = 0;
      data[26] = 2;
      data[27] = 11;
      data[28] = 10;
    }
    else
    {
      data[23] = 0;
    
    }

    // Each level owns 11 consecutive bytes of dataBlocks[13]. Masking with 0xFF reads them as
    // 0..255 instead of signed bytes.
    data[6] = dataBlocks[13][0 + level * 11] & 0xFF;
    data[7] = dataBlocks[13][1 + level * 11] & 0xFF;
    // Spawn interval and jitter are stored in hundreds, matching the millisecond total in
    // data[17]; a byte of 20 gives 2000.
    data[8] = 100 * (dataBlocks[13][2 + level * 11] & 0xFF);
    data[9] = 100 * (dataBlocks[13][3 + level * 11] & 0xFF);
    data[10] = dataBlocks[13][4 + level * 11] & 0xFF;
    data[11] = dataBlocks[13][5 + level * 11] & 0xFF;
    data[12] = dataBlocks[13][6 + level * 11] & 0xFF;
    data[13] = dataBlocks[13][7 + level * 11] & 0xFF;
    data[14] = dataBlocks[13][8 + level * 11] & 0xFF;
    data[15] = dataBlocks[13][9 + level * 11] & 0xFF;
    data[16] = dataBlocks[13][10 + level * 11] & 0xFF;

    
    remaining = (level / (11 * 3 - 30) + 1) * 5;
    data[5] = data[6];
    data[21] = -1;

    for (int i = 0; i < 15; i++)
    {
      // On resume, a group whose head is still between -20 and 192 keeps its place; only groups
      // off screen are re-rolled.
      if ((data[93 + i] > -20) && (data[93 + i] < 192) && (resume == true))
      {
        continue;
      }

      data[48 + i] = 0;
      // Clearing the sign bit keeps the remainder non-negative, so the count lands in [data[12],
      // data[13]]. This needs data[13] >= data[12], or the divisor is zero or negative.
      data[63 + i] = (random.nextInt() & 0x7FFFFFFF) % (data[13] + 1 - data[12]) + data[12];
      data[78 + i] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
      data[93 + i] = -20;

      do
      {
        data[108 + i] = 50 + 50 * ((random.nextInt() & 0x7FFFFFFF) % 2 + 0);
      }
      while (data[108 + i] == data[21]);

      data[21] = data[108 + i];
    }

    data[0] = 0;

    for (int i = 0; i < 15; i++)
    {
      setGroupAnimation(i);
    }

    ready = true;
    spawnTimeLeft = 700000;
  }

  public static final void runClimbGame(int phase)
  {
        
    if (phase == 0)
    {
      initClimbGame(false);
      state = 0;
    }

    if (phase == 9)
    {
      initClimbGame(true);
    }

    if (phase == 1)
    {
      spawnTimeLeft -= System.currentTimeMillis() - lastTickTime;

      if (state == 3)
      {
        if (System.currentTimeMillis() - lastTickTime < 500L)
        {
          // Gaps of 500 ms or more are dropped, so a stall cannot bunch several spawns into one
          // tick.
          data[17] += System.currentTimeMillis() - lastTickTime;
        }

        if (data[0] == 0)
        {
          data[20] += 1;
          data[21] = -1;

          for (int i = 0; i < 15; i++)
          {
            if (data[33 + i] != 1)
            {
              continue;
            }

            data[93 + i] += (data[48 + i] == 0 ? data[11] : data[14]);

            int tailX = 0;
            if (data[48 + i] == 0)
            {
              // k is the x of the last segment, since segments trail the head by 15 each.
              tailX = data[93 + i] - data[63 + i] * 15;
            }
            else
            {
              tailX = data[93 + i] - data[63 + i] * 15;
            }

            if ((!passedFlags[i]) && (tailX > counters[2]))
            {
              passedFlags[i] = true;
            }
            // A group is recycled when its head passes x 192 and restarts at -20, just off the
            // left edge.
            if (data[93 + i] > 192)
            {
              cleared += 1;
              data[33 + i] = 0;
              data[48 + i] = 0;
              data[63 + i] = (data[48 + i] == 0 ? (random.nextInt() & 0x7FFFFFFF) % (data[13] + 1 - data[12]) + data[12] : (random.nextInt() & 0x7FFFFFFF) % (data[16] + 1 - data[15]) + data[15]);
              data[78 + i] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
              data[93 + i] = -20;
              remaining -= 1;

              if (remaining > 0)
              {
                do
                {
                  data[108 + i] = 50 + 50 * ((random.nextInt() & 0x7FFFFFFF) % 3 + 0);
                }
                while (data[108 + i] == data[21]);

                data[21] = data[108 + i];
                setGroupAnimation(i);
              }
              else
              {
                // With nothing left to clear the round ends; the break stops further groups moving
                // this tick.
                data[0] = 1;
                endRound();
                break;
              }
            }
          }

          if (data[17] >= data[18])
          {
            // The next spawn time moves by data[8] plus a jitter in [-data[9], data[9]]: 2000 and
            // 500 give a gap of 1500 to 2500.
            data[18] = data[18] + data[8] + ((random.nextInt() & 0x7FFFFFFF) % (data[9] + 1 - -data[9]) + -data[9]);

            // Spawning stops once the spawnTimeLeft countdown, set to 700000 at start, reaches 1500 or all
            // 15 slots are used.
            if ((data[23] < 15) && (spawnTimeLeft > 1500))
            {
              data[33 + data[23]] = 1;
              data[23] += 1;
            }
          }

          if (data[1] == 0)
          {
            data[5] += data[7];

            // Any pressed bit outside 0x3C00 counts as holding, which makes the player climb.
            if ((heldKeyBits & ~0x3c00) != 0)
            {
              if (data[4] == 0)
              {
                data[4] = 1;
                // Speed resets to the base value whenever the direction flips and then grows by
                // data[7] each tick.
                data[5] = data[6];
                sprites[28].setAnimation(0, 0, true);
              }
            }
            else if (data[4] == 1)
            {
              data[4] = 0;
              data[5] = data[6];
              sprites[28].setAnimation(0, 1, true);
            }

            if (data[4] == 1)
            {
              data[3] -= data[5];

              // Hitting the top at 41 starts a bounce: the player is pushed down 2 and then 1
              // before normal control returns.
              if (data[3] < 41)
              {
                data[3] = 41;
                data[19] = 2;
                data[1] = 1;
              }
            }
            else
            {
              data[3] += data[5];
              // Falling past 155 loses the round and starts a five-step shake.
              if (data[3] > 155)
              {
                roundFailed = true;
                data[22] = -1;
                data[0] = 1;
                endRound();
                data[24] = 5;
              }
            }

          }
          else if (data[1] == 1)
          {
            data[3] += data[19];
            data[19] -= 1;

            if (data[19] <= 0)
            {
              data[1] = 0;
            }
          }

          if ((data[1] == 0) || (data[1] == 1))
          {
            for (int i = 0; i < 15; i++)
            {
              if (data[33 + i] != 1)
              {
                continue;
              }

              for (int j = 0; j < data[63 + i]; j++)
              {
                int segmentX = 0;
                int segmentY = 0;
                if (data[48 + i] == 0)
                {
                  segmentX = data[93 + i] - j * 15;
                  segmentY = data[108 + i] + (data[78 + i] == 0 ? j * 5 : -j * 5);
                }
                else {
                  segmentX = data[93 + i] - j * 15;
                  segmentY = data[108 + i] + (data[78 + i] == 0 ? j * 5 : -j * 5);
                }
                if (rectsOverlap(data[2] + playerBox[0], data[3] + playerBox[1], data[2] + playerBox[2], data[3] + playerBox[3], segmentX + data[25], segmentY + data[26], segmentX + data[27], segmentY + data[28]))
                {
                  roundFailed = true;

                  sprites[28].setAnimation(0, 2, false);
                  data[1] = 2;
                  data[22] = -1;
                  break;
                }
              }
            }

          }

        }

      }
      else if ((state == 7) || (state == 8) || (state == 5))
      {
        if (data[22] == 0)
        {
          data[20] += 1;

          for (int i = 0; i < 15; i++)
          {
            if (data[33 + i] == 1)
            {
              data[93 + i] += (data[48 + i] == 0 ? data[11] : data[14]);
              if (data[93 + i] > 192)
              {
                data[33 + i] = 0;
              }
            }
          }
        }
      }
      // Hit animation chain: sequence 2 plays, then 3, then data[1] reaches 4 and the round ends
      // only while state is 3.
      if ((data[1] == 2) && (sprites[28].isAnimationFinished(0)))
      {
        sprites[28].setAnimation(0, 3, false);
        data[1] = 3;
      }

      if ((data[1] == 3) && (sprites[28].isAnimationFinished(0)))
      {
        data[1] = 4;
        data[0] = 1;

        if (state == 3)
        {
          endRound();
        }
      }

      if (data[24] != 0)
      {
        // The shake swaps sign and shrinks by one each tick: 5, -4, 3, -2, 1, 0.
        data[24] = (data[24] > 0 ? data[24] * -1 + 1 : data[24] * -1 - 1);
      }

      updateState();
    }

    if (phase == 2)
    {
      if ((state != 6) || (forceRedraw == true))
      {
        screenGraphics.setColor(0x57A2EE);
        screenGraphics.fillRect(0, 0, 128, 140);

        for (int i = 0; i < 2; i++)
        {
          // Each layer is drawn twice, 128 apart, to wrap. Layer 4 moves 1 px per tick and layer 5
          // moves 2. At data[20] 100 the copies of layer 4 sit at x 7 and 135.
          sprites[12].drawFrame(screenGraphics, 4, data[20] * 1 % 128 + (i - 1) * 128 - -35, 70 + data[24], 0, 0, 0);
        }
        for (int i = 0; i < 2; i++)
        {
          sprites[12].drawFrame(screenGraphics, 5, data[20] * 2 % 128 + (i - 1) * 128 - -51, 70 + data[24], 0, 0, 0);
        }
        int ropeEndDx = 0;
        int ropeEndDy = 0;

        // Any exception here leaves both offsets at 0; the tables hold only six frames.
        try
        {
          if (sprites[28].getAnimation(0) == 3)
          {
            System.out.println(new StringBuffer("CURRENT FRAME: ").append(sprites[28].frameIndex[0]).toString());

            ropeEndDx = frameOffsetX[sprites[28].frameIndex[0]];
            ropeEndDy = frameOffsetY[sprites[28].frameIndex[0]];
          }
        }
        catch (Exception e)
        {
        }

        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, 155, data[2] + ropeEndDx, data[3] + ropeEndDy + data[24]);

        sprites[28].drawAnimation(screenGraphics, 0, data[2], data[3] + data[24], 0, 0, 0);
        sprites[28].advanceFrame(0);

        for (int i = 0; i < 15; i++)
        {
          if (data[33 + i] != 1)
          {
            continue;
          }

          for (int n = 0; n < data[63 + i]; n++)
          {
            if (data[48 + i] == 0)
            {
              // Adjacent segments alternate between two frames, i * 2 + 1 and i * 2 + 2.
              sprites[28].drawAnimation(screenGraphics, i * 2 + n % 2 + 1, data[93 + i] - n * 15, data[108 + i] + data[24] + (data[78 + i] == 0 ? n * 5 : -n * 5), 0, 0, 0);
            }
            else
              sprites[28].drawAnimation(screenGraphics, i * 2 + n % 2 + 1, data[93 + i] - n * 15, data[108 + i] + data[24] + (data[78 + i] == 0 ? n * 5 : -n * 5), 0, 0, 0);
          }

        }

        if (data[1] == 4)
        {
          sprites[13].drawFrame(screenGraphics, 2, 128, data[3] + data[24], 0, 0, 0);
        }
        if (gameMode != 1)
        {
          int total = (level / (11 * 3 - 30) + 1) * 5;
          sprites[6].drawString(screenGraphics, new StringBuffer("").append(cleared).append("/").append(total).toString(), 120, 10, Graphics.TOP | Graphics.RIGHT, 0, null);
        }

      }

      drawScreen(screenGraphics);
    }

    if (phase == 8)
    {
      // The result is a success only if no hit or fall set data[22] to -1.
      roundWon = data[22] == 0;
      roundLost = !roundWon;
    }

    if (phase == 3)
    {
      data = null;
    }
  }

  public static final void runCrossingGame(int phase)
  {
    if (phase == 0)
    {
      data = new int[32];
      // Each level owns 4 bytes of dataBlocks[14]: enemy speed, a lane bitmask for bits 0 to 2,
      // player step and obstacle count.
      data[7] = dataBlocks[14][0 + 4 * level] & 0xFF;
      data[8] = dataBlocks[14][1 + 4 * level] & 0xFF;
      data[5] = dataBlocks[14][2 + 4 * level] & 0xFF;

      sprites[24].setAnimation(0, 4, false);

      data[0] = 64;
      data[1] = 120;
      data[2] = -1;
      data[3] = 0;
      data[4] = 0;
      hitOffset[0] = 0;
      hitOffset[1] = 0;
      hitOffset[2] = 15;
      hitOffset[3] = 15;

      playerBox[0] = -5;
      playerBox[1] = -4;
      playerBox[2] = 6;
      playerBox[3] = 10;

      for (int i = 0; i < 3; i++) {
        if ((data[8] & (1 << i)) != 0) {
          data[11 + i] = (random.nextInt() & 0x7FFFFFFF) % 68 + 30;
          data[14 + i] = 69 + 17 * i;

          int j = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          data[17 + i] = data[7] * (-1 + (j << 1));

          sprites[24].setAnimation(i + 1, 2 + j, true);
        }
      }

      int obstacleCount = dataBlocks[14][3 + 4 * level] & 0xFF;

      // The lane-picking loop below only ends once it draws a lane whose enemy bit is clear, so
      // with all three bits set (7) it would never end; that case skips obstacles and sets j to 0.
      if (data[8] != 7) {
        int minX = 44;
        int maxX = 84;

        for (int obstacle = 0; obstacle < obstacleCount; obstacle++)
        {
          int lane = 0;
          do
          {
            lane = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;
          }
          while ((data[8] & (1 << lane)) != 0);
          int obstacleX = (random.nextInt() & 0x7FFFFFFF) % (maxX + 1 - minX) + minX;

          int obstacleY = 69 + 17 * lane;
          // Obstacle y is clamped to [80, 118], so lane 0 at 69 is drawn at 80.
          obstacleY = obstacleY < 80 ? 80 : obstacleY;
          obstacleY = obstacleY > 118 ? 118 : obstacleY;
          // obstacle position packed as x | y << 16
          data[26 + obstacle] = (obstacleX | obstacleY << 16);

          if (obstacleX + hitOffset[2] < minX * 1 / 3) {
            minX = obstacleX + hitOffset[2] + playerBox[2] - playerBox[1];
          }
          else if (obstacleX - hitOffset[2] > maxX * 2 / 3) {
            maxX = obstacleX - hitOffset[2] - (playerBox[2] - playerBox[1]);
          }
          else
          {
            minX = obstacleX + hitOffset[2] + playerBox[2] - playerBox[1];
            maxX = obstacleX - hitOffset[2] - (playerBox[2] - playerBox[1]);
          }

          if (minX > maxX)
          {
            break;
          }
        }
      }
      else
      {
        obstacleCount = 0;
      }

      // data[9] picks the goal slot, marked -1. The other two slots get frame 35 or 36.
      data[9] = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;

      int[] frameCounts = new int[2];

      for (int slot = 0; slot < 3; slot++)
      {
        if (data[9] == slot)
        {
          data[23 + slot] = -1;
        }
        else {
          int frameChoice = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          data[23 + slot] = (35 + frameChoice);
          frameCounts[frameChoice] += 1;
        }
      }

      // Both frames must appear. (data[9] + 2) % 3 is never the goal slot, and 70 + 1 - x swaps 35
      // and 36.
      if ((frameCounts[0] == 0) || (frameCounts[1] == 0)) {
        int slot = (data[9] + 2) % 3;
        data[23 + slot] = (1 - data[23 + slot] + 35 + 35);
      }

      sprites[25].setAnimation(4, 4, true);

      // The top row is at y 25 + 21 = 46.
      topRowOffset = 21;

      for (int obstacle = obstacleCount; obstacle < 6; obstacle++)
      {
        int roll = (random.nextInt() & 0x7FFFFFFF) % 101 + 0;
        if (roll >= 50)
        {
          int obstacleX = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          int obstacleY = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;

          obstacleY = 69 + obstacleY * 17 + 11;
          obstacleY = obstacleY < 80 ? 80 : obstacleY;
          obstacleY = obstacleY > 118 ? 118 : obstacleY;
          data[26 + obstacle] = (obstacleX | obstacleY << 16);
        }
      }
      leadInTime = -1;
      state = 0;
    }

    if (phase == 1)
    {
      if (state == 2)
      {
        countdown -= 1;

        if (countdown <= 0)
        {
          leadInTime = 0;
        }

      }
      else if (state == 3)
      {
        if ((data[3] == 0) && (data[4] == 0))
        {
          data[2] = -1;

          // Each direction is allowed only inside the field: x in (12, 116) and y in [46, 120).
          if ((((heldKeyBits & 0x8010) != 0) && (data[0] > 12)) || (((heldKeyBits & 0x10040) != 0) && (data[0] < 116)) ||

          (((heldKeyBits & 0x4004) != 0) && (data[1] >= 25 + topRowOffset)) || (((heldKeyBits & 0x20100) != 0) && (data[1] < 120)))
          {
            stepDirection = getKeyDirection();

            data[2] = stepDirection;
            // Deltas index 0 up, 1 down, 2 left and 3 right, with y growing downward.
            data[0] += data[5] * dirDeltaX[stepDirection];
            data[1] += data[5] * dirDeltaY[stepDirection];

            // A step that overlaps an obstacle is taken back.
            for (int i = 5; i >= 0; i--)
            {
              if (rectsOverlap(playerBox[0] + data[0], playerBox[1] + data[1], playerBox[2] + data[0], playerBox[3] + data[1], hitOffset[0] + (data[26 + i] & 0xFFFF), hitOffset[1] + (data[26 + i] >> 16), hitOffset[2] + (data[26 + i] & 0xFFFF), hitOffset[3] + (data[26 + i] >> 16)))
              {
                data[0] -= data[5] * dirDeltaX[stepDirection];
                data[1] -= data[5] * dirDeltaY[stepDirection];
              }
            }

            if (data[1] < 25 + topRowOffset) {
              data[1] = (25 + topRowOffset);
            }

            sprites[24].setAnimation(0, 4 + data[2], false);
          }

          // Adding 10 rounds x to the nearest slot centre at 44, 64 or 84; x 60 gives slot 1,
          // which is then snapped to 64.
          if ((data[1] <= 25 + topRowOffset) && (data[2] == 0) && (data[23 + (data[0] - 44 + 10) / 20] == -1))
          {
            data[4] = 1;
            endRound();
            sprites[24].setAnimation(0, 11, false);
            int i = (data[0] - 44 + 10) / 20;
            data[0] = 44 + 20 * i;
          }

        }

        for (int i = 0; i < 3; i++)
        {
          if ((data[8] & 1 << i) != 1 << i)
          {
            continue;
          }

          data[11 + i] += data[17 + i];

          if (data[11 + i] < 30)
          {
            data[11 + i] = 30;
            data[17 + i] *= -1;

            sprites[24].setAnimation(i + 1, 3, true);
          }
          else if (data[11 + i] > 98)
          {
            data[11 + i] = 98;
            data[17 + i] *= -1;

            sprites[24].setAnimation(i + 1, 2, true);
          }

          // data[6] keeps the enemy's velocity, data[3] starts the hit timer and data[10] starts
          // the shake.
          if ((data[3] == 0) && (data[4] == 0) && (rectsOverlap(playerBox[0] + data[0], playerBox[1] + data[1], playerBox[2] + data[0], playerBox[3] + data[1], playerBox[0] + data[11 + i], playerBox[1] + data[14 + i], playerBox[2] + data[11 + i], playerBox[3] + data[14 + i])))
          {
            data[6] = data[17 + i];
            data[3] = 1;
            data[10] = 5;

            endRound();
          }
        }

      }

      if (data[3] > 0)
      {
        if (data[10] != 0)
        {
          data[10] = (data[10] > 0 ? data[10] * -1 + 1 : data[10] * -1 - 1);
        }

        data[3] += 1;
      }

      // Two ticks after a hit, the player switches to sequence 10.
      if (data[3] == 3) {
        sprites[24].setAnimation(0, 10, false);
      }

      updateState();
    }

    if (phase == 2)
    {
      if ((state != 6) || (forceRedraw == true))
      {
        // Bars, the goal row and obstacles do not change, so they go into the offscreen buffer
        // once and are blitted on later frames.
        if (bufferReady == false)
        {
          drawTopBottomBars(bufferGraphics);

          sprites[24].drawFrame(bufferGraphics, 34, 64, 25 + data[10], 0, 0, 0);

          for (int i = 5; i >= 0; i--)
          {
            if (data[26 + i] > 0)
            {
              sprites[24].drawFrame(bufferGraphics, 33, data[26 + i] & 0xFFFF, data[26 + i] >> 16, 0, 0, 0);
            }
          }
          bufferReady = true;
        }
        else {
          screenGraphics.drawImage(bufferImage, 0, 0, 0);
        }
        for (int i = 0; i < 3; i++)
        {
          if (data[23 + i] == -1)
          {
            sprites[25].drawAnimation(screenGraphics, 4, 44 + 20 * i, 50 + data[10], 0, 0, 0);
            sprites[25].advanceFrame(4);
          }
          else
          {
            sprites[24].drawFrame(screenGraphics, data[23 + i], 44 + 20 * i, 25 + data[10], 0, 0, 0);
          }
        }

        if (data[3] == 0)
        {
          for (int i = 0; i < 3; i++)
          {
            if ((data[8] & 1 << i) != 1 << i)
            {
              continue;
            }

            // Enemies above the player are drawn before it and the rest after, so nearer sprites
            // overlap. After a hit, all enemies are drawn on top.
            if (data[14 + i] < data[1])
            {
              sprites[24].drawAnimation(screenGraphics, i + 1, data[11 + i], data[14 + i], 0, 0, 0);
              sprites[24].advanceFrame(i + 1);
            }
          }

        }

        if (data[4] == 0)
        {
          sprites[24].drawAnimation(screenGraphics, 0, data[0], data[1] + data[10], 0, 0, 0);
          sprites[24].advanceFrame(0);
        }
        else {
          sprites[24].drawAnimation(screenGraphics, 0, data[0], data[1] + data[10] - 7, 0, 0, 0);
        }

        sprites[24].advanceFrame(0);

        for (int i = 0; i < 3; i++)
        {
          if ((data[8] & 1 << i) != 1 << i)
          {
            continue;
          }

          if ((data[14 + i] >= data[1]) || (data[3] > 0))
          {
            sprites[24].drawAnimation(screenGraphics, i + 1, data[11 + i], data[14 + i] + data[10], 0, 0, 0);
          }

        }

      }

      drawScreen(screenGraphics);
    }

    if (phase == 8)
    {
      // The result is a success only when the player reached the goal slot.
      roundWon = data[4] == 1;
      roundLost = !roundWon;
    }

    if (phase == 3) {
      data = null;
    }
  }
	public static int offsetX;
	public static int offsetY;
	static int startCountdown;
	// Per-scene working data
	public static int [] gameData;
	
	public static final void runLeapGame (int phase) {
		// Initialize a game
		if (phase == 0) {
			// There are 20 obstacle slots: x at 46+i, x speed at 66+i and y at 146+i. An x of
			// -50<<12 marks a free slot. Positions carry 12 fraction bits.
			gameData = new int [166];
			// Four bytes per level in table 15: [1] obstacle count, [2] speed, [3] spawn interval
			// in units of 100 ms.
			int levelOffset = GameScreen.level * 4;
			
			gameData[14] = GameScreen.dataBlocks[15][0 + levelOffset] & 0xFF;
			gameData[10] = GameScreen.dataBlocks[15][1 + levelOffset] & 0xFF;
			gameData[8] = GameScreen.dataBlocks[15][2 + levelOffset] & 0xFF;
			gameData[20] = 100 * (GameScreen.dataBlocks[15][3 + levelOffset] & 0xFF);
			// The first interval varies by -120 to 120 ms.
			gameData[19] = gameData[20] + ((random.nextInt() & Integer.MAX_VALUE) % 241 - 120);
			GameScreen.timeLeft += 2000;
			
			// The speed is negative, moving leftward, e.g. byte 3 gives -3000 per tick, about 0.73
			// px.
			gameData[8] *= -1000;
			
			// Position
			gameData[1] = 64 << 12;
			gameData[2] = 115 << 12;
			gameData[3] = 0;
			
			for (int i = 0; i < 20; i++) {
				gameData[26 + i + 20] = -50 << 12;
				sprites[30].setAnimation(1 + i, 0, true);
			}
			
			sprites[29].setAnimation(0, 1, false);
			gameData[11] = 0;
			gameData[12] = 0;
			gameData[5] = 128;
			
			startCountdown = -1;
			GameScreen.state = 0;
		}
		
		// Reload level parameters
		if (phase == 9) {
			int levelOffset = GameScreen.level * 4;
			
			gameData[14] = GameScreen.dataBlocks[15][0 + levelOffset] & 0xFF;
			gameData[10] = GameScreen.dataBlocks[15][1 + levelOffset] & 0xFF;
			gameData[8] = GameScreen.dataBlocks[15][2 + levelOffset] & 0xFF;
			gameData[20] = 100 * (GameScreen.dataBlocks[15][3 + levelOffset] & 0xFF);
			
			gameData[8] *= -1000;
			
			gameData[3] = 0;
			gameData[11] = 0;
			gameData[12] = 0;
		}
		
		// Tick
		if (phase == 1) {
			// Only gaps under 500 ms advance the scene clock, so a pause does not cause a burst of
			// spawns.
			if (System.currentTimeMillis() - lastTickTime < 500) {
				gameData[18] += System.currentTimeMillis() - lastTickTime;
			}
			
			if (GameScreen.state == 3
				|| GameScreen.state == 7
				|| GameScreen.state == 8) {
				// Movement waits while sequence 1 of the player plays.
				if (sprites[29].getAnimation(0) != 1
					|| sprites[29].isAnimationFinished(0)) {
					
					// Apply velocity
					gameData[2] += gameData[4];
					gameData[1] += gameData[3];
					// A jump starts only from the ground at rest, when not knocked back, and only
					// in state 3.
					if (gameData[2] >= 115 << 12 && gameData[4] == 0) {
						// Is pressing?
						if ((GameScreen.keyBits & ~0x3C00) != 0
								&& gameData[11] == 0 
								&& GameScreen.state == 3 ) {
							// Against gravity 17500, the player keeps rising for five ticks:
							// -75000, -57500, -40000, -22500, -5000.
							gameData[4] = -75000;
							gameData[3] = 0;
							sprites[29].setAnimation(0, 2, false);
							
							GameScreen.pressedKeys = 0;
							GameScreen.downKeys = 0;
							GameScreen.keyBits = 0;
							GameScreen.heldKeyBits = 0;
						}
					} else {
						gameData[4] += 17500;
						// At the apex the rising sequence 2 switches to falling sequence 3.
						if (gameData[4] > 0 && sprites[29].getAnimation(0) == 2) {
							sprites[29].setAnimation(0, 3, false);
						}
						
						// Ground
						if (gameData[2] > 115 << 12) {
							gameData[2] = 115 << 12;
							gameData[4] = 0;
							
							// A knocked player keeps drifting left after touching ground.
							if (gameData[11] == 0) {
								gameData[3] = 0;
							}
								
							if (GameScreen.state == 8 
								&& gameData[11] == 0
								) {
								gameData[0] = 5;
								sprites[29].setAnimation(0, 4, true);
							} else {
								sprites[29].setAnimation(0, 0, false);
							}
						}
					}
					
					// Obstacle spawning
					if ((gameData[17] + gameData[19] < gameData[18])
							&& gameData[11] == 0) {
						
						// Later intervals vary by -120 to 120 ms, as the first one does.
						gameData[19] = gameData[20] + ((random.nextInt() & Integer.MAX_VALUE) % 241 - 120);
						gameData[17] = gameData[18];
						
						if (gameData[10] > 0) {
							int slot = 0, found = 0;
							while (slot < 20 && found == 0) {
								if (gameData[26 + slot + 20] <= -50 << 12) {
									found = 1;
								} else {
									slot++;
								}
							}
							
							// With all 20 slots in use, the spawn waits for the next interval.
							if (found != 0) {
								gameData[26 + slot + 20] = 158 << 12;
								gameData[26 + slot + 40] = gameData[8];
								gameData[26 + slot + 120] = 115 << 12;
							
								sprites[30].setAnimation(1 + slot, 0, true);
							
								gameData[11] = 0;
								gameData[12] = 0;
								gameData[10]--;
							}
							
						} else if (gameData[10] == 0) {
							// No obstacles left: the round ends once all have left the screen
							int allGone = 1;
							for (int i = 0; i < 20; i++) {
								if (gameData[26 + i + 20] > -50 << 12) allGone = 0;
							}
							
							if (allGone != 0 && GameScreen.state == 3) {
								if (GameScreen.gameMode == 1) GameScreen.timeLeft = -1;
								endRound();
								// The count goes to -1 so the round ends only once.
								gameData[10]--;
							}
						}
					}
					
					// Move obstacles
					if (gameData[9] == 0) {
						for (int j = 0; j < 20; j++) {
							if (gameData[26 + j + 20] >= -50 << 12) {
								gameData[26 + j + 20] += gameData[26 + j + 40];
							}
						}
					}
					
					// Intersection
					if (GameScreen.state == 3
						&& gameData[11] == 0) {
						for (int i = 0; i < 20; i++) {
							if (gameData[26 + i + 20] > -50 << 12) {
								// Each box runs from its left offset plus position to left offset
								// plus getFrameWidth plus position. Player cell 0 is tested against
								// obstacle cell 1+i of sprites[30].
								if (sprites[29].getFrameX(sprites[29].getCurrentFrame(0)) + (gameData[1] >> 12) < sprites[30].getFrameWidth(sprites[30].getCurrentFrame(1 + i)) + sprites[30].getFrameX(sprites[30].getCurrentFrame(1 + i)) + (gameData[26 + i + 20] >> 12) &&
				                    sprites[29].getFrameWidth(sprites[29].getCurrentFrame(0)) + sprites[29].getFrameX(sprites[29].getCurrentFrame(0)) + (gameData[1] >> 12) > sprites[30].getFrameX(sprites[30].getCurrentFrame(1 + i)) + (gameData[26 + i + 20] >> 12) &&
				                    sprites[29].getFrameY(sprites[29].getCurrentFrame(0)) + (gameData[2] >> 12) < sprites[30].getFrameHeight(sprites[30].getCurrentFrame(1 + i)) + sprites[30].getFrameY(sprites[30].getCurrentFrame(1 + i)) + (gameData[26 + i + 120] >> 12) &&
				                    sprites[29].getFrameHeight(sprites[29].getCurrentFrame(0)) + sprites[29].getFrameY(sprites[29].getCurrentFrame(0)) + (gameData[2] >> 12) > sprites[30].getFrameY(sprites[30].getCurrentFrame(1 + i)) + (gameData[26 + i + 120] >> 12)) {
									// A hit knocks the player up and back and zeroes the remaining
									// count, so no more obstacles spawn.
									gameData[11] = 1;
									GameScreen.roundFailed = true;
									gameData[4] = -75000;
									gameData[3] = -80000;
									gameData[10] = 0;
									sprites[29].setAnimation(0, 5, false);
									break;
								}
							}
						}
					}
					
					// Player knocked off the screen
					if (gameData[11] == 1 && gameData[12] == 0) {
						// The player counts as gone once 64 px past the left edge.
						if ((gameData[1] >> 12) < -64) {
							gameData[12] = 1;
							// Start screen shake
							gameData[13] = 10;
							if (GameScreen.state == 3) {
								endRound();
							}
						}
					}
				}
				
				// Stop obstacles
				if (GameScreen.state == 8
					&& gameData[11] == 0
					&& gameData[9] == 0) {
					// This runs once: [9] stops obstacle movement and blocks re-entry.
					gameData[9] = 1;
					for (int j = 0; j < 20; j++) {
						sprites[30].setAnimation(1 + j, 1, true);
					}
					
					if (gameData[2] == 115 << 12
						&& gameData[4] == 0) {
						gameData[0] = 5;
						sprites[29].setAnimation(0, 4, true);
					}
				}
			}
			
			// Screen shake fades out with alternating sign
			if (gameData[13] != 0) {
				// Shake goes 10, -9, 8, -7, and so on down to 0, one step per tick.
				gameData[13] = gameData[13] > 0 ? -(gameData[13])+1 : -(gameData[13])-1;
			}
			
			if (gameData[0] > 0) {
				gameData[0]--;
			}
			
			updateState();
		}
		
		// Draw scene
		if (phase == 2) {
			// State 6 skips the scene unless a redraw is forced; the screen is still presented.
			if (GameScreen.state != 6 || GameScreen.forceRedraw) {
				if (!GameScreen.bufferReady) {
					Graphics bufferG = GameScreen.bufferGraphics;
	
					GameScreen.sprites[3].drawFrame(bufferG, 0, 64, 70, 0, 0, 0);
					
					// The step must be positive; 128 draws a single ground tile at x 0.
					for (int tileX = 0; tileX < 128; tileX += gameData[5]) {
						GameScreen.sprites[19].drawFrame(bufferG, 0, tileX, 140, 0, 0, 0);
					}
					GameScreen.bufferReady = true;
				} else {
					GameScreen.screenGraphics.drawImage(GameScreen.bufferImage, 0, 0, 0);
				}
				for (int j = 0; j < 20; j++) {
					if (gameData[26 + j + 20] > -50 << 12) {
						GameScreen.sprites[30].drawAnimation(GameScreen.screenGraphics, 1 + j, gameData[26 + j + 20] >> 12
								, (gameData[26 + j + 120] >> 12) + gameData[13]
								, 0, 0, 0);
						GameScreen.sprites[30].advanceFrame(1 + j);
					}
					
					// Indicator for an obstacle still off screen
					if (gameData[26 + j + 20] >= 128 << 12) {
						GameScreen.sprites[30].drawFrame(GameScreen.screenGraphics, 7, 113, 95, 0, 0, 0);
					}
				}
				
				GameScreen.sprites[29].drawAnimation(GameScreen.screenGraphics, 0
						, gameData[1] >> 12
						, (gameData[2] >> 12) + gameData[13]
						, 0, 0, 0);
				GameScreen.sprites[29].advanceFrame(0);
				
				if (gameData[12] == 1) GameScreen.sprites[13].drawFrame(GameScreen.screenGraphics, 1, 0, 55 + gameData[13], 0, 0, 0);
			}
			GameScreen.drawScreen(GameScreen.screenGraphics);
		}
		
		// Result flags
		if (phase == 8) {
			// The bonus is granted only if the player was never hit.
			GameScreen.roundWon = gameData[11] == 0;
			GameScreen.roundLost = !GameScreen.roundWon;
		}
		
		// Deinitialize a game
		if (phase == 3) {
			gameData = null;
		}
	}
	
	public static final void runBlockJumpGame (int phase) {
		// Initialize a game
		if (phase == 0) {
			// Blocks use three parallel 30-slot arrays: x at 28+i, chained flag at 58+i and gap
			// type at 88+i. The three phase counts must total at most 30.
			gameData = new int [118];
			// Six bytes per level in table 16: [1] is the starting charge rate, [2] the swing
			// limit, [3] to [5] the block counts of three phases.
			int levelOffset = GameScreen.level * 6;
			gameData[15] = GameScreen.dataBlocks[16][levelOffset + 0] & 0xFF;
			gameData[16] = GameScreen.dataBlocks[16][levelOffset + 1] & 0xFF;
			gameData[19] = GameScreen.dataBlocks[16][levelOffset + 2] & 0xFF;
			gameData[25] = GameScreen.dataBlocks[16][levelOffset + 3] & 0xFF;
			gameData[26] = GameScreen.dataBlocks[16][levelOffset + 4] & 0xFF;
			gameData[27] = GameScreen.dataBlocks[16][levelOffset + 5] & 0xFF;
			
			gameData[0] = 23;
			gameData[0] = 0;
			gameData[22] = 0;
			gameData[23] = 0;
			
			// Total number of blocks
			gameData[24] = gameData[25] + gameData[26] + gameData[27];
				
			gameData[3] = 0;
			gameData[4] = 0;
			gameData[6] = 102;
			gameData[8] = 3;
			gameData[9] = 0;
			gameData[13] = 0;
			gameData[14] = 0;
			gameData[18] = 1;
			gameData[17] = gameData[16];
			gameData[20] = 0;
			gameData[21] = 0;
			// Generate blocks
			for (int i = 0; i < gameData[24]; i++) {
				// Gap type
				gameData[28 + i + 60] = (random.nextInt() & Integer.MAX_VALUE) % 2;
				if (i == 0) {
					// First block
					gameData[58] = 0;
					gameData[28] = 13;
					sprites[31].setAnimation(2 + i, 1, true);
				} else {
					// Chained blocks never come first, last or in the first phase. In the second
					// phase they never follow another chained block.
					if (i != gameData[24] - 1
						&& i >= gameData[25]
						&& (i >= gameData[25] + gameData[26] || gameData[28 + i - 1 + 30] != 1)) {
						gameData[28 + i + 30] = (random.nextInt() & Integer.MAX_VALUE) % 2;
					} else {
						gameData[28 + i + 30] = 0;
					}
					// Two chained blocks in a row keep the short gap
					if (gameData[28 + i + 30] == 1
						&& gameData[28 + i - 1 + 30] == 1) {
						gameData[28 + i + 60] = 0;
					}
					// Calculates block position
					gameData[28 + i] = gameData[28 + i - 1]
						+ 16
						+ ((gameData[28 + i + 60] == 0) ? 21 : 48);
					if (gameData[28 + i + 30] == 0) {
						sprites[31].setAnimation(2 + i, 0, true);
					} else {
						sprites[31].setAnimation(2 + i, 5, true);
					}
				}
			}
					
			// Block 0 sits at 13, and each next block is 16 plus 21 or 48 further on. So this
			// distance is 37 or 64, e.g. 50 - 13 = 37. At least two blocks are needed.
			gameData[10] = gameData[29] - gameData[28];
			sprites[31].setAnimation(0, 6, true);
			sprites[31].setAnimation(1, 14, true);
			
			gameData[2] = 128;
			gameData[1] = 0;
			GameScreen.ready = true;
			GameScreen.state = 0;
			GameScreen.leadInTime = -1;
			GameScreen.startCountdown = 28;
		}
		
		// Tick
		if (phase == 1) {
			if (GameScreen.state == 2) {
				GameScreen.startCountdown--;
				if (GameScreen.startCountdown <= 0) {
					GameScreen.leadInTime = 0;
				}
			}
			
			if (GameScreen.state == 3) {
				// Standing on a block
				if (gameData[3] == 0) {
					if (gameData[20] > gameData[19]) {
						// Waited too long: fall
						gameData[3] = 2;
						sprites[31].setAnimation(0, 13, false);
						sprites[31].setAnimation(2 + gameData[4], 0, true);
					} else {
						if (sprites[31].getAnimation(0) == 12) {
							sprites[31].setAnimation(0, 6, true);
						}
						
						// Charging a jump while the key is held
						if ((GameScreen.heldKeyBits & ~0x3C00) != 0) {
							if (gameData[21] == 0) {
								if (gameData[20] >= gameData[19] / 2) {
									sprites[31].setAnimation(0, 9, true);
								} else {
									sprites[31].setAnimation(0, 8, true);
								}
							}
							
							// Charge grows by the charge rate minus 4 per held tick.
							gameData[21] += gameData[17] - 4;
							gameData[1] = 1;
						}
						
						// Key released: jump
						if ((GameScreen.heldKeyBits & ~0x3000) == 0
							&& gameData[21] > 0) {
							// Input is cleared so one press gives one jump.
							GameScreen.pressedKeys = 0;
							GameScreen.downKeys = 0;
							GameScreen.keyBits = 0;
							GameScreen.heldKeyBits = 0;
							
							if (gameData[1] == 1) {
								sprites[31].setAnimation(2 + gameData[4], 0, true);
								gameData[1] = 0;
							}
							
							// A charge of 25 or more gives the long jump. The one exception is
							// when the next block is the last, has gap type 0 and lies 37 ahead;
							// then the short jump is forced.
							if ((gameData[21] >= 25)
								&& (gameData[4] + 1 < gameData[24] - 1
									|| gameData[28 + gameData[4] + 1 + 60] != 0
									|| gameData[10] != 37)) {
								// Long jump
								gameData[5] = 10;
								gameData[11] = 64;
								sprites[31].setAnimation(0, 12, false);
							} else {
								// Short jump
								gameData[5] = 6;
								gameData[11] = 37;
								sprites[31].setAnimation(0, 10, false);
							}
							gameData[12] = 0;
							gameData[7] = 8;
							gameData[3] = 1;
							gameData[21] = 0;
						}

						// Oscillating timer; each full swing counts once
						gameData[14] += gameData[17] * gameData[18];
						if (gameData[14] < 0) {
							gameData[14] = 0;
							gameData[18] = 1;
							gameData[20]++;
						} else if (gameData[14] > 50) {
							gameData[14] = 50;
							gameData[18] = -1;
						}
						
						if (gameData[20] == gameData[19] / 2) {
							if (sprites[31].getAnimation(2 + gameData[4]) != 2) {
								sprites[31].setAnimation(2 + gameData[4], 2, true);
							}
							
							if (sprites[31].getAnimation(0) == 6) {
								sprites[31].setAnimation(0, 7, true);
							} else if (sprites[31].getAnimation(0) == 8) {
								sprites[31].setAnimation(0, 9, true);
							}
						}
					}
				} else if (gameData[3] == 1) {
					// Gravity 3 lowers the vertical speed each tick. From 102 with speed 8, y goes
					// 94, 89, 87, 88, 92, 99, then past 102, landing on the seventh tick.
					gameData[6] -= gameData[7];
					gameData[7] -= gameData[8];
					
					// Seven steps of 10 or 6 give 70 or 42, overshooting 64 or 37. The camera is
					// reset from the block position on landing.
					if (gameData[12] < gameData[11]) {
						gameData[12] += gameData[5];
						gameData[13] += gameData[5];
					}
					
					// Past the apex, a chained next block reached with a matching jump is marked
					// for an automatic follow-up jump.
					if (gameData[7] < 0) {
						if (gameData[28 + gameData[4] + 1 + 30] == 1
							&& gameData[11] == gameData[10]) {
							gameData[9] = 1;
						}
						
						if (sprites[31].getAnimation(0) == 10) {
							sprites[31].setAnimation(0, 10, true);
						}
					}
					
					if (gameData[6] > 102) {
						// Ground
						gameData[6] = 102;
						gameData[7] = 0;
						if (gameData[9] == 1) {
							// Landed on a chained block: jump on automatically
							gameData[9] = 0;
							gameData[23]++;
							// Passing the current phase's block count moves to the next phase.
							// That shortens the swing limit by one and raises the charge rate by
							// ([15]+1-[16])/3, e.g. 10 and 4 give +2.
							if (gameData[23] > gameData[25 + gameData[22]]) {
								gameData[22]++;
								gameData[23] = 0;
								gameData[19]--;
								gameData[17] += (gameData[15] + 1 - gameData[16]) / 3;	
							}
							gameData[4]++;
							gameData[13] = gameData[28 + gameData[4]] - 13;
							gameData[10] = gameData[28 + gameData[4] + 1] - gameData[28 + gameData[4]];
							if (gameData[10] == 37) {
								// Short jump
								gameData[5] = 6;
								gameData[11] = 37;
								sprites[31].setAnimation(0, 10, false);
							} else {
								// Long jump
								gameData[5] = 10;
								gameData[11] = 64;
								sprites[31].setAnimation(0, 12, false);
							}
							gameData[12] = 0;
							gameData[7] = 8;
							gameData[3] = 1;
							sprites[31].setAnimation(2 + gameData[4], 4, false);
							sprites[31].setAnimation(2 + gameData[4], 5, true);
						} else if (gameData[11] != gameData[10]) {
							// Game over
							gameData[3] = 3;
							sprites[31].setAnimation(0, 13, false);
							endRound();
						} else {
							// Continues action with next object
							gameData[3] = 0;
							sprites[31].setAnimation(0, 6, true);
							gameData[14] = 0;
							gameData[18] = 1;
							gameData[20] = 0;
							if (gameData[4] + 1 < gameData[24]) {
								gameData[23]++;
								if (gameData[23] > gameData[25 + gameData[22]]) {
									gameData[22]++;
									gameData[23] = 0;
									gameData[19]--;
									gameData[17] += (gameData[15] + 1 - gameData[16]) / 3;	
								}
									
								gameData[4]++;
								// Game has been finished
								if (gameData[4] + 1 == gameData[24]) {
									sprites[31].setAnimation(0, 6, false);
									gameData[3] = 4;
									sprites[31].setAnimation(1, 15, false);
								}
							}
							// This offset puts the current block at screen x 13, under the player
							// drawn at x 17.
							gameData[13] = gameData[28 + gameData[4]] - 13;
							gameData[10] = gameData[28 + gameData[4] + 1] - gameData[28 + gameData[4]];
							sprites[31].setAnimation(2 + gameData[4], 1, true);
						}
					}
				} else if (gameData[3] == 2) {
					// Ends the game
					if (sprites[31].getAnimation(0) == 13 && sprites[31].isAnimationFinished(0)) {
						gameData[3] = 3;
						endRound();
					}
				} else if (gameData[3] == 4 && sprites[31].isAnimationFinished(1)) {
					gameData[3] = 5;
					sprites[31].setAnimation(1, 16, true);
					sprites[31].setAnimation(0, 6, false);
					endRound();
				}
			}
			
			updateState();
		}
		
		// Draw scene
		if (phase == 2) {
			if (GameScreen.state != 6 || GameScreen.forceRedraw) {
				if (!GameScreen.bufferReady) {
					Graphics bufferG = GameScreen.bufferGraphics;

					GameScreen.sprites[3].drawFrame(bufferG, 0, 64, 70, 0, 0, 0);
					
					for (int tileX = 0; tileX < 128; tileX += gameData[2]) {
						GameScreen.sprites[19].drawFrame(bufferG, 0, tileX, 140, 0, 0, 0);
					}
					
					GameScreen.bufferReady = true;
				} else {
					GameScreen.screenGraphics.drawImage(GameScreen.bufferImage, 0, 0, 0);
				}
				
				// Draw the whole stage
				for (int j = 0; j < gameData[24] - 1; j++) {
					// Draws only visible on screen
					if (((gameData[28 + j] - gameData[13]) + 16) > 0
						&& gameData[28 + j] - gameData[13] < 128) {
						GameScreen.sprites[31].drawAnimation(GameScreen.screenGraphics, 2 + j, gameData[28 + j] - gameData[13], 92, 0, 0, 0);
						GameScreen.sprites[31].advanceFrame(2 + j);
					}
				}
				
				// The player is hidden once the finish is reached.
				if (gameData[3] < 4) {
					GameScreen.sprites[31].drawAnimation(GameScreen.screenGraphics, 0, 17, gameData[6], 0, 0, 0);
				}
				GameScreen.sprites[31].advanceFrame(0);
				
				int levelWidth = gameData[28 + gameData[24] - 1] - gameData[13];
				if (levelWidth < 128) {
					GameScreen.sprites[31].drawAnimation(GameScreen.screenGraphics, 1, levelWidth, 130, 0, 0, 0);
					GameScreen.sprites[31].advanceFrame(1);
				}
				
				// Countdown
				if (GameScreen.state == 2 && GameScreen.startCountdown < 28) {
					drawFramedRect(3119103, 14, 109, 100, 24);
					// startCountdown runs 27 to 14, then 13 to 0, so the string index is 185, then
					// 186.
					GameScreen.sprites[6].drawWrappedText(GameScreen.screenGraphics, readString(GameScreen.dataBlocks[0 + langIndex], 186 - GameScreen.startCountdown / 14), 64, 122, 96, 20, 0, Graphics.TOP | Graphics.HCENTER, 1);
				}
			}
			GameScreen.drawScreen(GameScreen.screenGraphics);
		}
		
		// Result flags
		if (phase == 8) {
			// The bonus is granted only if the last block was reached.
			GameScreen.roundWon = gameData[3] >= 4;
			GameScreen.roundLost = !GameScreen.roundWon;
		}
		
		// Deinitialize a game
		if (phase == 3) {
			gameData = null;
		}
	}
  public static int resourceLength;
  public static boolean showLogoPanel;
  public static boolean showLoadingScreen;
  public static boolean clearLoadingBackground;
  public static boolean loadParity;
  public static Sprite loadingImage;
  public static int loadedCount;
  public static int loadTotal;

  public static final void runTableDuelGame(int phase)
  {
    if (phase == 0)
    {
      data = new int[36];
      // Eight bytes per level, read as unsigned 0..255.
      data[9] = dataBlocks[17][0 + level * 8] & 0xFF;
      data[20] = dataBlocks[17][1 + level * 8] & 0xFF;
      data[27] = dataBlocks[17][2 + level * 8] & 0xFF;
      data[28] = dataBlocks[17][3 + level * 8] & 0xFF;
      data[29] = dataBlocks[17][4 + level * 8] & 0xFF;
      data[30] = dataBlocks[17][5 + level * 8] & 0xFF;
      data[31] = dataBlocks[17][6 + level * 8] & 0xFF;
      data[32] = dataBlocks[17][7 + level * 8] & 0xFF;
      data[2] = 41;
      data[3] = 42;
      data[13] = 87;
      data[14] = 95;
      data[4] = 12;
      data[7] = 1;
      data[10] = data[8] = data[9];
      data[15] = 4;
      data[18] = 1;
      data[21] = data[19] = data[20];
      data[22] = 1;
      data[11] = 1;
      data[0] = 0;
      data[1] = 0;
      data[12] = 0;
      data[34] = -10;
      data[33] = -10;

      sprites[32].setAnimation(0, 73, false);
      sprites[32].setAnimation(1, 72, false);
      sprites[32].setAnimation(3, 74, false);
      // The first piece's icons start at slot 4 and the second piece's at slot 9, so more than
      // five lives would share slots.
      for (int j = 0; j < data[9]; j++)
        sprites[15].setAnimation(4 + j, 1, true);
      for (int j = 0; j < data[20]; j++)
        sprites[15].setAnimation(9 + j, 1, true);
      ready = true;
      leadInTime = -1;
      state = 0;
    }
    if (phase == 1)
    {
      if (state == 2)
      {
        if ((sprites[32].isAnimationFinished(0)) && (sprites[32].isAnimationFinished(1)))
        {
          leadInTime = 0;
          sprites[32].setAnimation(0, 32 + data[4], true);
          sprites[32].setAnimation(1, 0 + data[15], true);
        }
      }
      else if (state == 3)
      {
        // put a fallen piece back on the table once its fall animation ended
        if ((data[1] == 3) && (sprites[32].isAnimationFinished(0)))
        {
          do
          {
            // The & 0x7FFFFFFF keeps the value non-negative, so % gives 17..112 and 22..117,
            // inside the table bounds used below.
            data[2] = ((random.nextInt() & 0x7FFFFFFF) % 96 + 17);
            data[3] = ((random.nextInt() & 0x7FFFFFFF) % 96 + 22);
          }
          while (getApproxDistance(data[2], data[3], data[13], data[14]) < 30);
          data[5] = 0;
          data[1] = 0;
          // Each time the first piece falls off, both of its hit chances rise.
          data[29] += data[30];
          data[31] += data[32];
          sprites[32].setAnimation(0, 32 + data[4], true);
        }
        if ((data[12] == 3) && (sprites[32].isAnimationFinished(1)))
        {
          do
          {
            data[13] = ((random.nextInt() & 0x7FFFFFFF) % 96 + 17);
            data[14] = ((random.nextInt() & 0x7FFFFFFF) % 96 + 22);
          }
          while (getApproxDistance(data[2], data[3], data[13], data[14]) < 30);
          data[16] = 0;
          data[12] = 0;
          sprites[32].setAnimation(1, 0 + data[15], true);
        }
        data[23] = getApproxDistance(data[2], data[3], data[13], data[14]);
        // Any held key outside bits 0x3C00 launches the second piece at speed data[27]. Releasing
        // the key while it is still moving stops it.
        if ((heldKeyBits & ~0x3C00) != 0)
        {
          if (data[12] == 0)
          {
            data[12] = 1;
            data[16] = data[27];
            data[17] = data[15];
            // Reverses the idle spin direction on every launch.
            data[18] = 1 - data[18];
            sprites[32].setAnimation(1, 16 + data[15], true);
          }
        }
        else if (data[12] == 1)
        {
          data[16] = 0;
          data[12] = 0;
          sprites[32].setAnimation(1, 0 + data[15], true);
        }
        if (data[1] == 0)
        {
          // The +16 keeps the value non-negative before % 16, so the facing stays 0..15. Each
          // facing step is data[4] * 45 >> 1 degrees, for example 3 gives 67.
          if (data[7] == 0)
            data[4] = ((data[4] + 16 + 1) % 16);
          else
            data[4] = ((data[4] + 16 - 1) % 16);
          sprites[32].setAnimation(0, 32 + data[4], true);
          // The first piece launches at full distance when its current facing lands within 16 of
          // the other piece and a roll under data[31] percent succeeds. Otherwise a roll under
          // data[29] percent gives a random distance of 24 to 95. If neither roll succeeds, it
          // does not launch this tick.
          if ((getApproxDistance(data[2] + (data[23] * getCosValue(data[4] * 45 >> 1) >> 12), data[3] - (data[23] * getCosValue(90 - (data[4] * 45 >> 1)) >> 12), data[13], data[14]) <= 16) && ((random.nextInt() & 0x7FFFFFFF) % 100 + 0 < data[31]))
          {
            data[25] = data[23];
          }
          else if ((random.nextInt() & 0x7FFFFFFF) % 100 + 0 < data[29])
            data[25] = ((random.nextInt() & 0x7FFFFFFF) % 72 + 24);
          else
          {
            data[25] = 0;
          }
          if (data[25] != 0)
          {
            data[25] = data[25] + data[27];
            // The landing point, checked with the launch speed added, has to stay inside the
            // table, 17..113 by 22..118. If it does not, the piece keeps spinning.
            if ((data[2] + (data[25] * getCosValue(data[4] * 45 >> 1) >> 12) >= 17) && (data[3] - (data[25] * getCosValue(90 - (data[4] * 45 >> 1)) >> 12) >= 22) && (data[2] + (data[25] * getCosValue(data[4] * 45 >> 1) >> 12) <= 113) && (data[3] - (data[25] * getCosValue(90 - (data[4] * 45 >> 1)) >> 12) <= 118))
            {
              data[1] = 1;
              data[5] = data[27];
              data[6] = data[4];
              data[7] = (1 - data[7]);
              data[24] = 0;
              // Takes the speed back out, so data[25] is the chosen travel distance that data[24]
              // counts up to.
              data[25] -= data[27];

              sprites[32].setAnimation(0, 48 + data[4], true);
            }
          }
        }
        if (data[12] == 0)
        {
          if (data[18] == 0)
            data[15] = ((data[15] + 16 + 1) % 16);
          else
            data[15] = ((data[15] + 16 - 1) % 16);
          sprites[32].setAnimation(1, 0 + data[15], true);
        }
        if (data[1] == 2)
        {
          data[2] += data[5] * getCosValue(data[6] * 45 >> 1) >> 12;
          data[3] += data[5] * getCosValue(90 - (data[6] * 45 >> 1)) >> 12;
          // Friction. The speed drops by data[28] each tick until the slide ends at zero.
          data[5] -= data[28];
          if (data[5] <= 0)
          {
            data[5] = 0;
            data[1] = 0;
          }
        }
        if (data[12] == 2)
        {
          data[13] += data[16] * getCosValue(data[17] * 45 >> 1) >> 12;
          data[14] += data[16] * getCosValue(90 - (data[17] * 45 >> 1)) >> 12;
          data[16] -= data[28];
          if (data[16] <= 0)
          {
            data[16] = 0;
            data[12] = 0;
          }
        }

        data[23] = getApproxDistance(data[2], data[3], data[13], data[14]);

        // Contact is a distance under 16. The extra two launch speeds of margin is what triggers
        // the step-by-step search instead of a plain full-speed move.
        if (data[23] <= 16 + (data[27] << 1))
        {
          // step both pieces one unit at a time to find the point of contact
          int i = 0;
          int rivalX = data[2];
          int rivalY = data[3];
          int ownX = data[13];
          int ownY = data[14];
          while (((data[1] == 1) && (i < data[5])) || ((data[12] == 1) && (i < data[16])))
          {
            i++;
            if (data[1] == 1)
            {
              // Each piece moves at most its own speed, so a slower piece stops while the faster
              // one keeps stepping.
              rivalX = data[2] + ((data[5] < i ? data[5] : i) * getCosValue(data[6] * 45 >> 1) >> 12);
              rivalY = data[3] - ((data[5] < i ? data[5] : i) * getCosValue(90 - (data[6] * 45 >> 1)) >> 12);
            }
            if (data[12] == 1)
            {
              ownX = data[13] + ((data[16] < i ? data[16] : i) * getCosValue(data[17] * 45 >> 1) >> 12);
              ownY = data[14] - ((data[16] < i ? data[16] : i) * getCosValue(90 - (data[17] * 45 >> 1)) >> 12);
            }
            data[23] = getApproxDistance(rivalX, rivalY, ownX, ownY);
            // Only a piece in state 0 or 1 collides. If either piece is sliding (2) or fallen (3),
            // the pieces pass through each other.
            if ((data[23] >= 16) || (data[1] > 1) || (data[12] > 1))
              continue;
            int angleToOwn = getAngle(rivalX, rivalY, ownX, ownY);
            int angleToRival = getAngle(ownX, ownY, rivalX, rivalY);
            // Each speed's component along the line towards the other piece.
            int rivalAlong = getCosValue((data[6] * 45 >> 1) - angleToOwn) * data[5] >> 12;
            int ownAlong = getCosValue((data[17] * 45 >> 1) - angleToRival) * data[16] >> 12;
            // elastic collision of the two pieces weighted by data[11] and data[22]
            data[5] = (2 * data[11] * ownAlong + rivalAlong * (data[11] - data[22])) / (data[11] + data[22]);
            data[16] = (2 * data[22] * rivalAlong + ownAlong * (data[11] - data[22])) / (data[11] + data[22]);
            data[5] = (data[5] < 0 ? -data[5] : data[5]);
            data[16] = (data[16] < 0 ? -data[16] : data[16]);
            // Turns a degree angle into one of the 16 facings, pointing away from the other piece.
            // For example i1 = 90 gives 270 / 11 = 24, then (24 + 1) >> 1 = 12, which is 270
            // degrees. The result can be 16, which gives 360 degrees and so matches facing 0.
            data[6] = (angleToOwn + 180) % 360 / 11 % 32 + 1 >> 1;
            data[17] = (angleToRival + 180) % 360 / 11 % 32 + 1 >> 1;
            sprites[32].setAnimation(3, 74, false);
            data[33] = ((ownX + rivalX) / 2);
            data[34] = ((ownY + rivalY) / 2);
            // Starts the push at the overlap depth, and then the push grows by one each pass until
            // the pieces are 16 or more apart.
            data[23] = (data[23] < 16 ? 16 - data[23] : data[23] - 16);
            // push the pieces apart until they no longer overlap
            do
            {
              if (data[5] >= data[16])
              {
                // Only the faster piece gets a random jitter of 3 to 6 either way, which keeps
                // repeated hits from lining up exactly.
                rivalX += ((data[23] * getCosValue(data[6] * 45 >> 1) >> 12) + ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0 ? (random.nextInt() & 0x7FFFFFFF) % 4 + 3 : -((random.nextInt() & 0x7FFFFFFF) % 4 + 3)));
                rivalY += ((data[23] * getCosValue(90 - (data[6] * 45 >> 1)) >> 12) + ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0 ? (random.nextInt() & 0x7FFFFFFF) % 4 + 3 : -((random.nextInt() & 0x7FFFFFFF) % 4 + 3)));
              }
              else
              {
                ownX += data[23] * getCosValue(data[17] * 45 >> 1) >> 12;
                ownY += data[23] * getCosValue(90 - (data[17] * 45 >> 1)) >> 12;
              }
              data[23]++;
            }
            while (getApproxDistance(rivalX, rivalY, ownX, ownY) < 16);
            data[1] = 2;
            data[12] = 2;
            sprites[32].setAnimation(0, 32 + data[4], true);
            sprites[32].setAnimation(1, 0 + data[15], true);
            // Only one contact is handled per tick.
            break;

          }

          // When there is no contact, the stepped positions equal a full move at each speed.
          data[2] = rivalX;
          data[3] = rivalY;
          data[13] = ownX;
          data[14] = ownY;
        }
        else
        {
          if (data[1] == 1)
          {
            // x uses the sine of the facing and y its complement. y is subtracted because screen y
            // grows downwards. The >> 12 removes the 12 fractional bits of the sine value.
            data[2] += data[5] * getCosValue(data[6] * 45 >> 1) >> 12;
            data[3] -= data[5] * getCosValue(90 - (data[6] * 45 >> 1)) >> 12;
          }
          if (data[12] == 1)
          {
            data[13] += data[16] * getCosValue(data[17] * 45 >> 1) >> 12;
            data[14] -= data[16] * getCosValue(90 - (data[17] * 45 >> 1)) >> 12;
          }
        }

        if (data[1] == 1)
        {
          data[24] += data[5];
          if (data[24] >= data[25])
          {
            data[5] = 0;
            data[1] = 0;
            sprites[32].setAnimation(0, 32 + data[4], true);
          }
        }
        // a piece that left the table loses a life
        if (((data[2] < 17) || (data[3] < 22) || (data[2] > 113) || (data[3] > 118)) && (data[1] != 3))
        {
          data[8] -= 1;
          // After the decrement, 4 + data[8] is the icon of the life just lost.
          sprites[15].setAnimation(4 + data[8], 2, false);
          data[1] = 3;
          if (data[3] < 22)
            sprites[32].setAnimation(0, 68, false);
          else if (data[3] > 118)
            sprites[32].setAnimation(0, 70, false);
          else if (data[2] < 17)
            sprites[32].setAnimation(0, 71, false);
          else
            sprites[32].setAnimation(0, 69, false);
          if (data[8] == 0)
          {
            endRound();
            data[0] = 1;
          }
          data[35] = 5;
        }
        if (((data[13] < 17) || (data[14] < 22) || (data[13] > 113) || (data[14] > 118)) && (data[12] != 3))
        {
          data[19] -= 1;
          sprites[15].setAnimation(9 + data[19], 2, false);
          data[12] = 3;
          if (data[14] < 22)
            sprites[32].setAnimation(1, 65, false);
          else if (data[14] > 118)
            sprites[32].setAnimation(1, 66, false);
          else if (data[13] < 17)
            sprites[32].setAnimation(1, 67, false);
          else
            sprites[32].setAnimation(1, 64, false);
          if (data[19] == 0)
          {
            endRound();
            data[0] = 1;
          }
          data[35] = 5;
        }
        // The drawn life count lags behind the real one until each lost icon's animation is done.
        if (data[8] != data[10])
        {
          for (int i = 0; i < data[10]; i++)
          {
            if ((sprites[15].getAnimation(4 + i) == 2) && (sprites[15].isAnimationFinished(4 + i)))
            {
              data[10] -= 1;
            }
          }
        }
        if (data[19] != data[21])
        {
          for (int i = 0; i < data[21]; i++)
          {
            if ((sprites[15].getAnimation(9 + i) == 2) && (sprites[15].isAnimationFinished(9 + i)))
            {
              data[21] -= 1;
            }
          }
        }
      }
      if (data[35] != 0)
      {
        // Counts down while flipping sign: 5, -4, 3, -2, 1, 0.
        data[35] = data[35] > 0 ? data[35] * -1 + 1 : data[35] * -1 - 1;
      }
      updateState();
    }
    if (phase == 2)
    {
      if ((state != 6) || (forceRedraw))
      {
        // The first frame only draws the bars into the buffer. Later frames copy the buffer onto
        // the screen.
        if (!bufferReady)
        {
          drawTopBottomBars(bufferGraphics);
          bufferReady = true;
        }
        else
        {
          screenGraphics.drawImage(bufferImage, 0, 0, 0);
        }
        sprites[32].setPalette(1);
        sprites[32].drawAnimation(screenGraphics, 0, data[2], data[3], 0, 0, 0);
        sprites[32].advanceFrame(0);
        sprites[32].setPalette(0);
        sprites[32].drawAnimation(screenGraphics, 1, data[13], data[14], 0, 0, 0);
        sprites[32].advanceFrame(1);
        if (state == 2)
        {
          sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 67), 60, 39, Graphics.TOP | Graphics.LEFT, 0, null);
          sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 66), 70, 93, Graphics.TOP | Graphics.RIGHT, 0, null);
        }
        for (int i = 0; i < data[10]; i++)
        {
          // Icons are drawn right to left, 10 apart, starting at x 118.
          sprites[15].drawAnimation(screenGraphics, 4 + i, 128 - (i + 1) * 10, 5, 0, 0, 0);
          sprites[15].advanceFrame(4 + i);
        }
        for (int i = 0; i < data[21]; i++)
        {
          sprites[15].drawAnimation(screenGraphics, 9 + i, 128 - (i + 1) * 10, 125, 0, 0, 0);
          sprites[15].advanceFrame(9 + i);
        }
        sprites[32].drawAnimation(screenGraphics, 3, data[33], data[34], 0, 0, 0);
        sprites[32].advanceFrame(3);
      }
      drawScreen(screenGraphics);
    }
    if (phase == 8)
    {
      if (data[19] != 0)
        roundWon = true;
      else
        roundLost = true;
    }
    if (phase == 3)
    {
      data = null;
    }
  }

  public static final int getAngle(int x1, int y1, int x2, int y2)
  {
    // If the two points coincide and the distance is 0, the division below throws
    // ArithmeticException.
    int distance = getApproxDistance(x1, y1, x2, y2);
    int angle;
    if (x2 >= x1)
    {
      angle = (x2 - x1 << 12) / distance;
      angle = (y2 >= y1 ? angleIndex(angle) : 360 - angleIndex(angle));
    }
    else
    {
      angle = (x1 - x2 << 12) / distance;
      angle = y1 >= y2 ? 180 + angleIndex(angle) : 180 - angleIndex(angle);
    }

    return angle;
  }

  // finds the degree whose table value brackets the given fixed-point value
  public static final int angleIndex(int value)
  {
    // Returns the first j from 0 to 89 where entry j is at or above the value and entry j + 1 is
    // at or below it. It returns 0 if there is no such j.
    int angle = 0;
    for (int j = 0; j < 90; j++)
      if ((value <= getCosValue(j)) && (value >= getCosValue(j + 1)))
      {
        angle = j;
        break;
      }
    return angle;
  }

  // low byte is the first index, the bits above it select which following entries are needed
  public static final void markResourcesToLoad(int spriteMask, int dataSoundMask)
  {
    for (int k = 0; k < 24; k++)
    {
      // + binds tighter than <<, so this tests bit k + 8. For example, 801 (0x321) starts at 33
      // and marks 33 and 34.
      if ((spriteMask & 1 << k + 8) != 0)
      {
        int idx = (spriteMask & 0xFF) + k;
        // Set only when zero, so flags already merged by markSpritePalettes are kept.
        if (resourceTable[spriteSlots[idx]] == 0)
          resourceTable[spriteSlots[idx]] = idx | 0x10000;
      }
      if (spriteMask >> 8 + k + 1 <= 0)
        break;
    }
    for (int k = 0; k < 8; k++)
    {
      if ((dataSoundMask & 1 << k + 8) != 0)
      {
        int idx = (dataSoundMask & 0xFF) + k;
        // For example langIndex | 0x100 marks dataSlots[langIndex], and 3842 (0xF02) marks
        // indices 2 to 5.
        resourceTable[dataSlots[idx]] = idx | 0x20000;
      }
      if ((dataSoundMask & 0xFF00) >> 8 + k + 1 <= 0)
        break;
    }
    for (int k = 0; k < 8; k++)
    {
      // Bits 24..31 choose entries after the start held in bits 16..23. For example 0x1000000 |
      // 0x4000000 marks indices 0 and 2.
      if ((dataSoundMask & 1 << k + 24) != 0)
      {
        int idx = ((dataSoundMask & 0xFF0000) >> 16) + k;
        resourceTable[soundSlots[idx]] = idx | 0x30000;
      }
      if ((dataSoundMask & ~0xFFFFFF) >> 16 + k + 1 <= 0)
        return;
    }
  }

  // each byte of the value is one sprite set index
  public static final void markSpritesToLoad(int spriteIds)
  {
    // A zero byte means no entry, so index 0 can never be marked here.
    if (spriteIds != 0)
    {
      for (int k = 0; k < 4; k++)
      {
        if ((spriteIds & 255 << k * 8) != 0)
        {
          int idx = (spriteIds & 255 << k * 8) >> k * 8;
          if (resourceTable[spriteSlots[idx]] == 0)
            resourceTable[spriteSlots[idx]] = idx | 0x10000;
        }
      }
    }
  }

  public static final void markSpritePalettes(int packed)
  {
    int i = packed & 0xFF;
    int paletteMask = packed & 0xFF00;
    // This only ORs flags into an entry that is already marked, so it has to run after the
    // markResourcesToLoad call for that index.
    if ((resourceTable[spriteSlots[i]] != 0) && (i != 0))
      resourceTable[spriteSlots[i]] |= paletteMask;
  }

  public static final void loadingScreen(int phase)
  {
    if (phase == 0)
    {
      setSoftKeys(-1, -1);
      int nextScreen = peekCommand();
      data = null;
      showLoadingScreen = true;
      clearLoadingBackground = true;
      if (nextScreen == 52)
        nextScreen = nextStageId;
      if (sprites == null)
        sprites = new Sprite[35];
      if (dataBlocks == null)
        dataBlocks = new byte[dataSlots.length][];
      if (soundData == null)
        soundData = new byte[soundSlots.length][];
      if (nextScreen == 52)
        nextScreen = nextStageId;
      // Sized to hold the highest id, 59.
      resourceTable = new int[60];
      switch (nextScreen)
      {
        case 1:
          markResourcesToLoad(801, 0);
          markResourcesToLoad(16640, 0);
          markResourcesToLoad(0, 0 + langIndex | 0x100);
          showLoadingScreen = false;
          break;
        case 2:
        case 3:
        case 50:
        case 54:
        case 55:
        case 57:
        case 60:
          markResourcesToLoad(776, 0);
          markResourcesToLoad(16640, 0);
          if (nextScreen == 3)
            markSpritePalettes(776);
          else
            markSpritePalettes(520);
          markSpritePalettes(774);
          markResourcesToLoad(0, 0 + langIndex | 0x100 | 0x0 | 0x1000000 | 0x4000000);
          break;
        case 4:
        case 62:
          markResourcesToLoad(1801, 0);
          markResourcesToLoad(16640, 0);
          markResourcesToLoad(771, 0);
          markResourcesToLoad(261, 0);
          markSpritePalettes(262);
          markResourcesToLoad(0, 3842);
          markResourcesToLoad(0, 0 + langIndex | 0x100 | 0x0 | 0x1000000 | 0x4000000);
          menuMusicPending = true;
          break;
        case 53:
          markResourcesToLoad(0, 0 + langIndex | 0x100);
          showLoadingScreen = false;
          break;
        case 77:
          markResourcesToLoad(16640, 0);
          markResourcesToLoad(0, 0 + langIndex | 0x100);
          showLoadingScreen = false;
          break;
        default:
          if ((gameMode == 1) && (roundLost))
          {
            markResourcesToLoad(24320, 16916225);
          }
          else
          {
            markResourcesToLoad(24320, 16916225);
          }
          markResourcesToLoad(265, 0);
          markResourcesToLoad(0, 0 + langIndex | 0x100);
          if ((gameMode != 1) || (!roundLost))
          {
            // four table entries per level, levels start at 5
            int row = nextScreen - 5;
            markSpritesToLoad(stageResources[row * 4]);
            markSpritesToLoad(stageResources[row * 4 + 1]);
            markSpritePalettes(stageResources[row * 4 + 2]);
            markResourcesToLoad(0, stageResources[row * 4 + 3]);
          }
          showLoadingScreen = true;

          break;
      }

      resetLoader(false);
      loadedCount = 0;
      loadTotal = 0;
      // Entries that are not needed are dropped. Entries that are needed but not yet present are
      // counted in loadTotal as work to load.
      for (int n = 0; n < 35; n++)
        if (resourceTable[spriteSlots[n]] == 0)
          sprites[n] = null;
        else if (sprites[n] == null)
          loadTotal++;
      for (int n = 0; n < 18; n++)
        if (resourceTable[dataSlots[n]] == 0)
          dataBlocks[n] = null;
        else if (dataBlocks[n] == null)
          loadTotal++;
      for (int n = 0; n < 7; n++)
        if (resourceTable[soundSlots[n]] == 0)
          releaseSound(n);
        else if (isSoundEmpty(n))
          loadTotal++;
      loadTicks = 0;
    }
    if (phase == 1)
    {
      if (!resourcesLoaded)
      {
        // The first tick only collects garbage. Each later tick loads and counts one step.
        loadTicks++;
        if (loadTicks > 1)
        {
          loadResources();
          loadedCount++;
        }
        else
        {
          System.gc();
          Thread.yield();
        }
      }
      else
      {
        flagCommandPending();
      }
    }
    if ((phase == 2) && (showLoadingScreen))
    {
      screenGraphics.setClip(0, 0, 128, 140);
      if (clearLoadingBackground)
      {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 140);
        if (showLogoPanel)
        {
          screenGraphics.setColor(16746029);
          screenGraphics.fillRect(16, 58, 97, 23);
        }
        if (loadingImage != null)
          loadingImage.drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      }
      screenGraphics.setColor(16777215);
      // progress bar width from loaded against total resources
      int j = 145 * (loadedCount < loadTotal ? loadedCount : loadTotal + 1) / (loadTotal + 1);
      screenGraphics.fillRect(0, 100, 128, 23);
      drawArrowBar(screenGraphics, j, 100, true);
      if ((sprites[6] != null) && (dataBlocks[0 + langIndex] != null))
      {
        sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 45), 64, 109, Graphics.TOP | Graphics.HCENTER, 0, null);
      }
    }
    if (phase == 3)
    {
      if (showLogoPanel)
        showLogoPanel = false;
      loadingImage = null;
      System.gc();
      loadParity = !loadParity;
      frameStartMs = System.currentTimeMillis();
      // Key state held during loading does not carry over to the next screen.
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
  }
    public static int streamPosition;
    public static int loopCounter;
    public static int frameDelay;
    public static int tickCount;
    public static int timerValue;
    public static int pendingState;
    public static boolean isPaused;
    public static boolean menuVisible = false;
    public static int cheatStep = 0;
    public static int newGameMode;
    public static int[] layoutX;
    public static int[] layoutY;
    public static int[] layoutWidth;
    public static int[] layoutHeight;
    public static int animTimer;
    public static int drawnFrameCount;
    public static int[] stateData;

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void splashScreen(int phase) {
        if (phase == 0) {
            stateData = new int[2];
            animTimer = 6;
            loadingImage = sprites[33];
            arrowSprite = sprites[34];
        }
        if (phase == 1) {
            if (stateData[0] == 0) {
                stateData[0] = 1;
            } else if (stateData[0] == 1) {
                stateData[1]++;
                // The logo stays for 21 update frames before the fade starts.
                if (stateData[1] >= 21) {
                    stateData[0] = 2;
                }
            } else if (stateData[0] == 2) {
                // animTimer counts 6 down to -1, which is 7 frames per step. It is reset to 6
                // here so step 3 gets the same length.
                animTimer--;
                if (animTimer < 0) {
                    animTimer = 6;
                    stateData[0] = 3;
                }
            } else if (stateData[0] == 3) {
                animTimer--;
                if (animTimer < 0) {
                    stateData[0] = 4;
                }
            } else {
                showLogoPanel = true;
                // The order of these pushCommand calls is kept; flagCommandPending runs only after all four
                // are queued.
                pushCommand(0);
                pushCommand(3);
                pushCommand(55);
                pushCommand(2);
                flagCommandPending();
            }
        }
        if (phase == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 140);
            switch (stateData[0]) {
                case 0:
                case 1:
                    screenGraphics.setColor(16746029);
                    screenGraphics.fillRect(16, 58, 97, 23);
                    sprites[33].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                    break;
                case 2:
                    sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 73), 64, 70, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 3:
                    sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 74), 64, 70, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                default:
                    break;
            }
        }
        if (phase == 3) {
            initLevelData();
            loadRecord();
        }
    }

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void messageScreen(int phase) {
        if (phase == 0) {
            buildScrollText(128, 140, readString(dataBlocks[0 + langIndex], 69), 13, 0);
            setSoftKeys(-1, 3);
        }
        if (phase == 1) {
            // The screen leaves when updateScrollText reports false or when key 0x2000 is pressed.
            if (!updateScrollText() || (keyBits & 0x2000) != 0) {
                flagCommandPending();
            }
            pressedKeys = 0;
            downKeys = 0;
            keyBits = 0;
            heldKeyBits = 0;
        }
        if (phase == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 140);
            drawScrollText(screenGraphics);
        }
        if (phase == 3) {
            freeScrollText();
        }
    }

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void mainMenuScreen(int phase) {
        if (phase == 0) {
            // The continue item appears only when lastWorld is set (not -1). The stage-select item
            // appears only when maxUnlockedStage is not -1.
            initMenu(0, 1, 121069);
            if (lastWorld != -1) {
                addMenuItem(readString(dataBlocks[0 + langIndex], 24), 4, true, true);
            }
            newGameMode = 1;
            addMenuItem(readString(dataBlocks[0 + langIndex], 7), 59, true, true);
            if (maxUnlockedStage != -1) {
                addMenuItem(readString(dataBlocks[0 + langIndex], 8), 72, true, true);
            }
            if (cheatActive) {
                addMenuItem(readString(dataBlocks[0 + langIndex], 13), 71, true, true);
            }
            addMenuItem(readString(dataBlocks[0 + langIndex], 14), 60, true, true);
            if (GloftOKTO.showExtraItem) {
                addMenuItem(readString(dataBlocks[0 + langIndex], 16), 53, false, true);
                if (hintShown == 0) {
                    sprites[9].setAnimation(0, 0, true);
                }
            }
            addMenuItem(readString(dataBlocks[0 + langIndex], 15), 57, true, true);
            addMenuItem(readString(dataBlocks[0 + langIndex], 17), 50, true, true);
            addMenuItem(readString(dataBlocks[0 + langIndex], 18), 54, true, true);
            addMenuItem(readString(dataBlocks[0 + langIndex], 19), 56, true, true);
            menuVisibleRows = 5;
            stopSound();
            // Sound 0 plays only on the first init, or on the first init after a cheat toggle.
            if (menuMusicPending) {
                playSound(0);
                menuMusicPending = false;
            }
            sprites[8].setPalette(menuVisible ? 1 : 0);
            setSoftKeys(menuVisible ? 0 : -1, -1);
            forceRedraw = true;
        }
        if (phase == 1) {
            if (!menuVisible) {
                // ~0 masks every bit, so any key reveals the menu. The key that reveals the menu
                // is cleared below and is not also handled as a menu key.
                if ((keyBits & ~0) != 0) {
                    menuVisible = true;
                    sprites[8].setPalette(1);
                    setSoftKeys(0, -1);
                    forceRedraw = true;
                }
            } else {
                // 六键作弊序列，输完切换作弊模式
                if ((keyBits & 0x40) != 0 && cheatStep == 0 || (keyBits & 0x80) != 0 && cheatStep == 1 || (keyBits & 8) != 0 && cheatStep == 2
                        || (keyBits & 0x40) != 0 && cheatStep == 3 || (keyBits & 0x80) != 0 && cheatStep == 4 || (keyBits & 8) != 0 && cheatStep == 5) {
                    cheatStep++;
                    // Completing the sequence toggles cheat mode and re-enters state 2 at once.
                    // menuMusicPending is set again so sound 0 plays on the next init.
                    if (cheatStep == 6) {
                        cheatActive = !cheatActive;
                        pushCommand(2);
                        flagCommandPending();
                        cheatStep = 0;
                        forceRedraw = true;
                        menuMusicPending = true;
                    }
                } else if ((keyBits & ~0) != 0) {
                    cheatStep = 0;
                }
                if ((keyBits & 0x20100) != 0) {
                    selectNextItem();
                    forceRedraw = true;
                }
                if ((keyBits & 0x4004) != 0) {
                    selectPrevItem();
                    forceRedraw = true;
                }
                if ((keyBits & 0x41020) != 0) {
                    int handled = 0;
                    // Action 53 is the only item confirmed without sound 2.
                    if (menuItems[menuSelection] != 53) {
                        playSound(2);
                    }
                    switch (menuItems[menuSelection]) {
                        case 4:
                            {
                                currentWorld = lastWorld;
                                gameMode = 0;
                                pushCommand(0);
                                break;
                            }
                        case 53:
                            {
                                pushCommand(0);
                                break;
                            }
                        case 71:
                            {
                                gameMode = 3;
                                pushCommand(0);
                                pushCommand(4);
                                flagCommandPending();
                                handled = 1;
                                break;
                            }
                        default:
                            break;
                    }
                    // Every action except 71 ends here with pushCommand(action) and flagCommandPending. For
                    // action 4, that runs after currentWorld and gameMode are set. Action 71
                    // applies its own states and sets i2 to skip this step.
                    if (handled == 0) {
                        pushCommand(menuItems[menuSelection]);
                        flagCommandPending();
                    }
                    forceRedraw = true;
                }
            }
            pressedKeys = 0;
            downKeys = 0;
            keyBits = 0;
            heldKeyBits = 0;
            forceRedraw = true;
        }
        if (phase == 2 && forceRedraw) {
            sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
            if (menuVisible) {
                drawMenu(screenGraphics, sprites[6], 64, 55, 13);
                if (cheatActive) {
                    sprites[6].drawString(screenGraphics, "CHEAT MODE", 5, 120, Graphics.TOP | Graphics.LEFT, 0, null);
                }
            } else if (drawnFrameCount % 10 < 5) {
                sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 44), 64, 116, Graphics.TOP | Graphics.HCENTER, 0, null);
            }
        }
        if (phase == 3) {
            releaseMenu();
        }
    }

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void stageSelectScreen(int phase) {
        if (phase == 0) {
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
                // Each stage record in dataBlocks[2] is 8 bytes; bytes 4-5 hold forward
                // direction codes and bytes 6-7 hold back codes. A code c picks the key mask at
                // stateData[26 + c], and code 0 picks stateData[26] = 0, which adds no key. With
                // codes 1 and 2 the forward mask becomes 16388 | 131328. Results are stored at
                // stateData[18..21] (forward) and [22..25] (back).
                stateData[10 + i2 + 8] = stateData[10 + dataBlocks[2][4 + i2 * 8] + 16 + 0] | stateData[10 + dataBlocks[2][5 + i2 * 8] + 16 + 0];
                stateData[10 + i2 + 12] = stateData[10 + dataBlocks[2][6 + i2 * 8] + 16 + 0] | stateData[10 + dataBlocks[2][7 + i2 * 8] + 16 + 0];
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
                    if (levelCellStates[currentWorld][i2] == 2 || worldStatus[currentWorld] == 2) {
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
            forceRedraw = true;
        }
        if (phase == 1) {
            switch (stateData[0]) {
                case 0:
                    // stateData[22 + stage] is the back mask. Back is tested before forward, so a
                    // key found in both masks only moves back.
                    if ((keyBits & stateData[10 + stateData[1] + 12]) != 0) {
                        if (stateData[1] > 0) {
                            stateData[1]--;
                        }
                        break;
                    }
                    if ((keyBits & stateData[10 + stateData[1] + 8]) != 0) {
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
                    if ((keyBits & 0x41020) != 0) {
                        selectedRegion = (byte) stateData[1];
                        if (gameMode == 3) {
                            // Mode 3 starts only stages 1 and 3. Any other stage goes to state 62.
                            if (stateData[1] != 1 && stateData[1] != 3) {
                                pushCommand(62);
                                flagCommandPending();
                                break;
                            }
                            playSound(2);
                            loadStage(stateData[1]);
                            break;
                        }
                        if (gameMode == 2) {
                            playSound(2);
                            loadStage(stateData[1]);
                            break;
                        }
                        // Mode 0 shows story text first. The panel slides in from offset 0.
                        stateData[0] = 6;
                        stateData[8] = 0;
                        break;
                    }
                    if ((keyBits & 0x2000) != 0) {
                        pushCommand(0);
                        pushCommand(2);
                        flagCommandPending();
                        break;
                    }
                    // Cheat key 0x800 marks every stage of the current world done in mode 0. It
                    // unlocks the world and sets progress to 3. maxUnlockedStage is 3 right before
                    // the test, so world 1 always clears bonusFlag.
                    if (cheatActive && (keyBits & 0x800) != 0) {
                        if (gameMode == 0) {
                            maxUnlockedStage = 3;
                            if (currentWorld == 1 && maxUnlockedStage == 3) {
                                bonusFlag = 0;
                            }
                            unlockFlag(1 << currentWorld);
                            worldStatus[currentWorld] = 1;
                            worldProgress[currentWorld] = 3;
                            worldStage[currentWorld] = worldProgress[currentWorld];
                            for (int i2 = 0; i2 < 4; i2++) {
                                levelCellStates[currentWorld][i2] = 1;
                            }
                            saveRecord();
                            pushCommand(4);
                            flagCommandPending();
                        }
                        break;
                    }
                    // Cheat key 0x400 advances progress by one, and only while it is below 3.
                    // Below 3, the next stage is marked pending (2): for example, progress 1
                    // becomes 2 and levelCellStates[world][3] = 2. At 3, the world is unlocked and its
                    // status set to 2.
                    if (cheatActive && (keyBits & 0x400) != 0 && gameMode == 0 && worldProgress[currentWorld] < 3) {
                        worldProgress[currentWorld]++;
                        if (worldProgress[currentWorld] > maxUnlockedStage) {
                            maxUnlockedStage = worldProgress[currentWorld];
                            if (currentWorld == 1 && maxUnlockedStage == 3) {
                                bonusFlag = 0;
                            }
                        }
                        if (worldProgress[currentWorld] < 3) {
                            levelCellStates[currentWorld][worldProgress[currentWorld] + 1] = 2;
                        } else {
                            unlockFlag(1 << currentWorld);
                            worldStatus[currentWorld] = 2;
                        }
                        worldStage[currentWorld] = worldProgress[currentWorld];
                        saveRecord();
                        pushCommand(4);
                        flagCommandPending();
                    }
                    break;
                case 1:
                    if ((keyBits & 0x41020) != 0) {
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
                                stateData[6] = sprites[6].drawWrappedText(null, readString(dataBlocks[0 + langIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, Graphics.TOP | Graphics.LEFT, 3);
                                break;
                            }
                            playSound(2);
                            loadStage(stateData[1]);
                            break;
                        }
                        Sprite.typingPosition = -1;
                        break;
                    }
                    // 0x2000 skips any remaining text and starts the stage.
                    if ((keyBits & 0x2000) != 0) {
                        playSound(2);
                        loadStage(stateData[1]);
                    }
                    break;
                case 2:
                    if ((keyBits & 0x41020) != 0) {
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
                                stateData[6] = sprites[6].drawWrappedText(null, readString(dataBlocks[0 + langIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, Graphics.TOP | Graphics.LEFT, 3);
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
                    if ((keyBits & 0x2000) != 0) {
                        stateData[0] = 7;
                    }
                    break;
                case 3:
                    if ((keyBits & 0x41020) != 0) {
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
                                stateData[6] = sprites[6].drawWrappedText(null, readString(dataBlocks[0 + langIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, Graphics.TOP | Graphics.LEFT, 3);
                                break;
                            }
                            playSound(2);
                            loadStage(stateData[1]);
                            break;
                        }
                        Sprite.typingPosition = -1;
                        break;
                    }
                    if ((keyBits & 0x2000) != 0) {
                        playSound(2);
                        loadStage(stateData[1]);
                    }
                    break;
                case 4:
                case 8:
                    if ((keyBits & 0x41020) != 0) {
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
                            int unlockedBefore = getUnlockedLevel();
                            for (int i2 = 0; i2 <= currentWorld; i2++) {
                                unlockFlag(1 << i2);
                            }
                            saveRecord();
                            if (unlockedBefore != getUnlockedLevel()) {
                                stateData[0] = 9;
                            } else {
                                stateData[0] = 11;
                            }
                        } else {
                            stateData[0] = 5;
                            setSoftKeys(-1, -1);
                        }
                        if (currentWorld == 1 && bonusFlag != 0 && stateData[1] == 3) {
                            bonusFlag = 0;
                        }
                    }
                    break;
                case 5:
                    // Runs in a single frame with no input. It marks the pending stage done,
                    // selects it, saves, and returns to stage choice.
                    levelCellStates[currentWorld][stateData[2]] = 1;
                    stateData[1] = stateData[2];
                    worldStage[currentWorld] = (byte) stateData[1];
                    stateData[9] = 0;
                    saveRecord();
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
                        // getStoryText returns the first text index when the flag is true, and
                        // the number of strings when it is false.
                        stateData[5] = getStoryText(stateData[1], stateData[0], true);
                        stateData[3] = getStoryText(stateData[1], stateData[0], false);
                        stateData[7] = 0;
                        stateData[6] = sprites[6].drawWrappedText(null, readString(dataBlocks[0 + langIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, Graphics.TOP | Graphics.LEFT, 3);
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
                            initMenu(0, 0, 121069);
                            addMenuItem(readString(dataBlocks[0 + langIndex], 1), 4, true, true);
                            menuSelection = 0;
                            stateData[0] = 4;
                            setSoftKeys(0, -1);
                            break;
                        }
                        messageText = readString(dataBlocks[0 + langIndex], 57);
                        sprites[0].setText(messageText);
                        captionHalfWidth = Sprite.textWidth / 2;
                        // The text starts fully off the right edge and moves 5 px per frame until
                        // it passes the left edge. With a text width of 60, half is 30, the start
                        // is 158, and it ends after 38 frames.
                        captionX = 128 + captionHalfWidth;
                        loadingBarStep = 0;
                        loadingBarOpening = true;
                        loadingBarTall = false;
                        stateData[0] = 10;
                        setSoftKeys(-1, -1);
                    }
                    break;
                case 9:
                    if ((keyBits & 0x41020) != 0) {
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
                    captionX -= 5;
                    if (captionX < -captionHalfWidth) {
                        initMenu(0, 0, 121069);
                        addMenuItem(readString(dataBlocks[0 + langIndex], 1), 4, true, true);
                        menuSelection = 0;
                        stateData[0] = 4;
                        setSoftKeys(0, -1);
                    }
                    break;
                case 11:
                    {
                        pushCommand(0);
                        // The next state is 77 when showExtraItem is set, otherwise 2.
                        if (GloftOKTO.showExtraItem) {
                            pushCommand(77);
                        } else {
                            pushCommand(2);
                        }
                        flagCommandPending();
                        break;
                    }
                default:
                    break;
            }
            forceRedraw = true;
            pressedKeys = 0;
            downKeys = 0;
            keyBits = 0;
            heldKeyBits = 0;
        }
        if (phase == 2) {
            // Nothing is drawn in state 11, because the screen is leaving.
            if (stateData[0] == 11) {
                return;
            }
            if (forceRedraw) {
                sprites[5].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
                // The selected stage icon is drawn 2 px higher than the others.
                sprites[11].drawFrame(screenGraphics, stateData[1], stateData[10 + stateData[1] + 0] + 64, stateData[10 + stateData[1] + 4] + 70 - 2, 0, 0, 0);
                for (int i2 = 0; i2 < 4; i2++) {
                    if (gameMode == 3 || gameMode == 0 && levelCellStates[currentWorld][i2] == 1 || gameMode == 2 && i2 <= maxUnlockedStage) {
                        sprites[10].drawFrame(screenGraphics, i2 + 1, stateData[10 + i2 + 0] + 64, stateData[10 + i2 + 4] + 70 + (i2 == stateData[1] ? -2 : 0), 0, 0,
                                0);
                    }
                }
                // In mode 2, stage 3 uses title text 117 instead of 77 + 3.
                if (gameMode == 2 && stateData[1] == 3) {
                    drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], 117),
                            (dataBlocks[2][1 + stateData[1] * 8] & 0xff) << 16 | (dataBlocks[2][2 + stateData[1] * 8] & 0xff) << 8
                            | dataBlocks[2][3 + stateData[1] * 8] & 0xff);
                } else {
                    drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], 77 + stateData[1]),
                            (dataBlocks[2][1 + stateData[1] * 8] & 0xff) << 16 | (dataBlocks[2][2 + stateData[1] * 8] & 0xff) << 8
                            | dataBlocks[2][3 + stateData[1] * 8] & 0xff);
                }
                if (stateData[0] != 0 && stateData[0] != 4 && stateData[0] != 8 && stateData[0] != 10 && stateData[0] != 9 && stateData[0] != 5) {
                    screenGraphics.setColor((dataBlocks[2][1 + stateData[1] * 8] & 0xff) << 16 | (dataBlocks[2][2 + stateData[1] * 8] & 0xff) << 8
                            | dataBlocks[2][3 + stateData[1] * 8] & 0xff);
                    // At full slide (56) the panel top is at y 99 and it is 35 px high. A 2 px
                    // white line sits above it at y 97.
                    screenGraphics.fillRect(0, 155 - stateData[8], 128, 35);
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 155 - stateData[8] - 2, 128, 2);
                }
                if (stateData[0] == 1 || stateData[0] == 2 || stateData[0] == 3) {
                    sprites[6].drawString(screenGraphics, new StringBuffer().append(readString(dataBlocks[0 + langIndex], 86 + stateData[1])).append(":").toString(), 3, 102, Graphics.TOP | Graphics.LEFT,
                            0, null);
                    sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], stateData[5] + stateData[4]), 8, 113, 112, 2, stateData[7] * 2, Graphics.TOP | Graphics.LEFT, 2);
                }
                if (stateData[0] == 4 || stateData[0] == 8 || stateData[0] == 9) {
                    drawBand(screenGraphics, 30, 95);
                    if (stateData[0] == 4) {
                        sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 120 + stateData[1]), 64, 53, 120, 70, -1, Graphics.TOP | Graphics.HCENTER, 1);
                        if (stateData[1] < 3) {
                            sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 114), 64, 87, 120, 32, -1, Graphics.TOP | Graphics.HCENTER, 1);
                        } else if (currentWorld == 1 && bonusFlag != 0) {
                            sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 115), 64, 87, 120, 32, -1, Graphics.TOP | Graphics.HCENTER, 1);
                        }
                    } else if (stateData[0] == 8) {
                        sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 116), 64, 67, 120, 70, -1, Graphics.TOP | Graphics.HCENTER, 1);
                    } else {
                        sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 177), 64, 67, 120, 70, -1, Graphics.TOP | Graphics.HCENTER, 1);
                    }
                    drawMenu(screenGraphics, sprites[6], 64, 103, 11);
                }
                if (stateData[0] == 10) {
                    drawProgressBar(screenGraphics);
                    sprites[0].drawString(screenGraphics, messageText, captionX, 70, Graphics.TOP | Graphics.HCENTER, 0, null);
                    screenGraphics.setClip(0, 0, 128, 130);
                    drawSnow(screenGraphics);
                    screenGraphics.setClip(0, 0, 128, 140);
                }
            }
        }
        if (phase == 3) {
            // Mode 0 stores the selected stage per world. Mode 2 stores it in slot 3. Mode 3
            // stores nothing, but progress is saved in every mode.
            if (gameMode == 0) {
                worldStage[currentWorld] = (byte) stateData[1];
            } else if (gameMode == 2) {
                worldStage[3] = (byte) stateData[1];
            }
            saveRecord();
            layoutX = null;
            layoutY = null;
            layoutWidth = null;
            layoutHeight = null;
            stateData = null;
            releaseMenu();
        }
    }
  public static int boxLeft;
  public static int animTimer2;
  public static int frameTick;
  public static int comboStep = 0;
  public static int usedPickMask;
  public static int animCounter;
  public static int selectedItem;
  public static int aboutStep;

  /**
   * 关卡菜单
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void levelMenu(int phase) {
    if (phase == 0) {// 加载数据
      initMenu(0, 0, 16365586);
      if (gameMode == 1) {
        for (int i = 0; i < timeAttackStages.length / 2; i++) {
          // Locked entries stay in the list with only the last addMenuItem flag false, so every
          // pair index becomes a menu item id.
          if (timeAttackStages[i * 2 + 1] <= maxUnlockedStage) {
            addMenuItem(readString(dataBlocks[0 + langIndex], 90 + timeAttackStages[i * 2] - 5), i, true, true);
          } else {
            addMenuItem(readString(dataBlocks[0 + langIndex], 90 + timeAttackStages[i * 2] - 5), i, true, false);
          }
        }
      } else {
        int id = 0;
        // Worked ids: slot 0 gives 0 (strings 90 to 94), slot 1 gives 1 (91 to 95), slot 2 gives 6
        // (96 to 100).
        if (selectedRegion < 1) {
          id = selectedRegion * 5;
        } else {
          id = (selectedRegion - 1) * 5 + 1;
        }
        for (int i = 0; i < 5; i++) {
          addMenuItem(readString(dataBlocks[0 + langIndex], 90 + id + i), i, true, true);
        }
      }
      menuVisibleRows = 5;
      menuSelection = 0;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (phase == 1) {// 输入
      // Each mask covers several key bits, and any of them triggers the action. The else-if chain
      // handles at most one action per pass, in the order down, up, select, back.
      if ((keyBits & 0x20100) != 0) { // 下
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) { // 上
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) { // 选择
        playSound(2);
        if (gameMode == 1) {
          selectedItem = menuItems[menuSelection];
          // In mode 1 the pair's odd byte goes first and its even byte second. In slot mode the
          // slot and levelCode of the chosen item go instead.
          startLevel(timeAttackStages[menuItems[menuSelection] * 2 + 1], timeAttackStages[menuItems[menuSelection] * 2]);
        } else {
          startLevel(selectedRegion, levelCode(selectedRegion, menuItems[menuSelection]));
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) { // 返回
        if (gameMode == 1) {
          pushCommand(0);
          pushCommand(2);
        } else {
          pushCommand(4);
        }
        flagCommandPending();
        forceRedraw = true;
      } else if (cheatActive && (keyBits & 0x800) != 0) { // #
        if (gameMode == 1) {
          for (int n = 0; n < menuItemCount; n++) {
            if (n != menuSelection) {
              // Each # press adds 10000 to every item except the highlighted one. The clamp makes
              // repeated presses saturate: 5995000 becomes 5999000, not 6005000.
              bestTimes[menuItems[n]] += 10000;
              if (bestTimes[menuItems[n]] >= 5999000) {
                bestTimes[menuItems[n]] = 5999000;
              }
            }
          }
        }
        // Medals and unlocks are recomputed on every # or * press, even outside mode 1 where no
        // time changes.
        unlockFlag(computeMedals());
        forceRedraw = true;
      } else if (cheatActive && (keyBits & 0x400) != 0) { // *
        if (gameMode == 1) {
          bestTimes[menuItems[menuSelection]] += 10000;
          if (bestTimes[menuItems[menuSelection]] >= 5999000) {
            bestTimes[menuItems[menuSelection]] = 5999000;
          }
        }
        unlockFlag(computeMedals());
        forceRedraw = true;
      }
      // Clearing all key state after each pass makes every press act once.
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }

    if (phase == 2 && forceRedraw) { // 绘制
      screenGraphics.setColor(382965);
      screenGraphics.fillRect(0, 0, 128, 140);
      // The backdrop is drawn only when sprites[4] is loaded.
      if (sprites[4] != null) {
        drawBackdrop(screenGraphics);
      }
      if (gameMode == 1) {
        drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], 11), 16365586);
        sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 77 + timeAttackStages[menuItems[menuSelection] * 2 + 1]), 27, 39, Graphics.TOP | Graphics.LEFT, 0, null);
        sprites[6].drawString(screenGraphics, formatTime(bestTimes[menuItems[menuSelection]]), 107, 39, Graphics.TOP | Graphics.RIGHT, 0, null);
        // The frame is rank plus 1, so frame 0 is never chosen here.
        sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(bestTimes[menuItems[menuSelection]], 1), 115, 42, 0, 0, 0);
      } else {
        drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], 13), 16365586);
        sprites[10].drawFrame(screenGraphics, selectedRegion + 1, 22, 43, 0, 0, 0);
        sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 77 + selectedRegion), 27, 39, Graphics.TOP | Graphics.LEFT, 0, null);
      }
      drawMenu(screenGraphics, sprites[6], 64, 61, 13);
    }
    if (phase == 3) { // 释放
      saveRecord();
      data = null;
      releaseMenu();
    }
  }

  /**
   * 游戏模式选择
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void arcadeModeMenu(int phase) {
    if (phase == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(dataBlocks[0 + langIndex], 11), 73, true, true);
      addMenuItem(readString(dataBlocks[0 + langIndex], 10), 74, true, true);
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (phase == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        playSound(2);
        pushCommand(0);
        // Item ids 73 and 74 are tags compared here, not string indices. 73 sets mode 1 and queues
        // 62; the other sets mode 2 and queues 4.
        if (menuItems[menuSelection] == 73) {
          gameMode = 1;
          pushCommand(62);
        } else {
          gameMode = 2;
          pushCommand(4);
        }
        flagCommandPending();
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) {
        pushCommand(2);
        flagCommandPending();
        forceRedraw = true;
        menuMusicPending = true;
      }
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
    if (phase == 2 && forceRedraw) { // 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], 8), 121069);
      drawMenu(screenGraphics, sprites[6], 64, 55, 13);
    }
    if (phase == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 更多游戏页面
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void moreGamesPage(int phase) {
    if (phase == 0) {// 加载数据
      hintShown = 1;
      saveRecord();
      Navigator.open(readString(dataBlocks[0 + langIndex], 45), 0);
    }
    if (phase == 1) {// 输入
      int action = 0;
      // Later checks overwrite earlier ones. With several keys in one pass, back wins, then
      // select, then the 0x10040 and 0x8010 keys, then down, then up. Action 0 is sent when
      // nothing matched.
      if ((keyBits & 0x4004) != 0) {
        action = 21;
      }
      if ((keyBits & 0x20100) != 0) {
        action = 32;
      }
      if ((keyBits & 0x8010) != 0) {
        action = 23;
      }
      if ((keyBits & 0x10040) != 0) {
        action = 24;
      }
      if ((keyBits & 0x41020) != 0) {
        action = 25;
      }
      // Back both sends action 26 to Navigator and queues states 0 and 2.
      if ((keyBits & 0x2000) != 0) {
        action = 26;
        pushCommand(0);
        pushCommand(2);
        flagCommandPending();
      }
      // Input is cleared before Navigator runs; it sees only the action code.
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
      Navigator.handleAction(action);
    }
    if (phase == 2) {// 绘制
      Navigator.draw(screenGraphics);
    }
    if (phase == 3) {// 释放
      menuMusicPending = true;
    }
  }

  /**
   * 更多游戏确认
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void moreGamesPrompt(int phase) {
    if (phase == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(dataBlocks[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(dataBlocks[0 + langIndex], 32), 1, true, true);
      // Selection starts on the second item (否), so an immediate select does not confirm.
      menuSelection = 1;
      Sprite.cachedLine = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (phase == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0: // 是
            pushCommand(53);
            flagCommandPending();
            break;
          case 1: // 否
            pushCommand(0);
            pushCommand(2);
            flagCommandPending();
            menuMusicPending = true;
            break;
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) {
        pushCommand(0);
        pushCommand(2);
        flagCommandPending();
        menuMusicPending = true;
        forceRedraw = true;
      }
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
    if (phase == 2 && forceRedraw) { // 绘制
      drawBand(screenGraphics, 30, 95);
      sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 40), 64, 67, 120, 70, -1, Graphics.TOP | Graphics.HCENTER, 1);
      drawMenu(screenGraphics, sprites[6], 64, 103, 11);
    }
    if (phase == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 两段文字后显示制作人员界面
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void aboutScreen(int phase) {
    if (phase == 0) {// 加载数据
      aboutStep = 0;
      animTimer = 6;
      buildScrollText(128, 140, new StringBuffer().append(readString(dataBlocks[0 + langIndex], 70)).append(readString(dataBlocks[0 + langIndex], 75)).toString(), 13, 0);
      setSoftKeys(-1, 1);
    }
    if (phase == 1) {// 输入
      switch (aboutStep) {
        // Each text phase lasts 7 input passes, as animTimer runs from 6 down to -1. Phase 0
        // reloads 6 for phase 1; phase 1 needs no reload because counting stops in phase 2.
        case 0:
          animTimer--;
          if (animTimer < 0) {
            animTimer = 6;

            aboutStep = 1;
          }
          break;
        case 1:
          animTimer--;
          if (animTimer < 0) {
            aboutStep = 2;
          }
          break;
        default:
          break;
      }

      // Parsed as (aboutStep == 2 && !updateScrollText()) || back. Back leaves from any phase; phase 2 leaves
      // on its own once updateScrollText() is false.
      if (aboutStep == 2 && !updateScrollText() || (keyBits & 0x2000) != 0) {  // 返回
        pushCommand(2);
        flagCommandPending();
        menuMusicPending = true;
      }
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
    if (phase == 2) { // 绘制
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 140);
      switch (aboutStep) {
        case 0:
        case 1:
          // Phases 0 and 1 show strings 73 and 74. This screen draws every pass, not only on
          // forceRedraw.
          sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 73 + aboutStep), 64, 70, Graphics.HCENTER | Graphics.VCENTER);
          break;
        case 2:
          drawScrollText(screenGraphics);
          break;
        default:
          break;
      }
    }
    if (phase == 3) {// 释放
      freeScrollText();
    }
  }


  /**
   * 游玩音乐设置
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void soundPrompt(int phase) {
    if (phase == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(dataBlocks[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(dataBlocks[0 + langIndex], 32), 1, true, true);
      // Input has no back branch here; only selecting an item calls flagCommandPending.
      menuSelection = 1;
      Navigator.reset();
      setSoftKeys(0, -1);
      forceRedraw = true;
    }
    if (phase == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0: // 开
            musicOn = true;
            flagCommandPending();
            break;
          case 1: // 关
            musicOn = false;
            flagCommandPending();
            break;
        }
        forceRedraw = true;
      }
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
    if (phase == 2 && forceRedraw) { // 绘制
      // 音乐设置
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 140);
      sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 36), 64, 55, Graphics.TOP | Graphics.HCENTER, 0, null);
      drawMenu(screenGraphics, sprites[6], 64, 72, 13);
    }
    if (phase == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 切换 runFlags 的确认菜单
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void exitConfirmMenu(int phase) {
    if (phase == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(dataBlocks[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(dataBlocks[0 + langIndex], 32), 1, true, true);
      menuSelection = 1;
      Sprite.cachedLine = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (phase == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0:
            // Flips only bit 0 of runFlags. The return skips the input clear at the end of
            // this phase, so keyBits, pressedKeys, downKeys and heldKeyBits carry into the next pass.
            // Setting forceRedraw false skips this pass's draw.
            runFlags ^= 1;
            menuSelection = 0;
            forceRedraw = false;
            return;
          case 1:
            pushCommand(2);
            flagCommandPending();
            menuMusicPending = true;
            break;
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) {
        pushCommand(2);
        flagCommandPending();
        menuMusicPending = true;
        forceRedraw = true;
      }
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
    if (phase == 2 && forceRedraw) { // 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);

      drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], 19), 121069);
      sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 35), 64, 55, 120, 3, 0, Graphics.TOP | Graphics.HCENTER, 2);
      drawMenu(screenGraphics, sprites[6], 64, 65, 13);
    }
    if (phase == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 重置进度确认
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void resetProgressMenu(int phase) {
    if (phase == 0) {// 加载数据
      data = new int[1];
      initMenu(0, 0, 121069);
      addMenuItem(readString(dataBlocks[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(dataBlocks[0 + langIndex], 32), 1, true, true);
      menuSelection = 1;
      Sprite.cachedLine = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (phase == 1) {// 输入
      // data[0] 0 shows the question. After resetProgress it is 1, the result text is drawn, and only
      // back is handled.
      if (data[0] == 0) {
        if ((keyBits & 0x20100) != 0) {
          selectNextItem();
          forceRedraw = true;
        } else if ((keyBits & 0x4004) != 0) {
          selectPrevItem();
          forceRedraw = true;
        } else if ((keyBits & 0x41020) != 0) {
          playSound(2);
          switch (menuItems[menuSelection]) {
            case 0:
              resetProgress();
              data[0] = 1;
              // After the reset, only the right soft key remains.
              setSoftKeys(-1, 1);
              break;
            case 1:
              pushCommand(57);
              flagCommandPending();
              break;
          }
          forceRedraw = true;
        } else if ((keyBits & 0x2000) != 0) {
          pushCommand(57);
          flagCommandPending();
          forceRedraw = true;
        }
      } else if ((keyBits & 0x2000) != 0) {
        pushCommand(57);
        flagCommandPending();
        forceRedraw = true;
      }
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
    if (phase == 2 && forceRedraw) {// 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], 21), 121069);
      if (data[0] == 0) {
        sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 37), 64, 55, 120, 3, 0, Graphics.TOP | Graphics.HCENTER, 2);
        drawMenu(screenGraphics, sprites[6], 64, 87, 13);
      } else {
        sprites[6].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 39), 64, 55, Graphics.TOP | Graphics.HCENTER, 0, null);
      }
    }
    if (phase == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 选项菜单
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void optionsMenu(int phase) {
    if (phase == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(musicOn ? readString(dataBlocks[0 + langIndex], 27) : readString(dataBlocks[0 + langIndex], 28), 0, true, true);
      // Item 2 appears only when lastWorld or bonusFlag is not -1.
      if (lastWorld != -1 || bonusFlag != -1) {
        addMenuItem(readString(dataBlocks[0 + langIndex], 22), 2, true, true);
      }
      menuVisibleRows = 4;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (phase == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0: // 音乐
            musicOn = !musicOn;
            // The label is replaced in place at the selected row, so the menu is not rebuilt.
            menuItemTexts[menuSelection] = musicOn ? readString(dataBlocks[0 + langIndex], 27) : readString(dataBlocks[0 + langIndex], 28);
            break;
          case 2:
            pushCommand(63);
            flagCommandPending();
            break;
        }
        forceRedraw = true;
        // Runs after every select, item 2 included: stopSound when music is off,
        // playSound(2) when on.
        if (!musicOn) {
          stopSound();
        } else {
          playSound(2);
        }
      } else if ((keyBits & 0x2000) != 0) {
        pushCommand(2);
        flagCommandPending();
        forceRedraw = true;
        menuMusicPending = true;
      }
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
    if (phase == 2 && forceRedraw) {// 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], 15), 121069);
      drawMenu(screenGraphics, sprites[6], 64, 40, 13);
    }
    if (phase == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 存档槽选择（已有存档时先询问是否清除）
   *
   * @param phase 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void saveSlotMenu(int phase) {
    if (phase == 0) {// 加载数据
      data = new int[1];
      // In newGameMode 1, a used slot (worldStage not -1) first asks whether to clear it. data[0] is
      // 1 while that question shows and 0 for the slot list.
      if (newGameMode == 1 && worldStage[currentWorld] != -1) {
        initMenu(0, 0, 121069);
        addMenuItem(readString(dataBlocks[0 + langIndex], 31), 0, true, true);
        addMenuItem(readString(dataBlocks[0 + langIndex], 32), 1, true, true);
        menuSelection = 1;
        setSoftKeys(0, -1);
        data[0] = 1;
      } else {
        initMenu(0, 0, 121069);
        // A slot is listed when newGameMode is 1 or it already holds data. Slot 2 also needs
        // bonusFlag not -1. Item ids are slot numbers, read back into currentWorld.
        if (newGameMode == 1 || worldStage[0] != -1) {
          addMenuItem(readString(dataBlocks[0 + langIndex], 41), 0, true, true);
        }
        if (newGameMode == 1 || worldStage[1] != -1) {
          addMenuItem(readString(dataBlocks[0 + langIndex], 42), 1, true, true);
        }
        if (bonusFlag != -1 && (newGameMode == 1 || worldStage[2] != -1)) {
          addMenuItem(readString(dataBlocks[0 + langIndex], 43), 2, true, true);
        }
        data[0] = 0;
        setSoftKeys(0, 1);
        menuSelection = 0;
      }
      Sprite.cachedLine = -1;
      forceRedraw = true;
    }
    if (phase == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        playSound(2);
        if (data[0] == 0) {
          currentWorld = menuItems[menuSelection];
          gameMode = 0;
          // -1 marks an unused slot; choosing one starts it at 0.
          if (worldStage[currentWorld] == -1) {
            worldStage[currentWorld] = 0;
          }
          lastWorld = (byte) currentWorld;
          pushCommand(0);
          pushCommand(4);
          flagCommandPending();
        } else {
          switch (menuItems[menuSelection]) {
            case 0:
              // Clearing a slot zeroes both star bytes, sets its flags to -1 and its cell states
              // to 1, 0, 0, 0. levelCellStates[currentWorld] therefore needs at least 4 entries.
              worldStage[currentWorld] = 0;
              worldStatus[currentWorld] = 0;
              worldProgress[currentWorld] = -1;
              for (int i = 0; i < 4; i++) {
                levelCellStates[currentWorld][i] = (byte) (i == 0 ? 1 : 0);
              }
              // Rebuilds the same slot list as flag 0 and returns to list mode, so the next select
              // picks a slot.
              initMenu(0, 0, 121069);
              if (newGameMode == 1 || worldStage[0] != -1) {
                addMenuItem(readString(dataBlocks[0 + langIndex], 41), 0, true, true);
              }
              if (newGameMode == 1 || worldStage[1] != -1) {
                addMenuItem(readString(dataBlocks[0 + langIndex], 42), 1, true, true);
              }
              if (bonusFlag != -1 && (newGameMode == 1 || worldStage[2] != -1)) {
                addMenuItem(readString(dataBlocks[0 + langIndex], 43), 2, true, true);
              }
              setSoftKeys(0, 1);
              data[0] = 0;
              break;
            case 1: // 返回
              pushCommand(2);
              flagCommandPending();
              forceRedraw = true;
              break;
          }
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0 && data[0] == 0) {
        pushCommand(2);
        flagCommandPending();
        forceRedraw = true;
      }
      pressedKeys = 0;
      downKeys = 0;
      keyBits = 0;
      heldKeyBits = 0;
    }
    if (phase == 2 && forceRedraw) {// 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(dataBlocks[0 + langIndex], newGameMode == 0 ? 25 : 23), 121069);
      if (data[0] == 0) {
        drawMenu(screenGraphics, sprites[6], 64, 55, 13);
      } else {
        sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 38), 64, 55, 120, 4, 0, Graphics.TOP | Graphics.HCENTER, 2);
        drawMenu(screenGraphics, sprites[6], 64, 87, 13);
      }
    }
    if (phase == 3) {// 释放
      saveRecord();
      releaseMenu();
      data = null;
    }
  }
   public static int readPos;
   public static boolean stateFlag;
   public static int gameParam;
   public static boolean enabledFlag;
   public static boolean readyFlag;
   public static int stateValue;

   // phase: 0 = init, 1 = input, 2 = paint, 3 = release
   public static final void handleStatsScreen(int phase) {
	  // data layout: [0] tab (0..2), [1] first visible row, [2] row count, [3..5] scores at
	  // 15+/10+/5+, [6..8] times at 60+/45+/30+ seconds, [9] arrow offset, [10] arrow step, [11]
	  // scroll step.
	  if (phase == 0) {
		 data = new int[12];
		 for (int j = 0; j < 4; ++j) {
			if (bestScores[j] >= 15) ++data[3];
			else {
			   if (bestScores[j] >= 10) ++data[4];
			   else {
				  if (bestScores[j] >= 5) ++data[5];
			   }
			}
		 }
		 // Counts timeAttackStages.length/2 = 5 time entries, one per name/offset pair, so bestTimes
		 // needs at least 5 elements.
		 for (int j = 0; j < timeAttackStages.length/2; ++j) {
			if (bestTimes[j]/1000 >= 60) ++data[6];
			else {
			   if (bestTimes[j]/1000 >= 45) ++data[7];
			   else {
				  if (bestTimes[j]/1000 >= 30) ++data[8];
			   }
			}
		 }
		 // data[0] is 0 on a fresh array, so tab 0 always starts with 10 rows, matching the 10
		 // layout rows drawn in case 0.
		 data[2] = 8;
		 if (data[0] == 0) data[2] += 2;
		 data[11] = 1;
		 data[10] = 1;
		 setSoftKeys(-1, 1);
		 forceRedraw = true;
	  }
	  // Phases 1 and 2 read data, so phase 0 must have run first; phase 3 nulls it.
	  if (phase == 1) {
		 // arrow animation offset bounces between 0 and 3
		 data[9] = data[9] + data[10];
		 if (data[9] < 0 || data[9] > 3) {
			if (data[9] < 0) data[9] = 0;
			if (data[9] > 3) data[9] = 3;
			data[10] = -data[10];
		 }
		 if ((keyBits&8192) != 0) {
			pushCommand(2);
			flagCommandPending();
			menuMusicPending = true;
		 } else {
			if ((keyBits&32784) != 0 || (keyBits&65600) != 0) {
			   // Adding 3 before % keeps the left wrap non-negative: tab 0 goes to 2, not -1.
			   if ((keyBits&32784) != 0) data[0] = (data[0] + 3 - 1)%3;
			   else     data[0] = (data[0] + 1)%3;
			   if (data[0] == 0) {
				  data[2] = 8;
				  data[2] += 2;
			   } else {
				  // Tab 2 lists the 4 bestScores entries; tab 1 uses two rows for each of the 5
				  // time entries, so it has 10.
				  if (data[0] == 2) data[2] = 4;
				  else     data[2] = timeAttackStages.length;
			   }
			   // Scrolling restarts at the top so the old offset can't run past the new tab's row
			   // count.
			   data[1] = 0;
			   data[11] = 1;
			   // Tab 1 scrolls by 2 so data[1] stays even and each name row keeps its time row
			   // under it.
			   if (data[0] == 1) data[11] = 2;
			   forceRedraw = true;
			} else {
			   if ((keyBits&16388) != 0) {
				  if (data[1] > 0) {
					 if (data[1] - data[11] >= 0) data[1] = data[1] - data[11];
					 else   data[1] = 0;
					 forceRedraw = true;
				  }
			   } else if ((keyBits&131328) != 0) {
				  // Five rows fit, so scrolling down is allowed only while rows remain below the
				  // window.
				  if (data[1] + 5 < data[2]) {
					 if (data[1] + data[11] <= data[2]) data[1] = data[1] + data[11];
					 else data[1] = data[2] - data[1] + 1;
					 forceRedraw = true;
				  }
			   }
		    }
		 }
		 // Input is cleared after each phase-1 pass so a press acts only once.
		 keyBits = downKeys = pressedKeys = heldKeyBits = 0;
	   }
	   if (phase == 2) {
		  if (!forceRedraw) screenGraphics.setClip(0, 27, 128, 13);
		  sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
		  sprites[6].setPalette(1);
		  if (data[0] == 0) sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 12), 64, 30, Graphics.TOP | Graphics.HCENTER, 0, null);
		  else if (data[0] == 2) sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 10), 64, 30, Graphics.TOP | Graphics.HCENTER, 0, null);
		  else		     sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 11), 64, 30, Graphics.TOP | Graphics.HCENTER, 0, null);
		  screenGraphics.setColor(16777215);
		  // Arrows are placed from Sprite.textWidth read right after the header drawString, so
		  // that call must stay first. Example: width 40, offset 0 puts the left arrow base at
		  // x=39 with its tip at 36, and the right base at 89 with its tip at 92.
		  screenGraphics.fillTriangle(64-Sprite.textWidth/2-5-data[9], 30, 64-Sprite.textWidth/2-5-data[9], 36, 64-Sprite.textWidth/2-5-data[9]-3, 33);
		  screenGraphics.fillTriangle(64+Sprite.textWidth/2+5+data[9], 30, 64+Sprite.textWidth/2+5+data[9], 36, 64+Sprite.textWidth/2+5+data[9]+3, 33);
		  screenGraphics.setColor(16711850);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[9], 30, 64-Sprite.textWidth/2-5-data[9], 36);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[9], 36, 64-Sprite.textWidth/2-5-data[9]-3, 33);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[9], 30, 64-Sprite.textWidth/2-5-data[9]-3, 33);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[9], 30, 64-Sprite.textWidth/2-5-data[9], 30);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[9], 36, 64-Sprite.textWidth/2-5-data[9], 36);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[9]-3, 33, 64-Sprite.textWidth/2-5-data[9]-3, 33);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[9], 30, 64+Sprite.textWidth/2+5+data[9], 36);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[9], 36, 64+Sprite.textWidth/2+5+data[9]+3, 33);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[9], 30, 64+Sprite.textWidth/2+5+data[9]+3, 33);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[9], 30, 64+Sprite.textWidth/2+5+data[9], 30);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[9], 36, 64+Sprite.textWidth/2+5+data[9], 36);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[9]+3, 33, 64+Sprite.textWidth/2+5+data[9]+3, 33);
		  if (!forceRedraw) screenGraphics.setClip(0, 0, 128, 140);
		  if (forceRedraw) {
			 if (data[0] == 0) {
				sprites[6].drawString(screenGraphics, "\" " + readString(dataBlocks[0+langIndex], 151+getUnlockedLevel()) + " \"", 64, 43, Graphics.TOP | Graphics.HCENTER, 0, null);
			 }
			 drawTitleBar(screenGraphics, readString(dataBlocks[0+langIndex], 14), 121069);
			 sprites[6].setPalette(0);
			 // Draws at most 5 rows: from data[1] up to the smaller of data[1]+5 and data[2].
			 for (int j = data[1]; j < (data[1] + 5 < data[2] ? data[1] + 5 : data[2]); ++j) {
				switch (data[0]) {
					case 2:
						sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 77+j), 20, 50+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
						sprites[6].drawString(screenGraphics, "" + bestScores[j], 103, 50+(j-data[1])*13, Graphics.TOP | Graphics.RIGHT, 0, null);
						sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(bestScores[j], 2), 111, (50+3)+(j-data[1])*13, 0, 0, 0);
						break;
					case 0:
						// Tab 0 layout: row 0 heading, rows 1-3 named entries with a mark when
						// flag bit j-1 is set, 4 and 7 blank, 5 and 8 headings, 6 time counts, 9
						// score counts.
						if (j == 0) {
						   sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 7), 64, 63+(j-data[1])*13, Graphics.TOP | Graphics.HCENTER, 0, null);
						   break;
						}
						if (j != 0 && j != 1 && j != 2 && j != 3) {
						   if (j == 5) {
							  sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 11), 64, 63+(j-data[1])*13, Graphics.TOP | Graphics.HCENTER, 0, null);
						   } else if (j == 6) {
							  // Counts run left to right from the lowest band to the highest, with
							  // frames 4, 3, 2 beside them.
							  sprites[6].drawString(screenGraphics, ""+data[8], 32, 63+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
							  sprites[6].drawString(screenGraphics, ""+data[7], 64, 63+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
							  sprites[6].drawString(screenGraphics, ""+data[6], 96, 63+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
							  sprites[9].drawFrame(screenGraphics, 4, 23, 63+3+(j-data[1])*13, 0, 0, 0);
							  sprites[9].drawFrame(screenGraphics, 3, 55, 63+3+(j-data[1])*13, 0, 0, 0);
							  sprites[9].drawFrame(screenGraphics, 2, 87, 63+3+(j-data[1])*13, 0, 0, 0);
						   } else if (j == 8) {
							  sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 10), 64, 63+(j-data[1])*13, Graphics.TOP | Graphics.HCENTER, 0, null);
						   } else if (j == 9) {
							  sprites[6].drawString(screenGraphics, ""+data[5], 32, 63+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
							  sprites[6].drawString(screenGraphics, ""+data[4], 64, 63+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
							  sprites[6].drawString(screenGraphics, ""+data[3], 96, 63+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
							  sprites[9].drawFrame(screenGraphics, 4, 23, 63+3+(j-data[1])*13, 0, 0, 0);
							  sprites[9].drawFrame(screenGraphics, 3, 55, 63+3+(j-data[1])*13, 0, 0, 0);
							  sprites[9].drawFrame(screenGraphics, 2, 87, 63+3+(j-data[1])*13, 0, 0, 0);
						   }
						   break;
						}
						sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 41+j-1), 52, 63+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
						if ((unlockedFlags & 1 << (j-1)) != 0) sprites[9].drawFrame(screenGraphics, 7, 42, 63+(j-data[1])*13, 0, 0, 0);
						break;
				case 1:
				   {
				   // each entry takes two rows: name, then time and rank
				   int entry = j/2;
				   // Entry 0 uses timeAttackStages[0]=5, so its name is string 90+5-5 = 90.
				   sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 90+timeAttackStages[entry*2]-5), 7, 50+(j-data[1])*13, Graphics.TOP | Graphics.LEFT, 0, null);
				   // Advancing j here uses up the second row of the pair. This relies on data[1]
				   // being even, so a window never starts on a time row.
				   ++j;
				   sprites[6].drawString(screenGraphics, formatTime(bestTimes[entry]), 113, 50+(j-data[1])*13, Graphics.TOP | Graphics.RIGHT, 0, null);
				   sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(bestTimes[entry], 1), 120, (50+3)+(j-data[1])*13, 0, 0, 0);
				   break;
				   }
				}
			 }
			 // An up marker shows only when rows are hidden above; the down marker at 205 uses the
			 // same test as scrolling down.
			 if (data[1] > 0) {
				int y = 50;
				if (data[0] == 0) y = 63;
				else if (data[0] == 1) y = 50;
				else if (data[0] == 2) y = 50;
				screenGraphics.setColor(16777215);
				screenGraphics.fillTriangle(61, y-5, 67, y-5, 64, y-5-3);
				screenGraphics.setColor(2559);
				screenGraphics.drawLine(61, y-5, 67, y-5);
				screenGraphics.drawLine(67, y-5, 64, y-5-3);
				screenGraphics.drawLine(61, y-5, 64, y-5-3);
				screenGraphics.drawLine(61, y-5, 61, y-5);
				screenGraphics.drawLine(67, y-5, 67, y-5);
				screenGraphics.drawLine(64, y-5-3, 64, y-5-3);
			 }
			 if (data[1] + 5 < data[2]) {
				int y = 50;
				if (data[0] == 0) y = 128 - 7;
				else if (data[0] == 1) y = 128 - 7;
				else if (data[0] == 2) y = 128 - 7 - 11;
				screenGraphics.setColor(16777215);
				screenGraphics.fillTriangle(61, y+5, 67, y+5, 64, y+5+3);
				screenGraphics.setColor(2559);
				screenGraphics.drawLine(61, y+5, 67, y+5);
				screenGraphics.drawLine(67, y+5, 64, y+5+3);
				screenGraphics.drawLine(61, y+5, 64, y+5+3);
				screenGraphics.drawLine(61, y+5, 61, y+5);
				screenGraphics.drawLine(67, y+5, 67, y+5);
				screenGraphics.drawLine(64, y+5+3, 64, y+5+3);
			 }
	      }
	   }
	   if (phase == 3) {
		  sprites[6].setPalette(0);
		  // Dropping data makes a later phase 1 or 2 fail until phase 0 runs again.
		  data = null;
	   }
	}

   public static final void newGameMenu(int phase) {
	  if (phase == 0) {
		  initMenu(0, 0, 121069);
		  addMenuItem(readString(dataBlocks[0+langIndex], 23), 1, true, true);
		  menuSelection= 0;
		  setSoftKeys(0, 1);
		  forceRedraw = true;
	  }
	  if (phase == 1) {
		 if ((keyBits&131328) != 0) {
			selectNextItem();
			forceRedraw = true;
		 }else if ((keyBits&16388) != 0) {
			selectPrevItem();
			forceRedraw = true;
		 }else if ((keyBits&266272) != 0) {
			// playSound runs before newGameMode is taken from the highlighted item, and before
			// command 59 is queued.
			playSound(2);
			newGameMode = menuItems[menuSelection];
			pushCommand(59);
			flagCommandPending();
			forceRedraw = true;
		 }else if ((keyBits&8192) != 0) {
			pushCommand(2);
			flagCommandPending();
			forceRedraw = true;
			menuMusicPending = true;
		 }
		 keyBits = downKeys = pressedKeys = heldKeyBits = 0;
	  }
	  if (phase == 2 && forceRedraw) {
		  sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
		  drawTitleBar(screenGraphics, readString(dataBlocks[0+langIndex], 7), 121069);
		  drawMenu(screenGraphics, sprites[6], 64, 55, 13);
	   }
	   if (phase == 3) releaseMenu();
	}

   public static final void helpScreen(int phase) {
	   if (phase == 0) {
		  // data layout: [0] tab, [1] first visible line, [2] wrapped line count, [3] arrow
		  // offset, [4] arrow step.
		  data = new int[5];
		  // measure the number of wrapped lines of the text
		  data[2] = sprites[6].drawWrappedText(null, readString(dataBlocks[0+langIndex], 172), 0, 0, 120, 0, 0, Graphics.TOP | Graphics.LEFT, 4);
		  // Reset to -1 on every change of text or first line; keep it with any new scroll or tab
		  // change.
		  Sprite.cachedLine = -1;
		  // The wider line gap is undone in phase 3 so other screens keep a gap of 0.
		  sprites[6].lineSpacing = 2;
		  data[4] = 1;
		  setSoftKeys(-1, 1);
		  forceRedraw = true;
	   }
	   if (phase == 1) {
		  data[3] = data[3] + data[4];
		  if (data[3] < 0 || data[3] > 3) {
			 if (data[3] < 0) data[3] = 0;
			 if (data[3] > 3) data[3] = 3;
			 data[4] = -data[4];
		  }
		  if ((keyBits&8192) != 0) {
			 pushCommand(2);
			 flagCommandPending();
			 menuMusicPending = true;
		  }else{
			 if ((keyBits&32784) != 0 || (keyBits&65600) != 0) {
				if ((keyBits&32784) != 0) data[0] = (data[0] + 3 - 1)%3;
				else     data[0] = (data[0] + 1)%3;
				// Each tab pairs a title with its body: 171/172, 173/174, 175/176. The measured
				// body must match the one drawn in phase 2.
				if (data[0] == 0) data[2] = sprites[6].drawWrappedText(null, readString(dataBlocks[0+langIndex], 172), 0, 0, 120, 0, 0, Graphics.TOP | Graphics.LEFT, 4);
				else if (data[0] == 2) data[2] = sprites[6].drawWrappedText(null, readString(dataBlocks[0+langIndex], 174), 0, 0, 120, 0, 0, Graphics.TOP | Graphics.LEFT, 4);
				else		       data[2] = sprites[6].drawWrappedText(null, readString(dataBlocks[0+langIndex], 176), 0, 0, 120, 0, 0, Graphics.TOP | Graphics.LEFT, 4);
				data[1]=0;
				Sprite.cachedLine = -1;
				forceRedraw = true;
			 }else{
				if ((keyBits&16388) != 0) {
				   if (data[1] > 0) {
					  --data[1];
					  Sprite.cachedLine = -1;
					  forceRedraw = true;
				   }
				} else if ((keyBits&131328) != 0) {
				   // Six lines are visible, so scrolling stops once the last line is in view.
				   if (data[1]+6 < data[2]) {
					  ++data[1];
					  Sprite.cachedLine = -1;
					  forceRedraw = true;
				   }
				}
			 }
		  }
		  pressedKeys = downKeys = keyBits = heldKeyBits = 0;
	   }
	   if (phase == 2) {
		  if (!forceRedraw) screenGraphics.setClip(0, 27, 128, 13);
		  sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
		  sprites[6].setPalette(1);
		  if (data[0] == 0) sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 171), 64, 30, Graphics.TOP | Graphics.HCENTER, 0, null);
		  else if (data[0] == 2) sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 173), 64, 30, Graphics.TOP | Graphics.HCENTER, 0, null);
		  else		      sprites[6].drawString(screenGraphics, readString(dataBlocks[0+langIndex], 175), 64, 30, Graphics.TOP | Graphics.HCENTER, 0, null);
		  screenGraphics.setColor(16777215);
		  screenGraphics.fillTriangle(64-Sprite.textWidth/2-5-data[3], 30, 64-Sprite.textWidth/2-5-data[3], 36, 64-Sprite.textWidth/2-5-data[3]-3, 33);
		  screenGraphics.fillTriangle(64+Sprite.textWidth/2+5+data[3], 30, 64+Sprite.textWidth/2+5+data[3], 36, 64+Sprite.textWidth/2+5+data[3]+3, 33);
		  screenGraphics.setColor(16711850);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[3], 30, 64-Sprite.textWidth/2-5-data[3], 36);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[3], 36, 64-Sprite.textWidth/2-5-data[3]-3, 33);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[3], 30, 64-Sprite.textWidth/2-5-data[3]-3, 33);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[3], 30, 64-Sprite.textWidth/2-5-data[3], 30);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[3], 36, 64-Sprite.textWidth/2-5-data[3], 36);
		  screenGraphics.drawLine(64-Sprite.textWidth/2-5-data[3]-3, 33, 64-Sprite.textWidth/2-5-data[3]-3, 33);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[3], 30, 64+Sprite.textWidth/2+5+data[3], 36);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[3], 36, 64+Sprite.textWidth/2+5+data[3]+3, 33);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[3], 30, 64+Sprite.textWidth/2+5+data[3]+3, 33);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[3], 30, 64+Sprite.textWidth/2+5+data[3], 30);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[3], 36, 64+Sprite.textWidth/2+5+data[3], 36);
		  screenGraphics.drawLine(64+Sprite.textWidth/2+5+data[3]+3, 33, 64+Sprite.textWidth/2+5+data[3]+3, 33);
		  if (!forceRedraw) screenGraphics.setClip(0, 0, 128, 140);
		  if (forceRedraw) {
			 drawTitleBar(screenGraphics, readString(dataBlocks[0+langIndex], 17), 121069);
			 sprites[6].setPalette(0);
			 if (data[0] == 0) sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0+langIndex],172), 64, 50, 120, 6, data[1], Graphics.TOP | Graphics.HCENTER, 2);
			 else if (data[0] == 2) sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0+langIndex],174), 64, 50, 120, 6, data[1], Graphics.TOP | Graphics.HCENTER, 2);
			 else                  sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0+langIndex],176), 64, 50, 120, 6, data[1], Graphics.TOP | Graphics.HCENTER, 2);
			 if (data[1] > 0) {
				int y = 50-5;
				screenGraphics.setColor(16777215);
				screenGraphics.fillTriangle(61, y, 67, y, 64, y-3);
				screenGraphics.setColor(2559);
				screenGraphics.drawLine(61, y, 67, y);
				screenGraphics.drawLine(67, y, 64, y-3);
				screenGraphics.drawLine(61, y, 64, y-3);
				screenGraphics.drawLine(61, y, 61, y);
				screenGraphics.drawLine(67, y, 67, y);
				screenGraphics.drawLine(64, y-3, 64, y-3);
			 }
			 if (data[1]+6 < data[2]){
				int y = 123;
				screenGraphics.setColor(16777215);
				screenGraphics.fillTriangle(61, y+3, 67, y+3, 64, y+3+3);
				screenGraphics.setColor(2559);
				screenGraphics.drawLine(61, y+3, 67, y+3);
				screenGraphics.drawLine(67, y+3, 64, y+3+3);
				screenGraphics.drawLine(61, y+3, 64, y+3+3);
				screenGraphics.drawLine(61, y+3, 61, y+3);
				screenGraphics.drawLine(67, y+3, 67, y+3);
				screenGraphics.drawLine(64, y+3+3, 64, y+3+3);
			 }
		  }
	   }
	   if (phase == 3) {
		  sprites[6].setPalette(0);
		  sprites[6].lineSpacing = 0;
		  data = null;
	   }
	}

	public static int frameCounter2;
	public static int boxRight;
	public static int coins2;
	public static int cursorIndex;
	public static boolean flagX, flagY;
	public static int lastSound = -1;
	public static long frameDelta; // ms since the previous frame
	public static boolean frameStarted = false;
	public static int commandTail;
	public static boolean commandPending;
	public static boolean screenStartPending; // the next frame runs phase 0 of the new head
	public static boolean resumeFlag;

	public static long[] screenTimers;
	public static boolean gamePaused; // paused

	public static final void roundResultScreen(int phase)
	{
		switch (phase)
		{
		case 0:
			countdownTicks = countdownLength;
			lastUpdateTime = System.currentTimeMillis();
			if (gameMode == 1 && livesLeft == 0)
			{
				state = 11;
			}
			else if (gameMode == 2 && livesLeft == 0)
			{
				state = 11;
			}
			else
			{
				if (levelListOpen)
				{
					state = 12;
					levelListOpen = false;
					loadingBarStep = 0;
					loadingBarOpening = true;
					loadingBarTall = false;
				}
				else
				{
					if (roundWon)
					{
						sprites[4].setAnimation(0, 0, false);
						state = 11;
					}
					else
					{
						if (roundLost)
						{
							livesLeft--;
							state = 9;
						}
						else
						{
							state = 12;
							loadingBarStep = 0;
							loadingBarOpening = true;
							loadingBarTall = false;
						}
					}
				}
			}
			// With stateAfterSlide 5, the chosen state is stored and state 5 is shown first.
			if (stateAfterSlide == 0x5)
			{
				stateAfterSlide = state;
				state = 0x5;
			}
			setSoftKeys(2, -1);
			if (livesLeft > 0 && roundIndex <= 4 && roundIndex != 4)
			{
				// pick a bit not yet set in usedPickMask
				int pick;
				// Only runs when roundIndex is below 4. The loop ends only if usedPickMask has a
				// clear bit; the reset below keeps it from staying at 3.
				do
				{
					// Clearing the sign bit keeps the remainder at 0 or 1.
					pick = (0 + (random.nextInt() & Integer.MAX_VALUE) % 2);
				}
				while ((usedPickMask & (1 << pick)) != 0);
				usedPickMask |= (1 << pick);
				if (usedPickMask == 3)
				{
					usedPickMask = 0;
				}
			}
			break;
		case 1:
			// The cheat keys move livesLeft one step within 1 to 5. Input is cleared so a held key
			// gives one step.
			if (cheatActive && (keyBits & 2048) != 0)
			{
				if (livesLeft < 5)
				{
					livesLeft++;
				}
				pressedKeys = 0;
				downKeys = 0;
				keyBits = 0;
				heldKeyBits = 0;
			}
			else if (cheatActive && (keyBits & 1024) != 0)
			{
				if (livesLeft > 1)
				{
					livesLeft--;
				}
				pressedKeys = 0;
				downKeys = 0;
				keyBits = 0;
				heldKeyBits = 0;
			}
			switch (state)
			{
			case 9:
				state = 11;
				break;
			case 11:
				if (gameMode == 1 && livesLeft == 0)
				{
					messageText = (new StringBuffer().append(readString(dataBlocks[0 + langIndex], 55)).append('|').append(formatTime(elapsedTime)).append('|').toString());
					if (bestTimes[selectedItem] < elapsedTime)
					{
						bestTimes[selectedItem] = elapsedTime;
						// messageTimer counts down in milliseconds at the end of phase 1. With 8000 the
						// result stays up about 8 seconds unless the 8192 key bit ends it sooner.
						messageTimer = 8000;
						state = 16;
						saveRecord();
						messageText += readString(dataBlocks[0 + langIndex], 56);
					}
					else
					{
						messageTimer = 8000;
						state = 15;
						messageText += readString(dataBlocks[0 + langIndex], 58);
					}
				}
				else if (gameMode == 2 && livesLeft == 0)
				{
					messageText = (new StringBuffer().append(readString(dataBlocks[0 + langIndex], 55)).append('|').append(roundsWon).append('|').toString());
					// The stored best is capped at 99; the title above was built before the cap.
					if (roundsWon > 99)
					{
						roundsWon = 99;
					}
					if (bestScores[currentRegion] < roundsWon)
					{
						bestScores[currentRegion] = roundsWon;
						messageTimer = 8000;
						state = 16;
						saveRecord();
						messageText += readString(dataBlocks[0 + langIndex], 56);
					}
					else
					{
						messageTimer = 8000;
						state = 15;
						messageText += readString(dataBlocks[0 + langIndex], 58);
					}
				}
				else if (sprites[4].isAnimationFinished(0) || roundLost)
				{
					if (roundWon)
					{
						roundsWon++;
					}
					byte winsToClear;
					// Stage rows in dataBlocks[2] are 8 bytes each, and the first byte is the
					// roundIndex that finishes the stage; currentRegion 2 reads index 16. This applies
					// only in gameMode 0.
					if ((winsToClear = dataBlocks[2][0 + (currentRegion << 3)]) > 0 && roundIndex == winsToClear && gameMode == 0)
					{
						// Progress is written only the first time a stage beyond worldProgress is
						// cleared. A currentRegion below 3 opens the next cell, and currentRegion 3 sets
						// worldStatus.
						if (worldProgress[currentWorld] < currentRegion)
						{
							if (currentRegion < 3)
							{
								levelCellStates[currentWorld][currentRegion + 1] = 2; // next level
							}
							if (currentRegion < 4)
							{
								worldProgress[currentWorld] = currentRegion;
							}
							if (currentRegion == 3)
							{
								worldStatus[currentWorld] = 2;
							}
							saveRecord();
						}
						messageText = (readString(dataBlocks[0 + langIndex], 54));
						messageTimer = 0;
						sprites[0].setText(messageText);
						captionHalfWidth = Sprite.textWidth / 2;
						captionX = 128 + captionHalfWidth; // caption starts right of the screen
						loadingBarStep = 0;
						loadingBarOpening = true;
						loadingBarTall = false;
						state = 0x13;
						pressedKeys = 0;
						downKeys = 0;
						keyBits = 0;
						heldKeyBits = 0;
					}
					else
					{
						if (livesLeft == 0)
						{
							loadingBarStep = 0;
							loadingBarOpening = true;
							loadingBarTall = true;
							messageTimer = 8000;
							state = 0xe;
						}
						else
						{
							if ((roundIndex == 3 || roundIndex == 6) && roundWon)
							{
								if (roundIndex == 3)
								{
									messageText = readString(dataBlocks[0 + langIndex], 52);
									slideHalfLength = dataBlocks[4][0x4];
									countdownLength = dataBlocks[4][0x5];
									captionTime = dataBlocks[4][0x6] * 100;
									resultTime = dataBlocks[4][0x7] * 100;
								}
								else if (currentRegion == 1 || currentRegion == 3)
								{
									messageText = readString(dataBlocks[0 + langIndex], 60);
								}
								else
								{
									messageText = readString(dataBlocks[0 + langIndex], 53);
								}
								messageTimer = 0;
								sprites[0].setText(messageText);
								captionHalfWidth = Sprite.textWidth / 2;
								captionX = 128 + captionHalfWidth; // caption starts right of the screen
								state = 0x11;
							}
							else
							{
								countdownTicks = countdownLength;
								state = 12;
							}
							loadingBarStep = 0;
							loadingBarOpening = true;
							loadingBarTall = false;
						}
					}
				}
				break;
			case 12: // countdown before the level
				// Counts down one per update tick from countdownLength. stateTimeLeft is reset from captionTime when
				// the level starts.
				countdownTicks--;
				if (countdownTicks == 0)
				{
					leadInTime = 0;
					ready = false;
					loadingBarOpening = true;
					wobbleReset = true;
					state = 13;
					stateTimeLeft = captionTime;
				}
				break;
			case 14:
			case 15:
			case 18:
				setSoftKeys(2, 3);
				if ((keyBits & 8192) != 0 || messageTimer == 0)
				{
					state = 0x14;
					initMenu(0, 0, 121069);
					addMenuItem(readString(dataBlocks[0 + langIndex], 31), 0, true, true);
					addMenuItem(readString(dataBlocks[0 + langIndex], 32), 1, true, true);
					menuSelection = 0;
					setSoftKeys(0, -1);
					pressedKeys = 0;
					downKeys = 0;
					keyBits = 0;
					heldKeyBits = 0;
				}
				break;
			case 16:
				setSoftKeys(2, 3);
				if ((keyBits & 8192) != 0 || messageTimer == 0)
				{
					int unlockedBefore = getUnlockedLevel();
					unlockFlag(computeMedals());
					if (unlockedBefore != getUnlockedLevel())
					{
						messageText = (readString(dataBlocks[0 + langIndex], 177));
						messageTimer = 8000;
						state = 18;
						saveRecord();
					}
					else
					{
						state = 20;
						initMenu(0, 0, 121069);
						addMenuItem(readString(dataBlocks[0 + langIndex], 31), 0, true, true);
						addMenuItem(readString(dataBlocks[0 + langIndex], 32), 1, true, true);
						menuSelection = 0;
						setSoftKeys(0, -1);
						pressedKeys = 0;
						downKeys = 0;
						keyBits = 0;
						heldKeyBits = 0;
					}
				}
				break;
			case 17: // caption scrolls in, stops at the centre, then scrolls out
				if (messageTimer == 0)
				{
					captionX -= 20;

					// A caption that lands exactly on 64 would fail the hold test below. It is
					// moved to 65 so it snaps back and holds.
					if (captionX == 64) {
						captionX++;
					}

				}
				// Example: with captionHalfWidth 30 the caption starts at 158 and steps 138, 118, 98, 78.
				// At 78 it is 14 past the centre, so it snaps to 64 and holds for 500 ms of messageTimer.
				if (captionX - 64 > 0 && captionX - 64 < 20)
				{
					captionX = 64;
					messageTimer = 500;
				}
				else if (captionX < -captionHalfWidth)
				{
					// Leaves once the caption's right edge has passed the left edge of the screen.
					countdownTicks = countdownLength;
					state = 12;
					loadingBarStep = 0;
					loadingBarOpening = true;
					loadingBarTall = false;
				}
				break;
			case 19:
				setSoftKeys(2, 3);
				captionX -= 5;
				if ( captionX < -captionHalfWidth || (keyBits & 8192) != 0)
				{
					// Queues screen 0, then screen 4. The switch takes effect after this screen's
					// phase 3.
					pushCommand(0);
					pushCommand(4);
					flagCommandPending();
					break;
				}
				break;
			case 20: // menu after the level
				if ((keyBits & 131328) != 0)
				{
					selectNextItem(); // Move menu cursor
				}
				else if ((keyBits & 16388) != 0)
				{
					selectPrevItem(); // Move menu cursor
				}
				else
				{
					if ((keyBits & 266272) != 0)
					{ // Select
						if (menuItems[menuSelection] == 1)
						{
							playSound(2);
						}
						switch (menuItems[menuSelection])
						{
						case 0:
							if(gameMode == 0)
							{
								loadStage(currentRegion);
								break;
							}
							if(gameMode == 2)
							{
								loadStage(currentRegion);
								break;
							}
							// timeAttackStages holds two bytes per item, and the second is passed
							// first. selectedItem 2 reads indices 5 and 4, giving 0 and 6.
							startLevel(timeAttackStages[(selectedItem << 1) + 1], timeAttackStages[(selectedItem << 1) + 0]);
							break;
						case 1:
							state = 0;
							pushCommand(0);
							if (gameMode == 1)
							{
								pushCommand(0x3e);
							}
							else
							{
								pushCommand(4);
							}
							flagCommandPending();
							break;
						}
					}
				}
				// Input is cleared on every tick, so one press acts once.
				pressedKeys = 0;
				downKeys = 0;
				keyBits = 0;
				heldKeyBits = 0;
				break;
			default:
				break;
			}

			// Gaps of 500 ms or more between updates, such as across a pause, do not count against
			// messageTimer. messageTimer stops at 0.
			if (System.currentTimeMillis() - lastUpdateTime < 500 && state != 6)
			{
				messageTimer -= System.currentTimeMillis() - lastUpdateTime;
				if (messageTimer < 0) {
					messageTimer = 0;
				}
			}
			lastUpdateTime = System.currentTimeMillis();
			updateState();
			break;
		case 2:
			// State 6 is entered from resumeGame, and it is drawn only when forceRedraw is set.
			if (state != 6 || forceRedraw)
			{
				Graphics g = null;
				if (!bufferReady) // draw the background once into the off-screen image
				{
					g = bufferGraphics;
					g.setColor(382965);
					g.fillRect(0, 0, 128, 140);
					g.setColor(0);
					g.fillRect(0, 130, 128, 10);
					drawBackdrop(g);
					if (gameMode != 1 && gameMode != 2)
					{
						sprites[6].drawString(g, readString(dataBlocks[0 + langIndex], 61), 2, 30, Graphics.TOP | Graphics.LEFT, 0, null);
						for (int j = 0; j < 3; j++)
						{
							// The first three lives go on the row at y 42 and lives 4 and 5 on the
							// row at y 61, 15 pixels apart.
							if (j >= livesLeft)
							{
								continue;
							}
							sprites[4].drawFrame(g, 1, 2 + j * 15, 42, 0, 0, 0);
						}
						for (int j = 3; j < livesLeft; j++)
						{
							sprites[4].drawFrame(g, 1, 2 + (j - 3) * 15, 61, 0, 0, 0);
						}
					}

					if (gameMode != 1)
					{
						String s;
						s = readString(dataBlocks[0 + langIndex], 62);
						if (gameMode == 0)
						{
							s = readString(dataBlocks[0 + langIndex], 63);
						}
						if (gameMode == 2)
						{
							sprites[6].drawString(g, s, 10, 55, Graphics.TOP | Graphics.LEFT, 0, null);
						}
						else
						{
							sprites[6].drawString(g, s, 15, 83, Graphics.TOP | Graphics.LEFT, 0, null);
						}
					}
					sprites[0].drawString(g, readString(dataBlocks[0 + langIndex], 77 + currentRegion), 64, 5, Graphics.TOP | Graphics.HCENTER, 0, null); // caption

					if (cheatActive)
					{
						sprites[6].drawString(g, new StringBuffer().append("LV ").append(level).toString(), 5, 120, Graphics.TOP | Graphics.LEFT, 0, null);
					}
					if (state == 14)
					{
						g.setColor(0xFFFFFF);
						g.drawLine(0, 61, 128, 61);
						drawProgressBar(g);
						if (loadingBarSteps == loadingBarStep)
						{
							sprites[0].drawString(g, readString(dataBlocks[0 + langIndex], 58), 64, 58, Graphics.HCENTER | Graphics.VCENTER, 0, null);
						}
					}
					// The background is drawn on a frame of its own, which returns before
					// drawScreen. The static parts, such as lives and the cheat level, change on
					// screen only after the next screen start clears bufferReady.
					bufferReady = true;
					return;
				}
				screenGraphics.drawImage(bufferImage, 0, 0, 0);
				if (gameMode != 1)
				{
					byte[] digits = new byte[10];
					int k = formatDigits(roundsWon, digits, 1);
					int x = 15;
					int y = 83;
					if (gameMode == 2) {
						x = 15;
						y = 55;
					}
					// Digit frames start at 10 in sprites[1], and x advances by each frame's own
					// width.
					for (int j = 0; j < k; j++)
					{
						sprites[1].drawFrame(screenGraphics, 10 + digits[j], x, y + 12 + 0, 0, 0, 0);
						x += sprites[1].getFrameWidth(10 + digits[j]);
					}
				}
				if (state == 11 && roundWon && gameMode != 1 && gameMode != 2)
				{
					sprites[4].drawAnimation(screenGraphics, 0, 15, 95, 0, 0, 0);
					sprites[4].advanceFrame(0);
				}
				if (state == 12)
				{
					drawProgressBar(screenGraphics);
					// Example with countdownLength 40: countdownTicks 39 gives 4, which is not drawn; 29 gives 3,
					// 19 gives 2 and 9 gives 1. A countdownLength below 4 makes the divisor 0.
					int k = countdownTicks / (countdownLength / 4) + 1;
					if (k < 4) {
						sprites[1].drawFrame(screenGraphics, 0 + k, 61, 70, 0, 0, 0);
					}

				}
				if (state == 17 || state == 19) {
					drawProgressBar(screenGraphics);
					sprites[0].drawString(screenGraphics, messageText, captionX, 70, Graphics.TOP | Graphics.HCENTER, 0, null);
				}
				if (state == 16 || state == 15) {
					drawBand(screenGraphics, 30, 90);
					// lineSpacing is shared by every user of sprites[6], so it is set back to 0
					// after this box.
					sprites[6].lineSpacing = 18;
					sprites[6].drawWrappedText(screenGraphics, messageText, 64, 70, 128, 140, 0xFFFFFFFF, Graphics.TOP | Graphics.HCENTER, 1);
					sprites[6].lineSpacing = 0;
					if (gameMode == 1)
					{
						sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(elapsedTime, 1), 105, 69, 0, 0, 0);
					}
					else if (gameMode == 2)
					{
						sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(roundsWon, 2), 105, 69, 0, 0, 0);
					}

				}
				if (state == 16 || state == 19) {
					// The clip stops at 130 so the HUD stays off the black strip at the bottom;
					// the full height is restored afterwards.
					screenGraphics.setClip(0, 0, 128, 130);
					drawSnow(screenGraphics);
					screenGraphics.setClip(0, 0, 128, 140);
				}
				if (state == 18) {
					drawBand(screenGraphics, 30, 90);
					sprites[6].drawWrappedText(screenGraphics, messageText, 64, 70, 128, 140, 0xFFFFFFFF, Graphics.TOP | Graphics.HCENTER, 1);
				}

				if (state == 20) {
					drawBand(screenGraphics, 30, 90);
					sprites[6].drawWrappedText(screenGraphics, readString(dataBlocks[0 + langIndex], 34), 64, 55, 128, 0, 0xFFFFFFFF, Graphics.TOP | Graphics.HCENTER, 1);
					drawMenu(screenGraphics, sprites[6], 64, 70, 13); // items
				}
				if (state == 10) {
					screenGraphics.setColor(0xFFFFFF);
					screenGraphics.drawLine(0, 61, barWidth, 61);
				}
				if (state == 14)
				{
					screenGraphics.setColor(0xFFFFFF);
					screenGraphics.drawLine(0, 61, barWidth, 61);
					drawProgressBar(screenGraphics);
					if (loadingBarSteps == loadingBarStep)
					{
						sprites[0].drawString(screenGraphics, readString(dataBlocks[0 + langIndex], 58), 64, 58, Graphics.HCENTER | Graphics.VCENTER, 0, null);
					}
				}
			}
			drawScreen(screenGraphics);
			break;
		case 3:
			// Phase 3 drops the per-screen caches before the head moves to the next screen.
			layoutX = null;
			layoutY = null;
			layoutWidth = null;
			layoutHeight = null;
			roundWon = false;
			roundLost = false;
			break;
		}
	}

	public static final void runScreen(int phase) {
		if (phase == 0) {
			// The off-screen background exists only while screen 0x34 is in use. It is released
			// when screen 0 starts and the next queued screen is neither 0x5 to 0x10 nor 0x34, so
			// moving between those screens keeps it.
			if (commandQueue[commandHead] == 0x34)
			{
				if (bufferImage == null)
				{
					bufferImage = Image.createImage(128, 140);
					bufferGraphics = bufferImage.getGraphics();
				}
			}
			else
			if (commandQueue[commandHead] == 0x0 && (peekCommand() < 0x5 || peekCommand() > 0x10) && peekCommand() != 0x34 && bufferImage != null)
			{
				bufferImage = null;
				bufferGraphics = null;
				System.gc();
			}
			// Every screen start forces the cached background to be drawn again.
			bufferReady = false;
		}
		if (commandQueue[commandHead] == 0x5)
		{
			runCatchThrownGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x6)
		{
			runJumpGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x7)
		{
			runBallPaddleGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x8)
		{
			runMazeGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x9)
		{
			runCatchFallingGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xa)
		{
			runShellGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xb)
		{
			runCountGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xc)
		{
			runClimbGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xd)
		{
			runCrossingGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xe)
		{
			runLeapGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xf)
		{
			runBlockJumpGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x10)
		{
			runTableDuelGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x0)
		{
			loadingScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x1)
		{
			splashScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x2)
		{
			mainMenuScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3)
		{
			messageScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x4)
		{
			stageSelectScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3e)
		{
			levelMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x48)
		{
			arcadeModeMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x35)
		{
			moreGamesPage(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x4d)
		{
			moreGamesPrompt(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x36)
		{
			aboutScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x37)
		{
			soundPrompt(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x38)
		{
			exitConfirmMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3f)
		{
			resetProgressMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x39)
		{
			optionsMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3b)
		{
			saveSlotMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3c)
		{
			handleStatsScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x40)
		{
			newGameMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x32)
		{
			helpScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x34)
		{
			roundResultScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x4d)
		{
			moreGamesPrompt(phase);
			return;
		}
	}

	public static final void pauseGame()
	{
		// Repeated calls do nothing. The playing sound is remembered so resumeGame can restart it.
		if (gamePaused)
		{
			return;
		}
		gamePaused = true;
		runFlags |= 2;
		lastSound = currentSound; // sound
		stopSound();
		frameStarted = false;
		pressedKeys = 0;
		downKeys = 0;
		keyBits = 0;
		heldKeyBits = 0;
	}

	public static final void resumeGame()
	{
		if (!gamePaused)
		{
			return;
		}
		gamePaused = false;
		frameStarted = false;
		// Clears the bit set by pauseGame; -3 has every bit set except 2.
		runFlags &= -3;
		resumeFlag = true;
		forceRedraw = true;
		// On screens 0x5 to 0x10 and 0x34, state 6 is entered when leftSoftKey or rightSoftKey is 2, and
		// pausedState keeps the state to return to.
		if (commandQueue[commandHead] >= 0x5 && commandQueue[commandHead] <= 0x10 ||
			commandQueue[commandHead] == 0x34)
		{
			if (leftSoftKey != 2 && rightSoftKey != 2)
			{
				if (state == 0x6)
				{
					if (quitToMenuAsked || exitAsked)
					{
						menuSelection = 0x1;
					}
					else if (!levelListOpen)
					{
						menuSelection = 0x0;
					}
				}
				else
				{
					menuSelection = 0x0;
				}
			}
			else
			{
				setSoftKeys(0, 1);
				pausedState = state;
				state = 0x6;
				rebuildPauseMenu = true;
			}
		}
		else
		if (commandQueue[commandHead] == 0x37 || commandQueue[commandHead] == 0x38 ||
			commandQueue[commandHead] == 0x3f ||
			commandQueue[commandHead] == 0x3b && data[0] == 0x1)
		{
			menuSelection = 0x1;
		}

		// Only sound 0 is restarted, and never on screen 0.
		if (lastSound == 0 && commandQueue[commandHead] != 0)
		{
			playSound(lastSound); // sound
		}
		lastSound = -1;
		pressedKeys = 0;
		downKeys = 0;
		keyBits = 0;
		heldKeyBits = 0;
	}

	public static final void unloadData()
	{
		stopAllSounds();
		data = null;
		screenTimers = null;
		System.gc();
	}

	// commands are kept in a ring of 8 entries
	public static final boolean pushCommand(int cmd)
	{
		// One slot is always left empty so that head == tail means an empty ring. The ring holds
		// at most 7 commands, and a push onto a full ring is dropped and returns false.
		if ((commandTail + 1 & 7) == commandHead)
		{
			return false;
		}
		else
		{
			commandQueue[commandTail] = cmd;
			commandTail++;
			commandTail &= 7;
			return true;
		}
	}

	public static final int peekCommand()
	{
		// Returns the command queued after the current one. Returns -1 when the ring is empty or
		// holds only the current command.
		if (commandHead == commandTail || (commandHead + 1 & 7) == commandTail)
		{
			return -1;
		}
		else
		{
			return commandQueue[commandHead + 1 & 7];
		}
	}

	public static final boolean flagCommandPending()
	{
		// This only marks a switch when something is queued. The head itself advances in
		// paintFrame, after phase 3 of the current screen.
		if (commandHead != commandTail)
		{
			commandPending = true;
			return true;
		}
		return false;
	}

	public final void paintFrame(Graphics g)
	{
		frameDelta = System.currentTimeMillis() - frameStartMs;
		// long gap since the previous frame: run the notify handlers again
		if (commandQueue[commandHead] >= 2 && frameDelta > 1500L && frameStarted)
		{
			// Screens 0 and 1 are exempt. frameStarted is cleared on pause and resume, so the gap
			// across a pause is not counted.
			hideNotify();
			showNotify();
		}

		frameStartMs = System.currentTimeMillis();
		frameStarted = true;
		// While pauseGame has set bit 2, frames are still timed, but nothing updates or draws.
		if ((runFlags & 0x2) != 0x0)
			return;
		screenGraphics = g;
		updateKeyState();
		if (resumeFlag)
		{
			resumeFlag = false;
			forceRedraw = true;
		}
		if (screenStartPending)
		{
			// Each frame runs the head screen in this order: phase 0 initialises it once after a
			// switch, phase 1 updates it, phase 2 draws it, and phase 3 releases it before the
			// head moves on. Setting screenStartPending makes the next frame run phase 0 for the new
			// head.
			runScreen(0x0);
			screenStartPending = false;
		}
		runScreen(0x1);

		// Only frames with bit 1 set draw, and only drawn frames count toward drawnFrameCount and call
		// advanceFrame.
		if ((runFlags & 0x1) != 0x0)
		{
			runScreen(0x2);
			if (commandPending)
			{
				runScreen(0x3);
				System.gc();
				commandPending = false;
				screenStartPending = true;
				if (commandHead != commandTail)
				{
					commandHead++;
					commandHead &= 7;
				}
			}

			drawnFrameCount++;
			forceRedraw = false;
			clearKeyEdge();
			return;
		}
		forceRedraw = false;
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == leftCommand)
		{
			// Soft commands go through the same key path as key codes -6 and -7.
			keyPressed(-6);
		}
		else
		if (c == rightCommand)
		{
			keyPressed(-7);
		}
	}

	public GameScreen()
	{
		super(false);
		setFullScreenMode(true);
		commandHead = 0x0;
		commandTail = 0x0;
		commandPending = false;
		// The first frame runs phase 0 for screen 0, and screen 1 is queued after it.
		screenStartPending = true;
		commandQueue = new int[8];
		for (int i = 0x0; i < 8; i++)
		{
			// -1 marks slots that hold no command.
			commandQueue[i] = -1;
		}
		currentTime = System.currentTimeMillis();
		drawnFrameCount = 0x0;
		pushCommand(0x0);
		pushCommand(0x1);
		loadHeader();
		System.gc();
	}
    public static int currentState;
    public static int stateCounter;
    public static long timerNow;
    public static int[] timerDurations = {31000, 33000};
    public static int keysReleased;

    // Main loop: bit 0 of runFlags keeps it running, bit 1 suspends drawing.
    public final void run() {
        runFlags |= 1;
        while ((runFlags & 1) != 0) {
            lastFrameTime = currentTime;
            currentTime = System.currentTimeMillis();
            frameDelta = currentTime - lastFrameTime;
            // The timer is checked against timerNow from the previous frame, so it fires one frame
            // late at most; only slot 0 is ever checked, and it fires once before currentSound is
            // set back to -1.
            if (currentSound == 0 && timerNow - soundStart >= timerDurations[currentSound]) {
                stopSound();
                currentSound = -1;
            }
            timerNow = lastFrameTime;
            if ((runFlags & 2) == 0)
                try {
                    paintFrame(super.getGraphics());
                    super.flushGraphics();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            try {
                // Pads each frame to about 120 ms, e.g. an 80 ms frame sleeps 40 ms. A negative
                // delta (clock moved back) or one of 120 ms or more gets no padding.
                if (frameDelta < 120L && frameDelta >= 0L)
                    Thread.sleep(120L - frameDelta);
                // The extra 5 ms is always added, so a frame never takes under about 125 ms.
                Thread.sleep(5L);
            } catch (Exception e) {}
            // A pending URL ends the loop after this frame; the request is made only once the loop
            // has stopped.
            if (Navigator.requestUrl != null)
                runFlags &= ~1;
        }

        Display.getDisplay(GloftOKTO.instance).setCurrent(null);
        if (Navigator.requestUrl != null) {
            try {
                GloftOKTO.instance.platformRequest(Navigator.requestUrl);
            } catch (Exception e) {}
            Navigator.requestUrl = null;
        }
        GloftOKTO.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        // GameCanvas shows the off-screen buffer here; flushGraphics repaints through paint.
        super.paint(g);
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        // Assigning, not OR-ing, means a new press replaces every key held before it.
        pressedKeys = downKeys = keyCodeToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        // Soft keys -6 and -7 are not re-added on auto-repeat.
        if (keyCode != -6 && keyCode != -7)
            downKeys |= keyCodeToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keysReleased |= keyCodeToMask(keyCode);
    }

    private void updateKeyState() {
        heldKeyBits = downKeys;
        keyBits = pressedKeys;
        if (keysReleased != 0)
            pressedKeys = downKeys &= ~keysReleased;
        keysReleased = 0;
    }

    private void clearKeyEdge() {
        // If any pressed bit was also pressed last frame, the whole pressed mask is cleared, so a
        // press is seen for one frame only.
        if ((keyBits & pressedKeys) != 0)
            pressedKeys = 0;
    }

    // Maps a key code to its bit in the key masks.
    protected final int keyCodeToMask(int keyCode) {
        switch (keyCode) {
        case 48: return 0x000001;     // '0'
        case 49: return 0x000002;     // '1'
        case 50: return 0x000004;     // '2'
        case 51: return 0x000008;     // '3'
        case 52: return 0x000010;     // '4'
        case 53: return 0x000020;     // '5'
        case 54: return 0x000040;     // '6'
        case 55: return 0x000080;     // '7'
        case 56: return 0x000100;     // '8'
        case 57: return 0x000200;     // '9'
        case 35: return 0x000400;     // '#'
        case 42: return 0x000800;     // '*'
        case -6: return 0x001000;
        case -7: return 0x002000;
        case -1: return 0x004000;
        case -3: return 0x008000;
        case -4: return 0x010000;
        case -5: return 0x040000;
        case -2: return 0x020000;
        case 23: return 0x080000;
        case 24: return 0x100000;
        default: return 0;
        }
    }

    public static final void loadHeader() {
        try {
            DataInputStream in = new DataInputStream(GloftOKTO.instance.getClass().getResourceAsStream("0"));
            // Room for 60 records of 10 bytes each.
            resourceRecords = new byte[10 * 60];
            in.readFully(resourceRecords, 0, resourceRecords.length);
            in.close();
        } catch (Exception e) {}
    }

    public static final void closeResourceStream() {
        try {
            resourceStream.close();
        } catch (Exception e) {}
        resourceStream = null;
        System.gc();
        // packPosition tracks the read position in resourceStream, so it starts at 0 again with each new
        // stream.
        packPosition = 0;
    }

    public static final String readString(byte[] array, int index) {
        // Layout: a big-endian u16 count n at bytes 1 and 2, then n u16 offsets measured from the
        // end of that table. With n = 2 the text starts at byte 7, and an offset of 5 points at
        // byte 12.
        int i = 3 + (((array[1] & 0xFF) << 8) + (array[2] & 0xFF)) * 2 + (((array[3 + index * 2] & 0xFF) << 8) + (array[4 + index * 2] & 0xFF));
        int j = i;
        while (array[j] != 0) j++;

        String str="";
        try {
            str = new String(array, i, j - i, "ISO-8859-1");
        } catch (Exception e) {}
        return str;
    }

    // resourceRecords holds records of 10 bytes each: a pack byte, one more byte and
    // two big-endian u32s (size, offset). Return one resource's raw data,
    // keeping the current pack file's stream open unless closeAfter is set.
    public static final byte[] readResourceEntry(int index, boolean closeAfter) {
        byte pack = resourceRecords[index * 10];

        int offset = ((resourceRecords[index * 10 + 6] & 0xFF) << 24) + ((resourceRecords[index * 10 + 6 + 1] & 0xFF) << 16) + ((resourceRecords[index * 10 + 6 + 2] & 0xFF) << 8) + (resourceRecords[index * 10 + 6 + 3] & 0xFF);
        int size = ((resourceRecords[index * 10 + 2] & 0xFF) << 24) + ((resourceRecords[index * 10 + 2 + 1] & 0xFF) << 16) + ((resourceRecords[index * 10 + 2 + 2] & 0xFF) << 8) + (resourceRecords[index * 10 + 2 + 3] & 0xFF);
        
        if (currentPack != pack) {
            if (resourceStream != null)
                closeResourceStream();
            currentPack = pack;
        }
        if (resourceStream == null) {
            resourceStream = GloftOKTO.instance.getClass().getResourceAsStream("" + getPackName(pack));
            packPosition = 0;
        }
        // The stream only moves forward, so a resource behind the current position gives null. For
        // example, with packPosition 100, offset 250 and size 40, 150 bytes are skipped and packPosition becomes
        // 290.
        int skip = offset - packPosition;
        if (skip < 0) return null;
        try {
            int remaining = skip;
            while (remaining > 0) {
                int skipCount = remaining > 1024 ? 1024 : remaining;
                byte tmp[] = new byte[skipCount];
                // A read may return fewer bytes than asked; only what it returns is skipped.
                int skipped = resourceStream.read(tmp, 0, skipCount);
                if (skipped < 0)
                    break;
                remaining -= skipped;
            }
            byte res[] = new byte[size];
            int got = 0, count;
            while (got < size && (count = resourceStream.read(res, got, size - got)) > 0)
                got += count;
            if (closeAfter)
                closeResourceStream();
            else
                packPosition = packPosition + skip + size;
            return res;
        } catch (Exception e) {}
        return null;
    }
}
