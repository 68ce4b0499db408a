import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
  implements Runnable, CommandListener
{
  public static Random random = new Random();
  public static byte[] buffer;
  public static InputStream resourceStream;
  public static int resourceOffset;
  public static int resourceLength;
  // resource ids of the sprite sets, the data blocks and the extra slots
  public static int[] frameIdsA = { 1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
      31, 37, 39, 40, 41, 42, 43, 49, 51, 52 };
  /**
   * Together with frameIdsA these list each id from 0 to 52 once, and frameIdsC holds 53 to 59.
   * Their lengths, 35, 18 and 7, must match sprites and the loops below.
   */
  public static int[] blockedIds = { 0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50 };
  public static int[] frameIdsC = { 53, 54, 55, 56, 57, 58, 59 };
  public static int combo;
  public static boolean loadingHighlight;
  public static boolean soundOn;
  public static boolean clearLoadingBackground;
  public static boolean loadParity;
  public static Sprite loadingImage;
  public static int menuIndex;
  public static boolean firstRun = true;
  public static boolean bonusPending;
  public static boolean activeState;
  public static boolean transitioning;
  public static boolean ready = false;
  public static byte level;
  public static int state;
  public static int selectedIndex;
  public static int currentLevel;
  public static byte gameMode;
  public static byte langIndex;
  public static Sprite[] sprites;
  public static byte[][] spriteData;
  public static byte[][] imageTable;
  public static int[] frameTable;
  public static int cellW;
  public static int cellH;
  static Image bufferImage;
  static Graphics bufferGraphics;
  static boolean bufferReady;
  public static Graphics screenGraphics;
  public static long frameStartMs;
  public static int heldKeys;
  public static int keyBits;
  public static int clickCount;
  public static int heldKeys2;
  public static boolean forceRedraw;
  public static int[] data;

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

      sprites[32].setFrame(0, 73, false);
      sprites[32].setFrame(1, 72, false);
      sprites[32].setFrame(3, 74, false);
      // The first piece's icons start at slot 4 and the second piece's at slot 9, so more than
      // five lives would share slots.
      for (int j = 0; j < data[9]; j++)
        sprites[15].setFrame(4 + j, 1, true);
      for (int j = 0; j < data[20]; j++)
        sprites[15].setFrame(9 + j, 1, true);
      ready = true;
      selectedIndex = -1;
      state = 0;
    }
    if (arg == 1)
    {
      if (state == 2)
      {
        if ((sprites[32].isDone(0)) && (sprites[32].isDone(1)))
        {
          selectedIndex = 0;
          sprites[32].setFrame(0, 32 + data[4], true);
          sprites[32].setFrame(1, 0 + data[15], true);
        }
      }
      else if (state == 3)
      {
        // put a fallen piece back on the table once its fall animation ended
        if ((data[1] == 3) && (sprites[32].isDone(0)))
        {
          do
          {
            // The & 0x7FFFFFFF keeps the value non-negative, so % gives 17..112 and 22..117,
            // inside the table bounds used below.
            data[2] = ((random.nextInt() & 0x7FFFFFFF) % 96 + 17);
            data[3] = ((random.nextInt() & 0x7FFFFFFF) % 96 + 22);
          }
          while (distance(data[2], data[3], data[13], data[14]) < 30);
          data[5] = 0;
          data[1] = 0;
          // Each time the first piece falls off, both of its hit chances rise.
          data[29] += data[30];
          data[31] += data[32];
          sprites[32].setFrame(0, 32 + data[4], true);
        }
        if ((data[12] == 3) && (sprites[32].isDone(1)))
        {
          do
          {
            data[13] = ((random.nextInt() & 0x7FFFFFFF) % 96 + 17);
            data[14] = ((random.nextInt() & 0x7FFFFFFF) % 96 + 22);
          }
          while (distance(data[2], data[3], data[13], data[14]) < 30);
          data[16] = 0;
          data[12] = 0;
          sprites[32].setFrame(1, 0 + data[15], true);
        }
        data[23] = distance(data[2], data[3], data[13], data[14]);
        // Any held key outside bits 0x3C00 launches the second piece at speed data[27]. Releasing
        // the key while it is still moving stops it.
        if ((heldKeys2 & ~0x3C00) != 0)
        {
          if (data[12] == 0)
          {
            data[12] = 1;
            data[16] = data[27];
            data[17] = data[15];
            // Reverses the idle spin direction on every launch.
            data[18] = 1 - data[18];
            sprites[32].setFrame(1, 16 + data[15], true);
          }
        }
        else if (data[12] == 1)
        {
          data[16] = 0;
          data[12] = 0;
          sprites[32].setFrame(1, 0 + data[15], true);
        }
        if (data[1] == 0)
        {
          // The +16 keeps the value non-negative before % 16, so the facing stays 0..15. Each
          // facing step is data[4] * 45 >> 1 degrees, for example 3 gives 67.
          if (data[7] == 0)
            data[4] = ((data[4] + 16 + 1) % 16);
          else
            data[4] = ((data[4] + 16 - 1) % 16);
          sprites[32].setFrame(0, 32 + data[4], true);
          // The first piece launches at full distance when its current facing lands within 16 of
          // the other piece and a roll under data[31] percent succeeds. Otherwise a roll under
          // data[29] percent gives a random distance of 24 to 95. If neither roll succeeds, it
          // does not launch this tick.
          if ((distance(data[2] + (data[23] * getSinValue(data[4] * 45 >> 1) >> 12), data[3] - (data[23] * getSinValue(90 - (data[4] * 45 >> 1)) >> 12), data[13], data[14]) <= 16) && ((random.nextInt() & 0x7FFFFFFF) % 100 + 0 < data[31]))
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

              sprites[32].setFrame(0, 48 + data[4], true);
            }
          }
        }
        if (data[12] == 0)
        {
          if (data[18] == 0)
            data[15] = ((data[15] + 16 + 1) % 16);
          else
            data[15] = ((data[15] + 16 - 1) % 16);
          sprites[32].setFrame(1, 0 + data[15], true);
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

        data[23] = distance(data[2], data[3], data[13], data[14]);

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
            data[23] = distance(j, k, m, n);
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
            sprites[32].setFrame(3, 74, false);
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
            while (distance(j, k, m, n) < 16);
            data[1] = 2;
            data[12] = 2;
            sprites[32].setFrame(0, 32 + data[4], true);
            sprites[32].setFrame(1, 0 + data[15], true);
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
            sprites[32].setFrame(0, 32 + data[4], true);
          }
        }
        // a piece that left the table loses a life
        if (((data[2] < 17) || (data[3] < 22) || (data[2] > 113) || (data[3] > 118)) && (data[1] != 3))
        {
          data[8] -= 1;
          // After the decrement, 4 + data[8] is the icon of the life just lost.
          sprites[15].setFrame(4 + data[8], 2, false);
          data[1] = 3;
          if (data[3] < 22)
            sprites[32].setFrame(0, 68, false);
          else if (data[3] > 118)
            sprites[32].setFrame(0, 70, false);
          else if (data[2] < 17)
            sprites[32].setFrame(0, 71, false);
          else
            sprites[32].setFrame(0, 69, false);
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
          sprites[15].setFrame(9 + data[19], 2, false);
          data[12] = 3;
          if (data[14] < 22)
            sprites[32].setFrame(1, 65, false);
          else if (data[14] > 118)
            sprites[32].setFrame(1, 66, false);
          else if (data[13] < 17)
            sprites[32].setFrame(1, 67, false);
          else
            sprites[32].setFrame(1, 64, false);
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
            if ((sprites[15].getState(4 + i) == 2) && (sprites[15].isDone(4 + i)))
            {
              data[10] -= 1;
            }
          }
        }
        if (data[19] != data[21])
        {
          for (int i = 0; i < data[21]; i++)
          {
            if ((sprites[15].getState(9 + i) == 2) && (sprites[15].isDone(9 + i)))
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
        sprites[32].setLayer(1);
        sprites[32].draw(screenGraphics, 0, data[2], data[3], 0, 0, 0);
        sprites[32].clearDirty(0);
        sprites[32].setLayer(0);
        sprites[32].draw(screenGraphics, 1, data[13], data[14], 0, 0, 0);
        sprites[32].clearDirty(1);
        if (state == 2)
        {
          sprites[6].drawText(screenGraphics, readString(spriteData[0 + langIndex], 67), 60, 39, 20, 0, null);
          sprites[6].drawText(screenGraphics, readString(spriteData[0 + langIndex], 66), 70, 93, 24, 0, null);
        }
        for (int i = 0; i < data[10]; i++)
        {
          // Icons are drawn right to left, 10 apart, starting at x 118.
          sprites[15].draw(screenGraphics, 4 + i, 128 - (i + 1) * 10, 5, 0, 0, 0);
          sprites[15].clearDirty(4 + i);
        }
        for (int i = 0; i < data[21]; i++)
        {
          sprites[15].draw(screenGraphics, 9 + i, 128 - (i + 1) * 10, 125, 0, 0, 0);
          sprites[15].clearDirty(9 + i);
        }
        sprites[32].draw(screenGraphics, 3, data[33], data[34], 0, 0, 0);
        sprites[32].clearDirty(3);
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
    int i = distance(paramInt1, paramInt2, paramInt3, paramInt4);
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
      setNextScreen(-1, -1);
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
            markFrameBytes(spriteTable[(m * 4)]);
            markFrameBytes(spriteTable[(m * 4 + 1)]);
            markFrameFlags(spriteTable[(m * 4 + 2)]);
            markLoadedFrames(0, spriteTable[(m * 4 + 3)]);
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
          clearSlot(n);
        else if (loadSlot(n))
          cellH++;
      menuIndex = 0;
    }
    if (arg == 1)
    {
      if (!transitioning)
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
          loadingImage.paint(screenGraphics, 0, 64, 70, 0, 0, 0);
      }
      screenGraphics.setColor(16777215);
      // progress bar width from loaded against total resources
      int j = 145 * (cellW < cellH ? cellW : cellH + 1) / (cellH + 1);
      screenGraphics.fillRect(0, 100, 128, 23);
      drawTimeBar(screenGraphics, j, 100, true);
      if ((sprites[6] != null) && (spriteData[0 + langIndex] != null))
      {
        sprites[6].drawText(screenGraphics, readString(spriteData[0 + langIndex], 45), 64, 109, 17, 0, null);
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
      clickCount = 0;
      keyBits = 0;
      heldKeys2 = 0;
    }
  }
}
