import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas whose pages keep their state in static fields. Each page method takes a
 * phase: 0 sets up, 1 handles input, 2 draws and 3 tears down.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Random random = new Random();         // RNG
    public static byte[] buffer;
    public static InputStream resourceStream;
    public static int frameSkipInterval;
    public static int[] keyCodesA = {1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33,
            35, 36, 37, 38, 39, 44, 46, 47};
    public static int[] keyCodesB = {0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45};
    public static int ballWidth;
    public static boolean firstRun = true;
    public static int bannerY;
    public static int lastResult;                       // id of the last chosen menu item
    public static int scoreA;
    public static int halfHeight;
    public static int cursorY;
    public static boolean animating;
    /**
     * Read in pairs, and only the even slots are used below. They serve as string offsets for the
     * five entries on the second tab of the statistics page.
     */
    public static byte[] buttonMask = {5, 0, 7, 0, 6, 0, 11, 2, 12, 2};
    public static int[] itemIds;                        // menu item ids
    public static int cursor;                           // menu cursor
    public static byte achievementBits;
    public static byte langIndex;                       // offset into the string tables
    public static byte[] bestScores;
    public static int[] bestScoreTable;
    public static Sprite[] sprites;
    public static byte[][] textTable;                   // string tables
    public static Graphics screenGraphics;
    public static int keyPressed;
    public static int keyState;                         // key bitmask of this frame
    public static int keyHeld;
    public static int keyReleased;
    public static boolean forceRedraw;                  // full redraw requested
    /**
     * A page allocates this in phase 0 and sets it to null in phase 3, so it is only valid between
     * those phases.
     */
    public static int[] gameVars;                       // state of the current page

    /**
     * Statistics page with three tabs. gameVars holds [0] tab, [1] first visible row, [2] row
     * count, [3]-[5] score brackets, [6]-[8] time brackets, [9] arrow offset 0..3, [10] arrow
     * delta and [11] rows moved per scroll.
     */
    public static final void runStatsPage(int phase) // statistics page
    {
    	if (phase == 0) // activity
    	{
    		gameVars = new int[12];
    		// Sorts the four best scores into brackets: 15 and up goes to [3], 10 to 14 to [4],
    		// and 5 to 9 to [5]. Lower scores are not counted.
    		for (int n = 0; n < 4; n++)
    		{
    			if (bestScores[n] >= 15)
    				gameVars[3]++;
    			else if (bestScores[n] >= 10)
    				gameVars[4]++;
    			else if (bestScores[n] >= 5)
    				gameVars[5]++;
    		}
    		// Covers five entries, one per buttonMask pair. Each table value is divided by 1000
    		// before bracketing, so 47500 gives 47 and counts in [7].
    		for (int n = 0; n < buttonMask.length / 2; n++)
    		{
    			if (bestScoreTable[n] / 1000 >= 60)
    				gameVars[6]++;
    			else if (bestScoreTable[n] / 1000 >= 45)
    				gameVars[7]++;
    			else if (bestScoreTable[n] / 1000 >= 30)
    				gameVars[8]++;
    		}
    		// A fresh array holds zeros, so the page always opens on tab 0 with 10 rows.
    		gameVars[2] = 8; // number of items
    		if (gameVars[0] == 0)
    			gameVars[2] += 2; // number of items
    		gameVars[11] = 1; // scroll step
    		gameVars[10] = 1; // delta for arrows
    		setSelection(-1, 1);
    		forceRedraw = true;
    	}
    	if (phase == 1) // move
    	{
    		// The offset runs 0,1,2,3,2,1,0 and so on, so the tab arrows move out and back one
    		// pixel per frame.
    		gameVars[9] += gameVars[10]; // move the tab arrows by the delta
    		// keep the arrow offset in range and reverse its direction at the ends
            if (gameVars[9] < 0 || gameVars[9] > 3)
            {
            	if (gameVars[9] < 0)
            		gameVars[9] = 0;
                if (gameVars[9] > 3)
                	gameVars[9] = 3;
                gameVars[10] = -gameVars[10];
            }

            // Each key mask covers two key bits. Back is checked first, so it wins when several
            // keys are set in one frame.
            if ((keyState & 0x2000) != 0)
            {
            	pushCommand(2);
            	hasPendingCommand();
            	firstRun = true;
            } // back
            else if ((keyState & 0x8010) != 0 || (keyState & 0x10040) != 0)
            {
            	// Adding 2 modulo 3 steps back one tab without going negative, so tab 0 goes to
            	// tab 2.
            	if ((keyState & 0x8010) != 0)
            		gameVars[0] = (gameVars[0] + 2) % 3; // previous tab
            	else
            		gameVars[0] = (gameVars[0] + 1) % 3; // next tab
            	// Tab 0 has 10 rows and tab 1 has two rows per buttonMask pair, 10 in all. Tab 2
            	// has one row for each of the four best scores.
            	if (gameVars[0] == 0)
            	{
            		gameVars[2] = 8; // number of items
            		gameVars[2] += 2; // number of items
            	}
            	else if (gameVars[0] == 2)
            		gameVars[2] = 4; // number of items
            	else
            		gameVars[2] = buttonMask.length; // number of items
            	// Every tab switch starts at the top.
            	gameVars[1] = 0; // text position
            	gameVars[11] = 1; // scroll step
            	// Tab 1 scrolls by two rows so the first visible row stays even and each name
            	// stays paired with its time.
            	if (gameVars[0] == 1)
                    gameVars[11] = 2; // scroll step
            	forceRedraw = true;
            } // switch tab
            else if ((keyState & 0x4004) != 0)
            {
            	if (gameVars[1] > 0)
            	{
            		if (gameVars[1] - gameVars[11] >= 0)
            			gameVars[1] -= gameVars[11]; // text position
            		else
            			gameVars[1] = 0; // text position
            		forceRedraw = true;
            	}
            } // scroll up
            else if ((keyState & 0x20100) != 0)
            {
            	// Five rows fit on screen, so scrolling down is only allowed while rows remain
            	// past the last visible one.
            	if (gameVars[1] + 5 < gameVars[2]) // if more items follow below the visible ones
            	{
            		if (gameVars[1] + gameVars[11] <= gameVars[2])
            			gameVars[1] += gameVars[11]; // text position
            		else
            			gameVars[1] = gameVars[2] - gameVars[1] + 1; // text position
            		forceRedraw = true;
            	}
            } // scroll down
            // Clearing the key state after handling means a single press is acted on once.
            keyPressed = 0; // clean the key
			keyHeld = 0; // clean the key
			keyState = 0; // clean the key
			keyReleased = 0; // clean the key
    	}
    	if (phase == 2) // draw
    	{
    		// Without a full redraw, only the strip from y 23 to 32 is repainted, which holds the
    		// tab title and its arrows. The clip is reset to the whole 128x128 screen before the
    		// rows are drawn.
    		if (!forceRedraw)
    			screenGraphics.setClip(0, 23, 128, 10); // set clip
    		drawBackdrop(screenGraphics); // draw backdrop
    		sprites[8].drawFrame(screenGraphics, 0, 64, 64, 0, 0, 0);
    		sprites[5].setFontStyle(1); // title style
			if (gameVars[0] == 0)
				sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 11), 64, 23, 17, 0, null); // draw tab title
			else if (gameVars[0] == 2)
				sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 9), 64, 23, 17, 0, null); // draw tab title
			else
				sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 10), 64, 23, 17, 0, null); // draw tab title
			// The white (16777215) contour is drawn first, and the arrow color is drawn over it.
			screenGraphics.setColor(16777215); // set the contour color
			// Arrow placement reads Sprite.lastTextWidth, so it must follow the title draw. With a
			// 40 px title and offset 0, the left shaft sits at x 40 from y 23 to 29, with its tip
			// at x 37, y 26. The right arrow mirrors it at x 88 and 91.
			drawThickLine(screenGraphics, 64 - Sprite.lastTextWidth / 2 - 4
					- gameVars[9], 23, 64 - Sprite.lastTextWidth / 2 - 4
					- gameVars[9], 29, 64 - Sprite.lastTextWidth / 2 - 4
					- gameVars[9] - 3, 26); // draw arrow
			drawThickLine(screenGraphics, 64 + Sprite.lastTextWidth / 2 + 4
					+ gameVars[9], 23, 64 + Sprite.lastTextWidth / 2 + 4
					+ gameVars[9], 29, 64 + Sprite.lastTextWidth / 2 + 4
					+ gameVars[9] + 3, 26); // draw arrow
			screenGraphics.setColor(16711850); // set the arrow color
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9], 23,
					64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9], 29); // draw arrow
			screenGraphics
					.drawLine(64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9], 29, 64
							- Sprite.lastTextWidth / 2 - 4 - gameVars[9] - 3, 26); // draw arrow
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9], 23,
					64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9] - 3, 26); // draw arrow
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9], 23,
					64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9], 23); // draw arrow
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9], 29,
					64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9], 29); // draw arrow
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9] - 3, 26,
					64 - Sprite.lastTextWidth / 2 - 4 - gameVars[9] - 3, 26); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9], 23,
					64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9], 29); // draw arrow
			screenGraphics
					.drawLine(64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9], 29, 64
							+ Sprite.lastTextWidth / 2 + 4 + gameVars[9] + 3, 26); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9], 23,
					64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9] + 3, 26); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9], 23,
					64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9], 23); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9], 29,
					64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9], 29); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9] + 3, 26,
					64 + Sprite.lastTextWidth / 2 + 4 + gameVars[9] + 3, 26); // draw arrow
			if (!forceRedraw)
				screenGraphics.setClip(0, 0, 128, 128); // set clip
			if (forceRedraw)
			{
				// Only tab 0 shows this quoted line, and its string is picked at offset 135 plus
				// getHighestBit().
				if (gameVars[0] == 0)
					sprites[5].drawText(screenGraphics, "\" " + readString(textTable[0 + langIndex], 135 + getHighestBit()) + " \"", 64, 34, 17, 0, null); // draw quoted text
				drawTitleBar(screenGraphics, readString(textTable[0 + langIndex], 13), 121069); // draw page title
				sprites[5].setFontStyle(0); // normal style
				int c = 0;
				// Rows run from the first visible one up to min(first + 5, row count). Each row
				// sits 11 px below the one before.
				for (int n = gameVars[1]; n < (gameVars[1] + 5 < gameVars[2] ? gameVars[1] + 5 : gameVars[2]); n++) // shows the visible items line by line
				{
					switch (gameVars[0]) // draws the items of the current tab
					{
						case 0:
							// Tab 0 rows are laid out as follows. Row 0 is a heading, and rows 1-3
							// are labels, each with a mark when achievement bit 0, 1 or 2 is set.
							// Rows 5 and 8 are headings, row 6 shows the time brackets and row 9
							// the score brackets. Rows 4 and 7 stay blank.
							if (n == 0)
								sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 7), 64, 50 + (n - gameVars[1]) * 11, 17, 0, null); // draw
							else if (n == 1 || n == 2 || n == 3)
							{
								sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 38 + n - 1), 52, 50 + (n - gameVars[1]) * 11, 20, 0, null); // draw
								if ((achievementBits & (1 << (n - 1))) != 0)
									sprites[7].drawFrame(screenGraphics, 0, 42, 50 + (n - gameVars[1]) * 11, 0, 0, 0); // draw mark
							}
							else if (n == 5)
								sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 10), 64, 50 + (n - gameVars[1]) * 11, 17, 0, null); // draw
							else if (n == 6)
							{
								// The lowest bracket is at x 32 and the highest at x 96, each with
								// its icon 8 px to its left.
								sprites[5].drawText(screenGraphics, "" + gameVars[8], 32, 50 + (n - gameVars[1]) * 11, 20, 0, null); // draw
								sprites[5].drawText(screenGraphics, "" + gameVars[7], 64, 50 + (n - gameVars[1]) * 11, 20, 0, null); // draw
								sprites[5].drawText(screenGraphics, "" + gameVars[6], 96, 50 + (n - gameVars[1]) * 11, 20, 0, null); // draw
								sprites[9].drawFrame(screenGraphics, 3, 24, 54 + (n - gameVars[1]) * 11, 0, 0, 0); // icon
								sprites[9].drawFrame(screenGraphics, 2, 56, 54 + (n - gameVars[1]) * 11, 0, 0, 0); // icon
								sprites[9].drawFrame(screenGraphics, 1, 88, 54 + (n - gameVars[1]) * 11, 0, 0, 0); // icon
							}
							else if (n == 8)
								sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 9), 64, 50 + (n - gameVars[1]) * 11, 17, 0, null); // draw
							else if (n == 9)
							{
								sprites[5].drawText(screenGraphics, "" + gameVars[5], 32, 50 + (n - gameVars[1]) * 11, 20, 0, null); // draw
								sprites[5].drawText(screenGraphics, "" + gameVars[4], 64, 50 + (n - gameVars[1]) * 11, 20, 0, null); // draw
								sprites[5].drawText(screenGraphics, "" + gameVars[3], 96, 50 + (n - gameVars[1]) * 11, 20, 0, null); // draw
								sprites[9].drawFrame(screenGraphics, 3, 24, 54 + (n - gameVars[1]) * 11, 0, 0, 0); // icon
								sprites[9].drawFrame(screenGraphics, 2, 56, 54 + (n - gameVars[1]) * 11, 0, 0, 0); // icon
								sprites[9].drawFrame(screenGraphics, 1, 88, 54 + (n - gameVars[1]) * 11, 0, 0, 0); // icon
							}
							break;
						case 1:
						{
							// each entry takes two lines: its name, then its time
							int entry = n / 2;
							// Entry e takes rows 2e and 2e+1. Its name string sits at 79 plus the
							// pair's even value minus 5, so the values 5, 7, 6, 11, 12 give 79,
							// 81, 80, 85, 86.
							sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 79 + buttonMask[entry * 2] - 5), 3, 45 + (n - gameVars[1]) * 11, 20, 0, null); // draw
							// Draws the time row in the same iteration, so the loop advances two
							// rows per entry. This relies on the first visible row being even.
							n++;
							sprites[5].drawText(screenGraphics, formatTime(bestScoreTable[entry]), 110, 45 + (n - gameVars[1]) * 11, 24, 0, null); // draw
							sprites[9].drawFrame(screenGraphics, 0 + getTimeMedal(bestScoreTable[entry], 1), 115, 48 + (n - gameVars[1]) * 11, 0, 0, 0); // icon
							break;
						}
						case 2:
							// Rows 0-3 show the strings at 71..74 next to bestScores[0..3].
							sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 71 + n), 25, 45 + (n - gameVars[1]) * 11, 20, 0, null); // draw
							sprites[5].drawText(screenGraphics, "" + bestScores[n], 103, 45 + (n - gameVars[1]) * 11, 24, 0, null); // draw
							sprites[9].drawFrame(screenGraphics, 0 + getTimeMedal(bestScores[n], 2), 113, 48 + (n - gameVars[1]) * 11, 0, 0, 0); // icon
							break;
					}
				}
				// The arrow base sits 4 px above the tab's first row y (50, 46 or 45) and the tip
				// 3 px higher. For tab 0 that puts the base at 46 and the tip at 43.
				if (gameVars[1] > 0) // if items are hidden above
				{
					int f = 0;
					if (gameVars[0] == 0)
						f = 50;
					else if (gameVars[0] == 1)
						f = 46;
					else
						f = 45;
					screenGraphics.setColor(16777215); // set the contour color
					drawThickLine(screenGraphics, 61, f - 4, 67, f - 4, 64, f
							- 4 - 3); // draw bullet pointing up
					screenGraphics.setColor(2559); // set the main color
					screenGraphics.drawLine(61, f - 4, 67, f - 4); // draw bullet pointing up
					screenGraphics.drawLine(67, f - 4, 64, f - 4 - 3); // draw bullet pointing up
					screenGraphics.drawLine(61, f - 4, 64, f - 4 - 3); // draw bullet pointing up
					screenGraphics.drawLine(61, f - 4, 61, f - 4); // draw bullet pointing up
					screenGraphics.drawLine(67, f - 4, 67, f - 4); // draw bullet pointing up
					screenGraphics.drawLine(64, f - 4 - 3, 64, f - 4 - 3); // draw bullet pointing up
				}
				// The arrow base sits 4 px below f and the tip 3 px lower. For tab 0 that puts the
				// base at 104 and the tip at 107.
				if (gameVars[1] + 5 < gameVars[2]) // if items are hidden below
				{
					int f = 0;
					if (gameVars[0] == 0)
						f = 100;
					else if (gameVars[0] == 1)
						f = 96;
					else
						f = 95;
					screenGraphics.setColor(16777215); // set the contour color
					drawThickLine(screenGraphics, 61, f + 4, 67, f + 4, 64, f
							+ 4 + 3); // draw bullet pointing down
					screenGraphics.setColor(2559); // set the main color
					screenGraphics.drawLine(61, f + 4, 67, f + 4); // draw bullet pointing down
					screenGraphics.drawLine(67, f + 4, 64, f + 4 + 3); // draw bullet pointing down
					screenGraphics.drawLine(61, f + 4, 64, f + 4 + 3); // draw bullet pointing down
					screenGraphics.drawLine(61, f + 4, 61, f + 4); // draw bullet pointing down
					screenGraphics.drawLine(67, f + 4, 67, f + 4); // draw bullet pointing down
					screenGraphics.drawLine(64, f + 4 + 3, 64, f + 4 + 3); // draw bullet pointing down
				}
				drawSelectionMarkers(screenGraphics, true); // draw markers
			}
    	}
    	// Restores the normal font style and drops the page state.
    	if (phase == 3) // exit
    	{
    		sprites[5].setFontStyle(0);
    		gameVars = null;
    	}
	}
    
    /**
     * Result page built around a one-item menu. Phase 0 builds the menu, 1 handles keys, 2 draws
     * only when a full redraw is requested, and 3 clears the menu.
     */
    public static final void runNewGamePage(int phase)
	{
		if (phase == 0) // activity
		{
			initMenu(0, 0, 121069); // set up the menu
			addMenuItem(readString(textTable[0 + langIndex], 21), 1, true, true); // menu item
			cursor = 0; // first item
			setSelection(0, 1); // initialise the selection in the menu
			forceRedraw = true; // request full redraw
		}
		if (phase == 1) // move
		{
			if ((keyState & 0x20100) != 0)
			{
				selectNextItem();
				forceRedraw = true; // request full redraw
			} // next item
			else if ((keyState & 0x4004) != 0)
			{
				selectPrevItem();
				forceRedraw = true; // request full redraw
			} // previous item
			else if ((keyState & 0x41020) != 0)
			{
				playSound(1); // sound
				// The chosen id is stored before command 59 is queued and run.
				lastResult = itemIds[cursor]; // id of the chosen menu item
				pushCommand(59); // queue command
				hasPendingCommand(); // run queued command
				forceRedraw = true; // request full redraw
			} // select
			else if ((keyState & 0x2000) != 0)
			{
				pushCommand(2); // queue command
				hasPendingCommand(); // run queued command
				forceRedraw = true; // request full redraw
				firstRun = true; // flag
			} // back
			keyPressed = 0; // clean the key
			keyHeld = 0; // clean the key
			keyState = 0; // clean the key
			keyReleased = 0; // clean the key
		}
		if (phase == 2 && forceRedraw) // draw
		{
			drawBackdrop(screenGraphics); // draw backdrop
			sprites[8].drawFrame(screenGraphics, 0, 64, 64, 0, 0, 0);
			drawTitleBar(screenGraphics, readString(textTable[0 + langIndex], 7), 121069); // draw page title
			drawMenu(screenGraphics, sprites[5], 64, 45, 12); // draw menu
			drawSelectionMarkers(screenGraphics, true); // draw markers
		}
		if (phase == 3) // exit
		{
			clearMenu(); // clear the menu
		}
	}
    
    /**
     * Three-tab text page. gameVars holds [0] tab, [1] first visible line, [2] line count, [3]
     * arrow offset 0..3 and [4] arrow delta.
     */
    public static final void runHelpPage(int phase) // scrolling text page with three tabs
	{
		if (phase == 0) // activity
		{
			gameVars = new int[5];
			// Called with null graphics to count the wrapped lines of string 156 at width 120
			// without drawing them.
			gameVars[2] = sprites[5].drawWrappedText(null, readString(textTable[0
					+ langIndex], 156), 0, 0, 120, 0, 0, 20, 4); // number of lines
			// Set to -1 after each measurement or scroll so the next draw lays the text out anew.
			Sprite.layoutCacheId = -1; // reset text layout cache
			// Changed here and restored to 0 in phase 3.
			sprites[5].lineSpacing = 2; // line spacing
			gameVars[4] = 1; // arrow animation delta
			setSelection(-1, 1);
			forceRedraw = true; // request full redraw
		}
		if (phase == 1) // move
		{
			gameVars[3] += gameVars[4]; // move the tab arrows by the delta
			// keep the arrow offset in range and reverse its direction at the ends
			if (gameVars[3] < 0 || gameVars[3] > 3)
			{
				if (gameVars[3] < 0)
					gameVars[3] = 0;
				if (gameVars[3] > 3)
					gameVars[3] = 3;
				gameVars[4] = -gameVars[4];
			}
			if ((keyState & 0x2000) != 0)
			{
				pushCommand(2); // queue command
				hasPendingCommand(); // run queued command
				firstRun = true; // flag
			} // back
			else if ((keyState & 0x8010) != 0 || (keyState & 0x10040) != 0)
			{
				if ((keyState & 0x8010) != 0)
					gameVars[0] = (gameVars[0] + 2) % 3; // previous tab
				else
					gameVars[0] = (gameVars[0] + 1) % 3; // next tab
				// Tab 0 shows string 156, tab 1 string 160 and tab 2 string 158. Their titles are
				// 155, 159 and 157.
				if (gameVars[0] == 0)
					gameVars[2] = sprites[5].drawWrappedText(null, readString(textTable[0 + langIndex], 156), 0, 0, 120, 0, 0, 20, 4); // number of lines
				else if (gameVars[0] == 2)
					gameVars[2] = sprites[5].drawWrappedText(null, readString(textTable[0 + langIndex], 158), 0, 0, 120, 0, 0, 20, 4); // number of lines
				else
					gameVars[2] = sprites[5].drawWrappedText(null, readString(textTable[0 + langIndex], 160), 0, 0, 120, 0, 0, 20, 4); // number of lines
				gameVars[1] = 0; // text position
				Sprite.layoutCacheId = -1; // reset text layout cache
				forceRedraw = true; // request full redraw
			} // switch tab
			else if ((keyState & 0x4004) != 0)
			{
				// Scrolls one line at a time, with five lines visible.
				if (gameVars[1] > 0)
				{
					gameVars[1]--; // text position
					Sprite.layoutCacheId = -1; // reset text layout cache
					forceRedraw = true; // request full redraw
				}
			} // scroll up
			else if ((keyState & 0x20100) != 0)
			{
				if (gameVars[1] + 5 < gameVars[2]) // if more lines follow below the visible ones
				{
					gameVars[1]++; // text position
					Sprite.layoutCacheId = -1; // reset text layout cache
					forceRedraw = true; // request full redraw
				}
			} // scroll down
			keyPressed = 0; // clean the key
			keyHeld = 0; // clean the key
			keyState = 0; // clean the key
			keyReleased = 0; // clean the key
		}
		if (phase == 2) // draw
		{
			if (!forceRedraw)
				screenGraphics.setClip(0, 23, 128, 10); // set clip
			drawBackdrop(screenGraphics); // draw backdrop
			sprites[8].drawFrame(screenGraphics, 0, 64, 64, 0, 0, 0);
			sprites[5].setFontStyle(1); // title style
			if (gameVars[0] == 0)
				sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 155), 64, 23, 17, 0, null); // draw tab title
			else if (gameVars[0] == 2)
				sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 157), 64, 23, 17, 0, null); // draw tab title
			else
				sprites[5].drawText(screenGraphics, readString(textTable[0 + langIndex], 159), 64, 23, 17, 0, null); // draw tab title
			int o = 0;
			screenGraphics.setColor(16777215); // set the contour color
			// Same arrows as on the statistics page, but placed 6 px from the title instead of 4.
			drawThickLine(screenGraphics, 64 - Sprite.lastTextWidth / 2 - 6
					- gameVars[3], 23, 64 - Sprite.lastTextWidth / 2 - 6
					- gameVars[3], 29, 64 - Sprite.lastTextWidth / 2 - 6 - gameVars[3]
					- 3, 26); // draw arrow
			drawThickLine(screenGraphics, 64 + Sprite.lastTextWidth / 2 + 6
					+ gameVars[3], 23, 64 + Sprite.lastTextWidth / 2 + 6
					+ gameVars[3], 29, 64 + Sprite.lastTextWidth / 2 + 6 + gameVars[3]
					+ 3, 26); // draw arrow
			screenGraphics.setColor(16711850); // set the arrow color
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 6 - gameVars[3], 23, 64
					- Sprite.lastTextWidth / 2 - 6 - gameVars[3], 29); // draw arrow
			screenGraphics
					.drawLine(64 - Sprite.lastTextWidth / 2 - 6 - gameVars[3], 29, 64
							- Sprite.lastTextWidth / 2 - 6 - gameVars[3] - 3, 26); // draw arrow
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 6 - gameVars[3], 23, 64
					- Sprite.lastTextWidth / 2 - 6 - gameVars[3] - 3, 26); // draw arrow
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 6 - gameVars[3], 23, 64
					- Sprite.lastTextWidth / 2 - 6 - gameVars[3], 23); // draw arrow
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 6 - gameVars[3], 29, 64
					- Sprite.lastTextWidth / 2 - 6 - gameVars[3], 29); // draw arrow
			screenGraphics.drawLine(64 - Sprite.lastTextWidth / 2 - 6 - gameVars[3] - 3, 26,
					64 - Sprite.lastTextWidth / 2 - 6 - gameVars[3] - 3, 26); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 6 + gameVars[3], 23, 64
					+ Sprite.lastTextWidth / 2 + 6 + gameVars[3], 29); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 6 + gameVars[3], 29, 64
					+ Sprite.lastTextWidth / 2 + 6 + gameVars[3] + 3, 26); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 6 + gameVars[3], 23, 64
					+ Sprite.lastTextWidth / 2 + 6 + gameVars[3] + 3, 26); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 6 + gameVars[3], 23, 64
					+ Sprite.lastTextWidth / 2 + 6 + gameVars[3], 23); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 6 + gameVars[3], 29, 64
					+ Sprite.lastTextWidth / 2 + 6 + gameVars[3], 29); // draw arrow
			screenGraphics.drawLine(64 + Sprite.lastTextWidth / 2 + 6 + gameVars[3] + 3, 26,
					64 + Sprite.lastTextWidth / 2 + 6 + gameVars[3] + 3, 26); // draw arrow
			if (!forceRedraw)
				screenGraphics.setClip(0, 0, 128, 128); // set clip
			if (forceRedraw)
			{
				drawTitleBar(screenGraphics, readString(textTable[0 + langIndex], 16), 121069); // draw page title
				sprites[5].setFontStyle(0); // normal style
				if (gameVars[0] == 0)
					sprites[5].drawWrappedText(screenGraphics, readString(textTable[0
							+ langIndex], 156), 64, 45, 120, 5, gameVars[1], 17, 2); // draw text
				else if (gameVars[0] == 2)
					sprites[5].drawWrappedText(screenGraphics, readString(textTable[0
							+ langIndex], 158), 64, 45, 120, 5, gameVars[1], 17, 2); // draw text
				else
					sprites[5].drawWrappedText(screenGraphics, readString(textTable[0
							+ langIndex], 160), 64, 45, 120, 5, gameVars[1], 17, 2); // draw text
				// The arrows sit at fixed positions here: the up arrow has its base at y 39 and
				// tip at 36, the down arrow its base at 111 and tip at 114.
				if (gameVars[1] > 0) // if lines are hidden above
				{
					screenGraphics.setColor(16777215); // set the contour color
					drawThickLine(screenGraphics, 61, 39, 67, 39, 64, 36); // draw bullet pointing up
					screenGraphics.setColor(2559); // set the main color
					screenGraphics.drawLine(61, 39, 67, 39); // draw bullet pointing up
					screenGraphics.drawLine(67, 39, 64, 36); // draw bullet pointing up
					screenGraphics.drawLine(61, 39, 64, 36); // draw bullet pointing up
					screenGraphics.drawLine(61, 39, 61, 39); // draw bullet pointing up
					screenGraphics.drawLine(67, 39, 67, 39); // draw bullet pointing up
					screenGraphics.drawLine(64, 36, 64, 36); // draw bullet pointing up
				}
				if (gameVars[1] + 5 < gameVars[2]) // if lines are hidden below
				{
					screenGraphics.setColor(16777215); // set the contour color
					drawThickLine(screenGraphics, 61, 111, 67, 111, 64, 114); // draw bullet pointing down
					screenGraphics.setColor(2559); // set the main color
					screenGraphics.drawLine(61, 111, 67, 111); // draw bullet pointing down
					screenGraphics.drawLine(67, 111, 64, 114); // draw bullet pointing down
					screenGraphics.drawLine(61, 111, 64, 114); // draw bullet pointing down
					screenGraphics.drawLine(61, 111, 61, 111); // draw bullet pointing down
					screenGraphics.drawLine(67, 111, 67, 111); // draw bullet pointing down
					screenGraphics.drawLine(64, 114, 64, 114); // draw bullet pointing down
				}
				drawSelectionMarkers(screenGraphics, true); // draw markers
			}
		}
		if (phase == 3) // exit
		{
			sprites[5].setFontStyle(0); // normal style
			// Undoes the spacing set in phase 0, so other pages get spacing 0.
			sprites[5].lineSpacing = 0; // line spacing
			gameVars = null;
		}
	}
}
