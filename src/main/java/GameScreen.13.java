import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	public static Random random = new Random();

	public static byte[] buffer;
	public static InputStream resourceStream;
	public static int currentScreen;
	public static int counter2;

	public static int[] frameIdsA =
	{
		0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8,
		0xe, 0xf, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15,
		0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e,
		0x1f,
		0x25,
		0x27, 0x28, 0x29, 0x2a, 0x2b,
		0x31, 0x33, 0x34
	};
	public static int[] blockedIds =
	{
		0x0, 0x9, 0xa, 0xb, 0xc, 0xd,
		0x20, 0x21, 0x22, 0x23, 0x24, 0x26, 0x2c, 0x2d, 0x2e, 0x2f, 0x30, 0x32
	};
	public static int[] frameIdsC =
	{
		0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x3b
	};

	public static int frameCounter2;
	public static int keyState;
	public static int frameTick;
	public static int boxLeft;
	public static int boxRight;
	public static int boxBottom;
	public static int hitLeft2;
	public static int coins2;
	public static int cursorIndex;
	public static int combo;

	public static boolean exitRequested2;
	public static boolean soundOn;
	public static boolean flagX, flagY;
	public static Sprite currentScreen2,  footerSprite;
	public static int menuIndex;

	public static boolean firstRun = true;

	public static boolean cheatMode = false;
	public static boolean cheatActive = false;

	public static int comboStep = 0;

	public static byte selectedSlot;
	public static int saveSlot;
	public static int coinCount;
	public static int bossIndex;
	public static long startTime;
	public static int hp;
	public static int coins;
	public static int maxStage;
	public static boolean bonusPending;
	public static boolean activeState;
	public static int cameraX; // x of the scrolling caption
	public static int halfWidth; // half the caption width
	public static int barWidth; // progress line width
	public static int cursorPos;
	public static int fadeMax = 4;
	public static boolean fadeIn;
	public static boolean cursorBlink;
	public static String currentTitle;

	public static byte[] cursorOffsets =
	{
		0x5, 0x0, 0x7, 0x0, 0x6, 0x0, 0xc, 0x2, 0xe, 0x2
	};

	public static int cursorX;
	public static int cursorY;

	public static Command leftCommand;
	public static Command cancelCommand;

	public static int[] menuItems; // Menu Rows
	public static int menuSelection; // selected menu row

	public static boolean ready = false;
	public static byte level;

	public static int savedScreen;
	public static int previousScreen;
	public static int state; // screen state
	public static int selectedIndex;
	public static int bonusC, bonusD, bonusE;
	public static int selectedItem;

	public static byte fillA, fillB, fillC;
	public static int gameMode;

	public static boolean canSave;
	public static boolean canLoad;
	public static boolean inMenu;
	public static boolean inGame;

	public static boolean fadeIn2 = true;
	public static int difficulty;
	public static int bestScore;
	public static int enemyCount;
	public static int lastSound = -1;
	public static int currentSound = -1;

	public static byte langIndex;
	public static byte[] levelStars2;
	public static byte[] levelFlags;
	public static byte[] bestScores;
	public static int[] bestTimes;
	public static byte[][] levelCellStates;

	public static int[] cacheA;
	public static int[] cacheB;
	public static int[] cacheC;
	public static int[] cacheD;
	public static Sprite[] sprites;
	public static byte[][] spriteData;

	static Image bufferImage; // off-screen background
	static Graphics bufferGraphics; // graphics of the off-screen background
	static boolean bufferReady; // background already drawn
	public static Graphics screenGraphics;
	public static int frameCounter;
	public static long currentTime;
	public static long frameDelta; // time since the previous frame
	public static long frameStartMs; // start of the previous frame
	public static boolean frameStarted = false;
	public static int fpsCount; // frames drawn

	public static int commandHead;
	public static int commandTail;
	public static boolean commandPending;
	public static boolean commandReset;		 // if should restore default params
	public static int[] commandQueue;

	public static int heldKeys;
	public static int keyBits;
	public static int heldKeys2;

	public static int clickCount;

	public static boolean forceRedraw; // Do redraw frame
	public static boolean resumeFlag;

	public static int[] data;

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
					cursorPos = 0;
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
							cursorPos = 0;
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
					currentTitle = (new StringBuffer().append(readString(spriteData[0 + langIndex], 55)).append('|').append(formatScore(bestScore)).append('|').toString());
					if (bestTimes[selectedItem] < bestScore)
					{
						bestTimes[selectedItem] = bestScore;
						// hp counts down in milliseconds at the end of phase 1. With 8000 the
						// result stays up about 8 seconds unless the 8192 key bit ends it sooner.
						hp = 8000;
						state = 16;
						saveGame();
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
						saveGame();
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
						if (levelFlags[saveSlot] < fillC)
						{
							if (fillC < 3)
							{
								levelCellStates[saveSlot][fillC + 1] = 2; // next level
							}
							if (fillC < 4)
							{
								levelFlags[saveSlot] = fillC;
							}
							if (fillC == 3)
							{
								levelStars2[saveSlot] = 2;
							}
							saveGame();
						}
						currentTitle = (readString(spriteData[0 + langIndex], 54));
						hp = 0;
						sprites[0].measureText(currentTitle);
						halfWidth = Sprite.textWidth / 2;
						cameraX = 128 + halfWidth; // caption starts right of the screen
						cursorPos = 0;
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
							cursorPos = 0;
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
								sprites[0].measureText(currentTitle);
								halfWidth = Sprite.textWidth / 2;
								cameraX = 128 + halfWidth; // caption starts right of the screen
								state = 0x11;
							}
							else
							{
								coins = maxStage;
								state = 12;
							}
							cursorPos = 0;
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
						saveGame();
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
					cursorPos = 0;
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
							playCue(2);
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
						sprites[6].drawText(g, (s = readString(spriteData[0 + langIndex], 61)), 2, 30, 20, 0, null);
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
							sprites[6].drawText(g, s, 10, 55, 20, 0, null);
						}
						else
						{
							sprites[6].drawText(g, s, 15, 83, 20, 0, null);
						}
					}
					sprites[0].drawText(g, readString(spriteData[0 + langIndex], 77 + fillC), 64, 5, 17, 0, null); // caption

					if (cheatActive)
					{
						sprites[6].drawText(g, new StringBuffer().append("LV ").append(level).toString(), 5, 120, 20, 0, null);
					}
					if (state == 14)
					{
						g.setColor(0xFFFFFF);
						g.drawLine(0, 61, 128, 61);
						drawProgressBar(g);
						if (fadeMax == cursorPos)
						{
							sprites[0].drawText(g, readString(spriteData[0 + langIndex], 58), 64, 58, 3, 0, null);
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
					sprites[4].updateAnimation(0);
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
					sprites[0].drawText(screenGraphics, currentTitle, cameraX, 70, 17, 0, null);
				}
				if (state == 16 || state == 15) {
					drawBand(screenGraphics, 30, 90);
					// lineSpacing is shared by every user of sprites[6], so it is set back to 0
					// after this box.
					sprites[6].lineSpacing = 18;
					sprites[6].drawTextBox(screenGraphics, currentTitle, 64, 70, 128, 140, 0xFFFFFFFF, 17, 1);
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
					drawHud(screenGraphics);
					screenGraphics.setClip(0, 0, 128, 140);
				}
				if (state == 18) {
					drawBand(screenGraphics, 30, 90);
					sprites[6].drawTextBox(screenGraphics, currentTitle, 64, 70, 128, 140, 0xFFFFFFFF, 17, 1);
				}

				if (state == 20) {
					drawBand(screenGraphics, 30, 90);
					sprites[6].drawTextBox(screenGraphics, readString(spriteData[0 + langIndex], 34), 64, 55, 128, 0, 0xFFFFFFFF, 17, 1);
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
					if (fadeMax == cursorPos)
					{
						sprites[0].drawText(screenGraphics, readString(spriteData[0 + langIndex], 58), 64, 58, 3, 0, null);
					}
				}
			}
			drawScreen(screenGraphics);
			break;
		case 3:
			// Phase 3 drops the per-screen caches before the head moves to the next screen.
			cacheA = null;
			cacheB = null;
			cacheC = null;
			cacheD = null;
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
			runCreditsScene(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x7)
		{
			runBounceStage(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x8)
		{
			runMazeStage(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x9)
		{
			runTimerStage(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xa)
		{
			runScoreStage(phase);
			return;
		}
		if (commandQueue[commandHead] == 0xb)
		{
			runCatchStage(phase);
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
			runEndingScene(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x0)
		{
			runStartupScene(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x1)
		{
			runIntro(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x2)
		{
			runMainMenu(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x3)
		{
			runSplash(phase);
			return;
		}
		if (commandQueue[commandHead] == 0x4)
		{
			runLevelSelect(phase);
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
		stopSounds();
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
		// On screens 0x5 to 0x10 and 0x34, state 6 is entered when cursorX or cursorY is 2, and
		// previousScreen keeps the state to return to.
		if (commandQueue[commandHead] >= 0x5 && commandQueue[commandHead] <= 0x10 ||
			commandQueue[commandHead] == 0x34)
		{
			if (cursorX != 2 && cursorY != 2)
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
			playCue(lastSound); // sound
		}
		lastSound = -1;
		heldKeys = 0;
		heldKeys2 = 0;
		keyBits = 0;
		clickCount = 0;
	}

	public static final void unloadData()
	{
		releaseBuffers();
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
			advanceFrame();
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
		if (c == cancelCommand)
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

}
