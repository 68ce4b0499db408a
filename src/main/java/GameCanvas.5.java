/*
 * Runs three timed mini-games from one dispatcher pattern: each update method takes an action code
 * where 0 sets up, 9 reloads bounce tuning, 1 advances one tick, 2 draws, 8 records the result in
 * confirmed/aborted and 3 drops the state. All three keep their per-game numbers in the shared
 * gameVars array, so action 0 must run before any other action and action 3 makes later calls fail
 * until the next setup. Tuning bytes come from textTable rows 8, 9 and 10, indexed by level; input
 * comes from the keyState/keyReleased bit masks; time comes from clockMillis and timer. Each tick
 * ends in updateState() and each draw in drawScreen(), and onTimeUp() is called once a round is
 * decided. Drawing builds a static backdrop into backBuffer on the first frame and blits it on
 * later frames.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

public static Random	random				= new Random();
public static byte[]	buffer;
public static InputStream	resourceStream;
public static int	openFileId;
public static int	streamPosition;
public static int[]	keyCodesA			= { 1, 2, 3, 4, 5, 6, 7, 13, 14,
		15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
		26, 27, 28, 33, 35, 36, 37, 38, 39, 44, 46, 47 };
public static int[]	keyCodesB			= { 0, 8, 9, 10, 11, 12, 29, 30,
		31, 32, 34, 40, 41, 42, 43, 45 };
public static int[]	bonusItemIds		= { 48, 49 };
public static int	ballWidth;
public static int	scrollY;
public static int	paddleRise;
public static boolean	confirmed;
public static boolean	aborted;
public static boolean	started				= false;
public static byte	level;
/**
 * Shared stage counter: every setup resets it to 0; physics and input act only at 3 (the memory
 * game also uses 2, 7 and 8), and drawing is skipped at 6 unless forceRedraw is set.
 */
public static int	phase;
/**
 * Remaining round time: bounce setup adds 2000 to it, the catch game divides it among the
 * remaining catches, and the memory game gives up once it reaches 0.
 */
public static int	timer;
public static int	leadInTime;
public static boolean	collided;

static int			hudX;
static int			hudY;
static int			hudScale;
static int			ballDirection;
static int			paddleVelocity;
static int			accelBase;
static int			delayMin;
static int			delayRange;
static int			pulseTime;
static int			timerB;
static int			cooldown;
static int			hitLeft;
static int			blinkTime;
static int			blinkOn;
static int			colorIndex;
static int			hitTopOffset;
static int			fadeStep;
static int			scoreStep;
static int			blinkCounter;

public static Sprite[]	sprites;
public static byte[][]	textTable;

static Image		backBuffer;
static Graphics		backGraphics;
/**
 * False until the first draw has painted the backdrop into backBuffer; later frames just copy that
 * image.
 */
static boolean		bufferReady;
public static Graphics	screenGraphics;
public static long	clockMillis;
public static int	keyPressed;
public static int	keyState;
public static int	keyHeld;
public static int	keyReleased;
public static boolean	forceRedraw;
/**
 * Per-game state allocated by action 0 and set to null by action 3; each index means something
 * different in each game.
 */
public static int[]	gameVars;
public static long[]	extraLongs;

/**
 * Ball and paddle game: [1],[2] ball position, [3],[4] its velocity, [11] paddle centre, [6] set
 * once the ball is lost.
 */
