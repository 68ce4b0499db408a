import com.samsung.util.AudioClip;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
    implements Runnable, CommandListener
{
    public static Random random = new Random();
    public static byte[] resourceData;
    public static InputStream resourceStream;
    public static int dataOffset;
    public static int dataLength;
    public static int[] groupOneIds =
    {
        1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
        31, 37, 39, 40, 41, 42, 43, 49, 51, 52
    };
    public static int[] groupTwoIds =
    {
        0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50
    };
    public static int[] groupThreeIds =
    {
        53, 54, 55, 56, 57, 58, 59
    };
    public static int workValue1;
    public static int workValue2;
    public static int workValue3;
    public static int workValue4;
    public static int workValue5;
    public static int workValue6;
    public static int workValue7;
    public static int workValue8;
    public static Sprite arrowSprite;
    public static boolean musicOn;
    public static int[] bestTimes;
    public static long soundStart;
    public static byte flags = 0;
    public static Sprite[] sprites;
    public static byte[][] imageTable;
    public static Graphics screenGraphics;
    public static int commandHead;
    public static int[] commandQueue;
    public static int clickCount;

    public static byte[] cursorOffsets =
    {
        5, 0, 7, 0, 6, 0, 12, 2, 14, 
        2
    };
    public static int[] dialogX;
    public static AudioClip[] sounds = new AudioClip[7];
    public static int currentSound = -1;
    public static String versionText;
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
    public static byte bestValue;
    public static byte langIndex;
    public static byte bestLevel;
    public static byte charIndex;
    public static byte bonusFlag;
    public static byte[] levelStars;
    public static byte[] levelStars2;
    public static byte[] levelFlags;
    public static byte[] bestScores;
    public static byte[][] levelCellStates;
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
        if((offset = versionText.indexOf("X.X.X")) > 0)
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
        sprites[6].drawString(g, substr, 64, exitX % scrollY + 3, 17, 0, null);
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
     * The byte layout must match loadState exactly: 5 single bytes, 4 stars, 3 pairs, bestValue, 4
     * scores, 5 big-endian times of 4 bytes each, then 12 cell states. That is 52 bytes of the
     * 100-byte record.
     */
    public static final void saveState(byte saveBuffer[])
    {
        int offset = 0;
        saveBuffer[offset++] = flags;
        saveBuffer[offset++] = langIndex;
        saveBuffer[offset++] = bestLevel;
        saveBuffer[offset++] = charIndex;
        saveBuffer[offset++] = bonusFlag;
        for(int i = 0; i < 4; i++)
            saveBuffer[offset++] = levelStars[i];

        for(int i = 0; i < 3; i++)
        {
            saveBuffer[offset++] = levelStars2[i];
            saveBuffer[offset++] = levelFlags[i];
        }

        saveBuffer[offset++] = bestValue;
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
        flags = saveBuffer[offset++];
        langIndex = saveBuffer[offset++];
        bestLevel = saveBuffer[offset++];
        charIndex = saveBuffer[offset++];
        bonusFlag = saveBuffer[offset++];
        for(int i = 0; i < 4; i++)
            levelStars[i] = saveBuffer[offset++];

        for(int i = 0; i < 3; i++)
        {
            levelStars2[i] = saveBuffer[offset++];
            levelFlags[i] = saveBuffer[offset++];
        }

        bestValue = saveBuffer[offset++];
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
        bestLevel = -1;
        charIndex = -1;
        bonusFlag = -1;
        for(int i = 0; i < 4; i++)
            levelStars[i] = -1;

        for(int i = 0; i < 3; i++)
        {
            levelStars2[i] = 0;
            levelFlags[i] = -1;
        }

        bestValue = 0;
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
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("SPR_BRK", true);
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

}
