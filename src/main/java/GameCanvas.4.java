/*
 * Implements two timed mini-games on a full-screen canvas, with all state held in static fields.
 * Each game is driven through one dispatcher that takes an action code: 0 allocates and seeds the
 * shared gameVars array from a per-level row of textTable, 9 reloads only the level parameters, 1
 * advances one tick, 2 paints, 8 sets confirmed or aborted, and 3 drops the arrays. Only one game
 * can run at a time because both games reuse gameVars. Painting draws a static background into
 * backBuffer once, guarded by useBuffer, and then copies it to the screen each frame before
 * drawing the moving sprites on top.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Random random = new Random();

	public static byte[] resourceData;

	public static InputStream resourceStream;

	public static int dataOffset;

	public static int dataLength;

	/**
	 * The three id tables are not referenced by either game handler.
	 */
	public static int[] primaryIds = { 1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 33,
			35, 36, 37, 38, 39, 44, 46, 47 }, secondaryIds = { 0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45 },
			extraIds = { 48, 49 };

	public static boolean confirmed, aborted;

	public static boolean started = false;

	public static byte level;

	public static int gameState;

	public static int timeLeft;

	public static int lightEffect;

	public static int mode;

	public static boolean collided;

	public static Sprite[] sprites;

	public static byte[][] textTable;

	static Image backBuffer;

	static Graphics backGraphics;

	static boolean useBuffer;

	public static Graphics screenGraphics;

	public static int keyState;

	public static int keyReleased;

	public static boolean forceRedraw;

	/**
	 * Scratch state for whichever game is active. Its layout and length differ per game: 146
	 * entries for the catch game and 35 for the hurdle game.
	 */
	public static int[] gameVars;

	/**
	 * Timing for the catch game: index 0 holds this tick's clock reading, 1 the elapsed
	 * milliseconds since the previous tick, and 2 the previous reading.
	 */
	public static long[] extraLongs;

	// action: 0 init, 9 reload level parameters, 1 update, 2 draw, 8 evaluate result, 3 release
	public static final void handleCatchThrownGame(int action) {
		if (action == 0) {
			gameVars = new int[146];
			extraLongs = new long[3];
			// Each level owns 9 consecutive bytes of row 7; for level 2, bytes 18 to 26 are read.
			// Bytes are masked to 0..255, and the times and rates are multiplied by ten.
			int s = 9 * level;
			gameVars[2] = textTable[7][0 + s] & 0xff;
			gameVars[3] = textTable[7][1 + s] & 0xff;
			gameVars[16] = textTable[7][6 + s] & 0xff;
			gameVars[15] = 10 * (textTable[7][7 + s] & 0xff);
			gameVars[7] = 10 * (textTable[7][4 + s] & 0xff);
			gameVars[8] = 10 * (textTable[7][5 + s] & 0xff);
			gameVars[10] = 10 * (textTable[7][2 + s] & 0xff);
			gameVars[11] = 10 * (textTable[7][3 + s] & 0xff);
			gameVars[0] = textTable[7][8 + s] & 0xff;
			gameVars[25] = 1;
			gameVars[1] = 70;
			gameVars[20] = 60;
			gameVars[19] = 1100;
			gameVars[22] = 0;
			gameVars[23] = 0;
			gameVars[21] = 0;
			// The thrower starts at x 63, 64 or 65. Masking with 0x7fffffff keeps the value
			// non-negative before the modulo.
			gameVars[12] = 64 + (random.nextInt() & 0x7fffffff) % 3 - 1;
			gameVars[14] = 0;
			gameVars[13] = (random.nextInt() & 0x7fffffff) % 2 == 0 ? 1 : 0;
			gameVars[4] = 33;
			gameVars[5] = 128;
			gameVars[17] = 64;
			gameVars[18] = 0;
			// Seeds the previous-tick time so that the first update measures a real interval and
			// not the whole epoch.
			extraLongs[2] = System.currentTimeMillis();
			gameVars[6] = 0;
			gameVars[9] = 0;
			sprites[16].setAnimation(1, 5, false);
			sprites[16].setAnimation(0, 0, true);
			started = true;
			gameState = 0;
		}
		// Refreshes only the tuning values and the catch counters, and keeps positions and the
		// in-flight projectiles. For that reason it needs gameVars to be allocated already by
		// action 0.
		if (action == 9) {
			int s = 9 * level;
			gameVars[2] = textTable[7][0 + s] & 0xff;
			gameVars[3] = textTable[7][1 + s] & 0xff;
			gameVars[16] = textTable[7][6 + s] & 0xff;
			gameVars[15] = 10 * (textTable[7][7 + s] & 0xff);
			gameVars[7] = 10 * (textTable[7][4 + s] & 0xff);
			gameVars[8] = 10 * (textTable[7][5 + s] & 0xff);
			gameVars[10] = 10 * (textTable[7][2 + s] & 0xff);
			gameVars[11] = 10 * (textTable[7][3 + s] & 0xff);
			gameVars[0] = textTable[7][8 + s] & 0xff;
			gameVars[22] = 0;
			gameVars[23] = 0;
		}
		if (action == 1) {
			extraLongs[0] = System.currentTimeMillis();
			extraLongs[1] = extraLongs[0] - extraLongs[2];
			extraLongs[2] = extraLongs[0];
			if (gameState == 3) {
				// The thrower's direction timer counts down in milliseconds. When it expires, the
				// direction in gameVars[13] flips and the timer is rearmed to a random value
				// between gameVars[7] and gameVars[7]+gameVars[8].
				gameVars[6] = (int) (gameVars[6] - extraLongs[1]);
				if (gameVars[6] <= 0) {
					gameVars[13] = gameVars[13] == 0 ? 1 : 0;
					gameVars[6] = gameVars[7] + (random.nextInt() & 0x7fffffff) % (gameVars[8] - 0 + 1) + 0;
					if (gameVars[13] == 1) {
						sprites[16].setAnimation(0, 0, true);
					} else {
						sprites[16].setAnimation(0, 1, true);
					}
				}
				if (gameVars[13] == 1) {
					// Velocity ramps by gameVars[15] units per second, scaled by frame time, and
					// is clamped to ±gameVars[20] (60). For example, with a rate of 50 and a 40 ms
					// frame, the velocity gains 2 per tick.
					gameVars[14] = (int) (gameVars[14] + gameVars[15] * extraLongs[1] / 1000L);
					gameVars[14] = gameVars[14] < gameVars[20] ? gameVars[14] : gameVars[20];
				} else {
					gameVars[14] = (int) (gameVars[14] - gameVars[15] * extraLongs[1] / 1000L);
					gameVars[14] = gameVars[14] > -1 * gameVars[20] ? gameVars[14] : -1 * gameVars[20];
				}
				gameVars[12] = (int) (gameVars[12] + gameVars[14] * extraLongs[1] / 1000L);
				if (gameVars[12] > 92) {
					gameVars[12] = 92;
				}
				if (gameVars[12] < 15) {
					gameVars[12] = 15;
				}
				// The spawn timer uses the same scheme as the direction timer. On expiry it takes
				// the first free slot of 15 and stops, so nothing is thrown when all slots are
				// busy.
				gameVars[9] = (int) (gameVars[9] - extraLongs[1]);
				if (gameVars[9] <= 0) {
					gameVars[9] = gameVars[10] + (random.nextInt() & 0x7fffffff) % (gameVars[11] - 0 + 1) + 0;
					// Projectile slots begin at index 26 and use strides of 15: +0 start x, +15 x,
					// +30 y, +45 angle, +60 tick count, +75 horizontal sign, +90 active flag, +105
					// gravity. The last index, 26+14+105 = 145, fits the 146-entry array.
					for (int slot = 0; slot < 15; slot++)
						if (gameVars[26 + slot + 90] == 0) {
							sprites[16].setAnimation(0, 3, false);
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
				for (int j = 0; j < 15; j++) {
					if (gameVars[26 + j + 90] == 1) {
						// The horizontal and vertical launch components come from the sine of the
						// angle and of its complement, using 12-bit fixed point. The position is
						// then evaluated from the launch point and the tick count, not integrated,
						// so each frame is independent of the previous one.
						int i = getSine(gameVars[26 + j + 45]) * 10000 * gameVars[2] >> 12;
						int k = getSine(90 - gameVars[26 + j + 45]) * 10000 * gameVars[2] >> 12;
						gameVars[26 + j + 15] = gameVars[26 + j + 0] + gameVars[26 + j
								+ 75] * (i * gameVars[26 + j + 60] / 3 / 10000);
						gameVars[26 + j + 30] = gameVars[4] - (k * gameVars[26 + j + 60] / 3 / 10000
								- gameVars[26 + j + 105] * gameVars[26 + j + 60] * gameVars[26 + j + 60] / 3 / 3);
						gameVars[26 + j + 60]++;
						if (gameVars[26 + j + 15] > 110) {
							gameVars[26 + j + 15] = 110;
						}
						// A projectile below the ground line gameVars[5] (128) ends the round as a
						// miss. It also sets gameVars[24] and stops processing any further slots
						// this tick.
						if (gameVars[26 + j + 90] == 1 && gameVars[26 + j + 30] > gameVars[5]) {
							gameVars[26 + j + 90] = 0;
							gameVars[24] = 1;
							sprites[16].setAnimation(2, 9, true);
							break;
						}
						// The catch window is y in (96, 123] and the projectile centre within 18
						// pixels of the catcher x: ±15 for the catcher plus ±3 for the projectile.
						if (gameVars[26 + j + 30] > 96 && gameVars[26 + j + 30] <= 123
								&& gameVars[26 + j + 15] + 3 > gameVars[17] - 15
								&& gameVars[26 + j + 15] - 3 < gameVars[17] + 15) {
							gameVars[22]++;
							// The grade is 1 to 3 and stays fixed once it reaches 3. For example,
							// with a target of 10 and 4 catches it becomes 4*3/10+1 = 2.
							gameVars[21] = gameVars[21] == 3 ? gameVars[21]
									: (gameVars[22] * 3 / gameVars[0] + 1);
							if (gameVars[21] > 3) {
								gameVars[21] = 3;
							}
							gameVars[26 + j + 90] = 0;
							sprites[16].setAnimation(1, 7, false);
							sprites[13].setAnimation(3, 4, true);
							if (gameVars[22] >= gameVars[0]) {
								sprites[13].setAnimation(2, 3, true);
								onTimeUp();
							}
						}
					}
				}
				// Either bit of the first mask pushes the catcher's velocity negative, and either
				// bit of the second pushes it positive. With no key held, the velocity halves each
				// tick (40, 20, 10, ...), which gives a short glide.
				if ((keyReleased & 0x8010) != 0) {
					gameVars[18] = (int) (gameVars[18] - gameVars[19] * extraLongs[1] / 1000L);
					gameVars[18] = gameVars[18] > -1 * gameVars[20] ? gameVars[18] : -1 * gameVars[20];
				} else if ((keyReleased & 0x10040) != 0) {
					gameVars[18] = (int) (gameVars[18] + gameVars[19] * extraLongs[1] / 1000L);
					gameVars[18] = gameVars[18] < gameVars[20] ? gameVars[18] : gameVars[20];
				} else {
					gameVars[18] = gameVars[18] * 50 / 100;
				}
				gameVars[17] = (int) (gameVars[17] + gameVars[18] * extraLongs[1] / 1000L);
				if (gameVars[17] < 10) {
					gameVars[17] = 10;
				} else if (gameVars[17] > 118) {
					gameVars[17] = 118;
				}
				if (gameVars[24] == 1) {
					collided = true;
					onTimeUp();
				}
			}
			updateState();
		}
		if (action == 2) {
			if (gameState != 6 || forceRedraw) {
				// On the first paint the static scene goes only into the back buffer and the
				// method returns. That frame shows nothing new on screen, and later frames copy
				// the buffer.
				if (!useBuffer) {
					Graphics graphics = backGraphics;
					drawFrame(graphics);
					useBuffer = true;
					return;
				}
				screenGraphics.drawImage(backBuffer, 0, 0, 0);
				// While the thrower's channel 0 animation is still running it is stepped;
				// otherwise its current still is drawn.
				if (gameState == 3 && !sprites[16].isAnimationDone(0)) {
					sprites[16].drawAnimation(screenGraphics, 0, gameVars[12], 68, 0, 0, 0);
					sprites[16].advanceAnimation(0);
				} else {
					sprites[16].drawStill(screenGraphics, 0, gameVars[12], 68, 0, 0, 0);
				}
				sprites[15].drawStill(screenGraphics, 0, 64, 64, 0, 0, 0);
				for (int slot = 0; slot < 15; slot++) {
					if (gameVars[26 + slot + 90] == 1) {
						sprites[16].drawStill(screenGraphics, 6, gameVars[26 + slot + 15] - 3,
								gameVars[26 + slot + 30], 0, 0, 0);
					}
				}
				if (sprites[16].isAnimationDone(1)) {
					if (sprites[16].getAnimation(1) == 4) {
						sprites[16].drawAnimation(screenGraphics, 1, gameVars[17] - 14, 104, 0, 0, 0);
					} else {
						sprites[16].drawStill(screenGraphics, 13, gameVars[17] - 14, 104, 0, 0, 0);
					}
				} else {
					sprites[16].drawAnimation(screenGraphics, 1, gameVars[17] - 14, 104, 0, 0, 0);
					sprites[16].advanceAnimation(1);
					if (sprites[16].getAnimation(1) != 4) {
						sprites[13].drawAnimation(screenGraphics, 3, gameVars[17] - 14, 104, 0, 0, 0);
						sprites[13].advanceAnimation(3);
					}
				}
				if (mode != 1) {
					// The catch counter, as caught/target, is hidden in mode 1.
					sprites[5].drawString(screenGraphics, "" + gameVars[22] + "/" + gameVars[0], 120, 10, 24, 0, null);
				}
				if (gameVars[22] >= gameVars[0]) {
					sprites[13].drawAnimation(screenGraphics, 2, gameVars[12], 68, 0, 0, 0);
					sprites[13].advanceAnimation(2);
				} else if (gameVars[24] == 1) {
					sprites[16].drawAnimation(screenGraphics, 2, gameVars[12], 68, 0, 0, 0);
					sprites[16].advanceAnimation(2);
				}
			}
			drawScreen(screenGraphics);
		}
		if (action == 8) {
			// The round counts as a success only if no projectile reached the ground and the mode
			// is not 1.
			if (gameVars[24] == 0 && mode != 1) {
				sprites[16].setAnimation(1, 8, true);
				confirmed = true;
			} else {
				sprites[16].setAnimation(1, 4, false);
				aborted = true;
			}
		}
		if (action == 3) {
			gameVars = null;
			extraLongs = null;
		}
	}

	// action: 0 init, 9 reload level parameters, 1 update, 2 draw, 8 evaluate result, 3 release
	public static final void handleHurdleGame(int action) {
		if (action == 0) {
			// 35 entries: 0 phase, 1..6 level tuning, 7 vertical speed, 8 distance, 9 next spawn
			// distance, 10 jumping flag, 11 player y (101 on the ground), 12 side sprite x, 13
			// player x, 14 tick count, 16 tile width, 17 newest obstacle slot, 18 finish
			// countdown, 19 vertical draw offset, 20..34 obstacles.
			gameVars = new int[35];
			// Each level uses 4 bytes of row 6. Bytes 36 and 37 are shared by all levels and give
			// the jump launch speed and gravity.
			gameVars[1] = textTable[6][0 + level * 4] & 0xff;
			gameVars[2] = textTable[6][1 + level * 4] & 0xff;
			gameVars[3] = textTable[6][2 + level * 4] & 0xff;
			gameVars[4] = textTable[6][3 + level * 4] & 0xff;
			gameVars[5] = textTable[6][36] & 0xff;
			gameVars[6] = textTable[6][37] & 0xff;
			sprites[19].setAnimation(0, 0, true);
			sprites[19].setAnimation(1, 8, true);
			gameVars[13] = 80;
			gameVars[12] = 30;
			gameVars[10] = 0;
			gameVars[11] = 101;
			gameVars[0] = 0;
			gameVars[15] = 0;
			gameVars[16] = 140;
			lightEffect = -1;
			gameState = 0;
			random.nextInt();
			sprites[18].setAnimation(0, 0, true);
		}
		if (action == 9) {
			gameVars[1] = textTable[6][0 + level * 4] & 0xff;
			gameVars[2] = textTable[6][1 + level * 4] & 0xff;
			gameVars[3] = textTable[6][2 + level * 4] & 0xff;
			gameVars[4] = textTable[6][3 + level * 4] & 0xff;
			gameVars[5] = textTable[6][36] & 0xff;
			gameVars[6] = textTable[6][37] & 0xff;
			// Phases 2 and 3 (hit and fallen) survive a reload; any other phase is forced to 1.
			if (gameVars[0] != 2 && gameVars[0] != 3) {
				gameVars[0] = 1;
			}
		}
		if (action == 1) {
			// When time runs out while still running, phase 4 starts a 10-tick finish countdown.
			if (mode != 1 && timeLeft == 0 && gameVars[0] == 1) {
				gameVars[0] = 4;
				gameVars[18] = 10;
			}
			if (gameVars[0] != 0 && gameVars[0] != 3 && gameState <= 3) {
				gameVars[8] += gameVars[3];
				// Distance grows by the scroll speed each tick. Once it passes the spawn
				// threshold, and more than 1500 of timeLeft remains, an obstacle enters at x 128
				// in the first free of 5 slots (+0 active, +5 x, +10 frame).
				if (gameVars[8] > gameVars[9] && timeLeft > 1500) {
					for (int i = 0; i < 5; i++) {
						if (gameVars[20 + i + 0] == 0) {
							gameVars[17] = i;
							gameVars[20 + i + 0] = 1;
							gameVars[20 + i + 5] = 128;
							// The obstacle frame is redrawn while it matches the previous slot's
							// frame. If only one frame exists it is accepted at once, so the loop
							// cannot spin forever.
							do {
								gameVars[20 + i + 10] = (random.nextInt() & 0x7fffffff) % (gameVars[4] - 0) + 0;
							} while ((gameVars[20 + i + 10] == gameVars[20 + (i - 1 + 5) % 5 + 10])
									&& (gameVars[20 + i + 10] == gameVars[20 + (i - 1 + 5) % 5 + 10]) && gameVars[4] > 1);
							break;
						}
					}
					// The expression evaluates to distance + gameVars[1] + gameVars[2]; for
					// example, 200 + 60 + 20 = 280.
					gameVars[9] = gameVars[8] + gameVars[1] + ((random.nextInt() & 0x7fffffff)
							% (gameVars[2] + 1 - gameVars[2]) + gameVars[2]);
				}
			}
			if (gameVars[0] != 3 && (gameState <= 3 || gameState == 8) && (gameVars[0] != 4 || gameVars[18] != 0)) {
				gameVars[14]++;
				for (int i = 0; i < 5; i++) {
					if (gameVars[20 + i + 0] == 1) {
						gameVars[20 + i + 5] -= gameVars[3];
						// A slot is freed once x + 65 <= -80, that is at x <= -145, which is well
						// past the left edge.
						if (gameVars[20 + i + 5] + 65 <= -80) {
							gameVars[20 + i + 0] = 0;
						}
					}
				}
			}
			if (gameState == 2) {
				// Run-in: after 10 ticks the player slides left by 5 per tick from x 80 to x 20,
				// which takes 12 steps, and then the phase becomes 1.
				if (gameVars[14] > 10 && gameVars[0] == 0) {
					gameVars[13] -= 5;
					gameVars[12] -= 5;
				}
				if (gameVars[13] <= 20 && gameVars[0] == 0) {
					gameVars[13] = 20;
					gameVars[0] = 1;
				}
				if (gameVars[20] == 1 && gameVars[25] <= 96) {
					lightEffect = 0;
				}
			} else if (gameState == 3 || gameState == 8) {
				// Any key outside the 0x3c00 bits starts a jump, but only while running, in state
				// 3 and on the ground.
				if (gameVars[0] == 1 && gameState == 3 && (keyState & ~0x3c00) != 0
						&& gameVars[10] == 0) {
					gameVars[10] = 1;
					sprites[19].setAnimation(0, 1, true);
					gameVars[7] = gameVars[5];
				}
				if (gameVars[10] == 1) {
					// Simple ballistic motion: y falls by the speed and the speed falls by the
					// gravity. With speed 12 and gravity 2, y goes 101, 89, 79, 71, and so on. The
					// peak animation is set on the tick the speed first drops below zero.
					gameVars[11] -= gameVars[7];
					gameVars[7] -= gameVars[6];
					if (gameVars[7] < 0 && gameVars[7] + gameVars[6] >= 0 && gameVars[0] != 2) {
						sprites[19].setAnimation(0, 2, true);
					}
					if (gameVars[11] >= 101) {
						gameVars[10] = 0;
						gameVars[11] = 101;
						if (gameVars[0] != 2) {
							sprites[19].setAnimation(0, 0, true);
							// Landing after the newest obstacle has passed x 20, with under 1500
							// of timeLeft, starts the finish countdown. In mode 1 it also forces
							// timeLeft to -1.
							if (gameVars[20 + gameVars[17] + 5] < 20 && timeLeft < 1500) {
								gameVars[0] = 4;
								gameVars[18] = 10;
								if (mode == 1) {
									timeLeft = -1;
								}
							}
						}
					}
				}
				// After a hit the player keeps falling until touching ground at y 101. Only then
				// does the phase become fallen, and the side sprite restarts from x -80.
				if (gameVars[0] == 2 && gameVars[11] == 101) {
					sprites[19].setAnimation(0, 4, false);
					collided = true;
					gameVars[0] = 3;
					gameVars[12] = -80;
				}
				if (gameVars[0] == 1 && gameState == 3) {
					for (int i = 0; i < 5; i++) {
						if (gameVars[20 + i + 0] == 1) {
							// The player's current frame box is offset to x 20 and y gameVars[11].
							// Each obstacle's frame box is offset to its x and the ground at 101.
							// A hit is ignored while animation 3, 4, 5 or 7 is playing.
							if (rectsOverlap(sprites[19].getFrameX(sprites[19].getCurrentFrame(0)) + 20,
									sprites[19].getFrameY(sprites[19].getCurrentFrame(0)) + gameVars[11],
									sprites[19].getFrameWidth(sprites[19].getCurrentFrame(0))
											+ sprites[19].getFrameX(sprites[19].getCurrentFrame(0)) + 20,
									sprites[19].getFrameHeight(sprites[19].getCurrentFrame(0))
											+ sprites[19].getFrameY(sprites[19].getCurrentFrame(0)) + gameVars[11],
									sprites[18].getFrameX(0 + gameVars[20 + i + 10]) + gameVars[20 + i + 5],
									sprites[18].getFrameY(0 + gameVars[20 + i + 10]) + 101,
									sprites[18].getFrameWidth(0 + gameVars[20 + i + 10])
											+ sprites[18].getFrameX(0 + gameVars[20 + i + 10]) + gameVars[20 + i + 5],
									sprites[18].getFrameHeight(0 + gameVars[20 + i + 10])
											+ sprites[18].getFrameY(0 + gameVars[20 + i + 10]) + 101)) {
								if (sprites[19].getAnimation(0) != 3 && sprites[19].getAnimation(0) != 4
										&& sprites[19].getAnimation(0) != 7 && sprites[19].getAnimation(0) != 5) {
									collided = true;
									sprites[19].setAnimation(0, 3, true);
									gameVars[0] = 2;
									break;
								}
							}
						}
					}
				}
			}
			if (gameVars[0] == 4 && gameVars[18] > 0) {
				gameVars[18]--;
				// When the countdown reaches 0, gameVars[19] lifts the drawn scene by 20 pixels,
				// and a running round ends.
				if (gameVars[18] == 0) {
					gameVars[19] = -20;
					if (gameState == 3) {
						onTimeUp();
					}
				}
			}
			if (gameVars[0] == 3) {
				// The side sprite advances 5 per tick from -80. At 80 it is clamped there, and a
				// running round ends as a collision.
				gameVars[12] += 5;
				if (gameVars[12] > 20 && sprites[19].getAnimation(0) != 7) {
					sprites[19].setAnimation(0, 7, true);
				} else if (gameVars[12] > 80) {
					gameVars[12] = 80;
					if (gameState == 3) {
						collided = true;
						onTimeUp();
					}
				}
			}
			updateState();
		}
		if (action == 2) {
			if (gameState != 6 || forceRedraw) {
				if (!useBuffer) {
					Graphics graphics = backGraphics;
					// The ground strip is tiled across the 128-pixel width at y 140, stepping by
					// the tile width, and is drawn only into the back buffer.
					gameVars[16] = sprites[17].getTileWidth(1);
					drawBackdrop(graphics);
					for (int i = 0; i < 128;) {
						sprites[17].drawStill(graphics, 0, i, 140, 0, 0, 0);
						i += gameVars[16];
					}
					useBuffer = true;
				} else {
					screenGraphics.drawImage(backBuffer, 0, 0, 0);
				}
				for (int i = 0; i < 5; i++) {
					if (gameVars[20 + i + 0] == 1) {
						sprites[18].drawStill(screenGraphics, 0 + gameVars[20 + i + 10], gameVars[20 + i + 5],
								101 + gameVars[19], 0, 0, 0);
					}
				}
				if (gameVars[0] != 0 && (gameVars[0] != 3 || gameVars[12] == 80)) {
					if (gameVars[0] == 4 && gameVars[18] == 0) {
						sprites[19].drawAnimation(screenGraphics, 1, 30, 101 + gameVars[19] + 20, 0, 0, 0);
					}
				} else if (gameVars[0] == 0) {
					sprites[19].drawAnimation(screenGraphics, 1, gameVars[12], 101 + gameVars[19], 0, 0, 0);
					sprites[19].advanceAnimation(1);
				} else {
					sprites[19].drawAnimation(screenGraphics, 1, gameVars[12] - 40, 101 + gameVars[19], 0, 0, 0);
					sprites[19].advanceAnimation(1);
				}
				boolean drawPlayer = true;
				if (gameVars[0] == 3 && gameVars[12] == 80) {
					drawPlayer = false;
				}
				if (drawPlayer) {
					if (gameVars[0] == 4 && gameVars[18] == 0) {
						sprites[19].drawAnimation(screenGraphics, 0, 66, gameVars[11] + gameVars[19] + 20, 0, 0, 0);
					} else if (gameVars[18] != 4) {
						sprites[19].drawAnimation(screenGraphics, 0, gameVars[13], gameVars[11] + gameVars[19], 0, 0, 0);
						sprites[19].advanceAnimation(0);
					}
				}
				// Countdown visuals: 4 fills the screen white, and 0 draws a bordered frame.
				// Values 1 to 3 draw black bars that are 32 tall top and bottom on odd values (3:
				// 0..32 and 96..128) and 64 tall on even values, which covers the whole screen.
				if (gameVars[0] == 4 && gameVars[18] < 5) {
					if (gameVars[18] == 4) {
						screenGraphics.setColor(16777215);
						screenGraphics.fillRect(0, 0, 128, 128);
					} else if (gameVars[18] == 0) {
						screenGraphics.setColor(5921370);
						screenGraphics.fillRect(0, 0, 128, 30);
						screenGraphics.fillRect(0, 30, 5, 120);
						screenGraphics.fillRect(123, 30, 128, 120);
						screenGraphics.fillRect(0, 120, 128, 128);
						screenGraphics.setColor(16777215);
						for (int j = 0; j < 2; j++) {
							screenGraphics.drawRect(5 + j, 30 + j, 117 - j * 2, 90 - j * 2);
						}
						screenGraphics.setColor(0);
						for (int j = 0; j < 2; j++) {
							screenGraphics.drawLine(7, 120 + j + 1, 123, 120 + j + 1);
							screenGraphics.drawLine(121 + j + 1 + 1, 32, 121 + j + 1 + 1, 122);
						}
					} else {
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 128, gameVars[18] % 2 == 1 ? 32 : 64);
						screenGraphics.fillRect(0, gameVars[18] % 2 == 1 ? 96 : 64, 128, gameVars[18] % 2 == 1 ? 32 : 64);
					}
				}
				if (gameVars[0] == 3 && gameVars[12] == 80) {
					sprites[18].drawAnimation(screenGraphics, 0, gameVars[12] - 40, 101 + gameVars[19], 0, 0, 0);
					sprites[18].advanceAnimation(0);
				}
			}
			drawScreen(screenGraphics);
		}
		if (action == 8) {
			// The round succeeds unless the player was hit or fell, that is phase 2 or 3.
			confirmed = (gameVars[0] != 3) && (gameVars[0] != 2);
			aborted = !confirmed;
		}
		if (action == 3) {
			gameVars = null;
		}
	}

}
