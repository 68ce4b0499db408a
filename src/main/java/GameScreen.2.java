import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static boolean active = true;
    public static boolean ready = false;
    public static long lastTickTime;
    public static int[] frameIdsA;
    public static int[] blockedIds;

    public static InputStream resourceStream;
    public static byte[] buffer;
    public static long frameStartMs;

    public static int currentScreen;
    public static int previousScreen;
    public static int savedScreen;
    public static boolean musicOn;
    public static int keyState;
    public static int frameCounter;
    public static int gameMode;
    public static boolean musicEnabled = true;
	public static byte level;
	public static byte fillC;
	public static byte lastInput;
	public static int difficulty;
	
	public static String[] menuLabels;
	public static int[] menuItems;
	public static int menuLength;
	public static int anchorY;
	public static boolean bonusFlag2;
	public static int bonusA;
	public static int bonusC;
	public static int bonusD;
	public static int bonusE;
	public static int enemyCount;
	public static int maxStage;
	public static int clickCount;
	public static int currentSound = -1;
	public static int musicTimer;
	public static int barWidth;
	public static int counter2;
	public static int bestScore;
	public static byte langIndex;
	public static int currentLevel;	
    public static int lastLevel;
    public static byte fillA;
    public static byte fillB;
     
    public static int state;
    public static int slideProgress;
    public static int selectedIndex;
    public static boolean canSave;
    public static boolean canLoad;
    public static boolean inMenu;
    public static boolean inGame;
    public static boolean activeState;
    public static int menuSelection;
    public static int heldKeys;
    public static int heldKeys2;
    public static int keyBits;
    public static int saveSlot;
    public static boolean bonusPending;
    public static int[] commandQueue;
    public static int commandHead;
        
    public static boolean fadeIn;
    public static boolean fadeIn2 = true;
    
    public static boolean forceRedraw;
    public static boolean exitRequested;
    public static boolean cheatActive = false;
    public static boolean initialized;
	
    public static int cursorPos;
    public static int[] dialogX;
    public static int[] dialogY;
    public static int dialogW;
    public static int dialogH;
    public static byte[][] spriteData;
	public static Sprite[] sprites;
	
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
                    queueScreen(8);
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
	                            currentLevel = pickLevel(dialogX[difficulty * 2],
	                                    dialogX[difficulty * 2 + 1]);
	                        } else if (difficulty == 4) {
	                        	if (fillC == 1 || fillC == 3) {
	                                currentLevel = pickLevel(fillC, 0);
	                            } else {
	                                currentLevel = pickLevel(fillC, 4);
	                        	}
	                        } else {
                                if (level < 8) {
                                	level++;
                                }                                    
	                        	difficulty = 0;
	                            currentLevel = pickLevel(fillC, 0);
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
	                                // For example, saveSlot 1, fillC 2 and difficulty 3 read index
	                                // 3 + 14 + 28 = 45.
	                                level = spriteData[3][0 + difficulty + fillC * 7
	                                        + saveSlot * 28];
	                            }
	                            if (difficulty < 4) {
	                                currentLevel = pickLevel(dialogX[difficulty * 2],
	                                        dialogX[difficulty * 2 + 1]);
	                            } else if (fillC == 1 || fillC == 3) {
	                            	currentLevel = pickLevel(fillC, 0);
	                            } else {
	                                currentLevel = pickLevel(fillC, 4);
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
	                        currentLevel = pickLevel(dialogX[difficulty * 2],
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
                    redraw();
                }
                if ((keyBits & 266272) != 0) {
                    if (canLoad) {
                        enterState(2);
                        slideProgress = 0;
                        state = 5;
                        level = 0;
                        fillA = 5;
                        fillB = 0;
                        // While canLoad is set, the menu shows the five level names, and picking
                        // one restarts play at that entry for the current region.
                        currentLevel = pickLevel(fillC, menuItems[menuSelection]);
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
                            menuLength = 5;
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
                                menuLabels[menuSelection] = readString(spriteData[0 + langIndex], 27);
                            } else {
                                menuLabels[menuSelection] = readString(spriteData[0 + langIndex], 28);
                            }
                            break;
                        case 3:
                            initMenu(0, 0, 121069);
                            addMenuItem(readString(spriteData[0 + langIndex], 31), 4, true, true);
                            addMenuItem(readString(spriteData[0 + langIndex], 32), 5, true, true);
                            menuLength = -1;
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
                            menuLength = -1;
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
                        redraw();
                    } else {
                        enterState(2);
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
                // State 13 only moves on to the slide when cursorPos is 0. Otherwise it stays here
                // after the timer runs out.
                bonusC = bonusC - (int) (System.currentTimeMillis() - lastTickTime);
                if (bonusC < 0) {
                    fadeIn = false;
                    if (cursorPos == 0) {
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
                redraw();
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

	        menuLength = -1;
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
	                    sprites[2].setVariant(0);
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
	                        sprites[2].setVariant(0);
	                    } else {
	                        sprites[2].setVariant(1);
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
                        sprites[6].drawWrappedString(g,
                                readString(spriteData[0 + langIndex], 33), 64, 55, 128, 0, -1,
                                  17, 1);
                        drawMenu(g, sprites[6], 64, 70, 13);
                    } else if (inGame) {
                        sprites[6].drawWrappedString(g,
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
            number_x = number_x - sprites[1].frameWidth(0 + integers[i]);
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
            next_x += sprites[1].frameWidth(10 + integers[i]);
        }
    }

    public static final void drawWobblyText(Graphics g, String s) {
        int strLen = s.length();
        if (fadeIn2) {
            sprites[0].measureText(s);
            int _width;
            if ((_width = Sprite.width) > 128) {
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
        if ((width_max = Sprite.width) > 128) {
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

	         queueScreen(9);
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
        	currentLevel = pickLevel(fillC, 0);
        	
        } else {
            if (fillC != 1 && fillC != 3) {
                // Regions 1 and 3 skip the block mask and the dialogX pairs and pick their level
                // directly from the region.
                applyBlockMask(1 << fillC, 4);
            }
            
            if (gameMode == 0) {
            	level = spriteData[3][0 + fillC * 7 + saveSlot * 28];
            } else {
            	level = 0;
            }
            
            if (fillC != 1 && fillC != 3) {
                currentLevel = pickLevel(dialogX[0], dialogX[1]);
            } else {
            	currentLevel = pickLevel(fillC, 0);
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
    
}
