/*
 * Static helpers for a 128×128 Nokia full-screen game, all sharing state through static fields.
 * They cover random slot picking, tile lookup, simple drawing, sound playback, a vertical credits
 * scroller, save data kept as one 100-byte record, and time formatting. initSaveData must run
 * before any save read, write or reset, because those methods fill arrays it allocates.
 * initScroller must run before stepScroller or drawScroller, and clearScroller releases the buffer
 * they draw into. The sprites and sound arrays are expected to be filled before the drawing and
 * sound methods use them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Random random = new Random();
	public static InputStream resourceStream;
	public static int openFileId;
	public static int streamPosition;
	public static int[] keyCodesA = {1, 2, 3, 4, 5, 6, 7, 13,
		14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
		33, 35, 36, 37, 38, 39, 44, 46, 47};
	public static int[] keyCodesB = {0, 8, 9, 10, 11, 12, 29, 30,
		31, 32, 34, 40, 41, 42, 43, 45};
	public static int[] bonusItemIds = {48, 49};
	public static int ballWidth;
	public static int scrollY;
	public static int paddleRise;
	public static boolean flashing;
	public static boolean alignRight;
	public static boolean paused;

	public static Sprite fgLayer;
	public static Sprite[] sprites;
	public static Graphics screenGraphics;
	public static byte[] buttonMask = {5, 0, 7, 0, 6, 0, 11, 2, 12, 2};
	public static int[] laneX;

	/**
	 * Only mask bits 0 and 2 matter, and each opens three column slots in row 0 or row 2. Draws
	 * are retried until they hit a free slot, so count must not exceed three per set bit or the
	 * loop never ends. Each pick writes a row and column pair into laneX. Example: mask 5 and a
	 * draw of 4 take region2 bit 1, giving row 2 and column 1.
	 */
	public static final void buildPairs(int mask, int count) {
		laneX = new int[ 2 * count];
		int region1 = 0;
		int region2 = 0;

		for (int bit = 0; bit < 4; ++bit) {
			if ((mask & (1 << bit)) != 0) {
				if (bit < 1) {
					for (int k = 0; k < 3; ++k)
						region1 |= 1 << (bit * 3 + k);
				} else if (bit > 1 && bit < 3) {
					for (int k = 0; k < 3; ++k)
						region2 |= 1 << ((bit - 1 - 1) * 3 + k);
				}
			}
		}

		for (int p = 0; p < count; ++p) {
			boolean done = false;
			do {
				int pick = (int) ((random.nextInt() & 0x7fffffff) % (0 + 6 - 0))
						+ 0;
				if (pick < 3) { // region 1
					if ((region1 & (1 << pick)) != 0) {
						done = true;
						region1 &= ~(1 << pick);
						laneX[p * 2] = pick / 3;
						laneX[p * 2 + 1] = pick % 3;
					}
				} else { // region 2
					if ((region2 & (1 << (pick - 3))) != 0) {
						done = true;
						region2 &= ~(1 << (pick - 3));
						laneX[p * 2] = (pick - 3) / 3 + 1 + 1;
						laneX[p * 2 + 1] = (pick - 3) % 3;
					}
				}
			} while (!done);
		}
	}
	
	/**
	 * Kinds 1 and 3 are fixed tiles. Kind 0 gives 5+offset, kind 2 gives 10+offset and kind 4
	 * gives 18+offset.
	 */
	public static final short tileIndex(int kind, int offset) {
		if (kind == 1)
			return 9;
		if (kind == 3)
			return 14;
		if (kind < 1)
			return (short) (5 + 4 * kind + offset);
		return (short) (10 + 4 * ((kind - 1) - 1) + offset);
	}
	
	/**
	 * Fills a frame two pixels larger on every side in the given color, then paints the interior
	 * white over it.
	 */
	public static final void drawBorderRect(int color, int x, int y, int w,
			int h) {
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x - 2, y - 2, w + 4, h + 4);
		screenGraphics.setColor(0xffffff);
		screenGraphics.fillRect(x, y, w, h);
	}
	
	/**
	 * Fills the sky, paints frame 0 of sprites[3] at the screen centre, then draws a green ground
	 * strip over the bottom 28 rows.
	 */
	public static final void drawBackdrop(Graphics g) {
		g.setColor(0xa1e1fa);
		g.fillRect(0, 0, 128, 128);
		sprites[3].paint(g, 0, 128 / 2, 128 / 2, 0, 0, 0);
		g.setColor(0x80c73e);
		g.fillRect(0, 100, 128, 28);
	}
	
	public static byte[][] auxTables;
	public static Sound[] sounds;

	/**
	 * Turns each pending byte table into a Sound and drops the table right away to free memory. An
	 * exception ends the loop, so later tables stay unconverted.
	 */
	public static final void loadSounds() {
		try {
			for (int i = 0; i < auxTables.length; i++)
				if (auxTables[i] != null) {
					sounds[i] = new Sound(auxTables[i], 1);
					auxTables[i] = null;
					System.gc();
				}
		} catch (Exception e) {
		}
	}
	/**
	 * Stops whatever is playing before releasing the slot, so a playing Sound is never dropped.
	 */
	public static final void releaseSound(int i) {
		stopSound();
		if (sounds != null && sounds[i] != null) {
			sounds[i] = null;
			System.gc();
		}
	}
	
	public static int fieldIndex;
	public static boolean pauseRequested;

	/**
	 * Plays only while pauseRequested is true. The index is stored so stopSound can halt this
	 * sound before another one starts.
	 */
	public static final void playSound(int i) {
		if (!pauseRequested)
			return;
		stopSound();
		fieldIndex = i;
		try {
			if (sounds[i] != null)
				sounds[i].play(1);
		} catch (Exception af) {
		}
	}

	/**
	 * fieldIndex of -1 means nothing is tracked. If the slot is null, the caught exception skips
	 * the reset and the index is kept.
	 */
	public static final void stopSound() {
		if (fieldIndex >= 0)
			try {
				if(sounds[fieldIndex].getState() == Sound.SOUND_PLAYING)
				sounds[fieldIndex].stop();
				fieldIndex = -1;
			} catch (Exception vc) {
			}
	}

	public static final boolean isSoundMissing(int i) {
		if (sounds[i] == null)
			return true;
		return false;
	}
	
	public static String scrollText;
	public static Image background;
	public static int scrollWidth;
	public static int scrollHeight;
	public static int screenX;
	public static int lineHeight;
	public static int bgColor;
	public static int mapWidth;
	public static int mapHeight;
	public static int frameDelay;
	public static int fpsCounter;
	public static int fpsValue;
	
	/**
	 * Height is rounded up to a whole number of line pairs. For example, height 100 with lineH 12
	 * gives 120. The first "X.X.X" is replaced by the MIDlet-Version property. frameDelay starts
	 * at -1 and fpsCounter at -lineH, so the first step starts the first line at index 0 and y 0.
	 */
	public static final void initScroller(int width, int height, String text,
			int lineH, int bg) {
		scrollWidth = width;
		scrollHeight = height % (2 * lineH) > 0 ? (height / (2 * lineH) + 1)
				* (2 * lineH) : height;
		scrollText = text;
		int found;
		if ((found = scrollText.indexOf("X.X.X")) >= 0) {
			String appVersion = ((MIDlet) GloftOKTO.instance)
					.getAppProperty("MIDlet-Version");
			scrollText = new StringBuffer().append(scrollText.substring(0, found))
					.append(appVersion).append(scrollText.substring(found + 5,
							scrollText.length())).toString();
		}
		lineHeight = lineH;
		bgColor = bg;
		screenX = scrollText.length();
		mapHeight = 0;
		frameDelay = -1;
		mapWidth = 0;
		fpsCounter = -lineH;
		background = Image.createImage(scrollWidth, scrollHeight);
		Graphics graphics;
		(graphics = background.getGraphics()).setColor(bgColor);
		graphics.fillRect(0, 0, scrollWidth, scrollHeight);
	}
	
	// Advances the scroller by two pixels; returns false once all text has scrolled past.
	public static final boolean stepScroller() {
		Graphics g = background.getGraphics();
		// A new line starts once the scroll offset reaches the next line's y. The start index then
		// moves past the previous line and its '|'.
		if (fpsCounter + lineHeight <= mapWidth + 2) {
			mapHeight = mapHeight + frameDelay + 1;
			if (screenX > mapHeight + 1) {
				frameDelay = -1;
				// Scans for the next '|' or the end of the text. Example: for "AB|CD", the second
				// line starts at 3, the scan stops at the end, and the line length is 2, giving
				// "CD".
				while (scrollText.charAt(mapHeight + ++frameDelay) != '|') {
					if (screenX <= mapHeight + frameDelay + 1) {
						++frameDelay;
						break;
					}
				}
				// Records the offset at which the last real line began, which the end test below
				// relies on.
				fpsValue = mapWidth;
			} else {
				// Past the end, the line becomes an empty substring at the last index.
				mapHeight = screenX - 1;
				frameDelay = 0;
			}
			fpsCounter += lineHeight;
		}
		g.setColor(bgColor);
		// The buffer wraps modulo scrollHeight. Only a two-pixel band at the current offset is
		// cleared and clipped, so each line is painted two rows per step into recycled rows.
		g.setClip(0, mapWidth % scrollHeight, scrollWidth, 2);
		g.fillRect(0, mapWidth % scrollHeight, scrollWidth, 2);
		String line = scrollText.substring(mapHeight, mapHeight + frameDelay);
		sprites[5].drawString(g, line, 128 / 2,
				fpsCounter % scrollHeight + 0, 17, 0, null);
		mapWidth += 2;
		// Scrolling ends once a full buffer height plus one line has passed since the last line
		// began.
		if (fpsValue + scrollHeight + lineHeight < mapWidth)
			return false;
		return true;
	}

	/**
	 * Draws the ring buffer twice, one height apart, to cover the wrap seam. Example: offset 130
	 * with height 120 places the copies at -10 and 110. The top and bottom 14 rows are then masked
	 * with the background color.
	 */
	public static final void drawScroller(Graphics g) {
		g.drawImage(background, 0, -mapWidth % scrollHeight, 0);
		g
				.drawImage(background,
						0, -mapWidth % scrollHeight + scrollHeight, 0);
		g.setColor(bgColor);
		g.setClip(0, 0, 128, 128);
		g.fillRect(0, 0, 128, 14);
		g.fillRect(0, 114, 128, 14);
	}

	public static final void clearScroller() {
		background = null;
		System.gc();
	}
	
	public static byte[][] animData;
	public static int[] bestScoreTable;
	public static byte[] levelData;
	public static byte[] levelState;
	public static byte[] levelMaxCount;
	public static byte dirByte;
	public static byte langIndex;
	public static byte levelLimit;
	public static byte bonusLevel;
	public static byte bonusFlag;
	public static byte achievementBits;
	public static byte[] bestScores;

	/**
	 * bestScoreTable gets buttonMask.length / 2 entries, which is five.
	 */
	public static final void initSaveData() {
		levelData = new byte[4];
		levelState = new byte[3];
		levelMaxCount = new byte[3];
		bestScores = new byte[4];
		bestScoreTable = new int[buttonMask.length / 2];
		animData = new byte[3][4];
	}

	/**
	 * The layout is 5 header bytes, then 4 level bytes, 3 interleaved state and max pairs, 1
	 * achievement byte and 4 best-score bytes, which makes 20. Five big-endian ints add 20 and the
	 * 3×4 animation bytes add 12, for 52 of the 100 bytes.
	 */
	public static final void packSaveData(byte[] data) {
		int idx = 0;
		data[idx++] = dirByte;
		data[idx++] = langIndex;
		data[idx++] = levelLimit;
		data[idx++] = bonusLevel;
		data[idx++] = bonusFlag;
		for (int i = 0; i < 4; i++)
			data[idx++] = levelData[i];
		for (int i = 0; i < 3; i++) {
			data[idx++] = levelState[i];
			data[idx++] = levelMaxCount[i];
		}
		data[idx++] = achievementBits;
		for (int i = 0; i < 4; i++)
			data[idx++] = bestScores[i];
		for (int i = 0; i < buttonMask.length / 2; i++) {
			data[idx + 0] = (byte) (bestScoreTable[i] >>> 24);
			data[idx + 1] = (byte) (bestScoreTable[i] >>> 16);
			data[idx + 2] = (byte) (bestScoreTable[i] >>> 8);
			data[idx + 3] = (byte) (bestScoreTable[i] & 0xff);
			idx += 4;
		}
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				data[idx++] = animData[i][j];
	}

	/**
	 * Must read fields in exactly the order packSaveData writes them.
	 */
	public static final void unpackSaveData(byte[] data) {
		int idx = 0;
		dirByte = data[idx++];
		langIndex = data[idx++];
		levelLimit = data[idx++];
		bonusLevel = data[idx++];
		bonusFlag = data[idx++];
		for (int i = 0; i < 4; i++)
			levelData[i] = data[idx++];
		for (int i = 0; i < 3; i++) {
			levelState[i] = data[idx++];
			levelMaxCount[i] = data[idx++];
		}
		achievementBits = data[idx++];
		for (int i = 0; i < 4; i++)
			bestScores[i] = data[idx++];
		for (int i = 0; i < buttonMask.length / 2; i++) {
			// Each byte is masked with 0xff so sign extension does not spread into the higher
			// bytes of the int.
			bestScoreTable[i] = ((data[idx + 0] & 0xff) << 24 | (data[idx + 1] & 0xff) << 16
					| (data[idx + 2] & 0xff) << 8 | data[idx + 3] & 0xff);
			idx += 4;
		}
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				animData[i][j] = data[idx++];
	}

	/**
	 * -1 marks level fields as unset. Each animation row starts with 1 in its first column. The
	 * defaults are saved at once.
	 */
	public static final void resetSaveData() {
		levelLimit = -1;
		bonusLevel = -1;
		bonusFlag = -1;
		for (int i = 0; i < 4; i++)
			levelData[i] = -1;
		for (int i = 0; i < 3; i++) {
			levelState[i] = 0;
			levelMaxCount[i] = -1;
		}
		achievementBits = 0;
		for (int i = 0; i < 4; i++)
			bestScores[i] = 0;
		for (int i = 0; i < buttonMask.length / 2; i++)
			bestScoreTable[i] = 0;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				animData[i][j] = (byte) (j == 0 ? 1 : 0);
		writeSave();
	}

	/**
	 * The game keeps a single record, id 1. It is added when the store is empty and overwritten
	 * otherwise.
	 */
	public static final void writeSave() {
		byte[] data = new byte[100];
		packSaveData(data);
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SPR_BRK", true);
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed add or set still closes the store (a failed open leaves it null).
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A record whose length is not 100 counts as missing and triggers a reset. If opening or
	 * reading throws, empty stays false and the fields keep their current values.
	 */
	public static final void readSave() {
		boolean empty;
		byte[] data = null;
		empty = false;
		try {
			RecordStore recordStore;
			recordStore = RecordStore.openRecordStore("SPR_BRK", true);
			if (recordStore.getNumRecords() == 0)
				empty = true;
			else {
				data = recordStore.getRecord(1);
				if (data.length != 100) {
					empty = true;
				} else
					unpackSaveData(data);
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (empty)
			resetSaveData();
	}

	// Rectangles are given as left, top, right, bottom.
	public static final boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2,
			int bx1, int by1, int bx2, int by2) {
		// The comparisons are strict, so rectangles that only share an edge do not overlap. For
		// example, a's right edge at 10 and b's left edge at 10 fail ax2 > bx1.
		if (ay2 > by1 && ay1 < by2 && ax1 < bx2 && ax2 > bx1)
			return true;
		return false;
	}

	// Fills a triangle by drawing lines from points along the first edge to the apex.
	public static final void fillTriangle(Graphics g, int x1, int y1, int x2,
			int y2, int apexX, int apexY) {
		// Both ends of the first edge walk its full length along its longer axis. The other
		// coordinate is interpolated by integer slope division, and each point gets a line to the
		// apex.
		int step = 0;
		int dx = x1 > x2 ? x1 - x2 : x2 - x1;
		int dy = y1 > y2 ? y1 - y2 : y2 - y1;
		if (dx >= dy) {
			for (; step <= dx; step++) {
				g.drawLine(x1 + (x1 < x2 ? step : -step),
						y1 + (x1 < x2 ? step * (y1 - y2) / (x1 - x2) : -step * (y1 - y2) / (x1 - x2)),
						apexX, apexY);
				g.drawLine(x2 + (x1 > x2 ? step : -step),
						y2 + (x1 > x2 ? step * (y1 - y2) / (x1 - x2) : -step * (y1 - y2) / (x1 - x2)),
						apexX, apexY);
			}
		} else {
			for (; step <= dy; step++) {
				g.drawLine(x1 + (y1 < y2 ? step * (x1 - x2) / (y1 - y2) : -step * (x1 - x2) / (y1 - y2)),
						y1 + (y1 < y2 ? step : -step), apexX, apexY);
				g.drawLine(x2 + (y1 > y2 ? step * (x1 - x2) / (y1 - y2) : -step * (x1 - x2) / (y1 - y2)),
						y2 + (y1 > y2 ? step : -step), apexX, apexY);
			}
		}
	}

	// Integer approximation of the distance between two points.
	public static final int approxDistance(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		// The longer axis is added to shorter²·110/longer, shifted right by 8, which is about
		// 0.43·shorter²/longer. Example: (30,40) gives 40 + (2475 >> 8) = 49, close to the true
		// 50.
		if (dy >= dx) {
			if (dy == 0)
				return 0;
			return dy + (dx * dx * 110 / dy >> 8);
		}
		if (dx == 0)
			return 0;
		return dx + (dy * dy * 110 / dx >> 8);
	}

	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleSpeed;
	public static int[] particleDrift;
	public static int windDrift;
	public static int windTimer;

	// First call sets up the particles; later calls move and draw them.
	public static final void drawConfetti(Graphics g) {
		// The first call only sets up the particles and draws nothing. Because % keeps the sign of
		// nextInt, x starts in about -126..126 and y in about -59..59. Speed is 3 to 5 and drift
		// is -1, 0 or 1.
		if (particleX == null) {
			particleX = new int[30];
			particleY = new int[30];
			particleSpeed = new int[30];
			particleDrift = new int[30];
			for (int i = 0; i < 30; i++) {
				particleX[i] = random.nextInt() % 100 * 128 / 100;
				particleY[i] = random.nextInt() % 100 * -60 / 100;
				particleSpeed[i] = 3 + ((random.nextInt() & 0x7fffffff) % 100 + 0) * 3 / 100;
				particleDrift[i] = random.nextInt() % 2;
			}
			return;
		}
		if (windTimer > 1) {
			windTimer--;
		} else {
			// The timer lands between -5 and 9. The retry keeps the wind at -1 or +1, never 0.
			windTimer = 2 + random.nextInt() % 8;
			windDrift = random.nextInt() % 2;
			while (windDrift == 0)
				windDrift = random.nextInt() % 2;
		}
		for (int i = 0; i < 30; i++) {
			particleX[i] += particleDrift[i] + windDrift;
			// y wraps at 128 only once it is positive, because Java's % keeps a negative sign. x
			// is never wrapped. Each color channel is 0 to 254.
			particleY[i] = (particleY[i] + particleSpeed[i]) % 128;
			g.setColor((random.nextInt() & 0x7fffffff) % 255 + 0 << 16
					| (random.nextInt() & 0x7fffffff) % 255 + 0 << 8
					| (random.nextInt() & 0x7fffffff) % 255 + 0);
			g.fillRect(particleX[i], particleY[i], 4, 4);
		}
	}

	/**
	 * Draws a 145×24 band with three 8-pixel stripes. The right-aligned form extends leftward from
	 * x with the colors swapped and uses fgLayer frame 0 instead of 1.
	 */
	public static final void drawBanner(Graphics g, int x, int y,
			boolean rightAligned) {
		if (rightAligned) {
			g.setColor(0xffffff);
			g.fillRect(x - 145, y, 145, 24);
			g.setColor(0x338de9);
			g.fillRect(x - 145, y, 145, 8);
			g.fillRect(x - 145, y + 16, 145, 8);
			fgLayer.paint(g, 0, x, y, 0, 0, 0);
			return;
		}
		g.setColor(0x338de9);
		g.fillRect(x, y, 145, 24);
		g.setColor(0xffffff);
		g.fillRect(x, y, 145, 8);
		g.fillRect(x, y + 16, 145, 8);
		fgLayer.paint(g, 1, x, y, 0, 0, 0);
	}

	// Formats milliseconds as MM'SS"HH.
	public static final String formatTime(int millis) {
		int minutes;
		String text;
		// Durations over 99 minutes clamp to 99'59"99.
		if ((minutes = millis / 60000) > 99) {
			text = "99'59\"99";
		} else if (minutes > 9) {
			text = new StringBuffer().append("").append(minutes).append('\'').toString();
		} else if (minutes > 0) {
			text = new StringBuffer().append("0").append(minutes).append('\'').toString();
		} else {
			text = "00'";
		}
		if (minutes < 100) {
			// Example: 75430 ms gives 1 minute, then a remainder of 15430, so 15 seconds and 43
			// hundredths, for 01'15"43.
			int rest = millis - minutes * 60 * 1000;
			int seconds = rest / 1000;
			String withSeconds;
			if (seconds > 9) {
				withSeconds = new StringBuffer().append(text).append("").append(seconds).append('"').toString();
			} else if (seconds > 0) {
				withSeconds = new StringBuffer().append(text).append("0").append(seconds).append('"').toString();
			} else {
				withSeconds = new StringBuffer().append(text).append("00\"").toString();
			}
			int hundredths = (rest - seconds * 1000) / 10;
			if (hundredths > 9) {
				text = new StringBuffer().append(withSeconds).append("").append(hundredths).toString();
			} else if (hundredths > 0) {
				text = new StringBuffer().append(withSeconds).append("0").append(hundredths).toString();
			} else {
				text = new StringBuffer().append(withSeconds).append("00").toString();
			}
		}
		return text;
	}
}
