import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   public static byte[] readBuffer;
   public static InputStream inputStream;
   public static int readPos;
   public static int[] solidBlocks = new int[] { 0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36
	 , 38, 44, 45, 46, 47, 48, 50 };
   public static boolean stateFlag;
   public static boolean firstRun = true;
   public static int coinCount;
   public static int gameParam;
   public static boolean enabledFlag;
   public static boolean readyFlag;
   public static int stateValue;
   public static byte[] cursorOffsets = new byte[] { 5, 0, 7, 0, 6, 0, 12, 2, 14, 2 };
   public static int menuItems[];
   public static int menuSelection;
   public static byte flags;
   public static byte langIndex;
   public static byte[] bestScores;
   public static int[] bestTimes;
   public static Sprite sprites[];
   public static byte spriteData[][];
   public static Graphics screenGraphics;
   public static int heldKeys;
   public static int keyBits;
   public static int heldKeys2;
   public static int clickCount;
   public static boolean forceRedraw;
   public static int[] data;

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
		  sprites[6].setStyle(1);
		  if (data[0] == 0) sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 12), 64, 30, 17, 0, null);
		  else if (data[0] == 2) sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 10), 64, 30, 17, 0, null);
		  else		     sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 11), 64, 30, 17, 0, null);
		  screenGraphics.setColor(16777215);
		  // Arrows are placed from Sprite.lastTextWidth read right after the header drawString, so
		  // that call must stay first. Example: width 40, offset 0 puts the left arrow base at
		  // x=39 with its tip at 36, and the right base at 89 with its tip at 92.
		  screenGraphics.fillTriangle(64-Sprite.lastTextWidth/2-5-data[9], 30, 64-Sprite.lastTextWidth/2-5-data[9], 36, 64-Sprite.lastTextWidth/2-5-data[9]-3, 33);
		  screenGraphics.fillTriangle(64+Sprite.lastTextWidth/2+5+data[9], 30, 64+Sprite.lastTextWidth/2+5+data[9], 36, 64+Sprite.lastTextWidth/2+5+data[9]+3, 33);
		  screenGraphics.setColor(16711850);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[9], 30, 64-Sprite.lastTextWidth/2-5-data[9], 36);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[9], 36, 64-Sprite.lastTextWidth/2-5-data[9]-3, 33);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[9], 30, 64-Sprite.lastTextWidth/2-5-data[9]-3, 33);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[9], 30, 64-Sprite.lastTextWidth/2-5-data[9], 30);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[9], 36, 64-Sprite.lastTextWidth/2-5-data[9], 36);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[9]-3, 33, 64-Sprite.lastTextWidth/2-5-data[9]-3, 33);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[9], 30, 64+Sprite.lastTextWidth/2+5+data[9], 36);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[9], 36, 64+Sprite.lastTextWidth/2+5+data[9]+3, 33);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[9], 30, 64+Sprite.lastTextWidth/2+5+data[9]+3, 33);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[9], 30, 64+Sprite.lastTextWidth/2+5+data[9], 30);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[9], 36, 64+Sprite.lastTextWidth/2+5+data[9], 36);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[9]+3, 33, 64+Sprite.lastTextWidth/2+5+data[9]+3, 33);
		  if (!forceRedraw) screenGraphics.setClip(0, 0, 128, 140);
		  if (forceRedraw) {
			 if (data[0] == 0) {
				sprites[6].drawString(screenGraphics, "\" " + readString(spriteData[0+langIndex], 151+getUnlockedLevel()) + " \"", 64, 43, 17, 0, null);
			 }
			 drawTitleBar(screenGraphics, readString(spriteData[0+langIndex], 14), 121069);
			 sprites[6].setStyle(0);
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
						if ((flags & 1 << (j-1)) != 0) sprites[9].drawFrame(screenGraphics, 7, 42, 63+(j-data[1])*13, 0, 0, 0);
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
		  sprites[6].setStyle(0);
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
			// prepareGame runs before coinCount is taken from the highlighted item, and before
			// command 59 is queued.
			prepareGame(2);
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
		  sprites[6].lineGap = 2;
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
		  sprites[6].setStyle(1);
		  if (data[0] == 0) sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 171), 64, 30, 17, 0, null);
		  else if (data[0] == 2) sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 173), 64, 30, 17, 0, null);
		  else		      sprites[6].drawString(screenGraphics, readString(spriteData[0+langIndex], 175), 64, 30, 17, 0, null);
		  int x = 0;
		  screenGraphics.setColor(16777215);
		  screenGraphics.fillTriangle(64-Sprite.lastTextWidth/2-5-data[3], 30, 64-Sprite.lastTextWidth/2-5-data[3], 36, 64-Sprite.lastTextWidth/2-5-data[3]-3, 33);
		  screenGraphics.fillTriangle(64+Sprite.lastTextWidth/2+5+data[3], 30, 64+Sprite.lastTextWidth/2+5+data[3], 36, 64+Sprite.lastTextWidth/2+5+data[3]+3, 33);
		  screenGraphics.setColor(16711850);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[3], 30, 64-Sprite.lastTextWidth/2-5-data[3], 36);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[3], 36, 64-Sprite.lastTextWidth/2-5-data[3]-3, 33);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[3], 30, 64-Sprite.lastTextWidth/2-5-data[3]-3, 33);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[3], 30, 64-Sprite.lastTextWidth/2-5-data[3], 30);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[3], 36, 64-Sprite.lastTextWidth/2-5-data[3], 36);
		  screenGraphics.drawLine(64-Sprite.lastTextWidth/2-5-data[3]-3, 33, 64-Sprite.lastTextWidth/2-5-data[3]-3, 33);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[3], 30, 64+Sprite.lastTextWidth/2+5+data[3], 36);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[3], 36, 64+Sprite.lastTextWidth/2+5+data[3]+3, 33);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[3], 30, 64+Sprite.lastTextWidth/2+5+data[3]+3, 33);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[3], 30, 64+Sprite.lastTextWidth/2+5+data[3], 30);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[3], 36, 64+Sprite.lastTextWidth/2+5+data[3], 36);
		  screenGraphics.drawLine(64+Sprite.lastTextWidth/2+5+data[3]+3, 33, 64+Sprite.lastTextWidth/2+5+data[3]+3, 33);
		  if (!forceRedraw) screenGraphics.setClip(0, 0, 128, 140);
		  if (forceRedraw) {
			 drawTitleBar(screenGraphics, readString(spriteData[0+langIndex], 17), 121069);
			 sprites[6].setStyle(0);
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
		  sprites[6].setStyle(0);
		  sprites[6].lineGap = 0;
		  data = null;
	   }
	}

}
