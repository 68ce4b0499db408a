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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int[] counters = {0, 0, 0, 0};
    public static Random random = new Random();
    public static byte[] buffer;
    public static InputStream resourceStream;
    public static int resourceOffset;
    public static int resourceSize;
    /**
     * frameIdsA and blockedIds split 0 to 52 between them with no overlap; frameIdsC holds 53 to 59.
     */
    public static int[] frameIdsA = {1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 37, 39, 40, 41, 42, 43, 49, 51, 52};
    public static int[] blockedIds = {0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50};
    public static int[] frameIdsC = {53, 54, 55, 56, 57, 58, 59};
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
    public static byte level;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public static boolean demoMode = false;
    public static int combo = 0;
    public static byte selectedSlot;
    public static int hp;
    public static int coins;
    public static int anchorY;
    public static long startTime;
    public static int playerX;
    public static int playerY;
    public static int playerDirection;
    public static boolean playerMoving;
    public static boolean playerHit;
    public static int cameraX;
    public static int halfWidth;
    public static int barWidth;
    public static int loadingBarStep;
    public static int loadingBarSteps = 4;
    public static boolean fadeIn;
    public static boolean cursorBlink;
    public static String currentTitle;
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
    public static boolean firstRun = true;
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
    public static int enemyCount;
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
    public static byte hintShown = 0;
    public static byte unlockedFlags;
    public static byte langIndex;
    public static byte maxUnlockedStage;
    public static byte charIndex;
    public static byte bonusFlag;
    public static byte[] levelStars;
    public static byte[] levelStars2;
    public static byte[] levelFlags;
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
    public static byte[][] spriteData;
    public static byte[][] imageTable;
    public static int[] frameTable;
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
		if (!cursorBlink) {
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
        if (fadeIn && loadingBarStep < loadingBarSteps) {
			loadingBarStep++;
		}
		if (!fadeIn && loadingBarStep > 0) {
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
				text = readString(spriteData[0 + langIndex], 3);
				break;
			case 1:
				text = readString(spriteData[0 + langIndex], 2);
				break;
			case 2:
				text = readString(spriteData[0 + langIndex], 4);
				break;
			case 3:
				text = readString(spriteData[0 + langIndex], 5);
				break;
			case 4:
				text = readString(spriteData[0 + langIndex], 6);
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
		((Displayable)GloftOKTO.game).setCommandListener(null);
        // The listener stays detached from here until the old commands have been swapped for the
        // new ones and it is attached again.
        Command newLeft = new Command(leftText, Command.SCREEN, 1);
        Command newRight = new Command(rightText, Command.SCREEN, 1);
		((Displayable)GloftOKTO.game).removeCommand(leftCommand);
		((Displayable)GloftOKTO.game).removeCommand(rightCommand);
		((Displayable)GloftOKTO.game).addCommand(newLeft);
		((Displayable)GloftOKTO.game).addCommand(newRight);
        leftCommand = newLeft;
        rightCommand = newRight;
		((Displayable)GloftOKTO.game).setCommandListener(GloftOKTO.game);
	}

	/**
	 * @param degree
	 * @return cos(degree) as a signed 16-bit value: block 1 holds cos 0 to 90 degrees, which falls, as
	 *         angleIndex expects, and the branches below mirror it as a cosine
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
            return (short) ((spriteData[1][degree << 1] & 0xFF) << 8 | (spriteData[1][(degree << 1) + 1] & 0xFF));
		} else if (degree <= 0xB4) {
			// 91-180
            return -(short) ((spriteData[1][((0xB4 - degree) << 1)] & 0xFF) << 8 | (spriteData[1][((0xB4 - degree) << 1) + 1] & 0xFF));
		} else if (degree <= 0x10E) {
			// 181-270
            return -(short) ((spriteData[1][(degree - 0xB4) << 1] & 0xFF) << 8 | (spriteData[1][((degree - 0xB4) << 1) + 1] & 0xFF));
		} else {
			// 271-359
            return (short) ((spriteData[1][((0x168 - degree) << 1)] & 0xFF) << 8 | (spriteData[1][((0x168 - degree) << 1) + 1] & 0xFF));
		}

	}


    /** Initializes a new menu */
    public static final void initMenu(int a17, int a18, int a19) {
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
        menuHighlightColor = a19;
        menuPlainFont = a17;
        menuOptionFont = a18;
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
        int color = font.getFontIndex();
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
                font.setFontIndex(menuOptionFont);
                if (hintShown == 0) {
                    font.setText(menuItemTexts[i]);
                    sprites[9].drawAnimation(g, 0, centerX + (i == menuSelection ? 40 : Sprite.textWidth / 2) + 3, rowY + 5, 0, 0, 0);
                    sprites[9].advanceFrame(0);
				}
			} else {
                font.setFontIndex(menuPlainFont);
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
                    font.drawString(g, menuItemTexts[i], centerX + menuTextOffset, rowY, 0x11, 0, null);
                    // Restores the clip to the full 128 by 140 canvas for the remaining rows.
                    g.setClip(0, 0, 128, 140);
                    menuTextOffset += menuTextStep;
                    // The text bounces inside the 80-pixel clip from x 24 to 104. A 100-pixel text
                    // turns back once its offset passes 10 or -10.
                    if (menuTextOffset > (textWidth - 80) >> 1 || menuTextOffset < -((textWidth - 80) >> 1)) {
                        menuTextStep = -menuTextStep;
					}
				} else {
                    font.drawString(g, menuItemTexts[i], centerX, rowY, 0x11, 0, null);
				}
			} else {
                font.drawString(g, menuItemTexts[i], centerX, rowY, 0x11, 0, null);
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

        sprites[0].drawString(g, title, 64, 0x0B, 3, 0, null);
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
		if ((unlockedFlags & flag) != flag) {
			unlockedFlags |= flag;
			return true;
		}
		return false;
	}

	public static final int computeMedals() {
		int p = 0, g = 0, s = 0;
		// score levels
		for (int i = 0; i < 4; i++) {
            if (bestScores[i] >= 15) {
				s++;
            } else if (bestScores[i] >= 10) {
				g++;
            } else if (bestScores[i] >= 5) {
				p++;
			}
		}
		// timed levels
        for (int i = 0; i < timedLevels.length / 2; i++) {
            // Times are milliseconds truncated to whole seconds, with the same limits as
            // getTimeRank.
            if ((bestTimes[i] / 1000) >= 60) {
				s++;
            } else if ((bestTimes[i] / 1000) >= 45) {
				g++;
            } else if ((bestTimes[i] / 1000) >= 30) {
				p++;
			}
		}

		int m = 0;
        // Nine levels are counted: four score levels and timedLevels.length / 2 = 5 timed ones.
        // Each threshold here is therefore 8, all levels but one. bestScores needs 4 entries and
        // bestTimes needs 5.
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
            int id = frameTable[loadIndex] & 0xFF;
            int m = frameTable[loadIndex] & 0x000F0000;
            int off = frameTable[loadIndex] & 0xFF00;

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
                    if (spriteData[id] == null) {
                        loaded = true;
                        spriteData[id] = readResourceEntry(i, false);
                    }
                    break;
                }
                case 0x00030000: {
                    if (isSoundEmpty(id)) {
                        loaded = true;
                        imageTable[id] = readResourceEntry(i, false);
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
        if (slideProgress >= (enemyCount << 1))
			return;
        int q = 0;
        g.setClip(0, 0, 128, 140);
        // 140 / 22 gives seven strips, at y 0, 22, ..., 132. Even strips come from the left and
        // odd ones from the right. With length 10 and tick 5 the positions are 72 and 128 - 72 =
        // 56.
        for (; q < 140; q += 22) {
            if ((q / 22) % 2 == 0) {
                drawSelectionBar(g, slideProgress * 145 / enemyCount, q, true);
            } else {
                drawSelectionBar(g, 128 - slideProgress * 145 / enemyCount, q, false);
			}
		}
	}
    public static boolean active = true;
    public static boolean ready = false;
    public static long lastTickTime;
    public static long frameStartMs;

    public static int currentScreen;
    public static int previousScreen;
    public static int savedScreen;
    public static boolean musicOn;
    public static int keyState;
    public static int gameMode;
	public static byte fillC;
	public static byte lastInput;
	public static int difficulty;
	public static boolean bonusFlag2;
	public static int bonusA;
	public static int bonusC;
	public static int bonusD;
	public static int bonusE;
	public static int maxStage;
	public static int clickCount;
	public static int musicTimer;
	public static int counter2;
	public static int bestScore;
	public static int currentLevel;	
    public static int lastLevel;
    public static byte fillA;
    public static byte fillB;
     
    public static int state;
    public static int selectedIndex;
    public static boolean canSave;
    public static boolean canLoad;
    public static boolean inMenu;
    public static boolean inGame;
    public static boolean activeState;
    public static int heldKeys;
    public static int heldKeys2;
    public static int keyBits;
    public static int currentWorld;
    public static boolean bonusPending;
    public static int[] commandQueue;
    public static int commandHead;
    public static boolean fadeIn2 = true;
    
    public static boolean forceRedraw;
    public static boolean exitRequested;
    public static boolean cheatActive = false;
    public static boolean initialized;
    public static int[] dialogX;
    public static int[] dialogY;
    public static int dialogW;
    public static int dialogH;
	
    static {
        // frameIdsA and blockedIds split the ids 0..52 between them with no overlap: 35 ids here
        // and 18 in blockedIds, 53 in all. Moving an id means taking it out of the other table.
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
        frameIdsA = ids;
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
        blockedIds = ids2;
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
                        bestScore = bestScore + 10000;
                        break;
                    }
                    bonusPending = true;
                    slideProgress = 0;
                    state = 5;
                    heldKeys = 0;
                    heldKeys2 = 0;
                    keyBits = 0;
                    clickCount = 0;
                    break;
                }
                if (cheatActive && (keyBits & 1024) != 0) {
                    activeState = true;
                    slideProgress = 0;
                    state = 5;
                    heldKeys = 0;
                    heldKeys2 = 0;
                    keyBits = 0;
                    clickCount = 0;
                }
                break;
            default:
                break;
        }
        switch (state) {
            case 0:
                setSoftKeys(2, -1);
                bonusPending = false;
                state = 1;
                if (gameMode == 1) {
                    active = true;
                    anchorY = 7000;
                    bestScore = 0;
                    bonusFlag2 = false;
                } else if (ready) {
                    // ready suppresses the countdown for one round only and is cleared here.
                    active = false;
                    ready = false;
                } else {
                    active = true;
                    // The time limit depends on the pending command: 15000 ms for commands 6, 7,
                    // 11 and 14, and 7000 ms for all others.
                    switch (commandQueue[commandHead]) {
                        case 6:
                        case 7:
                        case 11:
                        case 14:
                            anchorY = 15000;
                            break;
                        default:
                            anchorY = 7000;
                            break;
                    }
                }
                frameStartMs = System.currentTimeMillis();
                break;
            case 1:
                slideProgress++;
                // slideProgress runs from 0 to 2 * enemyCount. The midpoint frame pushes the level
                // command, and the last frame hands over to the countdown: state 2 if
                // selectedIndex is nonzero, otherwise state 3.
                if (slideProgress == enemyCount) {
                    setSoftKeys(-1, -1);
                    pushCommand(currentLevel);
                    lastLevel = currentLevel;
                    flagCommandPending();
                    break;
                }
                if (slideProgress >= enemyCount << 1) {
                    if (selectedIndex != 0) {
                        state = 2;
                        break;
                    }
                    state = 3;
                }
                break;
            case 2:
                if (selectedIndex >= 0 && System.currentTimeMillis() - lastTickTime < 500L) {
                    // selectedIndex counts down in milliseconds and is clamped at 0 before the
                    // main timer starts. Input is cleared so keys held during the lead-in do not
                    // carry over.
                    selectedIndex -= (int) (System.currentTimeMillis() - lastTickTime);
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                        state = 3;
                        heldKeys = 0;
                        heldKeys2 = 0;
                        keyBits = 0;
                        clickCount = 0;
                    }
                }
                break;
            case 3:
            case 7:
                // Elapsed time is only counted when the gap since the last tick is under 500 ms. A
                // stall or a return from the pause menu therefore does not use up the countdown.
                if (musicEnabled && anchorY >= 0 && System.currentTimeMillis() - lastTickTime < 500L && active) {
                    if (gameMode == 1 && bonusFlag2 == false) {
                        bestScore += (int) (System.currentTimeMillis() - lastTickTime);
                        // The elapsed-time score is capped at 5999000 ms, which is 5999 s, shown
                        // as 99:59 once drawTime switches to minutes and seconds.
                        if (bestScore >= 5999000) {
                            bestScore = 5999000;
                        }
                    }
                    if (!ready) {
                        anchorY -= (int) (System.currentTimeMillis() - lastTickTime);
                    }
                }
                // In mode 1 each 7000 ms interval ends a round, and the timer is refilled.
                if (gameMode == 1 && anchorY < 0) {
                    anchorY = 7000;
                    endRound();
                }
                if ((anchorY < 0 && active)
                		|| (!active && state == 7) 
                		|| (active && (bonusA - anchorY) > 700 && state == 7)
                		|| (gameMode == 1 && state == 7)) {
                    if (anchorY < 0) {
                        anchorY = 0;
                    }
                    slideProgress = 0;
                    runScreen(8);
                    fadeIn2 = true;
                    // This cycles 0, 1, 2 and picks one of three messages from string 46 or 49
                    // onward in drawScreen.
                    lastInput = (byte) ((lastInput + 1) % 3);
                    state = 8;
                    // bonusE is stored in units of 100 ms, so a stage byte of 20 shows the state 8
                    // message for 2000 ms.
                    bonusC = bonusE;
                    heldKeys = 0;
                    heldKeys2 = 0;
                    keyBits = 0;
                    clickCount = 0;
                }
                lastTickTime = System.currentTimeMillis();
                break;
            case 5:
                slideProgress++;
                if (slideProgress == enemyCount) {
                	if (gameMode == 1) {
                		// level is capped at 8 in modes 1 and 2. Mode 3 wraps it from 8 back to 0,
                		// and mode 0 reads it from the stage table or lowers it on a miss.
                		if (level < 8) {
                			level++;
                		}
                    	if (activeState) {
                    		fillA = 0;
                            pushCommand(52);
                            flagCommandPending();
                    	}                    	
                    	bonusPending = false;
                    	activeState = false;
                    	
                	} else if (gameMode == 2) {
	                	if (bonusPending) {
	                		fillB++;
	                		difficulty++;
	                        // difficulty 0..3 walks the four dialogX pairs. At 4 a region-specific
	                        // pick follows, and past 4 the cycle restarts at 0 with level raised.
	                        if (difficulty < 4 && fillC != 1 && fillC != 3) {
	                            currentLevel = levelCode(dialogX[difficulty * 2],
	                                    dialogX[difficulty * 2 + 1]);
	                        } else if (difficulty == 4) {
	                        	if (fillC == 1 || fillC == 3) {
	                                currentLevel = levelCode(fillC, 0);
	                            } else {
	                                currentLevel = levelCode(fillC, 4);
	                        	}
	                        } else {
                                if (level < 8) {
                                	level++;
                                }                                    
	                        	difficulty = 0;
	                            currentLevel = levelCode(fillC, 0);
	                        }
	    	                selectedIndex = 0;
	                        pushCommand(0);
	                        pushCommand(52);
	                        flagCommandPending();
	                    } else if (activeState) {
                    		fillA = 0;
                            pushCommand(52);
                            flagCommandPending();
                    	}
	                	bonusPending = false;
	                	activeState = false;
                		
                	} else if (gameMode == 0) {
	                    if (bonusPending) {
	                        difficulty++;
	                        if (fillC != 1 && fillC != 3) {
	                            if (difficulty < 5) {
	                                // spriteData[3] holds 28 entries per save slot, 7 per region.
	                                // For example, currentWorld 1, fillC 2 and difficulty 3 read index
	                                // 3 + 14 + 28 = 45.
	                                level = spriteData[3][0 + difficulty + fillC * 7
	                                        + currentWorld * 28];
	                            }
	                            if (difficulty < 4) {
	                                currentLevel = levelCode(dialogX[difficulty * 2],
	                                        dialogX[difficulty * 2 + 1]);
	                            } else if (fillC == 1 || fillC == 3) {
	                            	currentLevel = levelCode(fillC, 0);
	                            } else {
	                                currentLevel = levelCode(fillC, 4);
	                            }
	                        }
	                    } else if (difficulty < 4 && fillC != 1 && fillC != 3) {
	                        // move the missed pair to the end of the queue
	                        int xtemp = dialogX[difficulty * 2];
	                        int ytemp = dialogX[difficulty * 2 + 1];
	                        // Rotate the missed pair to the back of the four (x,y) pairs in
	                        // dialogX[0..7]. With difficulty 1 and pairs A,B,C,D this gives
	                        // A,C,D,B, and the retry uses C.
	                        for (int k = difficulty; k < 3; k++) {
	                            dialogX[k * 2] = dialogX[(k + 1) * 2];
	                            dialogX[k * 2 + 1] = dialogX[(k + 1) * 2 + 1];
	                        }
	                        dialogX[6] = xtemp;
	                        dialogX[7] = ytemp;
	                        currentLevel = levelCode(dialogX[difficulty * 2],
	                                dialogX[difficulty * 2 + 1]);
	                    }
	                    // A missed round lowers level by one, never below 0.
	                    if (bonusPending == false && level > 0) {
	                        level--;
	                    }
	                    selectedIndex = 0;
	                    pushCommand(0);
	                    pushCommand(52);
	                    flagCommandPending();
                	} else if (gameMode == 3) {
                		level++;
                		if (level == 9) {
                			level = 0;
                		}
                		selectedIndex = 0;
                		activeState = false;
	                	// Command 0 is only pushed when the level actually changed. Command 52 is
	                	// always pushed.
	                	if (currentLevel != lastLevel) {
	                		pushCommand(0);
	                	}
	                	pushCommand(52);
	                    flagCommandPending();
                	}
                    savedScreen = state;
                    setSoftKeys(-1, -1);
                    break;
                }
                if (slideProgress >= enemyCount << 1) {
                    state = savedScreen;
                }
                break;
            case 6:
                if (currentSound != -1 && currentSound != 2) {
                    stopSound();
                }
                if ((keyBits & 266272) != 0) {
                    if (canLoad) {
                        playSound(2);
                        slideProgress = 0;
                        state = 5;
                        level = 0;
                        fillA = 5;
                        fillB = 0;
                        // While canLoad is set, the menu shows the five level names, and picking
                        // one restarts play at that entry for the current region.
                        currentLevel = levelCode(fillC, menuItems[menuSelection]);
                        heldKeys = 0;
                        heldKeys2 = 0;
                        keyBits = 0;
                        clickCount = 0;
                        break;
                    }
                    switch (menuItems[menuSelection]) {
                        case 0:
                            if (previousScreen == 19 || previousScreen == 14
                                    || previousScreen == 15 || previousScreen == 18
                                    || previousScreen == 16) {
		                        setSoftKeys(2, 3);
                            } else {
		                        setSoftKeys(2, -1);
                            }
                            state = previousScreen;
                            break;
                        case 1:
                            initMenu(0, 0, 121069);
                            int index = 0;
                            // String offset for the region's five level names. For example, fillC
                            // 2 gives index 6, so strings 96..100.
                            if (fillC < 1) {
                                index = fillC * 5;
                            } else {
                                index = 1 + (fillC - 1) * 5;
                            }
                            for (int k = 0; k < 5; k++) {
                                addMenuItem(readString(spriteData[0 + langIndex], 90 + index + k), k, true, true);
                            }
                            menuVisibleRows = 5;
                            menuSelection = 0;
                            canLoad = true;
                            break;
                        case 2:
                            if (musicOn) {
                            	musicOn = false;
                            } else {
                            	musicOn = true;
                            }
                            if (musicOn) {
                                menuItemTexts[menuSelection] = readString(spriteData[0 + langIndex], 27);
                            } else {
                                menuItemTexts[menuSelection] = readString(spriteData[0 + langIndex], 28);
                            }
                            break;
                        case 3:
                            initMenu(0, 0, 121069);
                            addMenuItem(readString(spriteData[0 + langIndex], 31), 4, true, true);
                            addMenuItem(readString(spriteData[0 + langIndex], 32), 5, true, true);
                            menuVisibleRows = -1;
                            // Selection starts on the second entry, id 5 or 8, which only returns
                            // to the main menu.
                            menuSelection = 1;
                            inMenu = true;
                            break;
                        case 4:
                            pushCommand(0);
                            pushCommand(2);
                            flagCommandPending();
                            break;
                        case 5:
                            inMenu = false;
                            canSave = true;
                            break;
                        case 6:
                            initMenu(0, 0, 121069);
                            addMenuItem(readString(spriteData[0 + langIndex], 31), 7, true, true);
                            addMenuItem(readString(spriteData[0 + langIndex], 32), 8, true, true);
                            menuVisibleRows = -1;
                            menuSelection = 1;
                            inGame = true;
                            break;
                        case 7:
                            // Only bit 0 of frameCounter is toggled.
                            frameCounter ^= 1;
                            break;
                        case 8:
                            inGame = false;
                            canSave = true;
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
                    if (canLoad) {
                        canLoad = false;
                        canSave = true;
                    } else if (inMenu) {
                        inMenu = false;
                        canSave = true;
                    } else if (inGame) {
                        inGame = false;
                        canSave = true;
                    } else {
                        if (previousScreen == 19 || previousScreen == 14
                                || previousScreen == 15 || previousScreen == 18
                                || previousScreen == 16) {
			                setSoftKeys(2, 3);
                        } else {
			                setSoftKeys(2, -1);
                        }
                        state = previousScreen;
                    }
                    forceRedraw = true;
                } else if ((keyBits & 131328) != 0) {
                    selectNextItem();
                    forceRedraw = true;
                } else if ((keyBits & 16388) != 0) {
                    selectPrevItem();
                    forceRedraw = true;
                }
                heldKeys = 0;
                heldKeys2 = 0;
                keyBits = 0;
                clickCount = 0;
                heldKeys2 = heldKeys = 0;
                break;
            case 8:
                bonusC = bonusC - (int) (System.currentTimeMillis() - lastTickTime);
                if (bonusC < 0) {
                    slideProgress = 0;
                    state = 5;
                }
                break;
            case 13:
                // State 13 only moves on to the slide when loadingBarStep is 0. Otherwise it stays here
                // after the timer runs out.
                bonusC = bonusC - (int) (System.currentTimeMillis() - lastTickTime);
                if (bonusC < 0) {
                    fadeIn = false;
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
                    && (state != 5 || slideProgress != enemyCount)
                    && (state != 1 || slideProgress != enemyCount)) {
                setSoftKeys(0, 1);
                // Resume and back both return to this state, and it decides which soft keys to
                // restore.
                previousScreen = state;
                state = 6;
                canSave = true;
                exitRequested = true;
                forceRedraw = true;
                stopSound();
                heldKeys = 0;
                heldKeys2 = 0;
                keyBits = 0;
                clickCount = 0;
            }
        }
        // rebuild the main pause menu
        if (canSave) {
	        initMenu(0, 0, 121069);
	        addMenuItem(readString(spriteData[0 + langIndex], 25), 0, true, true);

	        if (musicOn) {
	            addMenuItem(readString(spriteData[0 + langIndex], 27), 2, true, true);
	        } else {
	            addMenuItem(readString(spriteData[0 + langIndex], 28), 2, true, true);
	        }

            addMenuItem(readString(spriteData[0 + langIndex], 30), 3, true, true);
            addMenuItem(readString(spriteData[0 + langIndex], 19), 6, true, true);

	        menuVisibleRows = -1;
	        canLoad = false;
	        inMenu  = false;
	        inGame  = false;
	        canSave = false;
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

        int strNo = 7;

        for (int strMaxLen = 0; strMaxLen < strNo; ++strMaxLen) {
            if (strMaxLen % 2 == 1)
                g.setColor(10976103);
            else
                g.setColor(8543822);
            // Seven 4 px stripes alternate colours on each side, mirrored about x = 64. The first
            // left stripe spans -3..1 and the first right one spans 127..131.
            g.fillRect(-3 + strMaxLen * 4, 16, 4, 30);
            g.fillRect(128 - (strMaxLen + 1) * 4 - -3, 16, 4, 30);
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

        for (int iRes = 0; iRes < 7; ++iRes) {
            // Seven posts 18 px apart, at x = 0, 18, ..., 108.
            g.fillRect(0 + iRes * 18, 67, 3, 9);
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
                if (active) {
                	if (gameMode == 1) {
	                    sprites[2].setFontIndex(0);
	                    sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);

	                    // From 60000 ms the elapsed score shows as minutes:seconds, so 75500 gives
	                    // 1:15. Below that it shows seconds:hundredths, so 12340 gives 12:34.
	                    if (bestScore >= 60000) {
	                    	drawTime(g, (bestScore / 1000) / 60, (bestScore / 1000) % 60, true);
	                    } else {
	                    	drawTime(g, (bestScore / 1000), (bestScore % 1000) / 10, false);
	                    }
                	} else {
	                    // The countdown switches to the second variant in its last 2000 ms.
	                    if (anchorY > 2000) {
	                        sprites[2].setFontIndex(0);
	                    } else {
	                        sprites[2].setFontIndex(1);
	                    }
	                    sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);
	                    drawTime(g, (anchorY / 1000), (anchorY % 1000) / 10, false);
                	}
                }
                if (state == 8) {
                    if (bonusPending) {
                        drawWobblyText(g, readString(spriteData[0 + langIndex], 46 + lastInput));
                    } else {
                        drawWobblyText(g, readString(spriteData[0 + langIndex], 49 + lastInput));
                    }
                }
                return;
            case 5:
                drawSlideTransition(g);
                return;
            case 6:
                if (exitRequested || forceRedraw) {
                    if (previousScreen == 1 || previousScreen == 5) {
                        drawSlideTransition(g);
                    }
                    if (previousScreen == 3 || previousScreen == 2 || previousScreen == 7
                            || previousScreen == 8) {
                        sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);
                        sprites[0].drawString(g, readString(spriteData[0 + langIndex], 4), 64, 11, 3, 0, null);
                    }

                    drawBand(g, 32, 76);
                    if (inMenu) {
                        sprites[6].drawWrappedText(g,
                                readString(spriteData[0 + langIndex], 33), 64, 55, 128, 0, -1,
                                  17, 1);
                        drawMenu(g, sprites[6], 64, 70, 13);
                    } else if (inGame) {
                        sprites[6].drawWrappedText(g,
                                readString(spriteData[0 + langIndex], 35), 64, 55, 128, 0, -1,
                                17, 1);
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
                // Level ids are offset by 5 in the string table, so currentLevel 5 reads string
                // 102.
                drawWobblyText(g, readString(spriteData[0 + langIndex], 102 + currentLevel - 5));
                return;
        }
    }

    // draws the leading value right-aligned before x = 57, a separator, then the trailing value
    public static final void drawTime(Graphics g, int optionsCount, int fraction, boolean mode) {
        byte[] integers = new byte[10];
        int number_x = 57;
        int next_x;
        // Leading digits are drawn right to left, so their right edge ends at x = 57 whatever the
        // digit widths.
        int i = formatDigits(optionsCount, integers, 1);
        for (i--; i >= 0; i--) {
            number_x = number_x - sprites[1].getFrameWidth(0 + integers[i]);
            sprites[1].drawFrame(g, 0 + integers[i], number_x, 2, 0, 0, 0);
        }

        if (mode) {
        	sprites[1].drawFrame(g, 20, 57, 2, 0, 0, 0);
        } else {
        	sprites[1].drawFrame(g, 21, 57, 2, 0, 0, 0);
        }

        // At least two trailing digits are drawn, so 5 shows as 05.
        int k = formatDigits(fraction, integers, 2);
        next_x = 63;

        for (i = 0; i < k; i++) {
            sprites[1].drawFrame(g, 10 + integers[i], next_x, 6, 0, 0, 0);
            next_x += sprites[1].getFrameWidth(10 + integers[i]);
        }
    }

    public static final void drawWobblyText(Graphics g, String s) {
        int strLen = s.length();
        if (fadeIn2) {
            sprites[0].setText(s);
            int _width;
            if ((_width = Sprite.textWidth) > 128) {
                // Text wider than 128 px starts shifted right by half its overflow plus 15 px, and
                // dialogH = -1 starts the scroll leftward.
                dialogW = (_width - 128) / 2 + 15;
            } else {
                dialogW = 0;
            }
            dialogH = -1;
            // Four ints per character hold a phase and an offset for each of two axes. Odd
            // characters start out of phase with even ones.
            dialogY = new int[strLen * 4];
            for (int k = 0; k < strLen; k++) {
                dialogY[k * 4] = k % 2;
                dialogY[k * 4 + 1] = 0;
                dialogY[k * 4 + 2] = k % 2;
                dialogY[k * 4 + 3] = 0;
            }
            fadeIn2 = false;
        } else {
            // Each offset steps by 1 per frame and reverses at ±1, so every character bobs between
            // -1 and 1. dialogY must have been sized for a string of this length, so a new string
            // needs fadeIn2 set first.
            for (int l = 0; l < strLen; l++) {
                dialogY[l * 4 + 1] += dialogY[l * 4] != 0 ? 1 : -1;
                dialogY[l * 4 + 3] += dialogY[l * 4 + 2] != 0 ? 1 : -1;
                if (dialogY[l * 4 + 1] <= -1 || dialogY[l * 4 + 1] >= 1) {
                    dialogY[l * 4 + 1] = dialogY[l * 4] != 0 ? 1 : -1;
                    dialogY[l * 4] = 1 - dialogY[l * 4];
                }
                if (dialogY[l * 4 + 3] <= -1 || dialogY[l * 4 + 3] >= 1) {
                    dialogY[l * 4 + 3] = dialogY[l * 4 + 2] != 0 ? 1 : -1;
                    dialogY[l * 4 + 2] = 1 - dialogY[l * 4 + 2];
                }
            }
        }

        sprites[0].drawString(g, s, 64 + dialogW, 70, 17, 1, dialogY);

        // text wider than the screen scrolls back and forth
        int width_max;
        if ((width_max = Sprite.textWidth) > 128) {
            width_max += 15;
            dialogW += dialogH * 5;
            // Scrolled text moves 5 px per frame and reverses past half the overflow. A width of
            // 188 plus 15 gives 203, so the limit is ±37.
            if ((dialogH > 0 && dialogW > (width_max - 128) / 2) || (dialogH < 0 && dialogW < -(width_max - 128) / 2)) {
                dialogH = -dialogH;
            }
        }
    }

    /**
     * digit must hold count bytes. Zero has no digits and is padded to minDigits, so (7, buf, 2)
     * fills 0,7 and returns 2, and (0, buf, 1) fills 0.
     */
    public static final int formatDigits(int dst, byte[] digit, int minDigits) {
        int count = 0;
        for (int buff = dst; buff != 0; buff /= 10) {
            count++;
        }

        if (count < minDigits) {
            count = minDigits;
        }

        for (int pos = count - 1; pos >= 0; pos--) {
            digit[pos] = (byte) (dst % 10);
            dst /= 10;
        }

        return count;
    }

    public static final void endRound() {
    	 // In mode 1, bonusFlag2 ends the round normally through state 7. Otherwise the level
    	 // rises, capped at 8, and screen 9 is queued.
    	 if (gameMode == 1) {
    		 if (bonusFlag2 == true) {
    			 state = 7;
		         bonusA = bestScore;
    			 return;
    		 }
    		 
    		 if (level < 8) {
    			 level++;
    		 }

	         runScreen(9);
    	 } else {
	         state = 7;
	         bonusA = anchorY;
    	 }
    }
    
    public static final void loadStage(int region) {
	    bonusPending = false;	
	    activeState = false;	        
        fillC = (byte) region;
        difficulty = 0;
        // The four stage bytes are the half-length of the slide, maxStage, and two durations in
        // units of 100 ms. For example, 15 becomes 1500 ms.
        enemyCount = spriteData[4][0];
        maxStage = spriteData[4][1];
        bonusD = spriteData[4][2] * 100;
        bonusE = spriteData[4][3] * 100;
        if (gameMode != 0 && gameMode != 2) {
        	currentLevel = levelCode(fillC, 0);
        	
        } else {
            if (fillC != 1 && fillC != 3) {
                // Regions 1 and 3 skip the block mask and the dialogX pairs and pick their level
                // directly from the region.
                fillDialogPositions(1 << fillC, 4);
            }
            
            if (gameMode == 0) {
            	level = spriteData[3][0 + fillC * 7 + currentWorld * 28];
            } else {
            	level = 0;
            }
            
            if (fillC != 1 && fillC != 3) {
                currentLevel = levelCode(dialogX[0], dialogX[1]);
            } else {
            	currentLevel = levelCode(fillC, 0);
            }
        }
        if (gameMode == 2) {
        	fillA = 1;
        } else {
        	fillA = 5;
        }
        fillB = 0;
        pushCommand(0);
        // lastLevel matches the new level, so the next mode 3 advance only pushes command 0 when
        // the level changes.
        lastLevel = currentLevel;
        pushCommand(52);
        flagCommandPending();
    }
 
    /**
     * This sets up a stage like loadStage, but plays the given map index directly from level 0
     * instead of picking one.
     */
    public static final void startLevel(int region, int mapIdx) {
        bonusPending = false;	
	    activeState = false;        
	     fillC = (byte) region;
        difficulty = 0;
        enemyCount = spriteData[4][0];
        maxStage = spriteData[4][1];
        bonusD = spriteData[4][2] * 100;
        bonusE = spriteData[4][3] * 100;
        level = 0;
	     fillA = 1;
	     fillB = 0;
        pushCommand(0);
        currentLevel = mapIdx;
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

    public static byte[] cursorOffsets =
    {
        5, 0, 7, 0, 6, 0, 12, 2, 14, 
        2
    };
    public static AudioClip[] sounds = new AudioClip[7];
    public static Image logoImage;
    public static int scrollX;
    public static int scrollY;
    public static int viewW;
    public static int viewH;
    public static int mapW;
    public static int mapH;
    public static int spawnX;
    public static int spawnY;
    public static int exitX;
    public static int exitY;
    public static int[] snowX;
    public static int[] snowY;
    public static int[] snowSpeed;
    public static int[] snowDir;
    public static int snowSpace;
    public static int snowOffset;

    /**
     * Lays out contactCount distinct random slots as (row, column) pairs in dialogX. Only bits 0
     * and 2 of level open slots: bit 0 opens row 0 and bit 2 opens row 2, each with columns 0 to
     * 3. contactCount must not exceed the number of open slots, or the retry loop below never
     * ends.
     */
    public static final void fillDialogPositions(int level, int contactCount)
    {
        dialogX = new int[contactCount * 2];
        int mask1 = 0;
        int mask2 = 0;
        for(int i = 0; i < 4; i++)
        {
            if((level & 1 << i) == 0)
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
                mask2 |= 1 << j + 4 * (i - 1 - 1);

        }

        // pick a free random slot for each entry until all are placed
        for(int idx = 0; idx < contactCount; idx++)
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
                        dialogX[idx * 2] = bit / 4;
                        dialogX[idx * 2 + 1] = bit % 4;
                    }
                    continue;
                }
                if((mask2 & 1 << bit - 4) == 0)
                    continue;
                placed = 1;
                mask2 &= ~(1 << bit - 4);
                dialogX[idx * 2] = (bit - 4) / 4 + 1 + 1;
                dialogX[idx * 2 + 1] = (bit - 4) % 4;
            } while(placed == 0);
        }

    }

    /**
     * Example: level 0 gives 5 + part, level 2 with part 3 gives 14, and levels 1 and 3 ignore
     * part.
     */
    public static final short levelCode(int level, int part)
    {
        if(level == 1)
            return 10;
        if(level == 3)
            return 16;
        if(level < 1)
            return (short)(5 + 5 * level + part);
        else
            return (short)(11 + 5 * (level - 1 - 1) + part);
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
        if((clickCount & 0x4004) != 0)
            dir = 0;
        else
        if((clickCount & 0x20100) != 0)
            dir = 1;
        else
        if((clickCount & 0x8010) != 0)
            dir = 2;
        else
        if((clickCount & 0x10040) != 0)
            dir = 3;
        return dir;
    }
    
    public static final void loadSounds()
    {
        try
        {
            for(int i = 0; i < imageTable.length; i++)
                if(imageTable[i] != null)
                {
                    // data starting with "MMMD" is created as clip type 1, everything else as type 3
                    if(imageTable[i][0] == 77 && imageTable[i][1] == 77 && imageTable[i][2] == 77 && imageTable[i][3] == 68)
                        sounds[i] = new AudioClip(1, imageTable[i], 0, imageTable[i].length);
                    else
                        sounds[i] = new AudioClip(3, imageTable[i], 0, imageTable[i].length);
                    // The raw bytes are dropped once a clip is built. An exception stops the
                    // remaining entries, and sounds holds only 7 clips.
                    imageTable[i] = null;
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
        for(int i = 0; i < imageTable.length; i++)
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
        scrollX = width;
        // round the height up to a multiple of three lines
        scrollY = height % (3 * step) <= 0 ? height : (height / (3 * step) + 1) * (3 * step);
        versionText = text;
        int offset = -1;
        if((offset = versionText.indexOf("X.X.X")) >= 0)
        {
            // The placeholder "X.X.X" is replaced by the MIDlet-Version property.
            String versionStr = ((MIDlet) GloftOKTO.instance).getAppProperty("MIDlet-Version");
            versionText = (new StringBuffer()).append(versionText.substring(0, offset)).append(versionStr).append(versionText.substring(offset + 5, versionText.length())).toString();
        }
        viewH = step;
        mapW = backgroundColor;
        viewW = versionText.length();
        spawnX = 0;
        spawnY = -1;
        mapH = 0;
        exitX = -step;
        logoImage = Image.createImage(scrollX, scrollY);
        Graphics g = logoImage.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, scrollX, scrollY);
    }

    /**
     * Scrolls the credits ring image by 3 pixels per call and returns false once the last line has
     * scrolled a full image height plus one line past where it started. spawnX and spawnY hold the
     * current line's start and length, exitX the y of the next line, and mapH the pixels scrolled
     * so far.
     */
    public static final boolean updateScrollText()
    {
        Graphics g = logoImage.getGraphics();
        if(exitX + viewH <= mapH + 3)
        {
            // Adding spawnY + 1 skips the '|' that ended the previous line. On the first call this
            // gives -1 + 1 = 0.
            spawnX += spawnY + 1;
            if(viewW > spawnX + 1)
            {
                // lines are separated by '|'
                spawnY = -1;
                do
                    spawnY++;
                while(versionText.charAt(spawnX + spawnY) != '|' && viewW > (spawnX + spawnY) + 1);
                if(versionText.charAt(spawnX + spawnY) != '|')
                    spawnY++;
                exitY = mapH;
            } else
            {
                // Past the end of the text an empty line is drawn, and exitY stays at the last
                // real line so the end test still counts from it.
                spawnX = viewW - 1;
                spawnY = 0;
            }
            exitX += viewH;
        }
        g.setColor(mapW);
        // Only the 3-pixel strip just exposed is cleared and drawn. mapH % scrollY wraps it inside
        // the image.
        g.setClip(0, mapH % scrollY, scrollX, 3);
        g.fillRect(0, mapH % scrollY, scrollX, 3);
        String substr = versionText.substring(spawnX, spawnX + spawnY);
        // A line's strips span about y-3 to y+10 of its own y; the 13-px font is drawn 2 px up to fit.
        sprites[6].drawString(g, substr, 64, exitX % scrollY - 2, 17, 0, null);
        mapH += 3;
        if(exitY + scrollY + viewH < mapH)
            return false;
        else
            return true;
    }

    public static final void drawScrollText(Graphics g)
    {
        // -mapH % scrollY lies between -scrollY and 0. The second copy, one image height lower,
        // fills the wrapped gap.
        g.drawImage(logoImage, 0, -mapH % scrollY, 0);
        g.drawImage(logoImage, 0, -mapH % scrollY + scrollY, 0);
    }

    public static final void freeScrollText()
    {
        logoImage = null;
        System.gc();
    }

    /**
     * Must run before loadState or resetProgress, which write into these arrays. bestTimes gets
     * cursorOffsets.length / 2 = 5 entries.
     */
    public static final void initLevelData()
    {
        levelStars = new byte[4];
        levelStars2 = new byte[3];
        levelFlags = new byte[3];
        bestScores = new byte[4];
        bestTimes = new int[cursorOffsets.length / 2];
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
        saveBuffer[offset++] = charIndex;
        saveBuffer[offset++] = bonusFlag;
        for(int i = 0; i < 4; i++)
            saveBuffer[offset++] = levelStars[i];

        for(int i = 0; i < 3; i++)
        {
            saveBuffer[offset++] = levelStars2[i];
            saveBuffer[offset++] = levelFlags[i];
        }

        saveBuffer[offset++] = unlockedFlags;
        for(int i = 0; i < 4; i++)
            saveBuffer[offset++] = bestScores[i];

        for(int i = 0; i < cursorOffsets.length / 2; i++)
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
        charIndex = saveBuffer[offset++];
        bonusFlag = saveBuffer[offset++];
        for(int i = 0; i < 4; i++)
            levelStars[i] = saveBuffer[offset++];

        for(int i = 0; i < 3; i++)
        {
            levelStars2[i] = saveBuffer[offset++];
            levelFlags[i] = saveBuffer[offset++];
        }

        unlockedFlags = saveBuffer[offset++];
        for(int i = 0; i < 4; i++)
            bestScores[i] = saveBuffer[offset++];

        for(int i = 0; i < cursorOffsets.length / 2; i++)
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
        charIndex = -1;
        bonusFlag = -1;
        for(int i = 0; i < 4; i++)
            levelStars[i] = -1;

        for(int i = 0; i < 3; i++)
        {
            levelStars2[i] = 0;
            levelFlags[i] = -1;
        }

        unlockedFlags = 0;
        for(int i = 0; i < 4; i++)
            bestScores[i] = 0;

        for(int i = 0; i < cursorOffsets.length / 2; i++)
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
        if(snowOffset > 1)
        {
            snowOffset--;
        } else
        {
            // The wind value is ±1 (0 is rejected) and is held for this many frames. Values of 1
            // or less are re-rolled on the next frame.
            snowOffset = 2 + GameScreen.random.nextInt() % 8;
            snowSpace = GameScreen.random.nextInt() % 2;
            while(snowSpace == 0)
                snowSpace = GameScreen.random.nextInt() % 2;
        }
        for(int idx = 0; idx < 30; idx++)
        {
            snowX[idx] += snowDir[idx] + snowSpace;
            // Java's remainder keeps the sign, so flakes above the top stay negative until they
            // reach y 0.
            snowY[idx] = (snowY[idx] + snowSpeed[idx]) % 140;
            // Each colour channel is random in the range 0 to 254, re-picked every frame.
            g.setColor((GameScreen.random.nextInt() & 0x7fffffff) % 255 + 0 << 16 | (GameScreen.random.nextInt() & 0x7fffffff) % 255 + 0 << 8 | (GameScreen.random.nextInt() & 0x7fffffff) % 255 + 0);
            g.fillRect(snowX[idx], snowY[idx], 4, 4);
        }

    }

    public static final void drawSelectionBar(Graphics g, int x, int y, boolean selected)
    {
        // A selected bar extends 145 pixels to the left of x, an unselected one to the right.
        if(selected)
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
    public static int frame;
    public static int stage;
    public static int[] gameVars;
    public static long[] timers;

    // Catching mini-game. Phases: 0 init, 9 reload level values, 1 update, 2 draw, 8 result, 3 release.
    // Projectile slots (15 each) start at gameVars[26]: +0 start x, +15 x, +30 y, +45 angle,
    // +60 ticks, +75 direction, +90 active flag, +105 gravity.
    public static final void runOpeningScene(int phase) {
        int slot;
        int offset;
        if (phase == 0) {
            gameVars = new int[146];
            timers = new long[3];
            // Each difficulty owns 9 consecutive bytes of spriteData[7]. The & 255 reads each byte
            // as unsigned (0..255).
            offset = 9 * level;
            gameVars[2] = spriteData[7][0 + offset] & 255;
            gameVars[3] = spriteData[7][1 + offset] & 255;
            gameVars[16] = spriteData[7][6 + offset] & 255;
            gameVars[15] = spriteData[7][7 + offset] & 255;
            // Scaled by 10, so a stored byte of 25 becomes 250. gameVars[7], [8], [10] and [11]
            // are millisecond intervals, because [6] and [9] count down by elapsed ms.
            gameVars[15] *= 10;
            gameVars[7] = spriteData[7][4 + offset] & 255;
            gameVars[7] *= 10;
            gameVars[8] = spriteData[7][5 + offset] & 255;
            gameVars[8] *= 10;
            gameVars[10] = spriteData[7][2 + offset] & 255;
            gameVars[10] *= 10;
            gameVars[11] = spriteData[7][3 + offset] & 255;
            gameVars[11] *= 10;
            gameVars[0] = spriteData[7][8 + offset] & 255;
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
            gameVars[2] = spriteData[7][0 + offset] & 255;
            gameVars[3] = spriteData[7][1 + offset] & 255;
            gameVars[16] = spriteData[7][6 + offset] & 255;
            gameVars[15] = spriteData[7][7 + offset] & 255;
            gameVars[15] *= 10;
            gameVars[7] = spriteData[7][4 + offset] & 255;
            gameVars[7] *= 10;
            gameVars[8] = spriteData[7][5 + offset] & 255;
            gameVars[8] *= 10;
            gameVars[10] = spriteData[7][2 + offset] & 255;
            gameVars[10] *= 10;
            gameVars[11] = spriteData[7][3 + offset] & 255;
            gameVars[11] *= 10;
            gameVars[0] = spriteData[7][8 + offset] & 255;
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
                        speedX = getSinValue(gameVars[26 + slot + 45]) * 10000 * gameVars[2] >> 12;
                        speedY = getSinValue(90 - gameVars[26 + slot + 45]) * 10000 * gameVars[2] >> 12;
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

                if ((clickCount & 32784) != 0) {
                    // At 40 ms, speed changes by 1100*40/1000 = 44, capped at ±gameVars[20].
                    gameVars[18] = (int) (gameVars[18] - gameVars[19] * timers[1] / 1000L);
                    gameVars[18] = gameVars[18] > -1 * gameVars[20] ? gameVars[18] : -1 * gameVars[20];
                } else if ((clickCount & 65600) != 0) {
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
                    bonusFlag2 = true;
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
                    sprites[6].drawString(screenGraphics, "" + gameVars[22] + "/" + gameVars[0], 120, 10, 24, 0, null);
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
                bonusPending = true;
            } else {
                sprites[18].setAnimation(1, 4, false);
                activeState = true;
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
            gameVars[1] = spriteData[6][0 + level * 4] & 255;
            gameVars[2] = spriteData[6][1 + level * 4] & 255;
            gameVars[3] = spriteData[6][2 + level * 4] & 255;
            gameVars[4] = spriteData[6][3 + level * 4] & 255;
            gameVars[5] = spriteData[6][36] & 255;
            gameVars[6] = spriteData[6][37] & 255;
            sprites[21].setAnimation(0, 0, true);
            sprites[21].setAnimation(1, 8, true);
            gameVars[13] = 80;
            gameVars[12] = 30;
            gameVars[10] = 0;
            gameVars[11] = 111;
            gameVars[0] = 0;
            gameVars[15] = 0;
            gameVars[16] = 140;
            selectedIndex = -1;
            state = 0;
            // The value is discarded; this only advances the shared generator.
            random.nextInt();
            sprites[20].setAnimation(0, 0, true);
        }
        if (phase == 9) {
            gameVars[1] = spriteData[6][0 + level * 4] & 255;
            gameVars[2] = spriteData[6][1 + level * 4] & 255;
            gameVars[3] = spriteData[6][2 + level * 4] & 255;
            gameVars[4] = spriteData[6][3 + level * 4] & 255;
            gameVars[5] = spriteData[6][36] & 255;
            gameVars[6] = spriteData[6][37] & 255;
            // Reload moves states 0 and 4 to 1, but keeps 2 and 3 so a hit sequence in progress is
            // not cancelled.
            if (gameVars[0] != 2 && gameVars[0] != 3) {
                gameVars[0] = 1;
            }
        }
        if (phase == 1) {
            if (gameMode != 1 && anchorY == 0 && gameVars[0] == 1) {
                gameVars[0] = 4;
                gameVars[18] = 10;
            }
            if (gameVars[0] != 0 && gameVars[0] != 3 && state <= 3) {
                gameVars[8] += gameVars[3];
                if (gameVars[8] > gameVars[9] && anchorY > 1500) {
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
                    selectedIndex = 0;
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
                            if (gameVars[20 + gameVars[17] + 5] < 20 && anchorY < 1500) {
                                gameVars[0] = 4;
                                gameVars[18] = 10;
                                if (gameMode == 1) {
                                    anchorY = -1;
                                }
                            }
                        }
                    }
                }

                if (gameVars[0] == 2 && gameVars[11] == 140 - 29) {
                    sprites[21].setAnimation(0, 4, false);
                    bonusFlag2 = true;
                    gameVars[0] = 3;
                    gameVars[12] = -80;
                }

                if (gameVars[0] == 1 && state == 3) {
                    for (int slot = 0; slot < 5; ++slot) {
                        // Runner box is offset 20 px right and follows the jump height. Obstacle
                        // boxes sit on the ground. Animations 3, 4, 5 and 7 never collide.
                        if (gameVars[20 + slot + 0] == 1 && rectsOverlap(sprites[21].getFrameX(sprites[21].getCurrentFrame(0)) + 20, sprites[21].getFrameY(sprites[21].getCurrentFrame(0)) + gameVars[11], sprites[21].getFrameWidth(sprites[21].getCurrentFrame(0)) + sprites[21].getFrameX(sprites[21].getCurrentFrame(0)) + 20, sprites[21].getFrameHeight(sprites[21].getCurrentFrame(0)) + sprites[21].getFrameY(sprites[21].getCurrentFrame(0)) + gameVars[11], sprites[20].getFrameX(0 + gameVars[20 + slot + 10]) + gameVars[20 + slot + 5], sprites[20].getFrameY(0 + gameVars[20 + slot + 10]) + 140 - 29, sprites[20].getFrameWidth(0 + gameVars[20 + slot + 10]) + sprites[20].getFrameX(0 + gameVars[20 + slot + 10]) + gameVars[20 + slot + 5], sprites[20].getFrameHeight(0 + gameVars[20 + slot + 10]) + sprites[20].getFrameY(0 + gameVars[20 + slot + 10]) + 140 - 29)
                                && sprites[21].getAnimation(0) != 3 && sprites[21].getAnimation(0) != 4 && sprites[21].getAnimation(0) != 7 && sprites[21].getAnimation(0) != 5) {
                            bonusFlag2 = true;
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
                        bonusFlag2 = true;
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
            bonusPending = gameVars[0] != 3 && gameVars[0] != 2;
            activeState = !bonusPending;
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
   static int cx;
   static int cy;
   /**
    * Per-level state, built in phase 0 and set to null in phase 3.
    */
   public static int[] psp;

   // Ball and paddle level; ball position and speed are kept in 12 bit fixed point
   public static final void startBlocksLevel(int phase) {
      // Phase 0 sets up, 9 reloads speed and width, 1 updates, 2 draws, 8 sets the result, 3 drops
      // psp.
      if (phase == 0) {
         psp = new int[16];
         paddleOffset = 47;
         ballWidth = 35;
         ballHeight = 17;
         psp[9] = spriteData[8][0 + 3 * level] & 255;
         psp[10] = spriteData[8][1 + 3 * level] & 255;
         psp[12] = spriteData[8][2 + 3 * level] & 255;
         // Spec 20 gives 20000, about 4.9 pixels per tick.
         psp[9] *= 1000;
         psp[11] = 64;
         // Paddle x is kept in pixels and ball x in fixed point; both start at 64, the middle of
         // the 128 pixel field.
         psp[1] = psp[11] << 12;
         psp[2] = 94 << 12;
         // Masking the sign bit keeps the remainder nonnegative, giving -12000 to 11999, under 3
         // pixels per tick.
         psp[3] = (random.nextInt() & Integer.MAX_VALUE) % 24000 - 12000;
         psp[4] = -psp[9];
         psp[6] = 0;
         // psp[8] is the paddle's drop offset and psp[7] its countdown; from 6 with a count of 2
         // it rises 6, 9, 12 to rest.
         psp[8] = 6;
         psp[7] = 2;
         anchorY += 2000;
         sprites[22].setAnimation(3, 4, true);
         sprites[22].setAnimation(5, 2, true);
         state = 0;
      }

      if (phase == 9) {
         // Reloads launch speed and paddle width without moving ball or paddle.
         psp[9] = spriteData[8][0 + 3 * level] & 255;
         psp[10] = spriteData[8][1 + 3 * level] & 255;
         psp[9] *= 1000;
      }

      if (phase == 1) {
         if (state == 3) {
            if (psp[6] == 0) {
               psp[1] += psp[3];
               psp[2] += psp[4];
               // psp[15] keeps the speed before gravity, so psp[2] - psp[15] is last tick's y,
               // used to see the ball cross the paddle line.
               psp[15] = psp[4];
               // Gravity of 8000 per tick is about 2 pixels.
               psp[4] += 8000;
               // Flips only while moving outward, so a ball still past the edge after a flip is
               // not turned back in again.
               if ((psp[1] >> 12) + (ballWidth >> 1) > 128 && psp[3] > 0 || (psp[1] >> 12) - (ballWidth >> 1) < 0 && psp[3] < 0) {
                  psp[3] *= -1;
               }

               if ((clickCount & 32784) != 0) {
                  // The paddle moves only while its centre is more than half its width from the
                  // edge.
                  if (psp[11] > psp[10] >> 1) {
                     psp[11] -= psp[12];
                  }
               } else if ((clickCount & 65600) != 0 && psp[11] < 128 - (psp[10] >> 1)) {
                  psp[11] += psp[12];
               }
            }

            // Bounce off the paddle, or lose the ball when it falls past it
            if ((psp[2] >> 12) + (ballHeight >> 1) >= 140 - paddleOffset + 15 && psp[4] > 0 && (psp[2] - psp[15] >> 12) + (ballHeight >> 1) <= 140 - paddleOffset + 15 && psp[6] == 0 && psp[1] >> 12 >= psp[11] - (psp[10] >> 1) && psp[1] >> 12 <= psp[11] + (psp[10] >> 1)) {
               // The paddle line is 140 - 47 + 15 = 108; the ball's centre snaps to 100 so each
               // rise starts from the same height.
               psp[2] = 140 - paddleOffset + 15 - (ballHeight >> 1) << 12;
               psp[4] = -psp[9];
               // A hit 10 pixels right of centre gives 40960 / 5 = 8192, 2 pixels per tick.
               psp[3] = (psp[1] - (psp[11] << 12)) / 5;
               // Below 1 pixel per tick (4096) becomes exactly 1 in a random direction, so the
               // ball never rises straight up.
               if (Math.abs(psp[3]) < 4096) {
                  psp[3] = (random.nextInt() % 2 == 0 ? 1 : -1) * 4096;
               }

               // The bounce dips the paddle: psp[8] goes from 12 to 9, 6, 6, 9 and back to 12.
               psp[7] = 5;
            } else if (psp[6] == 0 && (psp[2] >> 12) - (ballHeight >> 1) >= 125 && psp[4] > 0 && (psp[2] - psp[15] >> 12) + (ballHeight >> 1) > 140 - paddleOffset + 6) {
               psp[5] = 5;
               sprites[22].setAnimation(5, 1, true);
               psp[6] = 1;
               bonusFlag2 = true;
               endRound();
            }

            if (psp[7] > 0) {
               --psp[7];
               if (psp[7] > 2) {
                  psp[8] -= 3;
                  if (psp[8] < 0) {
                     psp[8] = 0;
                  }
               } else if (psp[7] < 2) {
                  psp[8] += 3;
               }
            }
         }

         if (psp[5] != 0) {
            // The shake offset flips sign and shrinks by one each tick: 5, -4, 3, -2, 1, 0.
            psp[5] = psp[5] > 0 ? psp[5] * -1 + 1 : psp[5] * -1 - 1;
         }

         updateState();
      }

      if (phase == 2) {
         if (state != 6 || forceRedraw) {
            Object unused = null;
            // The static background is drawn once into the buffer; later ticks copy it.
            if (!bufferReady) {
               Graphics buffer = bufferGraphics;
               sprites[3].drawFrame(buffer, 0, 64, 70, 0, 0, 0);
               sprites[19].drawFrame(buffer, 1, 0, 102, 0, 0, 0);
               bufferReady = true;
            } else {
               screenGraphics.drawImage(bufferImage, 0, 0, 0);
            }

            int previousFrame = psp[14];
            // Near the apex (within 8000) frame 1, falling 3, rising 2; setAnimation is called only
            // when the frame changes.
            if (psp[4] > -8000 && psp[4] < 8000) {
               psp[14] = 1;
            } else if (psp[4] > 0) {
               psp[14] = 3;
            } else {
               psp[14] = 2;
            }

            if (psp[14] != previousFrame) {
               sprites[22].setAnimation(5, psp[14], true);
            }

            if (!bonusPending) {
               sprites[22].drawAnimation(screenGraphics, 5, psp[1] >> 12, (psp[2] >> 12) + 10, 0, 0, 0);
               sprites[22].advanceFrame(5);
            } else {
               sprites[22].drawAnimation(screenGraphics, 5, psp[1] >> 12, (psp[2] >> 12) + 10, 0, 0, 0);
            }

            if (bonusPending) {
               int offsetX = 0;
               int offsetY = 0;
               int quarterSize = sprites[22].getFrameSize(psp[14]) / 4;
               int frameSize = sprites[22].getFrameSize(psp[14]);
               sprites[13].drawFrame(screenGraphics, 3, (psp[1] >> 12) - quarterSize, (psp[2] >> 12) - frameSize + 10, 0, 0, 0);
            } else if (psp[6] == 1 && psp[5] == 0) {
               sprites[13].drawFrame(screenGraphics, 0, psp[1] >> 12, 140 - paddleOffset + psp[5] + 10, 0, 0, 0);
            }

            if (bonusPending) {
               sprites[22].drawAnimation(screenGraphics, 3, psp[11], 140 + psp[5] + psp[8] + 10, 0, 0, 0);
            } else {
               sprites[22].drawAnimation(screenGraphics, 3, psp[11], 140 + psp[5] + psp[8] + 10, 0, 0, 0);
            }
         }

         drawScreen(screenGraphics);
      }

      if (phase == 8) {
         bonusPending = psp[6] == 0;
         activeState = !bonusPending;
      }

      if (phase == 3) {
         psp = null;
      }

   }

   // Maze level on a 7x7 grid of 15 pixel cells: walls start at slot 26, cell frames at slot 75,
   // enemy direction choices at slot 124
   public static final void startMazeLevel(int phase) {
      if (phase == 0) {
         playerLeft = 3;
         playerRight = 11;
         playerTop = 3;
         playerBottom = 13;
         enemyLeft = 3;
         enemyRight = 12;
         enemyTop = 3;
         enemyBottom = 14;
         psp = new int[144];
         psp[7] = spriteData[9][0 + 3 * level] & 255;
         psp[8] = spriteData[9][1 + 3 * level] & 255;
         psp[10] = spriteData[9][2 + 3 * level] & 255;
         int frame = 1 + psp[7];

         for(int col = 0; col < 7; ++col) {
            for(int row = 0; row < 7; ++row) {
               if (col % 2 == 0 && row % 2 == 0) {
                  // Pillars stand where column and row are both even: 16 walls of value 1, each
                  // with its own frame. Other cells are open (0) with no frame (-1).
                  psp[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 1;
                  psp[11 + col + row * 7 + 49 + 15] = frame;
                  sprites[24].setAnimation(frame++, 8, true);
               } else {
                  psp[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 0;
                  psp[11 + col + row * 7 + 49 + 15] = -1;
               }
            }
         }

         psp[5] = 1;
         int corner = (random.nextInt() & Integer.MAX_VALUE) % 4 + 0;
         int startCol = 0;
         int startRow = 0;
         int extraX = 0;
         int extraY = 0;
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
         // as the single pickup counted in psp[5].
         int exitCol = 6 - startCol;
         int exitRow = 6 - startRow;
         psp[11 + (exitCol + 7) % 7 + (exitRow + 7) % 7 * 7 + 0 + 15] = -1;
         psp[11 + exitCol + exitRow * 7 + 49 + 15] = frame;
         sprites[24].setAnimation(frame, 12, true);
         psp[1] = startCol * 15;
         psp[2] = startRow * 15;
         psp[3] = -1;
         sprites[24].setAnimation(0, 6, false);

         // Enemies start on the exit cell heading enemy % 4. Each coordinate has 5 slots, so
         // psp[7] is at most 5.
         for(int enemy = 0; enemy < psp[7]; ++enemy) {
            psp[11 + enemy + 0] = exitCol * 15;
            psp[11 + enemy + 5] = exitRow * 15;
            psp[11 + enemy + 10] = enemy % 4;
            sprites[24].setAnimation(1 + enemy, 0 + psp[11 + enemy + 10], true);
         }

         psp[6] = -1;
         psp[9] = 0;
         sprites[25].setAnimation(0, 5, true);
         // The exit cell centre in pixels, e.g. 12 + 5 * 15 + 7 = 94 for column 5.
         cx = 12 + exitCol * 15 + 7;
         cy = 26 + exitRow * 15 - 4;
         selectedIndex = -1;
         introCountdown = -1;
         state = 0;
      }

      if (phase == 1) {
         inputDirection = getKeyDirection();
         if (state == 2) {
            --introCountdown;
            if (introCountdown <= 0) {
               selectedIndex = 0;
            }
         } else if (state == 3 && psp[9] == 0) {
            // Positions wrap around the 105 pixel wide maze
            psp[1] = (psp[1] + 105) % 105;
            psp[2] = (psp[2] + 105) % 105;

            for(int enemy = 0; enemy < psp[7]; ++enemy) {
               psp[11 + enemy + 0] = (psp[11 + enemy + 0] + 105) % 105;
               psp[11 + enemy + 5] = (psp[11 + enemy + 5] + 105) % 105;
            }

            // The requested direction follows input only while pickups remain.
            if (psp[5] > 0) {
               psp[4] = inputDirection;
            }

            int col = psp[1] / 15;
            int row = psp[2] / 15;
            // A pickup is taken only when the player sits exactly on its cell. The last one starts
            // a 5 tick countdown in psp[0], ends the round and skips movement.
            if (psp[1] % 15 == 0 && psp[2] % 15 == 0 && psp[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] == -1) {
               psp[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 0;
               psp[11 + col + row * 7 + 49 + 15] = -1;
               --psp[5];
               if (psp[5] == 0) {
                  psp[0] = 5;
                  psp[3] = -1;
                  psp[4] = -1;
                  sprites[24].setAnimation(0, 11, true);
                  endRound();
                  return;
               }
            }

            // Walls stand only where column and row are both even, and every start is odd in both.
            // A straight run therefore stays on an odd row or column and never meets a wall, and
            // only a change of direction needs checking. Cells at 0 or -1 are open.
            if (psp[4] != psp[3] && psp[1] % 15 == 0 && psp[2] % 15 == 0) {
               // Cleared first so that a blocked turn stops the player.
               psp[3] = -1;
               if (psp[4] == 0 && row >= 0 && psp[11 + (col + 7) % 7 + (row - 1 + 7) % 7 * 7 + 0 + 15] <= 0 || psp[4] == 1 && row <= 6 && psp[11 + (col + 7) % 7 + (row + 1 + 7) % 7 * 7 + 0 + 15] <= 0 || psp[4] == 2 && col >= 0 && psp[11 + (col - 1 + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] <= 0 || psp[4] == 3 && col <= 6 && psp[11 + (col + 1 + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] <= 0) {
                  psp[3] = psp[4];
               }

               if (psp[3] != -1) {
                  sprites[24].setAnimation(0, 4 + psp[3], false);
               }
            }

            int stepX = 0;
            int stepY = 0;
            if (psp[3] >= 0) {
               // 5 pixels per tick divides 15, so the player lands on every cell boundary.
               stepX = 5 * dirDeltaX[psp[3]];
               stepY = 5 * dirDeltaY[psp[3]];
            }

            for(int enemy = 0; enemy < psp[7]; ++enemy) {
               int enemyCol = psp[11 + enemy + 0] / 15;
               int enemyRow = psp[11 + enemy + 5] / 15;
               // At a cell centre the enemy picks a new direction, weighted towards its current one and the player
               if (psp[11 + enemy + 0] % 15 == 0 && psp[11 + enemy + 5] % 15 == 0 && psp[6] >= 0) {
                  // psp[6] is -1 only on the first tick, so enemies leave the exit cell on their
                  // starting directions; here it becomes the list length.
                  psp[6] = 0;

                  // The current direction goes in psp[8] times. Each open turn other than
                  // reversing goes in once, plus psp[8] more times if it heads toward the player.
                  // With psp[8] = 2, an enemy going right, with right and down open and the player
                  // straight below, gets 3, 3, 3, 1, 1, 1: an even chance to turn down.
                  for(int repeat = 0; repeat < psp[8]; ++repeat) {
                     // The choice list has 20 slots, 124 to 143, and one pick writes at most 4 *
                     // psp[8] + 3 entries, so the list fits only while psp[8] is at most 4.
                     psp[11 + psp[6]++ + 98 + 15 + 0] = psp[11 + enemy + 10];
                  }

                  if (psp[11 + enemy + 10] != 3 && enemyCol > 0 && psp[11 + (enemyCol - 1 + 7) % 7 + (enemyRow + 7) % 7 * 7 + 0 + 15] <= 0) {
                     psp[11 + psp[6]++ + 98 + 15 + 0] = 2;
                     if (psp[1] < psp[11 + enemy + 0]) {
                        for(int repeat = 0; repeat < psp[8]; ++repeat) {
                           psp[11 + psp[6]++ + 98 + 15 + 0] = 2;
                        }
                     }
                  }

                  if (psp[11 + enemy + 10] != 2 && enemyCol < 6 && psp[11 + (enemyCol + 1 + 7) % 7 + (enemyRow + 7) % 7 * 7 + 0 + 15] <= 0) {
                     psp[11 + psp[6]++ + 98 + 15 + 0] = 3;
                     if (psp[1] > psp[11 + enemy + 0]) {
                        for(int repeat = 0; repeat < psp[8]; ++repeat) {
                           psp[11 + psp[6]++ + 98 + 15 + 0] = 3;
                        }
                     }
                  }

                  if (psp[11 + enemy + 10] != 1 && enemyRow > 0 && psp[11 + (enemyCol + 7) % 7 + (enemyRow - 1 + 7) % 7 * 7 + 0 + 15] <= 0) {
                     psp[11 + psp[6]++ + 98 + 15 + 0] = 0;
                     if (psp[2] < psp[11 + enemy + 5]) {
                        for(int repeat = 0; repeat < psp[8]; ++repeat) {
                           psp[11 + psp[6]++ + 98 + 15 + 0] = 0;
                        }
                     }
                  }

                  if (psp[11 + enemy + 10] != 0 && enemyRow < 6 && psp[11 + (enemyCol + 7) % 7 + (enemyRow + 1 + 7) % 7 * 7 + 0 + 15] <= 0) {
                     psp[11 + psp[6]++ + 98 + 15 + 0] = 1;
                     if (psp[2] > psp[11 + enemy + 5]) {
                        for(int repeat = 0; repeat < psp[8]; ++repeat) {
                           psp[11 + psp[6]++ + 98 + 15 + 0] = 1;
                        }
                     }
                  }

                  // The pick is uniform over the list, so all weighting comes from repeated
                  // entries.
                  psp[11 + enemy + 10] = psp[11 + ((random.nextInt() & Integer.MAX_VALUE) % (psp[6] - 0) + 0) + 98 + 15 + 0];
                  sprites[24].setAnimation(1 + enemy, 0 + psp[11 + enemy + 10], true);
               }

               if (playerLeft + psp[1] < psp[11 + enemy + 0] + enemyRight && playerRight + psp[1] > psp[11 + enemy + 0] + enemyLeft && playerTop + psp[2] < psp[11 + enemy + 5] + enemyBottom && playerBottom + psp[2] > psp[11 + enemy + 5] + enemyTop) {
                  psp[9] = 1 + enemy;
               }

               int enemyStepX = 0;
               int enemyStepY = 0;
               if (psp[9] == 0) {
                  // Enemies turn only at exact multiples of 15, so psp[10] has to divide 15 for
                  // them to reach cell centres.
                  enemyStepX = psp[10] * dirDeltaX[psp[11 + enemy + 10]];
                  enemyStepY = psp[10] * dirDeltaY[psp[11 + enemy + 10]];
                  // Also caught when, in the same vertical band, the player starts at or right of
                  // the enemy and would end at or left of it after both steps.
                  if (playerTop + psp[2] + stepY < psp[11 + enemy + 5] + enemyBottom && playerBottom + psp[2] + stepY > psp[11 + enemy + 5] + enemyTop && psp[1] >= psp[11 + enemy + 0] && psp[1] + stepX <= psp[11 + enemy + 0] + enemyStepX) {
                     psp[9] = 1 + enemy;
                  }
               }

               if (psp[9] > 0) {
                  sprites[24].setAnimation(1 + enemy, 9, false);
                  sprites[24].setAnimation(0, 10, false);
                  endRound();
                  // Stops at the first catch, so no later enemy moves this tick; psp[9] holds that
                  // enemy plus one.
                  break;
               }

               psp[11 + enemy + 0] += enemyStepX;
               psp[11 + enemy + 5] += enemyStepY;
            }

            psp[1] += stepX;
            psp[2] += stepY;
            // Ends the first tick's hold on enemy turns.
            if (psp[6] < 0) {
               psp[6] = 0;
            }
         }

         if (psp[0] > 0) {
            --psp[0];
         }

         updateState();
      }

      if (phase == 2) {
         if (state != 6 || forceRedraw) {
            Object unused = null;
            if (!bufferReady) {
               Graphics buffer;
               drawTopBottomBars(buffer = bufferGraphics);

               for(int col = 0; col < 7; ++col) {
                  for(int row = 0; row < 7; ++row) {
                     if (psp[11 + col + row * 7 + 49 + 15] != -1) {
                        sprites[24].drawAnimation(buffer, psp[11 + col + row * 7 + 49 + 15], 12 + col * 15 + 7, 26 + row * 15 + 7, 0, 0, 0);
                        sprites[24].advanceFrame(psp[11 + col + row * 7 + 49 + 15]);
                     }
                  }
               }

               bufferReady = true;
            } else {
               screenGraphics.drawImage(bufferImage, 0, 0, 0);
            }

            screenGraphics.setClip(15, 23, 98, 104);
            // 19 is 12 + 7, the maze's left edge plus half a cell; 33 is 26 + 7.
            int playerX = 19 + psp[1];
            int playerY = 33 + psp[2];
            if (psp[5] > 0 && psp[9] == 0) {
               sprites[25].drawAnimation(screenGraphics, 0, cx, cy, 0, 0, 0);
               sprites[25].advanceFrame(0);
            }

            if (psp[9] == 0 && psp[5] != 0 && psp[3] == -1) {
               sprites[24].drawAnimation(screenGraphics, 0, playerX, playerY, 0, 0, 0);
            } else {
               sprites[24].drawAnimation(screenGraphics, 0, playerX, playerY, 0, 0, 0);
            }

            sprites[24].advanceFrame(0);

            for(int enemy = 0; enemy < psp[7]; ++enemy) {
               int enemyX = 19 + psp[11 + enemy + 0];
               int enemyY = 33 + psp[11 + enemy + 5];
               sprites[24].drawAnimation(screenGraphics, 1 + enemy, enemyX, enemyY, 0, 0, 0);
               // Enemy animations advance only during play, or for the enemy that caught the
               // player.
               if (state == 3 || psp[9] - 1 == enemy) {
                  sprites[24].advanceFrame(1 + enemy);
               }
            }
         }

         drawScreen(screenGraphics);
      }

      if (phase == 8) {
         bonusPending = psp[5] == 0;
         activeState = !bonusPending;
      }

      if (phase == 3) {
         psp = null;
      }

   }
    public static Random rand = new Random();
    public static int startup;
    public static int loadStep;
    public static int menuIndex;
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
    public static final void runTimerStage(int mode)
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
            data[4] = spriteData[10][0 + level * 6] & 0xff;
            data[10] = spriteData[10][1 + level * 6] & 0xff;
            data[11] = spriteData[10][4 + level * 6] & 0xff;
            acceleration = 10 * (spriteData[10][5 + level * 6] & 0xff);
            minDelay = 10 * (spriteData[10][2 + level * 6] & 0xff);
            maxDelay = 10 * (spriteData[10][3 + level * 6] & 0xff);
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

        if (mode == 1)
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
                        // because heldKeys2 is cleared, the player does not also move on this
                        // update.
                        heldKeys = 0;
                        heldKeys2 = 0;
                        keyBits = 0;
                        clickCount = 0;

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

                    if ((clickCount & 0x10040) != 0)
                    {
                        data[0] += 3;
                    }
                    else if ((clickCount & 0x8010) != 0)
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
                                // reserving fallDuration per catch plus 250. For example, anchorY
                                // 20000, fallDuration 4200 and 3 left gives (20000 - 12600 - 250)
                                // / 3 = 2383. A negative result makes the next phase start on the
                                // following update.
                                phaseTimer = (anchorY - fallDuration * data[10] - 250) / data[10];
                            }

                            sprites[18].setAnimation(0, 5, false);
                        }
                    }
                }
                else if (data[2] == 1)
                {
                    if ((clickCount & 0x10040) != 0)
                    {
                        data[0] += 3;
                    }
                    else if ((clickCount & 0x8010) != 0)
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

        if (mode == 2)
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

        if (mode == 8)
        {
            bonusPending = data[2] == 2;
            activeState = !bonusPending;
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
            data[7] = spriteData[11][0 + tableOffset] & 0xff;
            data[1] = spriteData[11][1 + tableOffset] & 0xff;
            data[2] = spriteData[11][2 + tableOffset] & 0xff;
            data[3] = spriteData[11][3 + tableOffset] & 0xff;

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
            state = 0;
        }

        if (mode == 1)
        {
            // A timeout overrides any state except 3 (answer being checked) and 5 (finished). It
            // plays animation 4, then 13, then ends the stage.
            if (anchorY <= 0 && state != 0 && data[0] != 5 && data[0] != 3)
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

                            selectedIndex = 0;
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

        if (mode == 2)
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

        if (mode == 8)
        {
            // A win requires the chosen cell to hold piece 0.
            bonusPending = data[10] == data[8] - 1;
            activeState = !bonusPending;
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
            data[3] = spriteData[12][0 + 8 * level] & 0xff;
            // data[15] is the anchorY value at which the next object spawns. It starts at 15000,
            // and spawning stops once it is at or below 1800.
            data[14] = 100 * (spriteData[12][1 + 8 * level] & 0xff);
            data[4] = spriteData[12][2 + 8 * level] & 0xff;
            data[5] = spriteData[12][3 + 8 * level] & 0xff;
            data[6] = spriteData[12][4 + 8 * level] & 0xff;
            data[7] = spriteData[12][5 + 8 * level] & 0xff;
            data[16] = spriteData[12][6 + 8 * level] & 0xff;
            data[11] = spriteData[12][7 + 8 * level] & 0xff;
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

        if (mode == 1)
        {
            if (state == 3)
            {
                if (data[15] >= anchorY && data[15] > 1800)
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
                        if (data[11] > 0 && data[12] >= anchorY)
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
                    heldKeys = 0;
                    heldKeys2 = 0;
                    keyBits = 0;
                    clickCount = 0;
                    data[17] = 3;
                }
            }

            if (data[17] > 0)
            {
                data[17]--;
            }

            updateState();
        }

        if (mode == 2)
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

            drawScreen(screenGraphics);
        }

        if (mode == 8)
        {
            // A win requires the number of presses to equal the number of real objects that
            // passed.
            bonusPending = data[1] == data[0];
            activeState = !bonusPending;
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
  public static int    boxTop;
  public static int    boxBottom;
  public static int    hitLeft2;
  static int   countdown;
  public static int    counter              = 0;
  public static int   textX                 = 0;
  public static int   remaining             = 0;
  public static int   cleared               = 0;
  public static boolean[] flags2            = null;
  static int[] hitOffset     = new int[4];
  static int[] playerBox     = new int[4];
  static int   activeStep   = 0;
  public static final void startLevel(boolean resume)
  {
    cleared = 0;
    flags2 = new boolean[15];

    for (int i = 0; i < 15; i++)
    {
      flags2[i] = false;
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

    // Each level owns 11 consecutive bytes of spriteData[13]. Masking with 0xFF reads them as
    // 0..255 instead of signed bytes.
    data[6] = spriteData[13][0 + level * 11] & 0xFF;
    data[7] = spriteData[13][1 + level * 11] & 0xFF;
    // Spawn interval and jitter are stored in hundreds, matching the millisecond total in
    // data[17]; a byte of 20 gives 2000.
    data[8] = 100 * (spriteData[13][2 + level * 11] & 0xFF);
    data[9] = 100 * (spriteData[13][3 + level * 11] & 0xFF);
    data[10] = spriteData[13][4 + level * 11] & 0xFF;
    data[11] = spriteData[13][5 + level * 11] & 0xFF;
    data[12] = spriteData[13][6 + level * 11] & 0xFF;
    data[13] = spriteData[13][7 + level * 11] & 0xFF;
    data[14] = spriteData[13][8 + level * 11] & 0xFF;
    data[15] = spriteData[13][9 + level * 11] & 0xFF;
    data[16] = spriteData[13][10 + level * 11] & 0xFF;

    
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
      setButtonAnimation(i);
    }

    ready = true;
    textX = 700000;
  }

  public static final void processStage(int phase)
  {
        
    if (phase == 0)
    {
      startLevel(false);
      state = 0;
    }

    if (phase == 9)
    {
      startLevel(true);
    }

    if (phase == 1)
    {
      textX -= (int)(System.currentTimeMillis() - lastTickTime);

      if (state == 3)
      {
        if (System.currentTimeMillis() - lastTickTime < 500L)
        {
          // Gaps of 500 ms or more are dropped, so a stall cannot bunch several spawns into one
          // tick.
          data[(17)] += (int)(System.currentTimeMillis() - lastTickTime);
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

            int k = 0;
            if (data[48 + i] == 0)
            {
              // k is the x of the last segment, since segments trail the head by 15 each.
              k = data[93 + i] - data[63 + i] * 15;
            }
            else
            {
              k = data[93 + i] - data[63 + i] * 15;
            }

            if ((!flags2[i]) && (k > counters[2]))
            {
              flags2[i] = true;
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
                setButtonAnimation(i);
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

            // Spawning stops once the textX countdown, set to 700000 at start, reaches 1500 or all
            // 15 slots are used.
            if ((data[23] < 15) && (textX > 1500))
            {
              data[33 + data[23]] = 1;
              data[23] += 1;
            }
          }

          if (data[1] == 0)
          {
            data[5] += data[7];

            // Any pressed bit outside 0x3C00 counts as holding, which makes the player climb.
            if ((clickCount & ~0x3c00) != 0)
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
                bonusFlag2 = true;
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
                int k = 0;
                int l = 0;
                if (data[48 + i] == 0)
                {
                  k = data[93 + i] - j * 15;
                  l = data[108 + i] + (data[78 + i] == 0 ? j * 5 : -j * 5);
                }
                else {
                  k = data[93 + i] - j * 15;
                  l = data[108 + i] + (data[78 + i] == 0 ? j * 5 : -j * 5);
                }
                if (rectsOverlap(data[2] + playerBox[0], data[3] + playerBox[1], data[2] + playerBox[2], data[3] + playerBox[3], k + data[25], l + data[26], k + data[27], l + data[28]))
                {
                  bonusFlag2 = true;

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
        int j = 0;
        int k = 0;

        // Any exception here leaves both offsets at 0; the tables hold only six frames.
        try
        {
          if (sprites[28].getAnimation(0) == 3)
          {
            System.out.println(new StringBuffer("CURRENT FRAME: ").append(sprites[28].frameIndex[0]).toString());

            j = frameOffsetX[sprites[28].frameIndex[0]];
            k = frameOffsetY[sprites[28].frameIndex[0]];
          }
        }
        catch (Exception localException)
        {
        }

        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, 155, data[2] + j, data[3] + k + data[24]);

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
          sprites[6].drawString(screenGraphics, new StringBuffer("").append(cleared).append("/").append(total).toString(), 120, 10, 24, 0, null);
        }

      }

      drawScreen(screenGraphics);
    }

    if (phase == 8)
    {
      // The result is a success only if no hit or fall set data[22] to -1.
      bonusPending = data[22] == 0;
      activeState = !bonusPending;
    }

    if (phase == 3)
    {
      data = null;
    }
  }

  public static final void processBonus(int phase)
  {
    if (phase == 0)
    {
      data = new int[32];
      // Each level owns 4 bytes of spriteData[14]: enemy speed, a lane bitmask for bits 0 to 2,
      // player step and obstacle count.
      data[7] = spriteData[14][0 + 4 * level] & 0xFF;
      data[8] = spriteData[14][1 + 4 * level] & 0xFF;
      data[5] = spriteData[14][2 + 4 * level] & 0xFF;

      sprites[24].setAnimation(0, 4, false);

      data[0] = 64;
      data[(1)] = 120;
      data[(2)] = -1;
      data[(3)] = 0;
      data[(4)] = 0;
      hitOffset[0] = 0;
      hitOffset[1] = 0;
      hitOffset[2] = 15;
      hitOffset[3] = 15;

      playerBox[0] = -5;
      playerBox[(1)] = -4;
      playerBox[(2)] = 6;
      playerBox[(3)] = 10;

      for (int i = 0; i < 3; i++) {
        if ((data[8] & (1 << i)) != 0) {
          data[(11 + i)] = (random.nextInt() & 0x7FFFFFFF) % 68 + 30;
          data[(14 + i)] = 69 + 17 * i;

          int j = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          data[(17 + i)] = data[7] * (-1 + (j << 1));

          sprites[24].setAnimation(i + 1, 2 + j, true);
        }
      }

      int j = spriteData[14][3 + 4 * level] & 0xFF;

      // The lane-picking loop below only ends once it draws a lane whose enemy bit is clear, so
      // with all three bits set (7) it would never end; that case skips obstacles and sets j to 0.
      if (data[8] != 7) {
        int k = 44;
        int l = 84;

        for (int i1 = 0; i1 < j; i1++)
        {
          int i2 = 0;
          do
          {
            i2 = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;
          }
          while ((data[8] & (1 << i2)) != 0);
          int i3 = (random.nextInt() & 0x7FFFFFFF) % (l + 1 - k) + k;

          int i4 = 69 + 17 * i2;
          // Obstacle y is clamped to [80, 118], so lane 0 at 69 is drawn at 80.
          i4 = i4 < 80 ? 80 : i4;
          i4 = i4 > 118 ? 118 : i4;
          // obstacle position packed as x | y << 16
          data[(26 + i1)] = (i3 | i4 << 16);

          if (i3 + hitOffset[2] < k * 1 / 3) {
            k = i3 + hitOffset[2] + playerBox[2] - playerBox[1];
          }
          else if (i3 - hitOffset[2] > l * 2 / 3) {
            l = i3 - hitOffset[2] - (playerBox[2] - playerBox[1]);
          }
          else
          {
            k = i3 + hitOffset[2] + playerBox[2] - playerBox[1];
            l = i3 - hitOffset[2] - (playerBox[2] - playerBox[1]);
          }

          if (k > l)
          {
            break;
          }
        }
      }
      else
      {
        j = 0;
      }

      // data[9] picks the goal slot, marked -1. The other two slots get frame 35 or 36.
      data[9] = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;

      int[] arrayOfInt = new int[2];

      for (int i1 = 0; i1 < 3; i1++)
      {
        if (data[9] == i1)
        {
          data[(23 + i1)] = -1;
        }
        else {
          int i2 = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          data[(23 + i1)] = (35 + i2);
          arrayOfInt[i2] += 1;
        }
      }

      // Both frames must appear. (data[9] + 2) % 3 is never the goal slot, and 70 + 1 - x swaps 35
      // and 36.
      if ((arrayOfInt[0] == 0) || (arrayOfInt[1] == 0)) {
        int i1 = (data[9] + 2) % 3;
        data[(23 + i1)] = (1 - data[(23 + i1)] + 35 + 35);
      }

      sprites[(25)].setAnimation(4, 4, true);

      // The top row is at y 25 + 21 = 46.
      activeStep = 21;

      for (int i1 = j; i1 < 6; i1++)
      {
        int i2 = (random.nextInt() & 0x7FFFFFFF) % 101 + 0;
        if (i2 >= 50)
        {
          int i3 = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          int i4 = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;

          i4 = 69 + i4 * 17 + 11;
          i4 = i4 < 80 ? 80 : i4;
          i4 = i4 > 118 ? 118 : i4;
          data[(26 + i1)] = (i3 | i4 << 16);
        }
      }
      selectedIndex = -1;
      state = 0;
    }

    if (phase == 1)
    {
      if (state == 2)
      {
        countdown -= 1;

        if (countdown <= 0)
        {
          selectedIndex = 0;
        }

      }
      else if (state == 3)
      {
        if ((data[3] == 0) && (data[4] == 0))
        {
          data[(2)] = -1;

          // Each direction is allowed only inside the field: x in (12, 116) and y in [46, 120).
          if ((((clickCount & 0x8010) != 0) && (data[0] > 12)) || (((clickCount & 0x10040) != 0) && (data[0] < 116)) ||

          (((clickCount & 0x4004) != 0) && (data[1] >= 25 + activeStep)) || (((clickCount & 0x20100) != 0) && (data[1] < 120)))
          {
            counter = getKeyDirection();

            data[2] = counter;
            // Deltas index 0 up, 1 down, 2 left and 3 right, with y growing downward.
            data[0] += data[5] * dirDeltaX[counter];
            data[1] += data[5] * dirDeltaY[counter];

            // A step that overlaps an obstacle is taken back.
            for (int i = 5; i >= 0; i--)
            {
              if (rectsOverlap(playerBox[0] + data[0], playerBox[1] + data[1], playerBox[2] + data[0], playerBox[3] + data[1], hitOffset[0] + (data[26 + i] & 0xFFFF), hitOffset[1] + (data[26 + i] >> 16), hitOffset[2] + (data[26 + i] & 0xFFFF), hitOffset[3] + (data[26 + i] >> 16)))
              {
                data[0] -= data[5] * dirDeltaX[counter];
                data[1] -= data[5] * dirDeltaY[counter];
              }
            }

            if (data[1] < 25 + activeStep) {
              data[1] = (25 + activeStep);
            }

            sprites[24].setAnimation(0, 4 + data[2], false);
          }

          // Adding 10 rounds x to the nearest slot centre at 44, 64 or 84; x 60 gives slot 1,
          // which is then snapped to 64.
          if ((data[1] <= 25 + activeStep) && (data[2] == 0) && (data[23 + (data[0] - 44 + 10) / 20] == -1))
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
        Graphics localGraphics = null;

        // Bars, the goal row and obstacles do not change, so they go into the offscreen buffer
        // once and are blitted on later frames.
        if (bufferReady == false)
        {
          drawTopBottomBars(localGraphics = bufferGraphics);

          sprites[24].drawFrame(localGraphics, 34, 64, 25 + data[10], 0, 0, 0);

          for (int i = 5; i >= 0; i--)
          {
            if (data[26 + i] > 0)
            {
              sprites[24].drawFrame(localGraphics, 33, data[26 + i] & 0xFFFF, data[26 + i] >> 16, 0, 0, 0);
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
      bonusPending = data[4] == 1;
      activeState = !bonusPending;
    }

    if (phase == 3) {
      data = null;
    }
  }
	public static int offsetX;
	public static int offsetY;
	static int selectedIndex2;
	// Per-scene working data
	public static int [] game_data;
	
	public static final void updateFlyScene (int message) {
		// Initialize a game
		if (message == 0) {
			// There are 20 obstacle slots: x at 46+i, x speed at 66+i and y at 146+i. An x of
			// -50<<12 marks a free slot. Positions carry 12 fraction bits.
			game_data = new int [166];
			// Four bytes per level in table 15: [1] obstacle count, [2] speed, [3] spawn interval
			// in units of 100 ms.
			int levelOffset = GameScreen.level * 4;
			
			game_data[14] = GameScreen.spriteData[15][0 + levelOffset] & 0xFF;
			game_data[10] = GameScreen.spriteData[15][1 + levelOffset] & 0xFF;
			game_data[8] = GameScreen.spriteData[15][2 + levelOffset] & 0xFF;
			game_data[20] = 100 * (GameScreen.spriteData[15][3 + levelOffset] & 0xFF);
			// The first interval varies by -120 to 120 ms.
			game_data[19] = game_data[20] + ((random.nextInt() & Integer.MAX_VALUE) % 241 - 120);
			GameScreen.anchorY += 2000;
			
			// The speed is negative, moving leftward, e.g. byte 3 gives -3000 per tick, about 0.73
			// px.
			game_data[8] *= -1000;
			
			// Position
			game_data[1] = 64 << 12;
			game_data[2] = 115 << 12;
			game_data[3] = 0;
			
			for (int i = 0; i < 20; i++) {
				game_data[26 + i + 20] = -50 << 12;
				sprites[30].setAnimation(1 + i, 0, true);
			}
			
			sprites[29].setAnimation(0, 1, false);
			game_data[11] = 0;
			game_data[12] = 0;
			game_data[5] = 128;
			
			selectedIndex2 = -1;
			GameScreen.state = 0;
		}
		
		// Reload level parameters
		if (message == 9) {
			int levelOffset = GameScreen.level * 4;
			
			game_data[14] = GameScreen.spriteData[15][0 + levelOffset] & 0xFF;
			game_data[10] = GameScreen.spriteData[15][1 + levelOffset] & 0xFF;
			game_data[8] = GameScreen.spriteData[15][2 + levelOffset] & 0xFF;
			game_data[20] = 100 * (GameScreen.spriteData[15][3 + levelOffset] & 0xFF);
			
			game_data[8] *= -1000;
			
			game_data[3] = 0;
			game_data[11] = 0;
			game_data[12] = 0;
		}
		
		// Tick
		if (message == 1) {
			// Only gaps under 500 ms advance the scene clock, so a pause does not cause a burst of
			// spawns.
			if (System.currentTimeMillis() - lastTickTime < 500) {
				game_data[18] += System.currentTimeMillis() - lastTickTime;
			}
			
			if (GameScreen.state == 3
				|| GameScreen.state == 7
				|| GameScreen.state == 8) {
				// Movement waits while sequence 1 of the player plays.
				if (sprites[29].getAnimation(0) != 1
					|| sprites[29].isAnimationFinished(0)) {
					
					// Apply velocity
					game_data[2] += game_data[4];
					game_data[1] += game_data[3];
					// A jump starts only from the ground at rest, when not knocked back, and only
					// in state 3.
					if (game_data[2] >= 115 << 12 && game_data[4] == 0) {
						// Is pressing?
						if ((GameScreen.keyBits & ~0x3C00) != 0
								&& game_data[11] == 0 
								&& GameScreen.state == 3 ) {
							// Against gravity 17500, the player keeps rising for five ticks:
							// -75000, -57500, -40000, -22500, -5000.
							game_data[4] = -75000;
							game_data[3] = 0;
							sprites[29].setAnimation(0, 2, false);
							
							GameScreen.heldKeys = 0;
							GameScreen.heldKeys2 = 0;
							GameScreen.keyBits = 0;
							GameScreen.clickCount = 0;
						}
					} else {
						game_data[4] += 17500;
						// At the apex the rising sequence 2 switches to falling sequence 3.
						if (game_data[4] > 0 && sprites[29].getAnimation(0) == 2) {
							sprites[29].setAnimation(0, 3, false);
						}
						
						// Ground
						if (game_data[2] > 115 << 12) {
							game_data[2] = 115 << 12;
							game_data[4] = 0;
							
							// A knocked player keeps drifting left after touching ground.
							if (game_data[11] == 0) {
								game_data[3] = 0;
							}
								
							if (GameScreen.state == 8 
								&& game_data[11] == 0
								) {
								game_data[0] = 5;
								sprites[29].setAnimation(0, 4, true);
							} else {
								sprites[29].setAnimation(0, 0, false);
							}
						}
					}
					
					// Obstacle spawning
					if ((game_data[17] + game_data[19] < game_data[18])
							&& game_data[11] == 0) {
						
						// Later intervals vary by -120 to 120 ms, as the first one does.
						game_data[19] = game_data[20] + ((random.nextInt() & Integer.MAX_VALUE) % 241 - 120);
						game_data[17] = game_data[18];
						
						if (game_data[10] > 0) {
							int slot = 0, found = 0;
							while (slot < 20 && found == 0) {
								if (game_data[26 + slot + 20] <= -50 << 12) {
									found = 1;
								} else {
									slot++;
								}
							}
							
							// With all 20 slots in use, the spawn waits for the next interval.
							if (found != 0) {
								game_data[26 + slot + 20] = 158 << 12;
								game_data[26 + slot + 40] = game_data[8];
								game_data[26 + slot + 120] = 115 << 12;
							
								sprites[30].setAnimation(1 + slot, 0, true);
							
								game_data[11] = 0;
								game_data[12] = 0;
								game_data[10]--;
							}
							
						} else if (game_data[10] == 0) {
							// No obstacles left: the round ends once all have left the screen
							int allGone = 1;
							for (int i = 0; i < 20; i++) {
								if (game_data[26 + i + 20] > -50 << 12) allGone = 0;
							}
							
							if (allGone != 0 && GameScreen.state == 3) {
								if (GameScreen.gameMode == 1) GameScreen.anchorY = -1;
								endRound();
								// The count goes to -1 so the round ends only once.
								game_data[10]--;
							}
						}
					}
					
					// Move obstacles
					if (game_data[9] == 0) {
						for (int j = 0; j < 20; j++) {
							if (game_data[26 + j + 20] >= -50 << 12) {
								game_data[26 + j + 20] += game_data[26 + j + 40];
							}
						}
					}
					
					// Intersection
					if (GameScreen.state == 3
						&& game_data[11] == 0) {
						for (int i = 0; i < 20; i++) {
							if (game_data[26 + i + 20] > -50 << 12) {
								// Each box runs from its left offset plus position to left offset
								// plus getFrameWidth plus position. Player cell 0 is tested against
								// obstacle cell 1+i of sprites[30].
								if (sprites[29].getFrameX(sprites[29].getCurrentFrame(0)) + (game_data[1] >> 12) < sprites[30].getFrameWidth(sprites[30].getCurrentFrame(1 + i)) + sprites[30].getFrameX(sprites[30].getCurrentFrame(1 + i)) + (game_data[26 + i + 20] >> 12) &&
				                    sprites[29].getFrameWidth(sprites[29].getCurrentFrame(0)) + sprites[29].getFrameX(sprites[29].getCurrentFrame(0)) + (game_data[1] >> 12) > sprites[30].getFrameX(sprites[30].getCurrentFrame(1 + i)) + (game_data[26 + i + 20] >> 12) &&
				                    sprites[29].getFrameY(sprites[29].getCurrentFrame(0)) + (game_data[2] >> 12) < sprites[30].getFrameHeight(sprites[30].getCurrentFrame(1 + i)) + sprites[30].getFrameY(sprites[30].getCurrentFrame(1 + i)) + (game_data[26 + i + 120] >> 12) &&
				                    sprites[29].getFrameHeight(sprites[29].getCurrentFrame(0)) + sprites[29].getFrameY(sprites[29].getCurrentFrame(0)) + (game_data[2] >> 12) > sprites[30].getFrameY(sprites[30].getCurrentFrame(1 + i)) + (game_data[26 + i + 120] >> 12)) {
									// A hit knocks the player up and back and zeroes the remaining
									// count, so no more obstacles spawn.
									game_data[11] = 1;
									GameScreen.bonusFlag2 = true;
									game_data[4] = -75000;
									game_data[3] = -80000;
									game_data[10] = 0;
									sprites[29].setAnimation(0, 5, false);
									break;
								}
							}
						}
					}
					
					// Player knocked off the screen
					if (game_data[11] == 1 && game_data[12] == 0) {
						// The player counts as gone once 64 px past the left edge.
						if ((game_data[1] >> 12) < -64) {
							game_data[12] = 1;
							// Start screen shake
							game_data[13] = 10;
							if (GameScreen.state == 3) {
								endRound();
							}
						}
					}
				}
				
				// Stop obstacles
				if (GameScreen.state == 8
					&& game_data[11] == 0
					&& game_data[9] == 0) {
					// This runs once: [9] stops obstacle movement and blocks re-entry.
					game_data[9] = 1;
					for (int j = 0; j < 20; j++) {
						sprites[30].setAnimation(1 + j, 1, true);
					}
					
					if (game_data[2] == 115 << 12
						&& game_data[4] == 0) {
						game_data[0] = 5;
						sprites[29].setAnimation(0, 4, true);
					}
				}
			}
			
			// Screen shake fades out with alternating sign
			if (game_data[13] != 0) {
				// Shake goes 10, -9, 8, -7, and so on down to 0, one step per tick.
				game_data[13] = game_data[13] > 0 ? -(game_data[13])+1 : -(game_data[13])-1;
			}
			
			if (game_data[0] > 0) {
				game_data[0]--;
			}
			
			updateState();
		}
		
		// Draw scene
		if (message == 2) {
			// State 6 skips the scene unless a redraw is forced; the screen is still presented.
			if (GameScreen.state != 6 || GameScreen.forceRedraw) {
				if (!GameScreen.bufferReady) {
					Graphics bufferG = GameScreen.bufferGraphics;
	
					GameScreen.sprites[3].drawFrame(bufferG, 0, 64, 70, 0, 0, 0);
					
					// The step must be positive; 128 draws a single ground tile at x 0.
					for (int tileX = 0; tileX < 128; tileX += game_data[5]) {
						GameScreen.sprites[19].drawFrame(bufferG, 0, tileX, 140, 0, 0, 0);
					}
					GameScreen.bufferReady = true;
				} else {
					GameScreen.screenGraphics.drawImage(GameScreen.bufferImage, 0, 0, 0);
				}
				for (int j = 0; j < 20; j++) {
					if (game_data[26 + j + 20] > -50 << 12) {
						GameScreen.sprites[30].drawAnimation(GameScreen.screenGraphics, 1 + j, game_data[26 + j + 20] >> 12
								, (game_data[26 + j + 120] >> 12) + game_data[13]
								, 0, 0, 0);
						GameScreen.sprites[30].advanceFrame(1 + j);
					}
					
					// Indicator for an obstacle still off screen
					if (game_data[26 + j + 20] >= 128 << 12) {
						GameScreen.sprites[30].drawFrame(GameScreen.screenGraphics, 7, 113, 95, 0, 0, 0);
					}
				}
				
				GameScreen.sprites[29].drawAnimation(GameScreen.screenGraphics, 0
						, game_data[1] >> 12
						, (game_data[2] >> 12) + game_data[13]
						, 0, 0, 0);
				GameScreen.sprites[29].advanceFrame(0);
				
				if (game_data[12] == 1) GameScreen.sprites[13].drawFrame(GameScreen.screenGraphics, 1, 0, 55 + game_data[13], 0, 0, 0);
			}
			GameScreen.drawScreen(GameScreen.screenGraphics);
		}
		
		// Result flags
		if (message == 8) {
			// The bonus is granted only if the player was never hit.
			GameScreen.bonusPending = game_data[11] == 0;
			GameScreen.activeState = !GameScreen.bonusPending;
		}
		
		// Deinitialize a game
		if (message == 3) {
			game_data = null;
		}
	}
	
	public static final void updateRunScene (int message) {
		// Initialize a game
		if (message == 0) {
			// Blocks use three parallel 30-slot arrays: x at 28+i, chained flag at 58+i and gap
			// type at 88+i. The three phase counts must total at most 30.
			game_data = new int [118];
			// Six bytes per level in table 16: [1] is the starting charge rate, [2] the swing
			// limit, [3] to [5] the block counts of three phases.
			int levelOffset = GameScreen.level * 6;
			game_data[15] = GameScreen.spriteData[16][levelOffset + 0] & 0xFF;
			game_data[16] = GameScreen.spriteData[16][levelOffset + 1] & 0xFF;
			game_data[19] = GameScreen.spriteData[16][levelOffset + 2] & 0xFF;
			game_data[25] = GameScreen.spriteData[16][levelOffset + 3] & 0xFF;
			game_data[26] = GameScreen.spriteData[16][levelOffset + 4] & 0xFF;
			game_data[27] = GameScreen.spriteData[16][levelOffset + 5] & 0xFF;
			
			game_data[0] = 23;
			game_data[0] = 0;
			game_data[22] = 0;
			game_data[23] = 0;
			
			// Total number of blocks
			game_data[24] = game_data[25] + game_data[26] + game_data[27];
				
			game_data[3] = 0;
			game_data[4] = 0;
			game_data[6] = 102;
			game_data[8] = 3;
			game_data[9] = 0;
			game_data[13] = 0;
			game_data[14] = 0;
			game_data[18] = 1;
			game_data[17] = game_data[16];
			game_data[20] = 0;
			game_data[21] = 0;
			// Generate blocks
			for (int i = 0; i < game_data[24]; i++) {
				// Gap type
				game_data[28 + i + 60] = (random.nextInt() & Integer.MAX_VALUE) % 2;
				if (i == 0) {
					// First block
					game_data[58] = 0;
					game_data[28] = 13;
					sprites[31].setAnimation(2 + i, 1, true);
				} else {
					// Chained blocks never come first, last or in the first phase. In the second
					// phase they never follow another chained block.
					if (i != game_data[24] - 1
						&& i >= game_data[25]
						&& (i >= game_data[25] + game_data[26] || game_data[28 + i - 1 + 30] != 1)) {
						game_data[28 + i + 30] = (random.nextInt() & Integer.MAX_VALUE) % 2;
					} else {
						game_data[28 + i + 30] = 0;
					}
					// Two chained blocks in a row keep the short gap
					if (game_data[28 + i + 30] == 1
						&& game_data[28 + i - 1 + 30] == 1) {
						game_data[28 + i + 60] = 0;
					}
					// Calculates block position
					game_data[28 + i] = game_data[28 + i - 1]
						+ 16
						+ ((game_data[28 + i + 60] == 0) ? 21 : 48);
					if (game_data[28 + i + 30] == 0) {
						sprites[31].setAnimation(2 + i, 0, true);
					} else {
						sprites[31].setAnimation(2 + i, 5, true);
					}
				}
			}
					
			// Block 0 sits at 13, and each next block is 16 plus 21 or 48 further on. So this
			// distance is 37 or 64, e.g. 50 - 13 = 37. At least two blocks are needed.
			game_data[10] = game_data[29] - game_data[28];
			sprites[31].setAnimation(0, 6, true);
			sprites[31].setAnimation(1, 14, true);
			
			game_data[2] = 128;
			game_data[1] = 0;
			GameScreen.ready = true;
			GameScreen.state = 0;
			GameScreen.selectedIndex = -1;
			GameScreen.selectedIndex2 = 28;
		}
		
		// Tick
		if (message == 1) {
			if (GameScreen.state == 2) {
				GameScreen.selectedIndex2--;
				if (GameScreen.selectedIndex2 <= 0) {
					GameScreen.selectedIndex = 0;
				}
			}
			
			if (GameScreen.state == 3) {
				// Standing on a block
				if (game_data[3] == 0) {
					if (game_data[20] > game_data[19]) {
						// Waited too long: fall
						game_data[3] = 2;
						sprites[31].setAnimation(0, 13, false);
						sprites[31].setAnimation(2 + game_data[4], 0, true);
					} else {
						if (sprites[31].getAnimation(0) == 12) {
							sprites[31].setAnimation(0, 6, true);
						}
						
						// Charging a jump while the key is held
						if ((GameScreen.clickCount & ~0x3C00) != 0) {
							if (game_data[21] == 0) {
								if (game_data[20] >= game_data[19] / 2) {
									sprites[31].setAnimation(0, 9, true);
								} else {
									sprites[31].setAnimation(0, 8, true);
								}
							}
							
							// Charge grows by the charge rate minus 4 per held tick.
							game_data[21] += game_data[17] - 4;
							game_data[1] = 1;
						}
						
						// Key released: jump
						if ((GameScreen.clickCount & ~0x3000) == 0
							&& game_data[21] > 0) {
							// Input is cleared so one press gives one jump.
							GameScreen.heldKeys = 0;
							GameScreen.heldKeys2 = 0;
							GameScreen.keyBits = 0;
							GameScreen.clickCount = 0;
							
							if (game_data[1] == 1) {
								sprites[31].setAnimation(2 + game_data[4], 0, true);
								game_data[1] = 0;
							}
							
							// A charge of 25 or more gives the long jump. The one exception is
							// when the next block is the last, has gap type 0 and lies 37 ahead;
							// then the short jump is forced.
							if ((game_data[21] >= 25)
								&& (game_data[4] + 1 < game_data[24] - 1
									|| game_data[28 + game_data[4] + 1 + 60] != 0
									|| game_data[10] != 37)) {
								// Long jump
								game_data[5] = 10;
								game_data[11] = 64;
								sprites[31].setAnimation(0, 12, false);
							} else {
								// Short jump
								game_data[5] = 6;
								game_data[11] = 37;
								sprites[31].setAnimation(0, 10, false);
							}
							game_data[12] = 0;
							game_data[7] = 8;
							game_data[3] = 1;
							game_data[21] = 0;
						}

						// Oscillating timer; each full swing counts once
						game_data[14] += game_data[17] * game_data[18];
						if (game_data[14] < 0) {
							game_data[14] = 0;
							game_data[18] = 1;
							game_data[20]++;
						} else if (game_data[14] > 50) {
							game_data[14] = 50;
							game_data[18] = -1;
						}
						
						if (game_data[20] == game_data[19] / 2) {
							if (sprites[31].getAnimation(2 + game_data[4]) != 2) {
								sprites[31].setAnimation(2 + game_data[4], 2, true);
							}
							
							if (sprites[31].getAnimation(0) == 6) {
								sprites[31].setAnimation(0, 7, true);
							} else if (sprites[31].getAnimation(0) == 8) {
								sprites[31].setAnimation(0, 9, true);
							}
						}
					}
				} else if (game_data[3] == 1) {
					// Gravity 3 lowers the vertical speed each tick. From 102 with speed 8, y goes
					// 94, 89, 87, 88, 92, 99, then past 102, landing on the seventh tick.
					game_data[6] -= game_data[7];
					game_data[7] -= game_data[8];
					
					// Seven steps of 10 or 6 give 70 or 42, overshooting 64 or 37. The camera is
					// reset from the block position on landing.
					if (game_data[12] < game_data[11]) {
						game_data[12] += game_data[5];
						game_data[13] += game_data[5];
					}
					
					// Past the apex, a chained next block reached with a matching jump is marked
					// for an automatic follow-up jump.
					if (game_data[7] < 0) {
						if (game_data[28 + game_data[4] + 1 + 30] == 1
							&& game_data[11] == game_data[10]) {
							game_data[9] = 1;
						}
						
						if (sprites[31].getAnimation(0) == 10) {
							sprites[31].setAnimation(0, 10, true);
						}
					}
					
					if (game_data[6] > 102) {
						// Ground
						game_data[6] = 102;
						game_data[7] = 0;
						if (game_data[9] == 1) {
							// Landed on a chained block: jump on automatically
							game_data[9] = 0;
							game_data[23]++;
							// Passing the current phase's block count moves to the next phase.
							// That shortens the swing limit by one and raises the charge rate by
							// ([15]+1-[16])/3, e.g. 10 and 4 give +2.
							if (game_data[23] > game_data[25 + game_data[22]]) {
								game_data[22]++;
								game_data[23] = 0;
								game_data[19]--;
								game_data[17] += (game_data[15] + 1 - game_data[16]) / 3;	
							}
							game_data[4]++;
							game_data[13] = game_data[28 + game_data[4]] - 13;
							game_data[10] = game_data[28 + game_data[4] + 1] - game_data[28 + game_data[4]];
							if (game_data[10] == 37) {
								// Short jump
								game_data[5] = 6;
								game_data[11] = 37;
								sprites[31].setAnimation(0, 10, false);
							} else {
								// Long jump
								game_data[5] = 10;
								game_data[11] = 64;
								sprites[31].setAnimation(0, 12, false);
							}
							game_data[12] = 0;
							game_data[7] = 8;
							game_data[3] = 1;
							sprites[31].setAnimation(2 + game_data[4], 4, false);
							sprites[31].setAnimation(2 + game_data[4], 5, true);
						} else if (game_data[11] != game_data[10]) {
							// Game over
							game_data[3] = 3;
							int crashDirection = 0;
							int jumpFrom = 0;
							int jumpTo = 0;
							sprites[31].setAnimation(0, 13, false);
							endRound();
						} else {
							// Continues action with next object
							game_data[3] = 0;
							sprites[31].setAnimation(0, 6, true);
							game_data[14] = 0;
							game_data[18] = 1;
							game_data[20] = 0;
							if (game_data[4] + 1 < game_data[24]) {
								game_data[23]++;
								if (game_data[23] > game_data[25 + game_data[22]]) {
									game_data[22]++;
									game_data[23] = 0;
									game_data[19]--;
									game_data[17] += (game_data[15] + 1 - game_data[16]) / 3;	
								}
									
								game_data[4]++;
								// Game has been finished
								if (game_data[4] + 1 == game_data[24]) {
									sprites[31].setAnimation(0, 6, false);
									game_data[3] = 4;
									sprites[31].setAnimation(1, 15, false);
								}
							}
							// This offset puts the current block at screen x 13, under the player
							// drawn at x 17.
							game_data[13] = game_data[28 + game_data[4]] - 13;
							game_data[10] = game_data[28 + game_data[4] + 1] - game_data[28 + game_data[4]];
							sprites[31].setAnimation(2 + game_data[4], 1, true);
						}
					}
				} else if (game_data[3] == 2) {
					// Ends the game
					if (sprites[31].getAnimation(0) == 13 && sprites[31].isAnimationFinished(0)) {
						game_data[3] = 3;
						endRound();
					}
				} else if (game_data[3] == 4 && sprites[31].isAnimationFinished(1)) {
					game_data[3] = 5;
					sprites[31].setAnimation(1, 16, true);
					sprites[31].setAnimation(0, 6, false);
					endRound();
				}
			}
			
			updateState();
		}
		
		// Draw scene
		if (message == 2) {
			if (GameScreen.state != 6 || GameScreen.forceRedraw) {
				if (!GameScreen.bufferReady) {
					Graphics bufferG = GameScreen.bufferGraphics;

					GameScreen.sprites[3].drawFrame(bufferG, 0, 64, 70, 0, 0, 0);
					
					for (int tileX = 0; tileX < 128; tileX += game_data[2]) {
						GameScreen.sprites[19].drawFrame(bufferG, 0, tileX, 140, 0, 0, 0);
					}
					
					GameScreen.bufferReady = true;
				} else {
					GameScreen.screenGraphics.drawImage(GameScreen.bufferImage, 0, 0, 0);
				}
				
				// Draw the whole stage
				for (int j = 0; j < game_data[24] - 1; j++) {
					// Draws only visible on screen
					if (((game_data[28 + j] - game_data[13]) + 16) > 0
						&& game_data[28 + j] - game_data[13] < 128) {
						GameScreen.sprites[31].drawAnimation(GameScreen.screenGraphics, 2 + j, game_data[28 + j] - game_data[13], 92, 0, 0, 0);
						GameScreen.sprites[31].advanceFrame(2 + j);
					}
				}
				
				// The player is hidden once the finish is reached.
				if (game_data[3] < 4) {
					GameScreen.sprites[31].drawAnimation(GameScreen.screenGraphics, 0, 17, game_data[6], 0, 0, 0);
				}
				GameScreen.sprites[31].advanceFrame(0);
				
				int levelWidth = game_data[28 + game_data[24] - 1] - game_data[13];
				if (levelWidth < 128) {
					GameScreen.sprites[31].drawAnimation(GameScreen.screenGraphics, 1, levelWidth, 130, 0, 0, 0);
					GameScreen.sprites[31].advanceFrame(1);
				}
				
				// Countdown
				if (GameScreen.state == 2 && GameScreen.selectedIndex2 < 28) {
					int panelX = 0;
					drawFramedRect(3119103, 14, 109, 100, 24);
					// selectedIndex2 runs 27 to 14, then 13 to 0, so the string index is 185, then
					// 186.
					GameScreen.sprites[6].drawWrappedText(GameScreen.screenGraphics, readString(GameScreen.spriteData[0 + langIndex], 186 - GameScreen.selectedIndex2 / 14), 64, 122, 96, 20, 0, 17, 1);
				}
			}
			GameScreen.drawScreen(GameScreen.screenGraphics);
		}
		
		// Result flags
		if (message == 8) {
			// The bonus is granted only if the last block was reached.
			GameScreen.bonusPending = game_data[3] >= 4;
			GameScreen.activeState = !GameScreen.bonusPending;
		}
		
		// Deinitialize a game
		if (message == 3) {
			game_data = null;
		}
	}
  public static int resourceLength;
  public static boolean loadingHighlight;
  public static boolean soundOn;
  public static boolean clearLoadingBackground;
  public static boolean loadParity;
  public static Sprite loadingImage;
  public static int cellW;
  public static int cellH;

  public static final void runLevelScreen(int arg)
  {
    if (arg == 0)
    {
      data = new int[36];
      // Eight bytes per level, read as unsigned 0..255.
      data[9] = spriteData[17][0 + level * 8] & 0xFF;
      data[20] = spriteData[17][1 + level * 8] & 0xFF;
      data[27] = spriteData[17][2 + level * 8] & 0xFF;
      data[28] = spriteData[17][3 + level * 8] & 0xFF;
      data[29] = spriteData[17][4 + level * 8] & 0xFF;
      data[30] = spriteData[17][5 + level * 8] & 0xFF;
      data[31] = spriteData[17][6 + level * 8] & 0xFF;
      data[32] = spriteData[17][7 + level * 8] & 0xFF;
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
      selectedIndex = -1;
      state = 0;
    }
    if (arg == 1)
    {
      if (state == 2)
      {
        if ((sprites[32].isAnimationFinished(0)) && (sprites[32].isAnimationFinished(1)))
        {
          selectedIndex = 0;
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
        if ((clickCount & ~0x3C00) != 0)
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
          if ((getApproxDistance(data[2] + (data[23] * getSinValue(data[4] * 45 >> 1) >> 12), data[3] - (data[23] * getSinValue(90 - (data[4] * 45 >> 1)) >> 12), data[13], data[14]) <= 16) && ((random.nextInt() & 0x7FFFFFFF) % 100 + 0 < data[31]))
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
            if ((data[2] + (data[25] * getSinValue(data[4] * 45 >> 1) >> 12) >= 17) && (data[3] - (data[25] * getSinValue(90 - (data[4] * 45 >> 1)) >> 12) >= 22) && (data[2] + (data[25] * getSinValue(data[4] * 45 >> 1) >> 12) <= 113) && (data[3] - (data[25] * getSinValue(90 - (data[4] * 45 >> 1)) >> 12) <= 118))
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
          data[2] += data[5] * getSinValue(data[6] * 45 >> 1) >> 12;
          data[3] += data[5] * getSinValue(90 - (data[6] * 45 >> 1)) >> 12;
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
          data[13] += data[16] * getSinValue(data[17] * 45 >> 1) >> 12;
          data[14] += data[16] * getSinValue(90 - (data[17] * 45 >> 1)) >> 12;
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
          int j = data[2];
          int k = data[3];
          int m = data[13];
          int n = data[14];
          while (((data[1] == 1) && (i < data[5])) || ((data[12] == 1) && (i < data[16])))
          {
            i++;
            if (data[1] == 1)
            {
              // Each piece moves at most its own speed, so a slower piece stops while the faster
              // one keeps stepping.
              j = data[2] + ((data[5] < i ? data[5] : i) * getSinValue(data[6] * 45 >> 1) >> 12);
              k = data[3] - ((data[5] < i ? data[5] : i) * getSinValue(90 - (data[6] * 45 >> 1)) >> 12);
            }
            if (data[12] == 1)
            {
              m = data[13] + ((data[16] < i ? data[16] : i) * getSinValue(data[17] * 45 >> 1) >> 12);
              n = data[14] - ((data[16] < i ? data[16] : i) * getSinValue(90 - (data[17] * 45 >> 1)) >> 12);
            }
            data[23] = getApproxDistance(j, k, m, n);
            // Only a piece in state 0 or 1 collides. If either piece is sliding (2) or fallen (3),
            // the pieces pass through each other.
            if ((data[23] >= 16) || (data[1] > 1) || (data[12] > 1))
              continue;
            int i1 = getAngle(j, k, m, n);
            int i2 = getAngle(m, n, j, k);
            // Each speed's component along the line towards the other piece.
            int i3 = getSinValue((data[6] * 45 >> 1) - i1) * data[5] >> 12;
            int i4 = getSinValue((data[17] * 45 >> 1) - i2) * data[16] >> 12;
            // elastic collision of the two pieces weighted by data[11] and data[22]
            data[5] = (2 * data[11] * i4 + i3 * (data[11] - data[22])) / (data[11] + data[22]);
            data[16] = (2 * data[22] * i3 + i4 * (data[11] - data[22])) / (data[11] + data[22]);
            data[5] = (data[5] < 0 ? -data[5] : data[5]);
            data[16] = (data[16] < 0 ? -data[16] : data[16]);
            // Turns a degree angle into one of the 16 facings, pointing away from the other piece.
            // For example i1 = 90 gives 270 / 11 = 24, then (24 + 1) >> 1 = 12, which is 270
            // degrees. The result can be 16, which gives 360 degrees and so matches facing 0.
            data[6] = (i1 + 180) % 360 / 11 % 32 + 1 >> 1;
            data[17] = (i2 + 180) % 360 / 11 % 32 + 1 >> 1;
            sprites[32].setAnimation(3, 74, false);
            data[33] = ((m + j) / 2);
            data[34] = ((n + k) / 2);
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
                j += ((data[23] * getSinValue(data[6] * 45 >> 1) >> 12) + ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0 ? (random.nextInt() & 0x7FFFFFFF) % 4 + 3 : -((random.nextInt() & 0x7FFFFFFF) % 4 + 3)));
                k += ((data[23] * getSinValue(90 - (data[6] * 45 >> 1)) >> 12) + ((random.nextInt() & 0x7FFFFFFF) % 2 + 0 == 0 ? (random.nextInt() & 0x7FFFFFFF) % 4 + 3 : -((random.nextInt() & 0x7FFFFFFF) % 4 + 3)));
              }
              else
              {
                m += data[23] * getSinValue(data[17] * 45 >> 1) >> 12;
                n += data[23] * getSinValue(90 - (data[17] * 45 >> 1)) >> 12;
              }
              data[23]++;
            }
            while (getApproxDistance(j, k, m, n) < 16);
            data[1] = 2;
            data[12] = 2;
            sprites[32].setAnimation(0, 32 + data[4], true);
            sprites[32].setAnimation(1, 0 + data[15], true);
            // Only one contact is handled per tick.
            break;

          }

          // When there is no contact, the stepped positions equal a full move at each speed.
          data[2] = j;
          data[3] = k;
          data[13] = m;
          data[14] = n;
        }
        else
        {
          if (data[1] == 1)
          {
            // x uses the sine of the facing and y its complement. y is subtracted because screen y
            // grows downwards. The >> 12 removes the 12 fractional bits of the sine value.
            data[2] += data[5] * getSinValue(data[6] * 45 >> 1) >> 12;
            data[3] -= data[5] * getSinValue(90 - (data[6] * 45 >> 1)) >> 12;
          }
          if (data[12] == 1)
          {
            data[13] += data[16] * getSinValue(data[17] * 45 >> 1) >> 12;
            data[14] -= data[16] * getSinValue(90 - (data[17] * 45 >> 1)) >> 12;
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
    if (arg == 2)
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
        sprites[32].setFontIndex(1);
        sprites[32].drawAnimation(screenGraphics, 0, data[2], data[3], 0, 0, 0);
        sprites[32].advanceFrame(0);
        sprites[32].setFontIndex(0);
        sprites[32].drawAnimation(screenGraphics, 1, data[13], data[14], 0, 0, 0);
        sprites[32].advanceFrame(1);
        if (state == 2)
        {
          sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 67), 60, 39, 20, 0, null);
          sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 66), 70, 93, 24, 0, null);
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
    if (arg == 8)
    {
      if (data[19] != 0)
        bonusPending = true;
      else
        activeState = true;
    }
    if (arg == 3)
    {
      data = null;
    }
  }

  public static final int getAngle(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // If the two points coincide and the distance is 0, the division below throws
    // ArithmeticException.
    int i = getApproxDistance(paramInt1, paramInt2, paramInt3, paramInt4);
    int j;
    if (paramInt3 >= paramInt1)
    {
      j = (paramInt3 - paramInt1 << 12) / i;
      j = (paramInt4 >= paramInt2 ? angleIndex(j) : 360 - angleIndex(j));
    }
    else
    {
      j = (paramInt1 - paramInt3 << 12) / i;
      j = paramInt2 >= paramInt4 ? 180 + angleIndex(j) : 180 - angleIndex(j);
    }

    return j;
  }

  // finds the degree whose table value brackets the given fixed-point value
  public static final int angleIndex(int paramInt)
  {
    // Returns the first j from 0 to 89 where entry j is at or above the value and entry j + 1 is
    // at or below it. It returns 0 if there is no such j.
    int i = 0;
    for (int j = 0; j < 90; j++)
      if ((paramInt <= getSinValue(j)) && (paramInt >= getSinValue(j + 1)))
      {
        i = j;
        break;
      }
    return i;
  }

  // low byte is the first index, the bits above it select which following entries are needed
  public static final void markLoadedFrames(int paramInt1, int paramInt2)
  {
    for (int k = 0; k < 24; k++)
    {
      // + binds tighter than <<, so this tests bit k + 8. For example, 801 (0x321) starts at 33
      // and marks 33 and 34.
      if ((paramInt1 & 1 << k + 8) != 0)
      {
        int idx = (paramInt1 & 0xFF) + k;
        // Set only when zero, so flags already merged by markFrameFlags are kept.
        if (frameTable[frameIdsA[idx]] == 0)
          frameTable[frameIdsA[idx]] = idx | 0x10000;
      }
      if (paramInt1 >> 8 + k + 1 <= 0)
        break;
    }
    for (int k = 0; k < 8; k++)
    {
      if ((paramInt2 & 1 << k + 8) != 0)
      {
        int idx = (paramInt2 & 0xFF) + k;
        // For example langIndex | 0x100 marks blockedIds[langIndex], and 3842 (0xF02) marks
        // indices 2 to 5.
        frameTable[blockedIds[idx]] = idx | 0x20000;
      }
      if ((paramInt2 & 0xFF00) >> 8 + k + 1 <= 0)
        break;
    }
    for (int k = 0; k < 8; k++)
    {
      // Bits 24..31 choose entries after the start held in bits 16..23. For example 0x1000000 |
      // 0x4000000 marks indices 0 and 2.
      if ((paramInt2 & 1 << k + 24) != 0)
      {
        int idx = ((paramInt2 & 0xFF0000) >> 16) + k;
        frameTable[frameIdsC[idx]] = idx | 0x30000;
      }
      if ((paramInt2 & ~0xFFFFFF) >> 16 + k + 1 <= 0)
        return;
    }
  }

  // each byte of the value is one sprite set index
  public static final void markFrameBytes(int paramInt)
  {
    // A zero byte means no entry, so index 0 can never be marked here.
    if (paramInt != 0)
    {
      for (int k = 0; k < 4; k++)
      {
        if ((paramInt & 255 << k * 8) != 0)
        {
          int idx = (paramInt & 255 << k * 8) >> k * 8;
          if (frameTable[frameIdsA[idx]] == 0)
            frameTable[frameIdsA[idx]] = idx | 0x10000;
        }
      }
    }
  }

  public static final void markFrameFlags(int paramInt)
  {
    int i = paramInt & 0xFF;
    int j = paramInt & 0xFF00;
    // This only ORs flags into an entry that is already marked, so it has to run after the
    // markLoadedFrames call for that index.
    if ((frameTable[frameIdsA[i]] != 0) && (i != 0))
      frameTable[frameIdsA[i]] |= j;
  }

  public static final void runSelectStage(int arg)
  {
    if (arg == 0)
    {
      setSoftKeys(-1, -1);
      int i = peekCommand();
      data = null;
      soundOn = true;
      clearLoadingBackground = true;
      if (i == 52)
        i = currentLevel;
      if (sprites == null)
        sprites = new Sprite[35];
      if (spriteData == null)
        spriteData = new byte[blockedIds.length][];
      if (imageTable == null)
        imageTable = new byte[frameIdsC.length][];
      if (i == 52)
        i = currentLevel;
      // Sized to hold the highest id, 59.
      frameTable = new int[60];
      switch (i)
      {
        case 1:
          markLoadedFrames(801, 0);
          markLoadedFrames(16640, 0);
          markLoadedFrames(0, 0 + langIndex | 0x100);
          soundOn = false;
          break;
        case 2:
        case 3:
        case 50:
        case 54:
        case 55:
        case 57:
        case 60:
          markLoadedFrames(776, 0);
          markLoadedFrames(16640, 0);
          if (i == 3)
            markFrameFlags(776);
          else
            markFrameFlags(520);
          markFrameFlags(774);
          markLoadedFrames(0, 0 + langIndex | 0x100 | 0x0 | 0x1000000 | 0x4000000);
          break;
        case 4:
        case 62:
          markLoadedFrames(1801, 0);
          markLoadedFrames(16640, 0);
          markLoadedFrames(771, 0);
          markLoadedFrames(261, 0);
          markFrameFlags(262);
          markLoadedFrames(0, 3842);
          markLoadedFrames(0, 0 + langIndex | 0x100 | 0x0 | 0x1000000 | 0x4000000);
          firstRun = true;
          break;
        case 53:
          markLoadedFrames(0, 0 + langIndex | 0x100);
          soundOn = false;
          break;
        case 77:
          markLoadedFrames(16640, 0);
          markLoadedFrames(0, 0 + langIndex | 0x100);
          soundOn = false;
          break;
        default:
          if ((gameMode == 1) && (activeState))
          {
            markLoadedFrames(24320, 16916225);
          }
          else
          {
            markLoadedFrames(24320, 16916225);
          }
          markLoadedFrames(265, 0);
          markLoadedFrames(0, 0 + langIndex | 0x100);
          if ((gameMode != 1) || (!activeState))
          {
            // four table entries per level, levels start at 5
            int m = i - 5;
            markFrameBytes(bgFills[(m * 4)]);
            markFrameBytes(bgFills[(m * 4 + 1)]);
            markFrameFlags(bgFills[(m * 4 + 2)]);
            markLoadedFrames(0, bgFills[(m * 4 + 3)]);
          }
          soundOn = true;

          break;
      }

      resetLoader(false);
      cellW = 0;
      cellH = 0;
      // Entries that are not needed are dropped. Entries that are needed but not yet present are
      // counted in cellH as work to load.
      for (int n = 0; n < 35; n++)
        if (frameTable[frameIdsA[n]] == 0)
          sprites[n] = null;
        else if (sprites[n] == null)
          cellH++;
      for (int n = 0; n < 18; n++)
        if (frameTable[blockedIds[n]] == 0)
          spriteData[n] = null;
        else if (spriteData[n] == null)
          cellH++;
      for (int n = 0; n < 7; n++)
        if (frameTable[frameIdsC[n]] == 0)
          releaseSound(n);
        else if (isSoundEmpty(n))
          cellH++;
      menuIndex = 0;
    }
    if (arg == 1)
    {
      if (!resourcesLoaded)
      {
        // The first tick only collects garbage. Each later tick loads and counts one step.
        menuIndex++;
        if (menuIndex > 1)
        {
          loadResources();
          cellW++;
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
    if ((arg == 2) && (soundOn))
    {
      screenGraphics.setClip(0, 0, 128, 140);
      if (clearLoadingBackground)
      {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 140);
        if (loadingHighlight)
        {
          screenGraphics.setColor(16746029);
          screenGraphics.fillRect(16, 58, 97, 23);
        }
        if (loadingImage != null)
          loadingImage.drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      }
      screenGraphics.setColor(16777215);
      // progress bar width from loaded against total resources
      int j = 145 * (cellW < cellH ? cellW : cellH + 1) / (cellH + 1);
      screenGraphics.fillRect(0, 100, 128, 23);
      drawSelectionBar(screenGraphics, j, 100, true);
      if ((sprites[6] != null) && (spriteData[0 + langIndex] != null))
      {
        sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 45), 64, 109, 17, 0, null);
      }
    }
    if (arg == 3)
    {
      if (loadingHighlight)
        loadingHighlight = false;
      loadingImage = null;
      System.gc();
      loadParity = !loadParity;
      frameStartMs = System.currentTimeMillis();
      // Key state held during loading does not carry over to the next screen.
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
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
    public static int coinCount;
    public static int[] layoutX;
    public static int[] layoutY;
    public static int[] layoutWidth;
    public static int[] layoutHeight;
    public static int animTimer;
    public static int fpsCount;
    public static int[] stateData;

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void splashScreen(int i1) {
        if (i1 == 0) {
            stateData = new int[2];
            animTimer = 6;
            loadingImage = sprites[33];
            arrowSprite = sprites[34];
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
                loadingHighlight = true;
                // The order of these pushCommand calls is kept; flagCommandPending runs only after all four
                // are queued.
                pushCommand(0);
                pushCommand(3);
                pushCommand(55);
                pushCommand(2);
                flagCommandPending();
            }
        }
        if (i1 == 2) {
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
                    sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 73), 64, 70, 3);
                    break;
                case 3:
                    sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 74), 64, 70, 3);
                    break;
                default:
                    break;
            }
        }
        if (i1 == 3) {
            initLevelData();
            loadRecord();
        }
    }

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void messageScreen(int i1) {
        if (i1 == 0) {
            buildScrollText(128, 140, readString(spriteData[0 + langIndex], 69), 13, 0);
            setSoftKeys(-1, 3);
        }
        if (i1 == 1) {
            // The screen leaves when updateScrollText reports false or when key 0x2000 is pressed.
            if (!updateScrollText() || (keyBits & 0x2000) != 0) {
                flagCommandPending();
            }
            heldKeys = 0;
            heldKeys2 = 0;
            keyBits = 0;
            clickCount = 0;
        }
        if (i1 == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 140);
            drawScrollText(screenGraphics);
        }
        if (i1 == 3) {
            freeScrollText();
        }
    }

    // 阶段：0 初始化，1 更新，2 绘制，3 释放
    public static final void mainMenuScreen(int i1) {
        if (i1 == 0) {
            // The continue item appears only when charIndex is set (not -1). The stage-select item
            // appears only when maxUnlockedStage is not -1.
            initMenu(0, 1, 121069);
            if (charIndex != -1) {
                addMenuItem(readString(spriteData[0 + langIndex], 24), 4, true, true);
            }
            coinCount = 1;
            addMenuItem(readString(spriteData[0 + langIndex], 7), 59, true, true);
            if (maxUnlockedStage != -1) {
                addMenuItem(readString(spriteData[0 + langIndex], 8), 72, true, true);
            }
            if (cheatActive) {
                addMenuItem(readString(spriteData[0 + langIndex], 13), 71, true, true);
            }
            addMenuItem(readString(spriteData[0 + langIndex], 14), 60, true, true);
            if (GloftOKTO.showExtraItem) {
                addMenuItem(readString(spriteData[0 + langIndex], 16), 53, false, true);
                if (hintShown == 0) {
                    sprites[9].setAnimation(0, 0, true);
                }
            }
            addMenuItem(readString(spriteData[0 + langIndex], 15), 57, true, true);
            addMenuItem(readString(spriteData[0 + langIndex], 17), 50, true, true);
            addMenuItem(readString(spriteData[0 + langIndex], 18), 54, true, true);
            addMenuItem(readString(spriteData[0 + langIndex], 19), 56, true, true);
            menuVisibleRows = 5;
            stopSound();
            // Sound 0 plays only on the first init, or on the first init after a cheat toggle.
            if (firstRun) {
                playSound(0);
                firstRun = false;
            }
            sprites[8].setFontIndex(menuVisible ? 1 : 0);
            setSoftKeys(menuVisible ? 0 : -1, -1);
            forceRedraw = true;
        }
        if (i1 == 1) {
            if (!menuVisible) {
                // ~0 masks every bit, so any key reveals the menu. The key that reveals the menu
                // is cleared below and is not also handled as a menu key.
                if ((keyBits & ~0) != 0) {
                    menuVisible = true;
                    sprites[8].setFontIndex(1);
                    setSoftKeys(0, -1);
                    forceRedraw = true;
                }
            } else {
                // 六键作弊序列，输完切换作弊模式
                if ((keyBits & 0x40) != 0 && cheatStep == 0 || (keyBits & 0x80) != 0 && cheatStep == 1 || (keyBits & 8) != 0 && cheatStep == 2
                        || (keyBits & 0x40) != 0 && cheatStep == 3 || (keyBits & 0x80) != 0 && cheatStep == 4 || (keyBits & 8) != 0 && cheatStep == 5) {
                    cheatStep++;
                    // Completing the sequence toggles cheat mode and re-enters state 2 at once.
                    // firstRun is set again so sound 0 plays on the next init.
                    if (cheatStep == 6) {
                        cheatActive = !cheatActive;
                        pushCommand(2);
                        flagCommandPending();
                        cheatStep = 0;
                        forceRedraw = true;
                        firstRun = true;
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
                    int i2 = 0;
                    // Action 53 is the only item confirmed without sound 2.
                    if (menuItems[menuSelection] != 53) {
                        playSound(2);
                    }
                    switch (menuItems[menuSelection]) {
                        case 4:
                            {
                                currentWorld = charIndex;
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
                                i2 = 1;
                                break;
                            }
                        default:
                            break;
                    }
                    // Every action except 71 ends here with pushCommand(action) and flagCommandPending. For
                    // action 4, that runs after currentWorld and gameMode are set. Action 71
                    // applies its own states and sets i2 to skip this step.
                    if (i2 == 0) {
                        pushCommand(menuItems[menuSelection]);
                        flagCommandPending();
                    }
                    forceRedraw = true;
                }
            }
            heldKeys = 0;
            heldKeys2 = 0;
            keyBits = 0;
            clickCount = 0;
            forceRedraw = true;
        }
        if (i1 == 2 && forceRedraw) {
            sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
            if (menuVisible) {
                drawMenu(screenGraphics, sprites[6], 64, 55, 13);
                if (cheatActive) {
                    sprites[6].drawString(screenGraphics, "CHEAT MODE", 5, 120, 20, 0, null);
                }
            } else if (fpsCount % 10 < 5) {
                sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 44), 64, 116, 17, 0, null);
            }
        }
        if (i1 == 3) {
            releaseMenu();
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
                // Each stage record in spriteData[2] is 8 bytes; bytes 4-5 hold forward
                // direction codes and bytes 6-7 hold back codes. A code c picks the key mask at
                // stateData[26 + c], and code 0 picks stateData[26] = 0, which adds no key. With
                // codes 1 and 2 the forward mask becomes 16388 | 131328. Results are stored at
                // stateData[18..21] (forward) and [22..25] (back).
                stateData[10 + i2 + 8] = stateData[10 + spriteData[2][4 + i2 * 8] + 16 + 0] | stateData[10 + spriteData[2][5 + i2 * 8] + 16 + 0];
                stateData[10 + i2 + 12] = stateData[10 + spriteData[2][6 + i2 * 8] + 16 + 0] | stateData[10 + spriteData[2][7 + i2 * 8] + 16 + 0];
            }
            // Mode 0 starts at the world's saved stage. Other modes use slot 3 of levelStars. A
            // negative stored value is clamped to 0.
            if (gameMode == 0) {
                stateData[1] = levelStars[currentWorld];
            } else {
                stateData[1] = levelStars[3];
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
                    if (levelCellStates[currentWorld][i2] == 2 || levelStars2[currentWorld] == 2) {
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
        if (i1 == 1) {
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
                        // past levelFlags, and mode 2 can reach maxUnlockedStage. All modes
                        // stay below 4 because the icon arrays hold four stages.
                        if (stateData[1] < 3 && (gameMode == 3 || gameMode == 0 && stateData[1] < levelFlags[currentWorld] + 1 || gameMode == 2 && stateData[1] < maxUnlockedStage)) {
                            if (gameMode == 2) {
                                stateData[1]++;
                                break;
                            }
                            stateData[1]++;
                        }
                        break;
                    }
                    if ((keyBits & 0x41020) != 0) {
                        selectedSlot = (byte) stateData[1];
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
                            levelStars2[currentWorld] = 1;
                            levelFlags[currentWorld] = 3;
                            levelStars[currentWorld] = levelFlags[currentWorld];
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
                    if (cheatActive && (keyBits & 0x400) != 0 && gameMode == 0 && levelFlags[currentWorld] < 3) {
                        levelFlags[currentWorld]++;
                        if (levelFlags[currentWorld] > maxUnlockedStage) {
                            maxUnlockedStage = levelFlags[currentWorld];
                            if (currentWorld == 1 && maxUnlockedStage == 3) {
                                bonusFlag = 0;
                            }
                        }
                        if (levelFlags[currentWorld] < 3) {
                            levelCellStates[currentWorld][levelFlags[currentWorld] + 1] = 2;
                        } else {
                            unlockFlag(1 << currentWorld);
                            levelStars2[currentWorld] = 2;
                        }
                        levelStars[currentWorld] = levelFlags[currentWorld];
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
                                stateData[6] = sprites[6].drawWrappedText(null, readString(spriteData[0 + langIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, 20, 3);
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
                                stateData[6] = sprites[6].drawWrappedText(null, readString(spriteData[0 + langIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, 20, 3);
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
                                stateData[6] = sprites[6].drawWrappedText(null, readString(spriteData[0 + langIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, 20, 3);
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
                            levelStars2[currentWorld] = 1;
                            stateData[9] = 0;
                            // The completed count is compared before and after unlocking worlds
                            // 0..currentWorld. A change shows panel 9; otherwise state 11 leaves
                            // the screen.
                            int d1 = getUnlockedLevel();
                            for (int i2 = 0; i2 <= currentWorld; i2++) {
                                unlockFlag(1 << i2);
                            }
                            saveRecord();
                            if (d1 != getUnlockedLevel()) {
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
                    levelStars[currentWorld] = (byte) stateData[1];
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
                            if (stateData[1] == levelFlags[currentWorld] + 1) {
                                stateData[0] = 1;
                            } else {
                                stateData[0] = 3;
                            }
                        } else {
                            stateData[0] = 2;
                        }
                        stateData[4] = 0;
                        // getMenuIcon returns the first text index when the flag is true, and
                        // the number of strings when it is false.
                        stateData[5] = getMenuIcon(stateData[1], stateData[0], true);
                        stateData[3] = getMenuIcon(stateData[1], stateData[0], false);
                        stateData[7] = 0;
                        stateData[6] = sprites[6].drawWrappedText(null, readString(spriteData[0 + langIndex], stateData[5] + stateData[4]), 0, 0, 112, 2, 0, 20, 3);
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
                            addMenuItem(readString(spriteData[0 + langIndex], 1), 4, true, true);
                            menuSelection = 0;
                            stateData[0] = 4;
                            setSoftKeys(0, -1);
                            break;
                        }
                        currentTitle = readString(spriteData[0 + langIndex], 57);
                        sprites[0].setText(currentTitle);
                        halfWidth = Sprite.textWidth / 2;
                        // The text starts fully off the right edge and moves 5 px per frame until
                        // it passes the left edge. With a text width of 60, half is 30, the start
                        // is 158, and it ends after 38 frames.
                        cameraX = 128 + halfWidth;
                        loadingBarStep = 0;
                        fadeIn = true;
                        cursorBlink = false;
                        stateData[0] = 10;
                        setSoftKeys(-1, -1);
                    }
                    break;
                case 9:
                    if ((keyBits & 0x41020) != 0) {
                        levelStars2[currentWorld] = 1;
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
                    cameraX -= 5;
                    if (cameraX < -halfWidth) {
                        initMenu(0, 0, 121069);
                        addMenuItem(readString(spriteData[0 + langIndex], 1), 4, true, true);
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
            heldKeys = 0;
            heldKeys2 = 0;
            keyBits = 0;
            clickCount = 0;
        }
        if (i1 == 2) {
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
                    drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 117),
                            (spriteData[2][1 + stateData[1] * 8] & 0xff) << 16 | (spriteData[2][2 + stateData[1] * 8] & 0xff) << 8
                            | spriteData[2][3 + stateData[1] * 8] & 0xff);
                } else {
                    drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 77 + stateData[1]),
                            (spriteData[2][1 + stateData[1] * 8] & 0xff) << 16 | (spriteData[2][2 + stateData[1] * 8] & 0xff) << 8
                            | spriteData[2][3 + stateData[1] * 8] & 0xff);
                }
                if (stateData[0] != 0 && stateData[0] != 4 && stateData[0] != 8 && stateData[0] != 10 && stateData[0] != 9 && stateData[0] != 5) {
                    screenGraphics.setColor((spriteData[2][1 + stateData[1] * 8] & 0xff) << 16 | (spriteData[2][2 + stateData[1] * 8] & 0xff) << 8
                            | spriteData[2][3 + stateData[1] * 8] & 0xff);
                    // At full slide (56) the panel top is at y 99 and it is 35 px high. A 2 px
                    // white line sits above it at y 97.
                    screenGraphics.fillRect(0, 155 - stateData[8], 128, 35);
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 155 - stateData[8] - 2, 128, 2);
                }
                if (stateData[0] == 1 || stateData[0] == 2 || stateData[0] == 3) {
                    sprites[6].drawString(screenGraphics, new StringBuffer().append(readString(spriteData[0 + langIndex], 86 + stateData[1])).append(":").toString(), 3, 102, 20,
                            0, null);
                    sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], stateData[5] + stateData[4]), 8, 113, 112, 2, stateData[7] * 2, 20, 2);
                }
                if (stateData[0] == 4 || stateData[0] == 8 || stateData[0] == 9) {
                    drawBand(screenGraphics, 30, 95);
                    if (stateData[0] == 4) {
                        sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 120 + stateData[1]), 64, 53, 120, 70, -1, 17, 1);
                        if (stateData[1] < 3) {
                            sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 114), 64, 87, 120, 32, -1, 17, 1);
                        } else if (currentWorld == 1 && bonusFlag != 0) {
                            sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 115), 64, 87, 120, 32, -1, 17, 1);
                        }
                    } else if (stateData[0] == 8) {
                        sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 116), 64, 67, 120, 70, -1, 17, 1);
                    } else {
                        sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 177), 64, 67, 120, 70, -1, 17, 1);
                    }
                    drawMenu(screenGraphics, sprites[6], 64, 103, 11);
                }
                if (stateData[0] == 10) {
                    drawProgressBar(screenGraphics);
                    sprites[0].drawString(screenGraphics, currentTitle, cameraX, 70, 17, 0, null);
                    screenGraphics.setClip(0, 0, 128, 130);
                    drawSnow(screenGraphics);
                    screenGraphics.setClip(0, 0, 128, 140);
                }
            }
        }
        if (i1 == 3) {
            // Mode 0 stores the selected stage per world. Mode 2 stores it in slot 3. Mode 3
            // stores nothing, but progress is saved in every mode.
            if (gameMode == 0) {
                levelStars[currentWorld] = (byte) stateData[1];
            } else if (gameMode == 2) {
                levelStars[3] = (byte) stateData[1];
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
  public static int bossIndex;
  public static int animCounter;
  public static int selectedItem;
  public static int cellX;

  /**
   * 关卡菜单
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void levelMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 16365586);
      if (gameMode == 1) {
        for (int i = 0; i < cursorOffsets.length / 2; i++) {
          // Locked entries stay in the list with only the last addMenuItem flag false, so every
          // pair index becomes a menu item id.
          if (cursorOffsets[i * 2 + 1] <= maxUnlockedStage) {
            addMenuItem(readString(spriteData[0 + langIndex], 90 + cursorOffsets[i * 2] - 5), i, true, true);
          } else {
            addMenuItem(readString(spriteData[0 + langIndex], 90 + cursorOffsets[i * 2] - 5), i, true, false);
          }
        }
      } else {
        int id = 0;
        // Worked ids: slot 0 gives 0 (strings 90 to 94), slot 1 gives 1 (91 to 95), slot 2 gives 6
        // (96 to 100).
        if (selectedSlot < 1) {
          id = selectedSlot * 5;
        } else {
          id = (selectedSlot - 1) * 5 + 1;
        }
        for (int i = 0; i < 5; i++) {
          addMenuItem(readString(spriteData[0 + langIndex], 90 + id + i), i, true, true);
        }
      }
      menuVisibleRows = 5;
      menuSelection = 0;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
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
          startLevel(cursorOffsets[menuItems[menuSelection] * 2 + 1], cursorOffsets[menuItems[menuSelection] * 2]);
        } else {
          startLevel(selectedSlot, levelCode(selectedSlot, menuItems[menuSelection]));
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
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }

    if (flag == 2 && forceRedraw) { // 绘制
      Graphics g = screenGraphics;
      g.setColor(382965);
      g.fillRect(0, 0, 128, 140);
      // The backdrop is drawn only when sprites[4] is loaded.
      if (sprites[4] != null) {
        drawBackdrop(g);
      }
      if (gameMode == 1) {
        drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 11), 16365586);
        sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 77 + cursorOffsets[menuItems[menuSelection] * 2 + 1]), 27, 39, 20, 0, null);
        sprites[6].drawString(screenGraphics, formatTime(bestTimes[menuItems[menuSelection]]), 107, 39, 24, 0, null);
        // The frame is rank plus 1, so frame 0 is never chosen here.
        sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(bestTimes[menuItems[menuSelection]], 1), 115, 42, 0, 0, 0);
      } else {
        drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 13), 16365586);
        sprites[10].drawFrame(screenGraphics, selectedSlot + 1, 22, 43, 0, 0, 0);
        sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 77 + selectedSlot), 27, 39, 20, 0, null);
      }
      drawMenu(screenGraphics, sprites[6], 64, 61, 13);
    }
    if (flag == 3) { // 释放
      saveRecord();
      data = null;
      releaseMenu();
    }
  }

  /**
   * 游戏模式选择
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void titleMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 11), 73, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 10), 74, true, true);
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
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
        firstRun = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) { // 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 8), 121069);
      drawMenu(screenGraphics, sprites[6], 64, 55, 13);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 文本浏览界面
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void pauseMenu(int flag) {
    if (flag == 0) {// 加载数据
      hintShown = 1;
      saveRecord();
      Navigator.open(readString(spriteData[0 + langIndex], 45), 0);
    }
    if (flag == 1) {// 输入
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
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
      Navigator.handleAction(action);
    }
    if (flag == 2) {// 绘制
      Navigator.draw(screenGraphics);
    }
    if (flag == 3) {// 释放
      firstRun = true;
    }
  }

  /**
   * 退出确认
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void confirmMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
      // Selection starts on the second item (否), so an immediate select does not confirm.
      menuSelection = 1;
      Sprite.cachedLine = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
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
            firstRun = true;
            break;
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) {
        pushCommand(0);
        pushCommand(2);
        flagCommandPending();
        firstRun = true;
        forceRedraw = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) { // 绘制
      drawBand(screenGraphics, 30, 95);
      sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 40), 64, 67, 120, 70, -1, 17, 1);
      drawMenu(screenGraphics, sprites[6], 64, 103, 11);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 两段文字后显示制作人员界面
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void loadingMenu(int flag) {
    if (flag == 0) {// 加载数据
      cellX = 0;
      animTimer = 6;
      buildScrollText(128, 140, new StringBuffer().append(readString(spriteData[0 + langIndex], 70)).append(readString(spriteData[0 + langIndex], 75)).toString(), 13, 0);
      setSoftKeys(-1, 1);
    }
    if (flag == 1) {// 输入
      switch (cellX) {
        // Each text phase lasts 7 input passes, as animTimer runs from 6 down to -1. Phase 0
        // reloads 6 for phase 1; phase 1 needs no reload because counting stops in phase 2.
        case 0:
          animTimer--;
          if (animTimer < 0) {
            animTimer = 6;

            cellX = 1;
          }
          break;
        case 1:
          animTimer--;
          if (animTimer < 0) {
            cellX = 2;
          }
          break;
        default:
          break;
      }

      // Parsed as (cellX == 2 && !updateScrollText()) || back. Back leaves from any phase; phase 2 leaves
      // on its own once updateScrollText() is false.
      if (cellX == 2 && !updateScrollText() || (keyBits & 0x2000) != 0) {  // 返回
        pushCommand(2);
        flagCommandPending();
        firstRun = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2) { // 绘制
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 140);
      switch (cellX) {
        case 0:
        case 1:
          // Phases 0 and 1 show strings 73 and 74. This screen draws every pass, not only on
          // forceRedraw.
          sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 73 + cellX), 64, 70, 3);
          break;
        case 2:
          drawScrollText(screenGraphics);
          break;
        default:
          break;
      }
    }
    if (flag == 3) {// 释放
      freeScrollText();
    }
  }


  /**
   * 游玩音乐设置
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void soundMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
      // Input has no back branch here; only selecting an item calls flagCommandPending.
      menuSelection = 1;
      Navigator.reset();
      setSoftKeys(0, -1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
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
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) { // 绘制
      // 音乐设置
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 140);
      sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 36), 64, 55, 17, 0, null);
      drawMenu(screenGraphics, sprites[6], 64, 72, 13);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 切换 frameCounter 的确认菜单
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void musicMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
      menuSelection = 1;
      Sprite.cachedLine = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0:
            // Flips only bit 0 of frameCounter. The return skips the input clear at the end of
            // this phase, so keyBits, heldKeys, heldKeys2 and clickCount carry into the next pass.
            // Setting forceRedraw false skips this pass's draw.
            frameCounter ^= 1;
            menuSelection = 0;
            forceRedraw = false;
            return;
          case 1:
            pushCommand(2);
            flagCommandPending();
            firstRun = true;
            break;
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) {
        pushCommand(2);
        flagCommandPending();
        firstRun = true;
        forceRedraw = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) { // 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);

      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 19), 121069);
      sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 35), 64, 55, 120, 3, 0, 17, 2);
      drawMenu(screenGraphics, sprites[6], 64, 65, 13);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 全部解锁确认
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void resumeMenu(int flag) {
    if (flag == 0) {// 加载数据
      data = new int[1];
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
      menuSelection = 1;
      Sprite.cachedLine = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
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
              // After unlocking, only the right soft key remains.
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
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) {// 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 21), 121069);
      if (data[0] == 0) {
        sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 37), 64, 55, 120, 3, 0, 17, 2);
        drawMenu(screenGraphics, sprites[6], 64, 87, 13);
      } else {
        sprites[6].drawString(screenGraphics, readString(spriteData[0 + langIndex], 39), 64, 55, 17, 0, null);
      }
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 选项菜单
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void difficultyMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(musicOn ? readString(spriteData[0 + langIndex], 27) : readString(spriteData[0 + langIndex], 28), 0, true, true);
      // Item 2 appears only when charIndex or bonusFlag is not -1.
      if (charIndex != -1 || bonusFlag != -1) {
        addMenuItem(readString(spriteData[0 + langIndex], 22), 2, true, true);
      }
      menuVisibleRows = 4;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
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
            menuItemTexts[menuSelection] = musicOn ? readString(spriteData[0 + langIndex], 27) : readString(spriteData[0 + langIndex], 28);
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
        firstRun = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) {// 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 15), 121069);
      drawMenu(screenGraphics, sprites[6], 64, 40, 13);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 存档槽选择（已有存档时先询问是否清除）
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void stageMenu(int flag) {
    if (flag == 0) {// 加载数据
      data = new int[1];
      // In coinCount 1, a used slot (levelStars not -1) first asks whether to clear it. data[0] is
      // 1 while that question shows and 0 for the slot list.
      if (coinCount == 1 && levelStars[currentWorld] != -1) {
        initMenu(0, 0, 121069);
        addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
        addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
        menuSelection = 1;
        setSoftKeys(0, -1);
        data[0] = 1;
      } else {
        initMenu(0, 0, 121069);
        // A slot is listed when coinCount is 1 or it already holds data. Slot 2 also needs
        // bonusFlag not -1. Item ids are slot numbers, read back into currentWorld.
        if (coinCount == 1 || levelStars[0] != -1) {
          addMenuItem(readString(spriteData[0 + langIndex], 41), 0, true, true);
        }
        if (coinCount == 1 || levelStars[1] != -1) {
          addMenuItem(readString(spriteData[0 + langIndex], 42), 1, true, true);
        }
        if (bonusFlag != -1 && (coinCount == 1 || levelStars[2] != -1)) {
          addMenuItem(readString(spriteData[0 + langIndex], 43), 2, true, true);
        }
        data[0] = 0;
        setSoftKeys(0, 1);
        menuSelection = 0;
      }
      Sprite.cachedLine = -1;
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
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
          if (levelStars[currentWorld] == -1) {
            levelStars[currentWorld] = 0;
          }
          charIndex = (byte) currentWorld;
          pushCommand(0);
          pushCommand(4);
          flagCommandPending();
        } else {
          switch (menuItems[menuSelection]) {
            case 0:
              // Clearing a slot zeroes both star bytes, sets its flags to -1 and its cell states
              // to 1, 0, 0, 0. levelCellStates[currentWorld] therefore needs at least 4 entries.
              levelStars[currentWorld] = 0;
              levelStars2[currentWorld] = 0;
              levelFlags[currentWorld] = -1;
              for (int i = 0; i < 4; i++) {
                levelCellStates[currentWorld][i] = (byte) (i == 0 ? 1 : 0);
              }
              // Rebuilds the same slot list as flag 0 and returns to list mode, so the next select
              // picks a slot.
              initMenu(0, 0, 121069);
              if (coinCount == 1 || levelStars[0] != -1) {
                addMenuItem(readString(spriteData[0 + langIndex], 41), 0, true, true);
              }
              if (coinCount == 1 || levelStars[1] != -1) {
                addMenuItem(readString(spriteData[0 + langIndex], 42), 1, true, true);
              }
              if (bonusFlag != -1 && (coinCount == 1 || levelStars[2] != -1)) {
                addMenuItem(readString(spriteData[0 + langIndex], 43), 2, true, true);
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
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) {// 绘制
      sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], coinCount == 0 ? 25 : 23), 121069);
      if (data[0] == 0) {
        drawMenu(screenGraphics, sprites[6], 64, 55, 13);
      } else {
        sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 38), 64, 55, 120, 4, 0, 17, 2);
        drawMenu(screenGraphics, sprites[6], 64, 87, 13);
      }
    }
    if (flag == 3) {// 释放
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
		 // Counts cursorOffsets.length/2 = 5 time entries, one per name/offset pair, so bestTimes
		 // needs at least 5 elements.
		 for (int j = 0; j < cursorOffsets.length/2; ++j) {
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
			firstRun = true;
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
				  else     data[2] = cursorOffsets.length;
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
		 keyBits = heldKeys2 = heldKeys = clickCount = 0;
	   }
	   if (phase == 2) {
		  if (!forceRedraw) screenGraphics.setClip(0, 27, 128, 13);
		  sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
		  sprites[6].setFontIndex(1);
		  if (data[0] == 0) sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 12), 64, 30, 17, 0, null);
		  else if (data[0] == 2) sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 10), 64, 30, 17, 0, null);
		  else		     sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 11), 64, 30, 17, 0, null);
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
				sprites[6].drawString(screenGraphics, "\" " + readString(spriteData[0+langIndex], 151+getUnlockedLevel()) + " \"", 64, 43, 17, 0, null);
			 }
			 drawTitleBar(screenGraphics, readString(spriteData[0+langIndex], 14), 121069);
			 sprites[6].setFontIndex(0);
			 // Draws at most 5 rows: from data[1] up to the smaller of data[1]+5 and data[2].
			 for (int j = data[1]; j < (data[1] + 5 < data[2] ? data[1] + 5 : data[2]); ++j) {
				switch (data[0]) {
					case 2:
						sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 77+j), 20, 50+(j-data[1])*13, 20, 0, null);
						sprites[6].drawString(screenGraphics, "" + bestScores[j], 103, 50+(j-data[1])*13, 24, 0, null);
						sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(bestScores[j], 2), 111, (50+3)+(j-data[1])*13, 0, 0, 0);
						break;
					case 0:
						// Tab 0 layout: row 0 heading, rows 1-3 named entries with a mark when
						// flag bit j-1 is set, 4 and 7 blank, 5 and 8 headings, 6 time counts, 9
						// score counts.
						if (j == 0) {
						   sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 7), 64, 63+(j-data[1])*13, 17, 0, null);
						   break;
						}
						if (j != 0 && j != 1 && j != 2 && j != 3) {
						   if (j == 5) {
							  sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 11), 64, 63+(j-data[1])*13, 17, 0, null);
						   } else if (j == 6) {
							  // Counts run left to right from the lowest band to the highest, with
							  // frames 4, 3, 2 beside them.
							  sprites[6].drawString(screenGraphics, ""+data[8], 32, 63+(j-data[1])*13, 20, 0, null);
							  sprites[6].drawString(screenGraphics, ""+data[7], 64, 63+(j-data[1])*13, 20, 0, null);
							  sprites[6].drawString(screenGraphics, ""+data[6], 96, 63+(j-data[1])*13, 20, 0, null);
							  sprites[9].drawFrame(screenGraphics, 4, 23, 63+3+(j-data[1])*13, 0, 0, 0);
							  sprites[9].drawFrame(screenGraphics, 3, 55, 63+3+(j-data[1])*13, 0, 0, 0);
							  sprites[9].drawFrame(screenGraphics, 2, 87, 63+3+(j-data[1])*13, 0, 0, 0);
						   } else if (j == 8) {
							  sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 10), 64, 63+(j-data[1])*13, 17, 0, null);
						   } else if (j == 9) {
							  sprites[6].drawString(screenGraphics, ""+data[5], 32, 63+(j-data[1])*13, 20, 0, null);
							  sprites[6].drawString(screenGraphics, ""+data[4], 64, 63+(j-data[1])*13, 20, 0, null);
							  sprites[6].drawString(screenGraphics, ""+data[3], 96, 63+(j-data[1])*13, 20, 0, null);
							  sprites[9].drawFrame(screenGraphics, 4, 23, 63+3+(j-data[1])*13, 0, 0, 0);
							  sprites[9].drawFrame(screenGraphics, 3, 55, 63+3+(j-data[1])*13, 0, 0, 0);
							  sprites[9].drawFrame(screenGraphics, 2, 87, 63+3+(j-data[1])*13, 0, 0, 0);
						   }
						   break;
						}
						sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 41+j-1), 52, 63+(j-data[1])*13, 20, 0, null);
						if ((unlockedFlags & 1 << (j-1)) != 0) sprites[9].drawFrame(screenGraphics, 7, 42, 63+(j-data[1])*13, 0, 0, 0);
						break;
				case 1:
				   {
				   // each entry takes two rows: name, then time and rank
				   int entry = j/2;
				   // Entry 0 uses cursorOffsets[0]=5, so its name is string 90+5-5 = 90.
				   sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 90+cursorOffsets[entry*2]-5), 7, 50+(j-data[1])*13, 20, 0, null);
				   // Advancing j here uses up the second row of the pair. This relies on data[1]
				   // being even, so a window never starts on a time row.
				   ++j;
				   sprites[6].drawString(screenGraphics, formatTime(bestTimes[entry]), 113, 50+(j-data[1])*13, 24, 0, null);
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
		  sprites[6].setFontIndex(0);
		  // Dropping data makes a later phase 1 or 2 fail until phase 0 runs again.
		  data = null;
	   }
	}

   public static final void handleMenuScreen(int phase) {
	  if (phase == 0) {
		  initMenu(0, 0, 121069);
		  addMenuItem(readString(spriteData[0+langIndex], 23), 1, true, true);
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
			// playSound runs before coinCount is taken from the highlighted item, and before
			// command 59 is queued.
			playSound(2);
			coinCount = menuItems[menuSelection];
			pushCommand(59);
			flagCommandPending();
			forceRedraw = true;
		 }else if ((keyBits&8192) != 0) {
			pushCommand(2);
			flagCommandPending();
			forceRedraw = true;
			firstRun = true;
		 }
		 keyBits = heldKeys2 = heldKeys = clickCount = 0;
	  }
	  if (phase == 2 && forceRedraw) {
		  sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
		  drawTitleBar(screenGraphics, readString(spriteData[0+langIndex], 7), 121069);
		  drawMenu(screenGraphics, sprites[6], 64, 55, 13);
	   }
	   if (phase == 3) releaseMenu();
	}

   public static final void handleModeScreen(int phase) {
	   if (phase == 0) {
		  // data layout: [0] tab, [1] first visible line, [2] wrapped line count, [3] arrow
		  // offset, [4] arrow step.
		  data = new int[5];
		  // measure the number of wrapped lines of the text
		  data[2] = sprites[6].drawWrappedText(null, readString(spriteData[0+langIndex], 172), 0, 0, 120, 0, 0, 20, 4);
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
			 firstRun = true;
		  }else{
			 if ((keyBits&32784) != 0 || (keyBits&65600) != 0) {
				if ((keyBits&32784) != 0) data[0] = (data[0] + 3 - 1)%3;
				else     data[0] = (data[0] + 1)%3;
				// Each tab pairs a title with its body: 171/172, 173/174, 175/176. The measured
				// body must match the one drawn in phase 2.
				if (data[0] == 0) data[2] = sprites[6].drawWrappedText(null, readString(spriteData[0+langIndex], 172), 0, 0, 120, 0, 0, 20, 4);
				else if (data[0] == 2) data[2] = sprites[6].drawWrappedText(null, readString(spriteData[0+langIndex], 174), 0, 0, 120, 0, 0, 20, 4);
				else		       data[2] = sprites[6].drawWrappedText(null, readString(spriteData[0+langIndex], 176), 0, 0, 120, 0, 0, 20, 4);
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
		  heldKeys = heldKeys2 = keyBits = clickCount = 0;
	   }
	   if (phase == 2) {
		  if (!forceRedraw) screenGraphics.setClip(0, 27, 128, 13);
		  sprites[8].drawFrame(screenGraphics, 0, 64, 70, 0, 0, 0);
		  sprites[6].setFontIndex(1);
		  if (data[0] == 0) sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 171), 64, 30, 17, 0, null);
		  else if (data[0] == 2) sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 173), 64, 30, 17, 0, null);
		  else		      sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 175), 64, 30, 17, 0, null);
		  int x = 0;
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
			 drawTitleBar(screenGraphics, readString(spriteData[0+langIndex], 17), 121069);
			 sprites[6].setFontIndex(0);
			 if (data[0] == 0) sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0+langIndex],172), 64, 50, 120, 6, data[1], 17, 2);
			 else if (data[0] == 2) sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0+langIndex],174), 64, 50, 120, 6, data[1], 17, 2);
			 else                  sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0+langIndex],176), 64, 50, 120, 6, data[1], 17, 2);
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
		  sprites[6].setFontIndex(0);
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
	public static long frameDelta; // start of the previous frame
	public static boolean frameStarted = false;
	public static int commandTail;
	public static boolean commandPending;
	public static boolean commandReset; // Do redraw frame
	public static boolean resumeFlag;

	public static long[] particleTime;
	public static boolean particleActive; // paused

	public static final void handleState(int phase)
	{
		switch (phase)
		{
		case 0:
			coins = maxStage;
			startTime = System.currentTimeMillis();
			if (gameMode == 1 && fillA == 0)
			{
				state = 11;
			}
			else if (gameMode == 2 && fillA == 0)
			{
				state = 11;
			}
			else
			{
				if (canLoad)
				{
					state = 12;
					canLoad = false;
					loadingBarStep = 0;
					fadeIn = true;
					cursorBlink = false;
				}
				else
				{
					if (bonusPending)
					{
						sprites[4].setAnimation(0, 0, false);
						state = 11;
					}
					else
					{
						if (activeState)
						{
							fillA--;
							state = 9;
						}
						else
						{
							state = 12;
							loadingBarStep = 0;
							fadeIn = true;
							cursorBlink = false;
						}
					}
				}
			}
			// With savedScreen 5, the chosen state is stored and state 5 is shown first.
			if (savedScreen == 0x5)
			{
				savedScreen = state;
				state = 0x5;
			}
			setSoftKeys(2, -1);
			if (fillA > 0 && difficulty <= 4 && difficulty != 4)
			{
				// pick a bit not yet set in bossIndex
				int a;
				// Only runs when difficulty is below 4. The loop ends only if bossIndex has a
				// clear bit; the reset below keeps it from staying at 3.
				do
				{
					// Clearing the sign bit keeps the remainder at 0 or 1.
					a = (0 + (random.nextInt() & 2147483647) % 2);
				}
				while ((bossIndex & (1 << a)) != 0);
				bossIndex |= (1 << a);
				if (bossIndex == 3)
				{
					bossIndex = 0;
				}
			}
			break;
		case 1:
			// The cheat keys move fillA one step within 1 to 5. Input is cleared so a held key
			// gives one step.
			if (cheatActive && (keyBits & 2048) != 0)
			{
				if (fillA < 5)
				{
					fillA++;
				}
				heldKeys = 0;
				heldKeys2 = 0;
				keyBits = 0;
				clickCount = 0;
			}
			else if (cheatActive && (keyBits & 1024) != 0)
			{
				if (fillA > 1)
				{
					fillA--;
				}
				heldKeys = 0;
				heldKeys2 = 0;
				keyBits = 0;
				clickCount = 0;
			}
			switch (state)
			{
			case 9:
				state = 11;
				break;
			case 11:
				if (gameMode == 1 && fillA == 0)
				{
					currentTitle = (new StringBuffer().append(readString(spriteData[0 + langIndex], 55)).append('|').append(formatTime(bestScore)).append('|').toString());
					if (bestTimes[selectedItem] < bestScore)
					{
						bestTimes[selectedItem] = bestScore;
						// hp counts down in milliseconds at the end of phase 1. With 8000 the
						// result stays up about 8 seconds unless the 8192 key bit ends it sooner.
						hp = 8000;
						state = 16;
						saveRecord();
						currentTitle += readString(spriteData[0 + langIndex], 56);
					}
					else
					{
						hp = 8000;
						state = 15;
						currentTitle += readString(spriteData[0 + langIndex], 58);
					}
				}
				else if (gameMode == 2 && fillA == 0)
				{
					currentTitle = (new StringBuffer().append(readString(spriteData[0 + langIndex], 55)).append('|').append(fillB).append('|').toString());
					// The stored best is capped at 99; the title above was built before the cap.
					if (fillB > 99)
					{
						fillB = 99;
					}
					if (bestScores[fillC] < fillB)
					{
						bestScores[fillC] = fillB;
						hp = 8000;
						state = 16;
						saveRecord();
						currentTitle += readString(spriteData[0 + langIndex], 56);
					}
					else
					{
						hp = 8000;
						state = 15;
						currentTitle += readString(spriteData[0 + langIndex], 58);
					}
				}
				else if (sprites[4].isAnimationFinished(0) || activeState)
				{
					if (bonusPending)
					{
						fillB++;
					}
					byte val;
					// Stage rows in spriteData[2] are 8 bytes each, and the first byte is the
					// difficulty that finishes the stage; fillC 2 reads index 16. This applies
					// only in gameMode 0.
					if ((val = spriteData[2][0 + (fillC << 3)]) > 0 && difficulty == val && gameMode == 0)
					{
						// Progress is written only the first time a stage beyond levelFlags is
						// cleared. A fillC below 3 opens the next cell, and fillC 3 sets
						// levelStars2.
						if (levelFlags[currentWorld] < fillC)
						{
							if (fillC < 3)
							{
								levelCellStates[currentWorld][fillC + 1] = 2; // next level
							}
							if (fillC < 4)
							{
								levelFlags[currentWorld] = fillC;
							}
							if (fillC == 3)
							{
								levelStars2[currentWorld] = 2;
							}
							saveRecord();
						}
						currentTitle = (readString(spriteData[0 + langIndex], 54));
						hp = 0;
						sprites[0].setText(currentTitle);
						halfWidth = Sprite.textWidth / 2;
						cameraX = 128 + halfWidth; // caption starts right of the screen
						loadingBarStep = 0;
						fadeIn = true;
						cursorBlink = false;
						state = 0x13;
						heldKeys = 0;
						heldKeys2 = 0;
						keyBits = 0;
						clickCount = 0;
					}
					else
					{
						if (fillA == 0)
						{
							loadingBarStep = 0;
							fadeIn = true;
							cursorBlink = true;
							hp = 8000;
							state = 0xe;
						}
						else
						{
							if ((difficulty == 3 || difficulty == 6) && bonusPending)
							{
								if (difficulty == 3)
								{
									currentTitle = readString(spriteData[0 + langIndex], 52);
									enemyCount = spriteData[4][0x4];
									maxStage = spriteData[4][0x5];
									bonusD = spriteData[4][0x6] * 100;
									bonusE = spriteData[4][0x7] * 100;
								}
								else if (fillC == 1 || fillC == 3)
								{
									currentTitle = readString(spriteData[0 + langIndex], 60);
								}
								else
								{
									currentTitle = readString(spriteData[0 + langIndex], 53);
								}
								hp = 0;
								sprites[0].setText(currentTitle);
								halfWidth = Sprite.textWidth / 2;
								cameraX = 128 + halfWidth; // caption starts right of the screen
								state = 0x11;
							}
							else
							{
								coins = maxStage;
								state = 12;
							}
							loadingBarStep = 0;
							fadeIn = true;
							cursorBlink = false;
						}
					}
				}
				break;
			case 12: // countdown before the level
				// Counts down one per update tick from maxStage. bonusC is reset from bonusD when
				// the level starts.
				coins--;
				if (coins == 0)
				{
					selectedIndex = 0;
					ready = false;
					fadeIn = true;
					fadeIn2 = true;
					state = 13;
					bonusC = bonusD;
				}
				break;
			case 14:
			case 15:
			case 18:
				setSoftKeys(2, 3);
				if ((keyBits & 8192) != 0 || hp == 0)
				{
					state = 0x14;
					initMenu(0, 0, 121069);
					addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
					addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
					menuSelection = 0;
					setSoftKeys(0, -1);
					heldKeys = 0;
					heldKeys2 = 0;
					keyBits = 0;
					clickCount = 0;
				}
				break;
			case 16:
				setSoftKeys(2, 3);
				if ((keyBits & 8192) != 0 || hp == 0)
				{
					int a = getUnlockedLevel();
					unlockFlag(computeMedals());
					if (a != getUnlockedLevel())
					{
						currentTitle = (readString(spriteData[0 + langIndex], 177));
						hp = 8000;
						state = 18;
						saveRecord();
					}
					else
					{
						state = 20;
						initMenu(0, 0, 121069);
						addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
						addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
						menuSelection = 0;
						setSoftKeys(0, -1);
						heldKeys = 0;
						heldKeys2 = 0;
						keyBits = 0;
						clickCount = 0;
					}
				}
				break;
			case 17: // caption scrolls in, stops at the centre, then scrolls out
				if (hp == 0)
				{
					cameraX -= 20;

					// A caption that lands exactly on 64 would fail the hold test below. It is
					// moved to 65 so it snaps back and holds.
					if (cameraX == 64) {
						cameraX++;
					}

				}
				// Example: with halfWidth 30 the caption starts at 158 and steps 138, 118, 98, 78.
				// At 78 it is 14 past the centre, so it snaps to 64 and holds for 500 ms of hp.
				if (cameraX - 64 > 0 && cameraX - 64 < 20)
				{
					cameraX = 64;
					hp = 500;
				}
				else if (cameraX < -halfWidth)
				{
					// Leaves once the caption's right edge has passed the left edge of the screen.
					coins = maxStage;
					state = 12;
					loadingBarStep = 0;
					fadeIn = true;
					cursorBlink = false;
				}
				break;
			case 19:
				setSoftKeys(2, 3);
				cameraX -= 5;
				if ( cameraX < -halfWidth || (keyBits & 8192) != 0)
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
								loadStage(fillC);
								break;
							}
							if(gameMode == 2)
							{
								loadStage(fillC);
								break;
							}
							// cursorOffsets holds two bytes per item, and the second is passed
							// first. selectedItem 2 reads indices 5 and 4, giving 0 and 6.
							startLevel(cursorOffsets[(selectedItem << 1) + 1], cursorOffsets[(selectedItem << 1) + 0]);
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
				heldKeys = 0;
				heldKeys2 = 0;
				keyBits = 0;
				clickCount = 0;
				break;
			default:
				break;
			}

			// Gaps of 500 ms or more between updates, such as across a pause, do not count against
			// hp. hp stops at 0.
			if (System.currentTimeMillis() - startTime < 500 && state != 6)
			{
				hp -= System.currentTimeMillis() - startTime;
				if (hp < 0) {
					hp = 0;
				}
			}
			startTime = System.currentTimeMillis();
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
						String s;
						sprites[6].drawString(g, (s = readString(spriteData[0 + langIndex], 61)), 2, 30, 20, 0, null);
						for (int j = 0; j < 3; j++)
						{
							// The first three lives go on the row at y 42 and lives 4 and 5 on the
							// row at y 61, 15 pixels apart.
							if (j >= fillA)
							{
								continue;
							}
							sprites[4].drawFrame(g, 1, 2 + j * 15, 42, 0, 0, 0);
						}
						for (int j = 3; j < fillA; j++)
						{
							sprites[4].drawFrame(g, 1, 2 + (j - 3) * 15, 61, 0, 0, 0);
						}
					}

					if (gameMode != 1)
					{
						String s;
						s = readString(spriteData[0 + langIndex], 62);
						if (gameMode == 0)
						{
							s = readString(spriteData[0 + langIndex], 63);
						}
						if (gameMode == 2)
						{
							sprites[6].drawString(g, s, 10, 55, 20, 0, null);
						}
						else
						{
							sprites[6].drawString(g, s, 15, 83, 20, 0, null);
						}
					}
					sprites[0].drawString(g, readString(spriteData[0 + langIndex], 77 + fillC), 64, 5, 17, 0, null); // caption

					if (cheatActive)
					{
						sprites[6].drawString(g, new StringBuffer().append("LV ").append(level).toString(), 5, 120, 20, 0, null);
					}
					if (state == 14)
					{
						g.setColor(0xFFFFFF);
						g.drawLine(0, 61, 128, 61);
						drawProgressBar(g);
						if (loadingBarSteps == loadingBarStep)
						{
							sprites[0].drawString(g, readString(spriteData[0 + langIndex], 58), 64, 58, 3, 0, null);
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
					byte[] tempPos = new byte[10];
					int k = formatDigits(fillB, tempPos, 1);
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
						sprites[1].drawFrame(screenGraphics, 10 + tempPos[j], x, y + 12 + 0, 0, 0, 0);
						x += sprites[1].getFrameWidth(10 + tempPos[j]);
					}
				}
				if (state == 11 && bonusPending && gameMode != 1 && gameMode != 2)
				{
					sprites[4].drawAnimation(screenGraphics, 0, 15, 95, 0, 0, 0);
					sprites[4].advanceFrame(0);
				}
				if (state == 12)
				{
					drawProgressBar(screenGraphics);
					// Example with maxStage 40: coins 39 gives 4, which is not drawn; 29 gives 3,
					// 19 gives 2 and 9 gives 1. A maxStage below 4 makes the divisor 0.
					int k = coins / (maxStage / 4) + 1;
					if (k < 4) {
						sprites[1].drawFrame(screenGraphics, 0 + k, 61, 70, 0, 0, 0);
					}

				}
				if (state == 17 || state == 19) {
					drawProgressBar(screenGraphics);
					sprites[0].drawString(screenGraphics, currentTitle, cameraX, 70, 17, 0, null);
				}
				if (state == 16 || state == 15) {
					drawBand(screenGraphics, 30, 90);
					// lineSpacing is shared by every user of sprites[6], so it is set back to 0
					// after this box.
					sprites[6].lineSpacing = 18;
					sprites[6].drawWrappedText(screenGraphics, currentTitle, 64, 70, 128, 140, 0xFFFFFFFF, 17, 1);
					sprites[6].lineSpacing = 0;
					if (gameMode == 1)
					{
						sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(bestScore, 1), 105, 69, 0, 0, 0);
					}
					else if (gameMode == 2)
					{
						sprites[9].drawFrame(screenGraphics, 1 + getTimeRank(fillB, 2), 105, 69, 0, 0, 0);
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
					sprites[6].drawWrappedText(screenGraphics, currentTitle, 64, 70, 128, 140, 0xFFFFFFFF, 17, 1);
				}

				if (state == 20) {
					drawBand(screenGraphics, 30, 90);
					sprites[6].drawWrappedText(screenGraphics, readString(spriteData[0 + langIndex], 34), 64, 55, 128, 0, 0xFFFFFFFF, 17, 1);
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
						sprites[0].drawString(screenGraphics, readString(spriteData[0 + langIndex], 58), 64, 58, 3, 0, null);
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
			bonusPending = false;
			activeState = false;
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
			runOpeningScene(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x6)
		{
			runJumpGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x7)
		{
			startBlocksLevel(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x8)
		{
			startMazeLevel(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x9)
		{
			runTimerStage(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xa)
		{
			runMemoryGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xb)
		{
			runCountGame(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xc)
		{
			processStage(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xd)
		{
			processBonus(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xe)
		{
			updateFlyScene(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xf)
		{
			updateRunScene(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x10)
		{
			runLevelScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x0)
		{
			runSelectStage(phase);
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
			titleMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x35)
		{
			pauseMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x4d)
		{
			confirmMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x36)
		{
			loadingMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x37)
		{
			soundMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x38)
		{
			musicMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3f)
		{
			resumeMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x39)
		{
			difficultyMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3b)
		{
			stageMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3c)
		{
			handleStatsScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x40)
		{
			handleMenuScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x32)
		{
			handleModeScreen(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x34)
		{
			handleState(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x4d)
		{
			confirmMenu(phase);
			return;
		}
	}

	public static final void pauseGame()
	{
		// Repeated calls do nothing. The playing sound is remembered so resumeGame can restart it.
		if (particleActive)
		{
			return;
		}
		particleActive = true;
		frameCounter |= 2;
		lastSound = currentSound; // sound
		stopSound();
		frameStarted = false;
		heldKeys = 0;
		heldKeys2 = 0;
		keyBits = 0;
		clickCount = 0;
	}

	public static final void resumeGame()
	{
		if (!particleActive)
		{
			return;
		}
		particleActive = false;
		frameStarted = false;
		// Clears the bit set by pauseGame; -3 has every bit set except 2.
		frameCounter &= -3;
		resumeFlag = true;
		forceRedraw = true;
		// On screens 0x5 to 0x10 and 0x34, state 6 is entered when leftSoftKey or rightSoftKey is 2, and
		// previousScreen keeps the state to return to.
		if (commandQueue[commandHead] >= 0x5 && commandQueue[commandHead] <= 0x10 ||
			commandQueue[commandHead] == 0x34)
		{
			if (leftSoftKey != 2 && rightSoftKey != 2)
			{
				if (state == 0x6)
				{
					if (inMenu || inGame)
					{
						menuSelection = 0x1;
					}
					else if (!canLoad)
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
				previousScreen = state;
				state = 0x6;
				canSave = true;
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
		heldKeys = 0;
		heldKeys2 = 0;
		keyBits = 0;
		clickCount = 0;
	}

	public static final void unloadData()
	{
		stopAllSounds();
		data = null;
		particleTime = null;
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
		if ((frameCounter & 0x2) != 0x0)
			return;
		screenGraphics = g;
		updateKeyState();
		if (resumeFlag)
		{
			resumeFlag = false;
			forceRedraw = true;
		}
		if (commandReset)
		{
			// Each frame runs the head screen in this order: phase 0 initialises it once after a
			// switch, phase 1 updates it, phase 2 draws it, and phase 3 releases it before the
			// head moves on. Setting commandReset makes the next frame run phase 0 for the new
			// head.
			runScreen(0x0);
			commandReset = false;
		}
		runScreen(0x1);

		// Only frames with bit 1 set draw, and only drawn frames count toward fpsCount and call
		// advanceFrame.
		if ((frameCounter & 0x1) != 0x0)
		{
			runScreen(0x2);
			if (commandPending)
			{
				runScreen(0x3);
				System.gc();
				commandPending = false;
				commandReset = true;
				if (commandHead != commandTail)
				{
					commandHead++;
					commandHead &= 7;
				}
			}

			fpsCount++;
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
		commandReset = true;
		commandQueue = new int[8];
		for (int i = 0x0; i < 8; i++)
		{
			// -1 marks slots that hold no command.
			commandQueue[i] = -1;
		}
		currentTime = System.currentTimeMillis();
		fpsCount = 0x0;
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

    // Main loop: bit 0 of frameCounter keeps it running, bit 1 suspends drawing.
    public final void run() {
        frameCounter |= 1;
        while ((frameCounter & 1) != 0) {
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
            if ((frameCounter & 2) == 0)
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
                frameCounter &= ~1;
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
        heldKeys = heldKeys2 = keyCodeToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        // Soft keys -6 and -7 are not re-added on auto-repeat.
        if (keyCode != -6 && keyCode != -7)
            heldKeys2 |= keyCodeToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keysReleased |= keyCodeToMask(keyCode);
    }

    private void updateKeyState() {
        clickCount = heldKeys2;
        keyBits = heldKeys;
        if (keysReleased != 0)
            heldKeys = heldKeys2 &= ~keysReleased;
        keysReleased = 0;
    }

    private void clearKeyEdge() {
        // If any pressed bit was also pressed last frame, the whole pressed mask is cleared, so a
        // press is seen for one frame only.
        if ((keyBits & heldKeys) != 0)
            heldKeys = 0;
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
            buffer = new byte[10 * 60];
            in.readFully(buffer, 0, buffer.length);
            in.close();
        } catch (Exception e) {}
    }

    public static final void closeResourceStream() {
        try {
            resourceStream.close();
        } catch (Exception e) {}
        resourceStream = null;
        System.gc();
        // frame tracks the read position in resourceStream, so it starts at 0 again with each new
        // stream.
        frame = 0;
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

    // buffer holds records of 10 bytes each: a screen byte, one more byte and
    // two big-endian u32s (size, offset). Return one resource's raw data,
    // keeping the current screen file's stream open unless closeAfter is set.
    public static final byte[] readResourceEntry(int index, boolean closeAfter) {
        byte screen = buffer[index * 10];

        int idx = 1+1;
        int offset = ((buffer[index * 10 + idx + 4] & 0xFF) << 24) + ((buffer[index * 10 + idx + 4 + 1] & 0xFF) << 16) + ((buffer[index * 10 + idx + 4 + 2] & 0xFF) << 8) + (buffer[index * 10 + idx + 4 + 3] & 0xFF);
        int size = ((buffer[index * 10 + idx] & 0xFF) << 24) + ((buffer[index * 10 + idx + 1] & 0xFF) << 16) + ((buffer[index * 10 + idx + 2] & 0xFF) << 8) + (buffer[index * 10 + idx + 3] & 0xFF);
        
        if (currentScreen != screen) {
            if (resourceStream != null)
                closeResourceStream();
            currentScreen = screen;
        }
        if (resourceStream == null) {
            resourceStream = GloftOKTO.instance.getClass().getResourceAsStream("" + getScreenName(screen));
            frame = 0;
        }
        // The stream only moves forward, so a resource behind the current position gives null. For
        // example, with frame 100, offset 250 and size 40, 150 bytes are skipped and frame becomes
        // 290.
        int skip = offset - frame;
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
                frame = frame + skip + size;
            return res;
        } catch (Exception e) {}
        return null;
    }
}
