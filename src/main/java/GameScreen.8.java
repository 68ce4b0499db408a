import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each scene method is driven by a message code: 0 builds game_data, 9 reloads level values, 1
 * ticks, 2 draws, 8 sets the result flags and 3 frees the data.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	// -------------------------------------------------------------------------
	// ---------------------------------- Data ---------------------------------
	// -------------------------------------------------------------------------
	// ----------------------------- Global Utility ----------------------------
	public static Random random = new Random();
	public static byte [] resourceData;
	public static int frameCounter;
	// ---------------------------------- Game ---------------------------------
	public static int [] frameIds = new int [] {
		1,  2, 3, 4, 5, 6, 7, 8,
		14, 15,
		16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
		37, 39, 40, 41, 42, 43,
		49, 51, 52 };
	public static int [] otherFrameIds = new int [] {
		0, 9, 10, 11, 12, 13,
		32, 33, 34, 35, 36, 38,
		44, 45, 46, 47, 48, 50 };
	public static int offsetX;
	public static int offsetY;
	
	// ---------------------------------- State --------------------------------
	public static boolean bonusPending;
	public static boolean activeState;
	public static long lastTickTime;
	public static boolean ready = false;
	public static byte level;
	public static int state;
	public static int gorySelectedIndex;
	public static int selectedIndex;
	static int selectedIndex2;
	public static int gameMode;
	public static boolean bonusFlag;
	public static byte LanguageId;
	public static Sprite [] sprites;
	public static byte [][] data_copy;
	static Image buffer;
	static Graphics bufferGraphics;
	static boolean isBufferReady;
	public static Graphics graphics;
	// ---------------------------------- Input --------------------------------
	public static int key_run, key_unpress, press_run;
	public static int multitouch_real;
	public static boolean forceImmediateFrameUpdate;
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
			
			game_data[14] = GameScreen.data_copy[15][0 + levelOffset] & 0xFF;
			game_data[10] = GameScreen.data_copy[15][1 + levelOffset] & 0xFF;
			game_data[8] = GameScreen.data_copy[15][2 + levelOffset] & 0xFF;
			game_data[20] = 100 * (GameScreen.data_copy[15][3 + levelOffset] & 0xFF);
			// The first interval varies by -120 to 120 ms.
			game_data[19] = game_data[20] + ((random.nextInt() & Integer.MAX_VALUE) % 241 - 120);
			GameScreen.gorySelectedIndex += 2000;
			
			// The speed is negative, moving leftward, e.g. byte 3 gives -3000 per tick, about 0.73
			// px.
			game_data[8] *= -1000;
			
			// Position
			game_data[1] = 64 << 12;
			game_data[2] = 115 << 12;
			game_data[3] = 0;
			
			for (int i = 0; i < 20; i++) {
				game_data[26 + i + 20] = -50 << 12;
				sprites[30].setSequence(1 + i, 0, true);
			}
			
			sprites[29].setSequence(0, 1, false);
			game_data[11] = 0;
			game_data[12] = 0;
			game_data[5] = 128;
			
			selectedIndex2 = -1;
			GameScreen.state = 0;
		}
		
		// Reload level parameters
		if (message == 9) {
			int levelOffset = GameScreen.level * 4;
			
			game_data[14] = GameScreen.data_copy[15][0 + levelOffset] & 0xFF;
			game_data[10] = GameScreen.data_copy[15][1 + levelOffset] & 0xFF;
			game_data[8] = GameScreen.data_copy[15][2 + levelOffset] & 0xFF;
			game_data[20] = 100 * (GameScreen.data_copy[15][3 + levelOffset] & 0xFF);
			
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
				if (sprites[29].getSequence(0) != 1
					|| sprites[29].isDone(0)) {
					
					// Apply velocity
					game_data[2] += game_data[4];
					game_data[1] += game_data[3];
					// A jump starts only from the ground at rest, when not knocked back, and only
					// in state 3.
					if (game_data[2] >= 115 << 12 && game_data[4] == 0) {
						// Is pressing?
						if ((GameScreen.key_unpress & ~0x3C00) != 0
								&& game_data[11] == 0 
								&& GameScreen.state == 3 ) {
							// Against gravity 17500, the player keeps rising for five ticks:
							// -75000, -57500, -40000, -22500, -5000.
							game_data[4] = -75000;
							game_data[3] = 0;
							sprites[29].setSequence(0, 2, false);
							
							GameScreen.key_run = 0;
							GameScreen.press_run = 0;
							GameScreen.key_unpress = 0;
							GameScreen.multitouch_real = 0;
						}
					} else {
						game_data[4] += 17500;
						// At the apex the rising sequence 2 switches to falling sequence 3.
						if (game_data[4] > 0 && sprites[29].getSequence(0) == 2) {
							sprites[29].setSequence(0, 3, false);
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
								sprites[29].setSequence(0, 4, true);
							} else {
								sprites[29].setSequence(0, 0, false);
							}
						}
					}
					
					// Obstacle spawning
					if ((game_data[17] + game_data[19] < game_data[18])
							&& game_data[11] == 0) {
						
						// Later intervals vary by -120 to 119 ms.
						game_data[19] = game_data[20] + ((random.nextInt() & Integer.MAX_VALUE) % 240 - 120);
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
							
							game_data[26 + slot + 20] = 158 << 12;
							game_data[26 + slot + 40] = game_data[8];
							game_data[26 + slot + 120] = 115 << 12;
							
							sprites[30].setSequence(1 + slot, 0, true);
							
							game_data[11] = 0;
							game_data[12] = 0;
							game_data[10]--;
							
						} else if (game_data[10] == 0) {
							// No obstacles left: the round ends once all have left the screen
							int allGone = 1;
							for (int i = 0; i < 20; i++) {
								if (game_data[26 + i + 20] > -50 << 12) allGone = 0;
							}
							
							if (allGone != 0 && GameScreen.state == 3) {
								if (GameScreen.gameMode == 1) GameScreen.gorySelectedIndex = -1;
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
								// plus getRight plus position. Player cell 0 is tested against
								// obstacle cell 1+i.
								if (sprites[29].getLeft(sprites[29].getCell(0)) + (game_data[1] >> 12) < sprites[29].getRight(sprites[29].getCell(1 + i)) + sprites[29].getLeft(sprites[29].getCell(1 + i)) + (game_data[26 + i + 20] >> 12) &&
				                    sprites[29].getRight(sprites[29].getCell(0)) + sprites[29].getLeft(sprites[29].getCell(0)) + (game_data[1] >> 12) > sprites[29].getLeft(sprites[29].getCell(1 + i)) + (game_data[26 + i + 20] >> 12) &&
				                    sprites[29].getTop(sprites[29].getCell(0)) + (game_data[2] >> 12) < sprites[29].getBottom(sprites[29].getCell(1 + i)) + sprites[29].getTop(sprites[29].getCell(1 + i)) + (game_data[26 + i + 120] >> 12) &&
				                    sprites[29].getBottom(sprites[29].getCell(0)) + sprites[29].getTop(sprites[29].getCell(0)) + (game_data[2] >> 12) > sprites[29].getTop(sprites[29].getCell(1 + i)) + (game_data[26 + i + 120] >> 12)) {
									// A hit knocks the player up and back and zeroes the remaining
									// count, so no more obstacles spawn.
									game_data[11] = 1;
									GameScreen.bonusFlag = true;
									game_data[4] = -75000;
									game_data[3] = -80000;
									game_data[10] = 0;
									sprites[29].setSequence(0, 5, false);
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
						sprites[30].setSequence(1 + j, 1, true);
					}
					
					if (game_data[2] == 115 << 12
						&& game_data[4] == 0) {
						game_data[0] = 5;
						sprites[29].setSequence(0, 4, true);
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
			
			update_state();
		}
		
		// Draw scene
		if (message == 2) {
			// State 6 skips the scene unless a redraw is forced; the screen is still presented.
			if (GameScreen.state != 6 || GameScreen.forceImmediateFrameUpdate) {
				if (!GameScreen.isBufferReady) {
					Graphics bufferG = GameScreen.bufferGraphics;
	
					GameScreen.sprites[3].drawSprite(bufferG, 0, 64, 70, 0, 0, 0);
					
					// The step must be positive; 128 draws a single ground tile at x 0.
					for (int tileX = 0; tileX < 128; tileX += game_data[5]) {
						GameScreen.sprites[19].drawSprite(bufferG, 0, tileX, 140, 0, 0, 0);
					}
					GameScreen.isBufferReady = true;
				} else {
					GameScreen.graphics.drawImage(GameScreen.buffer, 0, 0, 0);
				}
				for (int j = 0; j < 20; j++) {
					if (game_data[26 + j + 20] > -50 << 12) {
						GameScreen.sprites[30].drawFrame(GameScreen.graphics, 1 + j, game_data[26 + j + 20] >> 12
								, (game_data[26 + j + 120] >> 12) + game_data[13]
								, 0, 0, 0);
						GameScreen.sprites[30].advance(1 + j);
					}
					
					// Indicator for an obstacle still off screen
					if (game_data[26 + j + 20] >= 128 << 12) {
						GameScreen.sprites[30].drawSprite(GameScreen.graphics, 7, 113, 95, 0, 0, 0);
					}
				}
				
				GameScreen.sprites[29].drawFrame(GameScreen.graphics, 0
						, game_data[1] >> 12
						, (game_data[2] >> 12) + game_data[13]
						, 0, 0, 0);
				GameScreen.sprites[29].advance(0);
				
				if (game_data[12] == 1) GameScreen.sprites[13].drawSprite(GameScreen.graphics, 1, 0, 55 + game_data[13], 0, 0, 0);
			}
			GameScreen.drawScreen(GameScreen.graphics);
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
			game_data[15] = GameScreen.data_copy[16][levelOffset + 0] & 0xFF;
			game_data[16] = GameScreen.data_copy[16][levelOffset + 1] & 0xFF;
			game_data[19] = GameScreen.data_copy[16][levelOffset + 2] & 0xFF;
			game_data[25] = GameScreen.data_copy[16][levelOffset + 3] & 0xFF;
			game_data[26] = GameScreen.data_copy[16][levelOffset + 4] & 0xFF;
			game_data[27] = GameScreen.data_copy[16][levelOffset + 5] & 0xFF;
			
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
					sprites[31].setSequence(2 + i, 1, true);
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
						sprites[31].setSequence(2 + i, 0, true);
					} else {
						sprites[31].setSequence(2 + i, 5, true);
					}
				}
			}
					
			// Block 0 sits at 13, and each next block is 16 plus 21 or 48 further on. So this
			// distance is 37 or 64, e.g. 50 - 13 = 37. At least two blocks are needed.
			game_data[10] = game_data[29] - game_data[28];
			sprites[31].setSequence(0, 6, true);
			sprites[31].setSequence(1, 14, true);
			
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
						sprites[31].setSequence(0, 13, false);
						sprites[31].setSequence(2 + game_data[4], 0, true);
					} else {
						if (sprites[31].getSequence(0) == 12) {
							sprites[31].setSequence(0, 6, true);
						}
						
						// Charging a jump while the key is held
						if ((GameScreen.multitouch_real & ~0x3C00) != 0) {
							if (game_data[21] == 0) {
								if (game_data[20] >= game_data[19] / 2) {
									sprites[31].setSequence(0, 9, true);
								} else {
									sprites[31].setSequence(0, 8, true);
								}
							}
							
							// Charge grows by the charge rate minus 4 per held tick.
							game_data[21] += game_data[17] - 4;
							game_data[1] = 1;
						}
						
						// Key released: jump
						if ((GameScreen.multitouch_real & ~0x3000) == 0
							&& game_data[21] > 0) {
							// Input is cleared so one press gives one jump.
							GameScreen.key_run = 0;
							GameScreen.press_run = 0;
							GameScreen.key_unpress = 0;
							GameScreen.multitouch_real = 0;
							
							if (game_data[1] == 1) {
								sprites[31].setSequence(2 + game_data[4], 0, true);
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
								sprites[31].setSequence(0, 12, false);
							} else {
								// Short jump
								game_data[5] = 6;
								game_data[11] = 37;
								sprites[31].setSequence(0, 10, false);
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
							if (sprites[31].getSequence(2 + game_data[4]) != 2) {
								sprites[31].setSequence(2 + game_data[4], 2, true);
							}
							
							if (sprites[31].getSequence(0) == 6) {
								sprites[31].setSequence(0, 7, true);
							} else if (sprites[31].getSequence(0) == 8) {
								sprites[31].setSequence(0, 9, true);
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
						
						if (sprites[31].getSequence(0) == 10) {
							sprites[31].setSequence(0, 10, true);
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
								sprites[31].setSequence(0, 10, false);
							} else {
								// Long jump
								game_data[5] = 10;
								game_data[11] = 64;
								sprites[31].setSequence(0, 12, false);
							}
							game_data[12] = 0;
							game_data[7] = 8;
							game_data[3] = 1;
							sprites[31].setSequence(2 + game_data[4], 4, false);
							sprites[31].setSequence(2 + game_data[4], 5, true);
						} else if (game_data[11] != game_data[10]) {
							// Game over
							game_data[3] = 3;
							int crashDirection = 0;
							int jumpFrom = 0;
							int jumpTo = 0;
							sprites[31].setSequence(0, 13, false);
							endRound();
						} else {
							// Continues action with next object
							game_data[3] = 0;
							sprites[31].setSequence(0, 6, true);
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
									sprites[31].setSequence(0, 6, false);
									game_data[3] = 4;
									sprites[31].setSequence(1, 15, false);
								}
							}
							// This offset puts the current block at screen x 13, under the player
							// drawn at x 17.
							game_data[13] = game_data[28 + game_data[4]] - 13;
							game_data[10] = game_data[28 + game_data[4] + 1] - game_data[28 + game_data[4]];
							sprites[31].setSequence(2 + game_data[4], 1, true);
						}
					}
				} else if (game_data[3] == 2) {
					// Ends the game
					if (sprites[31].getSequence(0) == 13 && sprites[31].isDone(0)) {
						game_data[3] = 3;
						endRound();
					}
				} else if (game_data[3] == 4 && sprites[31].isDone(1)) {
					game_data[3] = 5;
					sprites[31].setSequence(1, 16, true);
					sprites[31].setSequence(0, 6, false);
					endRound();
				}
			}
			
			update_state();
		}
		
		// Draw scene
		if (message == 2) {
			if (GameScreen.state != 6 || GameScreen.forceImmediateFrameUpdate) {
				if (!GameScreen.isBufferReady) {
					Graphics bufferG = GameScreen.bufferGraphics;

					GameScreen.sprites[3].drawSprite(bufferG, 0, 64, 70, 0, 0, 0);
					
					for (int tileX = 0; tileX < 128; tileX += game_data[2]) {
						GameScreen.sprites[19].drawSprite(bufferG, 0, tileX, 140, 0, 0, 0);
					}
					
					GameScreen.isBufferReady = true;
				} else {
					GameScreen.graphics.drawImage(GameScreen.buffer, 0, 0, 0);
				}
				
				// Draw the whole stage
				for (int j = 0; j < game_data[24] - 1; j++) {
					// Draws only visible on screen
					if (((game_data[28 + j] - game_data[13]) + 16) > 0
						&& game_data[28 + j] - game_data[13] < 128) {
						GameScreen.sprites[31].drawFrame(GameScreen.graphics, 2 + j, game_data[28 + j] - game_data[13], 92, 0, 0, 0);
						GameScreen.sprites[31].advance(2 + j);
					}
				}
				
				// The player is hidden once the finish is reached.
				if (game_data[3] < 4) {
					GameScreen.sprites[31].drawFrame(GameScreen.graphics, 0, 17, game_data[6], 0, 0, 0);
				}
				GameScreen.sprites[31].advance(0);
				
				int levelWidth = game_data[28 + game_data[24] - 1] - game_data[13];
				if (levelWidth < 128) {
					GameScreen.sprites[31].drawFrame(GameScreen.graphics, 1, levelWidth, 130, 0, 0, 0);
					GameScreen.sprites[31].advance(1);
				}
				
				// Countdown
				if (GameScreen.state == 2 && GameScreen.selectedIndex2 < 28) {
					int panelX = 0;
					drawPanel(3119103, 14, 109, 100, 24);
					// selectedIndex2 runs 27 to 14, then 13 to 0, so the string index is 185, then
					// 186.
					GameScreen.sprites[6].drawFrameScaled(GameScreen.graphics, readString(GameScreen.data_copy[0 + LanguageId], 186 - GameScreen.selectedIndex2 / 14), 64, 122, 96, 20, 0, 17, 1);
				}
			}
			GameScreen.drawScreen(GameScreen.graphics);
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
}