public static final void updateBounceGame(  	int action) {
		if (action == 0) {
			gameVars = new int[ 16];
			paddleRise = 47;
			ballWidth = 34;
			scrollY = 15;
			// Row 8 holds three bytes per level: launch speed (scaled by 1000 below), paddle width
			// and paddle step per key tick.
			gameVars[9] = textTable[8][0 + 3 * level] & 0xff;
			gameVars[10] = textTable[8][1 + 3 * level] & 0xff;
			gameVars[12] = textTable[8][2 + 3 * level] & 0xff;
			gameVars[9] *= 1000;
			gameVars[11] = 64;
			// positions are kept in 20.12 fixed point
			gameVars[1] = gameVars[11] << 12;
			gameVars[2] = 335872;
			// Starting horizontal speed lies in -12000..11999, just under three pixels per tick
			// either way.
			gameVars[3] = (random.nextInt() &  0x7fffffff) % 24000 - 12000;
			gameVars[4] = -gameVars[9];
			gameVars[6] = 0;
			gameVars[8] = 6;
			gameVars[7] = 2;
			timer += 2000;
			sprites[20].setAnimation(3, 3,  true);
			sprites[20].setAnimation(5, 1,  true);
			phase = 0;
		}
		if (action == 9) {
			gameVars[9] = textTable[8][0 + 3 * level] & 0xff;
			gameVars[10] = textTable[8][1 + 3 * level] & 0xff;
			gameVars[9] *= 1000;
		}


		if (action == 1) {
			if (phase == 3) {
				// Movement and input stop once the ball is lost.
				if (gameVars[6] == 0) {
					gameVars[1] += gameVars[3];
					gameVars[2] += gameVars[4];
					// Keeps the velocity just applied, so [2] - [15] gives last tick's y for the
					// crossing tests below.
					gameVars[15] = gameVars[4];
					gameVars[4] += 8000;
					// Flips only when moving outward, so a ball already past the 0..128 edge
					// cannot jitter back and forth.
					if ((((gameVars[1] >> 12) + (ballWidth >> 1) > 128) && gameVars[3] > 0) || (((gameVars[1] >> 12) - (ballWidth >> 1) < 0) && gameVars[3] < 0))
						gameVars[3] *= -1;
					if ((keyReleased & 0x8010) != 0) {
						if (gameVars[11] > gameVars[10] >> 1)
							gameVars[11] -= gameVars[12];
					} else if ((keyReleased & 0x10040) != 0) {
						if (gameVars[11] < 128 - (gameVars[10] >> 1))
							gameVars[11] += gameVars[12];
					}
				}
				// A bounce needs the ball's lower edge to cross the paddle line (128 - 47 + 15 =
				// 96) between last tick and this one while falling, and the ball centre within
				// half the paddle width of [11].
				if ((gameVars[2] >> 12) + (scrollY >> 1) >= 128 - paddleRise + 15 && gameVars[4] > 0 && (gameVars[2] - gameVars[15] >> 12) + (scrollY >> 1) <= 128 - paddleRise + 15 && gameVars[6] == 0 && (gameVars[1] >> 12) >= gameVars[11] - (gameVars[10] >> 1) && (gameVars[1] >> 12) <= gameVars[11] + (gameVars[10] >> 1)) {
					gameVars[2] = 128 - paddleRise + 15 - (scrollY >> 1) << 12;
					gameVars[4] = -gameVars[9];
					// Rebound angle follows the hit offset: 10 px right of centre gives 40960 / 5
					// = 8192, two pixels per tick.
					gameVars[3] = (gameVars[1] - (gameVars[11] << 12)) / 5;
					// Under one pixel per tick is raised to 4096 with a random sign, so the ball
					// never rises straight up.
					if (Math.abs(gameVars[3]) < 4096) {
						gameVars[3] = (random.nextInt() % 2 == 0 ? 1 : -1) * 4096;
					}
					// Starts the paddle dip: counts 4 and 3 lift [8] by 3 each, counts 1 and 0
					// lower it back, so from 12 it goes 9, 6, 6, 9, 12.
					gameVars[7] = 5;
				} else if (gameVars[6] == 0 && (gameVars[2] >> 12) - (scrollY >> 1) >= 113 && gameVars[4] > 0 && (gameVars[2] - gameVars[15] >> 12) + (scrollY >> 1) > 128 - paddleRise + 6) {
					gameVars[5] = 5;
					sprites[20].setAnimation(5, 0,  true);
					gameVars[6] = 1;
					collided = true;
					onTimeUp();
				}
				if (gameVars[7] > 0) {
					gameVars[7]--;
					if (gameVars[7] > 2) {
						gameVars[8] -= 3;
						if (gameVars[8] < 0)
							gameVars[8] = 0;
					}
					else if (gameVars[7] < 2)
						gameVars[8] += 3;
				}
			}
			// Shake offset alternates sign while shrinking: 5, -4, 3, -2, 1, 0.
			if (gameVars[5] != 0)
				gameVars[5] = gameVars[5] > 0 ? gameVars[5] * -1 + 1 : gameVars[5] * -1 - 1;
			updateState();
		}

		if (action == 2) {
			if (phase != 6 || forceRedraw) {
				Graphics g = null;
				if ( !bufferReady) {
					drawBackdrop( g = backGraphics);
					sprites[17].drawImageFrame(g, 1, 0, 102, 0, 0, 0);
					bufferReady = true;
				} else
					screenGraphics.drawImage( backBuffer, 0, 0, 0);
				// Sprite animation follows vertical speed (slow, rising, falling) and is reset
				// only when that choice changes, so it does not restart every frame.
				int i = gameVars[14];
				if (gameVars[4] > -8000 && gameVars[4] < 8000)
					gameVars[14] = 0;
				else if (gameVars[4] > 0)
					gameVars[14] = 2;
				else
					gameVars[14] = 1;
				if (gameVars[14] != i)
					sprites[20].setAnimation(5, gameVars[14],  true);
				if (!confirmed) {
					sprites[20].drawAnimation(screenGraphics, 5, gameVars[1] >> 12,  (gameVars[2] >> 12) + 10, 0, 0, 0);
					sprites[20].nextFrame(5);
				} else
					sprites[20].drawAnimation(screenGraphics, 5, gameVars[1] >> 12,  (gameVars[2] >> 12) + 10, 0, 0, 0);
				// After a confirmed win an overlay frame is placed above the ball; after a loss a
				// frame appears at paddle level once the shake has died down.
				if (confirmed) {
					int j = 0;
					int k = 0;
					int offset = sprites[20].getAnimationHeight(gameVars[14]) / 4;
					int height = sprites[20].getAnimationHeight(gameVars[14]);
					sprites[11].drawImageFrame(screenGraphics, 3, (gameVars[1] >> 12) - offset,  ( (gameVars[2] >> 12) - height) + 10, 0, 0, 0);
				} else if (gameVars[6] == 1)
					if (gameVars[5] == 0)
						sprites[11].drawImageFrame(screenGraphics, 0, gameVars[1] >> 12,  (128 - paddleRise + gameVars[5]) + 10, 0, 0, 0);
				if (confirmed)
					sprites[20].drawAnimation(screenGraphics, 3, gameVars[11], (128 + gameVars[5] + gameVars[8]) + 10, 0, 0, 0);
				else
					sprites[20].drawAnimation(screenGraphics, 3, gameVars[11], (128 + gameVars[5] + gameVars[8]) + 10, 0, 0, 0);
			}
			drawScreen(screenGraphics);
		}
		if (action == 8) {
			// A round counts as won only if the ball was never lost.
			confirmed = gameVars[6] == 0;
			aborted = !confirmed;
		}
		if (action == 3)
			gameVars = null;
	}
	
	/**
	 * Catch game: a carrier at x hudScale drops an object from y [3]; the player at [0] must grab
	 * it, [10] catches are needed, and [2] is 0 falling, 1 carried, 2 won, 3 lost.
	 */
	public static final void updateCatchGame(  	int action) {
		if (action == 0) {
			gameVars = new int[ 12];
			extraLongs = new long[ 3];
			hudY = 64;
			hudX = 112;
			gameVars[0] = 64;
			gameVars[1] = 104;
			hudScale = 64;
			hitLeft = -5;
			blinkTime = 10;
			gameVars[6] = 0;
			gameVars[5] = 19;
			hitTopOffset = -2;
			fadeStep = 29;
			blinkOn = gameVars[1] + 1;
			colorIndex = gameVars[1] + 25;
			// Row 9 holds six bytes per level: fall step, catches needed, pause minimum, pause
			// range, speed cap, acceleration.
			gameVars[4] = textTable[9][0 + level * 6] & 0xff;
			gameVars[10] = textTable[9][1 + level * 6] & 0xff;
			gameVars[11] = textTable[9][4 + level * 6] & 0xff;
			accelBase = 10 * (textTable[9][5 + level * 6] & 0xff);
			delayMin = 10 * (textTable[9][2 + level * 6] & 0xff);
			delayRange = 10 * (textTable[9][3 + level * 6] & 0xff);
			gameVars[8] = 68;
			// Object starts 41 px above the carrier, at y 27.
			gameVars[3] = gameVars[8] - 41;
			gameVars[2] = 0;
			gameVars[7] = 0;
			sprites[16].setAnimation(0, 5, false);
			sprites[16].setAnimation( 1, 3, false);
			gameVars[9] = 0;
			pulseTime = 0;
			ballDirection = (random.nextInt() &  0x7fffffff) % 2 == 0 ? -1 : 1;
			// Ticks needed to fall from y 27 to 128, times 150; [4] must be nonzero.
			scoreStep = (128 - gameVars[3]) / gameVars[4] * 150;
			timerB = 0;
			cooldown = 0;
			started = true;
			phase = 0;
		}
	
		if (action == 1) {
			// time elapsed since the previous update
			extraLongs[1] = clockMillis - extraLongs[2];
			extraLongs[2] = clockMillis;
			if (phase == 3 && (gameVars[2] == 0 || gameVars[2] == 1)) {
				if (gameVars[7] == 0) {
					// A grab press clears every key mask so it is used once; it succeeds when the
					// object's span overlaps y 105..129 and its x lies close to the player's;
					// otherwise [7] = 1 and the object keeps falling.
					if ((keyState & 0x44024) != 0) {
						keyPressed = keyHeld = keyState = keyReleased = 0;
						if (gameVars[3] + gameVars[6] < colorIndex && gameVars[3] + gameVars[5] + gameVars[4] * 2 > blinkOn && hudScale + hitLeft < gameVars[0] + fadeStep && hudScale + blinkTime > gameVars[0] + hitTopOffset) {
							gameVars[7] = 2;
							sprites[16].setAnimation(0, 2, false);
						} else {
							gameVars[7] = 1;
							sprites[16].setAnimation(0, 10, false);
						}
					}
					if ((keyReleased & 0x10040) != 0)
						gameVars[0] += 3;
					else if ((keyReleased & 0x8010) != 0)
						gameVars[0] -= 3;
					cooldown--;
				} else if (gameVars[7] == 2) {
					// Each finished grab uses up one required catch; none left wins the round.
					if (sprites[16].isAnimationDone(0)) {
						gameVars[10]--;
						if (gameVars[10] <= 0) {
							gameVars[2] = 2;
							gameVars[9] = 3;
							sprites[13].setAnimation(3, 3,  true);
							sprites[13].setAnimation(6, 4,  true);
							onTimeUp();
						} else {
							gameVars[2] = 1;
							gameVars[7] = 4;
							if (gameVars[10] > 0)
								timerB = (timer - scoreStep * gameVars[10] - 250) / gameVars[10];
							sprites[16].setAnimation(0, 5, false);
						}
					}
				} else if (gameVars[2] == 1) {
					if ((keyReleased & 0x10040) != 0)
						gameVars[0] += 3;
					else if ((keyReleased & 0x8010) != 0)
						gameVars[0] -= 3;
					// Both countdowns are in milliseconds, taken from the tick's elapsed time.
					pulseTime -= extraLongs[1];
					timerB -= extraLongs[1];
					if (pulseTime <= 0) {
						ballDirection *= (random.nextInt() &  0x7fffffff) % 4 == 0 ? -1 : 1;
						// Each pause expiry flips direction with one chance in four and picks a
						// new pause in delayMin .. delayMin + delayRange - 1; delayRange must be
						// nonzero.
						pulseTime = delayMin + ((random.nextInt() &  0x7fffffff) % (delayRange - 0) + 0);
						if (ballDirection == 1)
							sprites[16].setAnimation( 1, 0,  true);
						else
							sprites[16].setAnimation(1, 1,  true);
					}
					// Velocity and position are integrated per second: accelBase 300 over a 50 ms
					// tick adds 15 to the speed, capped at ±[11].
					paddleVelocity = (int) (paddleVelocity + accelBase * ballDirection * extraLongs[1] / 1000L);
					if (paddleVelocity > gameVars[11])
						paddleVelocity = gameVars[11];
					if (paddleVelocity < -gameVars[11])
						paddleVelocity = -gameVars[11];
					hudScale = (int) (hudScale + paddleVelocity * extraLongs[1] / 1000L);
					// Carrier stays within x 15..92 and turns back at each wall.
					if (hudScale > 64 + hudX / 2 - 21 - 7) {
						hudScale = 64 + hudX / 2 - 21 - 7;
						ballDirection = -1;
					}
					if (hudScale < 64 - hudX / 2 + 7) {
						hudScale = 64 - hudX / 2 + 7;
						ballDirection = 1;
					}
					// When the carry time ends a new object drops from above the carrier.
					if (timerB <= 0) {
						gameVars[2] = 0;
						gameVars[7] = 0;
						gameVars[3] = gameVars[8] - 41;
						sprites[16].setAnimation(1, 3, false);
						cooldown = 20;
					}
				}
				// A grabbed object slides down only until its lower edge would pass y 129.
				if (gameVars[7] == 2) {
					if (gameVars[3] + gameVars[4] < colorIndex)
						gameVars[3] += gameVars[4];
				} else if (gameVars[2] == 0) {
					// A free-falling object switches animations past y 108 and loses the round
					// past 128.
					gameVars[3] += gameVars[4];
					if (gameVars[3] > 108) {
						sprites[16].setAnimation( 4, 9,  true);
						sprites[16].setAnimation( 0, 4, false);
					}
					if (gameVars[3] > 128) {
						gameVars[2] = 3;
						onTimeUp();
					}
				}
			}
			// Short vertical shake applied when drawing after a win.
			if (gameVars[9] > 0)
				gameVars[9]--;
			updateState();
		}
		if (action == 2) {
			if (phase != 6 || forceRedraw) {
				Graphics g = null;
				// The first frame only builds the backdrop and returns without calling drawScreen.
				if ( !bufferReady) {
					drawFrame( g = backGraphics);
					bufferReady = true;
					return;
				} else {
					screenGraphics.drawImage( backBuffer, 0, 0, 0);
					sprites[16].drawAnimation( screenGraphics, 1, hudScale, gameVars[8], 0, 0, 0);
					sprites[16].nextFrame( 1);
					sprites[15].drawImageFrame(  screenGraphics, 0, 64, hudY, 0, 0, 0);
					// While the carrier is moving, the object is not drawn separately.
					if (gameVars[2] != 1) {
						int i = 0;
						sprites[16].drawImageFrame(  screenGraphics, 10, hudScale, gameVars[3] + i + gameVars[9], 0, 0, 0);
					}
					sprites[16].drawAnimation( screenGraphics, 0, gameVars[0], gameVars[1] + gameVars[9], 0, 0, 0);
					sprites[16].nextFrame( 0);
					if (gameVars[2] == 2) {
						int i = 0;
						sprites[13].drawAnimation( screenGraphics, 4, hudScale, gameVars[8] + i, 0, 0, 0);
						sprites[13].nextFrame( 4);
						sprites[13].drawAnimation( screenGraphics, 6, gameVars[0], blinkOn, 0, 0, 0);
						sprites[13].nextFrame( 6);
					} else if (gameVars[2] == 3) {
						int i = 0;
						sprites[16].drawAnimation( screenGraphics, 4, hudScale, gameVars[8] + i, 0, 0, 0);
						sprites[16].nextFrame( 4);
					}
				}
			}
			drawScreen(screenGraphics);
		}
		if (action == 8) {
			// Won only if every required catch was made.
			confirmed = gameVars[2] == 2;
			aborted = !confirmed;
		}
		if (action == 3)
			gameVars = null;
	}
	
	/**
	 * Shuffle game: [3] marked cells on a 3x3 grid move around; slot 0's cell [10] is the target
	 * the player must pick with keys 1 to 9.
	 */
	public static final void updateMemoryGame(  	int action) {
		if (action == 0) {
			gameVars = new int[ 13];
			blinkCounter = 0;
			int index = level * 4;
			// Row 10 holds four bytes per level: first shuffle interval, minimum interval, moves
			// at minimum, marked cells.
			gameVars[7] = textTable[10][0 + index] & 0xff;
			gameVars[1] = textTable[10][1 + index] & 0xff;
			gameVars[2] = textTable[10][2 + index] & 0xff;
			gameVars[3] = textTable[10][3 + index] & 0xff;
			// pick distinct cells of the 3x3 grid, tracked as a bit mask
			for(int slot = 0; slot < gameVars[3]; slot++) {
				// Retries until it finds a cell not yet in the mask; at most three slots fit in
				// [10..12].
				do
					gameVars[5] = (random.nextInt() &  0x7fffffff) % (9 - 0) + 0;
				while ((gameVars[9] & 1 << gameVars[5]) != 0);
				gameVars[10 + slot] = gameVars[5];
				gameVars[9] |= 1 << gameVars[5];
			}
			for(int slot = 0; slot < gameVars[3]; slot++)
				sprites[23].setAnimation( slot, 0,  true);
			sprites[23].setAnimation( 3, 0,  true);
			gameVars[5] = gameVars[0] = 0;
			leadInTime = -1;
			phase = 0;
		}
		if (action == 1) {
			int i = 0;
			// On timeout slot 0 plays animations 4 then 13, then the round ends with [8] = -1,
			// which never matches a cell.
			if (timer <= 0 && phase != 0 && gameVars[0] != 5 && gameVars[0] != 3) {
				gameVars[0] = 4;
				if (sprites[23].getAnimation( i) == 0)
					sprites[23].setAnimation( i, 4, false);
				else if (sprites[23].getAnimation( i) == 4 && sprites[23].isAnimationDone( i))
					sprites[23].setAnimation( i, 13, false);
				else if (sprites[23].getAnimation( i) == 13 && sprites[23].isAnimationDone( i)) {
					gameVars[0] = 5;
					onTimeUp();
					gameVars[8] = -1;
				}
			}
			if (phase == 2) {
				if (gameVars[0] == 0) {
					// Counter makes slot 0 draw on even ticks only, so the target blinks before
					// shuffling.
					blinkCounter++;
					if (sprites[23].getAnimation( i) == 0) {
						for(int index = 0; index < gameVars[3]; index++)
							sprites[23].setAnimation( index, 4 + index, false);
					} else if (sprites[23].isAnimationDone( i)) {
						for(int index = 0; index < gameVars[3]; index++)
							sprites[23].setAnimation( index, 1 + index,  true);
						gameVars[0] = 1;
					}
				} else if (gameVars[0] == 1) {
					// A move happens every [7] ticks; the interval shrinks by one until it equals
					// [1] (10 to 6 gives 10, 9, 8, 7, 6), then [6] counts moves at that speed.
					gameVars[4]++;
					if (gameVars[4] == gameVars[7]) {
						gameVars[4] = 0;
						if (gameVars[1] != gameVars[7])
							gameVars[7]--;
						else
							gameVars[6]++;
						if (gameVars[6] < gameVars[2])
							for(int index = 0; index < gameVars[3]; index++) {
								if (index == 0)
									gameVars[9] = 0;
								// Each slot takes a new cell different from its own and from those
								// already taken this move; the mask is cleared at slot 0.
								do
									gameVars[5] = (random.nextInt() &  0x7fffffff) % (9 - 0) + 0;
								while (gameVars[5] == gameVars[10 + index]
										|| (gameVars[9] & 1 << gameVars[5]) != 0);
								gameVars[10 + index] = gameVars[5];
								gameVars[9] |= 1 << gameVars[5];
							}
						else if (sprites[23].getAnimation( i) == 1) {
							// After the last move the end animations play, then input opens and
							// leadInTime starts.
							for(int index = 0; index < gameVars[3]; index++)
								sprites[23].setAnimation( index, 7 + index, false);
						} else if (sprites[23].isAnimationDone( i)) {
							for(int index = 0; index < gameVars[3]; index++)
								sprites[23].setAnimation( index, 0,  true);
							leadInTime = 0;
							gameVars[0] = 2;
						}
					}
				}
			} else if (phase == 3 || phase == 7 || phase == 8) {
				if (gameVars[0] == 2) {
					// Shifts keyState down to its lowest set bit, so key bit n gives [8] = n and
					// cell n - 1; keyState is consumed.
					if ((keyState & 0x3fe) != 0 && phase == 3) {
						gameVars[0] = 3;
						for(; (keyState & 1) != 1; keyState >>= 1)
							gameVars[8]++;
					}
				} else if (gameVars[0] == 3) {
					// Reveals the slot at the picked cell; if that is not slot 0's cell, slot 0
					// also plays its miss animation.
					for(int index = 0; index < gameVars[3]; index++)
						if (gameVars[10 + index] == gameVars[8] - 1) {
							if (sprites[23].getAnimation( index) == 0)
								sprites[23].setAnimation( index, 4 + index, false);
							else if (sprites[23].isAnimationDone( index)) {
								sprites[23].setAnimation( index, 10 + index, false);
								gameVars[0] = 4;
								break;
							}
						}
					if (gameVars[10] != gameVars[8] - 1) {
						if (sprites[23].getAnimation( i) == 0)
							sprites[23].setAnimation( i, 4, false);
						else if (sprites[23].isAnimationDone( i)) {
							sprites[23].setAnimation( i, 13, false);
							gameVars[0] = 4;
						}
					}
				} else if (gameVars[0] == 4 && sprites[23].isAnimationDone( i)) {
					gameVars[0] = 5;
					if (phase == 3)
						onTimeUp();
				}
			}
			updateState();
		}
		if (action == 2) {
			if (phase != 6 || forceRedraw) {
				Graphics g = null;
				if ( !bufferReady) {
					drawHeader( g = backGraphics);
					bufferReady = true;
				} else
					screenGraphics.drawImage( backBuffer, 0, 0, 0);
				// Cell (row i, column j) is drawn at x 20 + 42j, y 51 + 32i; unmarked cells use
				// animation 3, marked ones their slot's animation k.
				for(int i = 0; i < 3; i++)
					for(int j = 0; j < 3; j++) {
						boolean flag = true;
						int k;
						for(k = 0; k < gameVars[3]; k++)
							if (i * 3 + j == gameVars[10 + k]) {
								flag = false;
								break;
							}
						if (flag) {
							sprites[23].drawAnimation( screenGraphics, 3, 3 + j * 42 + 17,40 + i * 32 + 11, 0, 0, 0);
							sprites[23].nextFrame( 3);
						} else {
							if (gameVars[0] == 0 && k == 0) {
								if (blinkCounter % 2 == 0) {
									sprites[23].drawAnimation( screenGraphics, k, 3 + j * 42 + 17,40 + i * 32 + 11, 0, 0, 0);
									sprites[23].nextFrame( k);
								}
							} else
								sprites[23].drawAnimation( screenGraphics, k, 3 + j * 42 + 17,40 + i * 32 + 11, 0, 0, 0);
							sprites[23].nextFrame( k);
						}
					}
				sprites[23].nextFrame( 3);
				// While waiting for input, numbered key hints are drawn over all nine cells.
				if (gameVars[0] == 2) {
					for(int l = 0; l < 9; l++) {
						sprites[1].drawImageFrame( screenGraphics, 11 + l, 3 + l % 3 * 42 + 20, 40 + l / 3 * 32 + 10, 0, 0, 0);
					}
				}
			}
			drawScreen(screenGraphics);
		}
		if (action == 8) {
			// Correct only if the picked cell holds slot 0's target.
			confirmed = gameVars[10] == gameVars[8] - 1;
			aborted = !confirmed;
		}
		if (action == 3)
			gameVars = null;
	}

}
