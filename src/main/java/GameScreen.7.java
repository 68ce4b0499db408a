import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
  public static int[] counters              = { 0, 0, 0, 0 };

  public static Random random               = new Random();
  public static byte[] buffer               = null;
  public static InputStream resourceStream  = null;
  public static int    counter2             = 0;
  public static int[] frameIdsA             = { 1, 2, 3, 4, 5, 6, 7, 8, 14, 15,
      16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 37, 39,
      40, 41, 42, 43, 49, 51, 52                                               };
  public static int[] blockedIds            = { 0, 9, 10, 11, 12, 13, 32, 33, 34,
      35, 36, 38, 44, 45, 46, 47, 48, 50                                       };
  public static int[] frameIdsC             = { 53, 54, 55, 56, 57, 58, 59 };
  public static int    boxTop;
  public static int    boxBottom;
  public static int    hitLeft2;
  public static boolean bonusPending;
  public static boolean activeState;
  public static long  lastTickTime          = 0L;
  public static boolean ready               = false;
  public static byte level                  = 0;
  public static int    state                = 0;
  public static int    selectedIndex;
  static int   countdown;
  public static int    counter              = 0;
  public static int[] dirDeltaX             = { 0, 0, -1, 1 };
  public static int[] dirDeltaY             = { -1, 1, 0, 0 };
  public static int   gameMode              = 0;
  public static boolean bonusFlag2          = false;
  public static int   textX                 = 0;
  public static int   remaining             = 0;
  public static int   cleared               = 0;
  public static boolean[] flags2            = null;
  static int[] hitOffset     = new int[4];
  static int[] playerBox     = new int[4];
  static int[] frameOffsetX         = { 0, 4, 9, 17, 24, 34 };
  static int[] frameOffsetY         = { 0, 5, 11, 16, 24, 31 };
  static int   activeStep   = 0;
  public static Sprite[] sprites            = null;
  public static byte[][] spriteData         = (byte[][]) null;
  static Image bufferImage  = null;
  static Graphics bufferGraphics = null;
  static boolean bufferReady     = false;
  public static Graphics screenGraphics     = null;
  public static int    clickCount           = 0;
  public static boolean forceRedraw         = false;
  public static int[] data;
  public static final void startLevel(boolean resume)
  {
    cleared = 0;
    flags2 = new boolean[15];

    for (int i = 0; i < 15; i++)
    {
      flags2[i] = false;
    }

    if (resume == false)
    {
      // Layout: per-group blocks of 15 from 33 (active), 48 (type), 63 (segment count), 78 (slope
      // sign), 93 (head x) and 108 (y). The last index, 108 + 14 = 122, fills all 123 slots.
      data = new int[123];
      data[2] = 93;
      data[3] = 60;

      sprites[28].setSequence(0, 0, true);

      playerBox[0] = -4;
      playerBox[1] = -8;
      playerBox[2] = 10;
      playerBox[3] = 1;
      data[29] = -4;
      data[30] = -8;
      data[31] = 10;
      data[32] = 1;
      data[25] = 0;
      data[26] = 2;
      data[27] = 11;
      data[28] = 10;
    }
    else
    {
      data[23] = 0;
    
    }

    // Each level owns 11 consecutive bytes of spriteData[13]. Masking with 0xFF reads them as
    // 0..255 instead of signed bytes.
    data[6] = spriteData[13][0 + level * 11] & 0xFF;
    data[7] = spriteData[13][1 + level * 11] & 0xFF;
    // Spawn interval and jitter are stored in hundreds, matching the millisecond total in
    // data[17]; a byte of 20 gives 2000.
    data[8] = 100 * (spriteData[13][2 + level * 11] & 0xFF);
    data[9] = 100 * (spriteData[13][3 + level * 11] & 0xFF);
    data[10] = spriteData[13][4 + level * 11] & 0xFF;
    data[11] = spriteData[13][5 + level * 11] & 0xFF;
    data[12] = spriteData[13][6 + level * 11] & 0xFF;
    data[13] = spriteData[13][7 + level * 11] & 0xFF;
    data[14] = spriteData[13][8 + level * 11] & 0xFF;
    data[15] = spriteData[13][9 + level * 11] & 0xFF;
    data[16] = spriteData[13][10 + level * 11] & 0xFF;

    
    remaining = (level / (11 * 3 - 30) + 1) * 5;
    data[5] = data[6];
    data[21] = -1;

    for (int i = 0; i < 15; i++)
    {
      // On resume, a group whose head is still between -20 and 192 keeps its place; only groups
      // off screen are re-rolled.
      if ((data[93 + i] > -20) && (data[93 + i] < 192) && (resume == true))
      {
        continue;
      }

      data[48 + i] = 0;
      // Clearing the sign bit keeps the remainder non-negative, so the count lands in [data[12],
      // data[13]]. This needs data[13] >= data[12], or the divisor is zero or negative.
      data[63 + i] = (random.nextInt() & 0x7FFFFFFF) % (data[13] + 1 - data[12]) + data[12];
      data[78 + i] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
      data[93 + i] = -20;

      do
      {
        data[108 + i] = 50 + 50 * ((random.nextInt() & 0x7FFFFFFF) % 2 + 0);
      }
      while (data[108 + i] == data[21]);

      data[21] = data[108 + i];
    }

    data[0] = 0;

    for (int i = 0; i < 15; i++)
    {
      updateSwitch(i);
    }

    ready = true;
    textX = 700000;
  }

  public static final void processStage(int phase)
  {
        
    if (phase == 0)
    {
      startLevel(false);
      state = 0;
    }

    if (phase == 9)
    {
      startLevel(true);
    }

    if (phase == 1)
    {
      textX -= (int)(System.currentTimeMillis() - lastTickTime);

      if (state == 3)
      {
        if (System.currentTimeMillis() - lastTickTime < 500L)
        {
          // Gaps of 500 ms or more are dropped, so a stall cannot bunch several spawns into one
          // tick.
          data[(17)] += (int)(System.currentTimeMillis() - lastTickTime);
        }

        if (data[0] == 0)
        {
          data[20] += 1;
          data[21] = -1;

          for (int i = 0; i < 15; i++)
          {
            if (data[33 + i] != 1)
            {
              continue;
            }

            data[93 + i] += (data[48 + i] == 0 ? data[11] : data[14]);

            int k = 0;
            if (data[48 + i] == 0)
            {
              // k is the x of the last segment, since segments trail the head by 15 each.
              k = data[93 + i] - data[63 + i] * 15;
            }
            else
            {
              k = data[93 + i] - data[63 + i] * 15;
            }

            if ((!flags2[i]) && (k > counters[2]))
            {
              flags2[i] = true;
            }
            // A group is recycled when its head passes x 192 and restarts at -20, just off the
            // left edge.
            if (data[93 + i] > 192)
            {
              cleared += 1;
              data[33 + i] = 0;
              data[48 + i] = 0;
              data[63 + i] = (data[48 + i] == 0 ? (random.nextInt() & 0x7FFFFFFF) % (data[13] + 1 - data[12]) + data[12] : (random.nextInt() & 0x7FFFFFFF) % (data[16] + 1 - data[15]) + data[15]);
              data[78 + i] = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
              data[93 + i] = -20;
              remaining -= 1;

              if (remaining > 0)
              {
                do
                {
                  data[108 + i] = 50 + 50 * ((random.nextInt() & 0x7FFFFFFF) % 3 + 0);
                }
                while (data[108 + i] == data[21]);

                data[21] = data[108 + i];
                updateSwitch(i);
              }
              else
              {
                // With nothing left to clear the round ends; the break stops further groups moving
                // this tick.
                data[0] = 1;
                endRound();
                break;
              }
            }
          }

          if (data[17] >= data[18])
          {
            // The next spawn time moves by data[8] plus a jitter in [-data[9], data[9]]: 2000 and
            // 500 give a gap of 1500 to 2500.
            data[18] = data[18] + data[8] + ((random.nextInt() & 0x7FFFFFFF) % (data[9] + 1 - -data[9]) + -data[9]);

            // Spawning stops once the textX countdown, set to 700000 at start, reaches 1500 or all
            // 15 slots are used.
            if ((data[23] < 15) && (textX > 1500))
            {
              data[33 + data[23]] = 1;
              data[23] += 1;
            }
          }

          if (data[1] == 0)
          {
            data[5] += data[7];

            // Any pressed bit outside 0x3C00 counts as holding, which makes the player climb.
            if ((clickCount & ~0x3c00) != 0)
            {
              if (data[4] == 0)
              {
                data[4] = 1;
                // Speed resets to the base value whenever the direction flips and then grows by
                // data[7] each tick.
                data[5] = data[6];
                sprites[28].setSequence(0, 0, true);
              }
            }
            else if (data[4] == 1)
            {
              data[4] = 0;
              data[5] = data[6];
              sprites[28].setSequence(0, 1, true);
            }

            if (data[4] == 1)
            {
              data[3] -= data[5];

              // Hitting the top at 41 starts a bounce: the player is pushed down 2 and then 1
              // before normal control returns.
              if (data[3] < 41)
              {
                data[3] = 41;
                data[19] = 2;
                data[1] = 1;
              }
            }
            else
            {
              data[3] += data[5];
              // Falling past 155 loses the round and starts a five-step shake.
              if (data[3] > 155)
              {
                bonusFlag2 = true;
                data[22] = -1;
                data[0] = 1;
                endRound();
                data[24] = 5;
              }
            }

          }
          else if (data[1] == 1)
          {
            data[3] += data[19];
            data[19] -= 1;

            if (data[19] <= 0)
            {
              data[1] = 0;
            }
          }

          if ((data[1] == 0) || (data[1] == 1))
          {
            for (int i = 0; i < 15; i++)
            {
              if (data[33 + i] != 1)
              {
                continue;
              }

              for (int j = 0; j < data[63 + i]; j++)
              {
                int k = 0;
                int l = 0;
                if (data[48 + i] == 0)
                {
                  k = data[93 + i] - j * 15;
                  l = data[108 + i] + (data[78 + i] == 0 ? j * 5 : -j * 5);
                }
                else {
                  k = data[93 + i] - j * 15;
                  l = data[108 + i] + (data[78 + i] == 0 ? j * 5 : -j * 5);
                }
                if (overlaps(data[2] + playerBox[0], data[3] + playerBox[1], data[2] + playerBox[2], data[3] + playerBox[3], k + data[25], l + data[26], k + data[27], l + data[28]))
                {
                  bonusFlag2 = true;

                  sprites[28].setSequence(0, 2, false);
                  data[1] = 2;
                  data[22] = -1;
                  break;
                }
              }
            }

          }

        }

      }
      else if ((state == 7) || (state == 8) || (state == 5))
      {
        if (data[22] == 0)
        {
          data[20] += 1;

          for (int i = 0; i < 15; i++)
          {
            if (data[33 + i] == 1)
            {
              data[93 + i] += (data[48 + i] == 0 ? data[11] : data[14]);
              if (data[93 + i] > 192)
              {
                data[33 + i] = 0;
              }
            }
          }
        }
      }
      // Hit animation chain: sequence 2 plays, then 3, then data[1] reaches 4 and the round ends
      // only while state is 3.
      if ((data[1] == 2) && (sprites[28].isSequenceDone(0)))
      {
        sprites[28].setSequence(0, 3, false);
        data[1] = 3;
      }

      if ((data[1] == 3) && (sprites[28].isSequenceDone(0)))
      {
        data[1] = 4;
        data[0] = 1;

        if (state == 3)
        {
          endRound();
        }
      }

      if (data[24] != 0)
      {
        // The shake swaps sign and shrinks by one each tick: 5, -4, 3, -2, 1, 0.
        data[24] = (data[24] > 0 ? data[24] * -1 + 1 : data[24] * -1 - 1);
      }

      updateState();
    }

    if (phase == 2)
    {
      if ((state != 6) || (forceRedraw == true))
      {
        screenGraphics.setColor(0x57A2EE);
        screenGraphics.fillRect(0, 0, 128, 140);

        for (int i = 0; i < 2; i++)
        {
          // Each layer is drawn twice, 128 apart, to wrap. Layer 4 moves 1 px per tick and layer 5
          // moves 2. At data[20] 100 the copies of layer 4 sit at x 7 and 135.
          sprites[12].drawAt(screenGraphics, 4, data[20] * 1 % 128 + (i - 1) * 128 - -35, 70 + data[24], 0, 0, 0);
        }
        for (int i = 0; i < 2; i++)
        {
          sprites[12].drawAt(screenGraphics, 5, data[20] * 2 % 128 + (i - 1) * 128 - -51, 70 + data[24], 0, 0, 0);
        }
        int j = 0;
        int k = 0;

        // Any exception here leaves both offsets at 0; the tables hold only six frames.
        try
        {
          if (sprites[28].getSequence(0) == 3)
          {
            System.out.println(new StringBuffer("CURRENT FRAME: ").append(sprites[28].frameIndex[0]).toString());

            j = frameOffsetX[sprites[28].frameIndex[0]];
            k = frameOffsetY[sprites[28].frameIndex[0]];
          }
        }
        catch (Exception localException)
        {
        }

        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, 155, data[2] + j, data[3] + k + data[24]);

        sprites[28].draw(screenGraphics, 0, data[2], data[3] + data[24], 0, 0, 0);
        sprites[28].resetSequence(0);

        for (int i = 0; i < 15; i++)
        {
          if (data[33 + i] != 1)
          {
            continue;
          }

          for (int n = 0; n < data[63 + i]; n++)
          {
            if (data[48 + i] == 0)
            {
              // Adjacent segments alternate between two frames, i * 2 + 1 and i * 2 + 2.
              sprites[28].draw(screenGraphics, i * 2 + n % 2 + 1, data[93 + i] - n * 15, data[108 + i] + data[24] + (data[78 + i] == 0 ? n * 5 : -n * 5), 0, 0, 0);
            }
            else
              sprites[28].draw(screenGraphics, i * 2 + n % 2 + 1, data[93 + i] - n * 15, data[108 + i] + data[24] + (data[78 + i] == 0 ? n * 5 : -n * 5), 0, 0, 0);
          }

        }

        if (data[1] == 4)
        {
          sprites[13].drawAt(screenGraphics, 2, 128, data[3] + data[24], 0, 0, 0);
        }
        if (gameMode != 1)
        {
          int total = (level / (11 * 3 - 30) + 1) * 5;
          sprites[6].drawText(screenGraphics, new StringBuffer("").append(cleared).append("/").append(total).toString(), 120, 10, 24, 0, null);
        }

      }

      drawScreen(screenGraphics);
    }

    if (phase == 8)
    {
      // The result is a success only if no hit or fall set data[22] to -1.
      bonusPending = data[22] == 0;
      activeState = !bonusPending;
    }

    if (phase == 3)
    {
      data = null;
    }
  }

  public static final void processBonus(int phase)
  {
    if (phase == 0)
    {
      data = new int[32];
      // Each level owns 4 bytes of spriteData[14]: enemy speed, a lane bitmask for bits 0 to 2,
      // player step and obstacle count.
      data[7] = spriteData[14][0 + 4 * level] & 0xFF;
      data[8] = spriteData[14][1 + 4 * level] & 0xFF;
      data[5] = spriteData[14][2 + 4 * level] & 0xFF;

      sprites[24].setSequence(0, 4, false);

      data[0] = 64;
      data[(1)] = 120;
      data[(2)] = -1;
      data[(3)] = 0;
      data[(4)] = 0;
      hitOffset[0] = 0;
      hitOffset[1] = 0;
      hitOffset[2] = 15;
      hitOffset[3] = 15;

      playerBox[0] = -5;
      playerBox[(1)] = -4;
      playerBox[(2)] = 6;
      playerBox[(3)] = 10;

      for (int i = 0; i < 3; i++) {
        if ((data[8] & (1 << i)) != 0) {
          data[(11 + i)] = (random.nextInt() & 0x7FFFFFFF) % 68 + 30;
          data[(14 + i)] = 69 + 17 * i;

          int j = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          data[(17 + i)] = data[7] * (-1 + (j << 1));

          sprites[24].setSequence(i + 1, 2 + j, true);
        }
      }

      int j = spriteData[14][3 + 4 * level] & 0xFF;

      // The lane-picking loop below only ends once it draws a lane whose enemy bit is clear, so
      // with all three bits set (7) it would never end; that case skips obstacles and sets j to 0.
      if (data[8] != 7) {
        int k = 44;
        int l = 84;

        for (int i1 = 0; i1 < j; i1++)
        {
          int i2 = 0;
          do
          {
            i2 = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;
          }
          while ((data[8] & (1 << i2)) != 0);
          int i3 = (random.nextInt() & 0x7FFFFFFF) % (l + 1 - k) + k;

          int i4 = 69 + 17 * i2;
          // Obstacle y is clamped to [80, 118], so lane 0 at 69 is drawn at 80.
          i4 = i4 < 80 ? 80 : i4;
          i4 = i4 > 118 ? 118 : i4;
          // obstacle position packed as x | y << 16
          data[(26 + i1)] = (i3 | i4 << 16);

          if (i3 + hitOffset[2] < k * 1 / 3) {
            k = i3 + hitOffset[2] + playerBox[2] - playerBox[1];
          }
          else if (i3 - hitOffset[2] > l * 2 / 3) {
            l = i3 - hitOffset[2] - (playerBox[2] - playerBox[1]);
          }
          else
          {
            k = i3 + hitOffset[2] + playerBox[2] - playerBox[1];
            l = i3 - hitOffset[2] - (playerBox[2] - playerBox[1]);
          }

          if (k > l)
          {
            break;
          }
        }
      }
      else
      {
        j = 0;
      }

      // data[9] picks the goal slot, marked -1. The other two slots get frame 35 or 36.
      data[9] = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;

      int[] arrayOfInt = new int[2];

      for (int i1 = 0; i1 < 3; i1++)
      {
        if (data[9] == i1)
        {
          data[(23 + i1)] = -1;
        }
        else {
          int i2 = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          data[(23 + i1)] = (35 + i2);
          arrayOfInt[i2] += 1;
        }
      }

      // Both frames must appear. (data[9] + 2) % 3 is never the goal slot, and 70 + 1 - x swaps 35
      // and 36.
      if ((arrayOfInt[0] == 0) || (arrayOfInt[1] == 0)) {
        int i1 = (data[9] + 2) % 3;
        data[(23 + i1)] = (1 - data[(23 + i1)] + 35 + 35);
      }

      sprites[(25)].setSequence(4, 4, true);

      // The top row is at y 25 + 21 = 46.
      activeStep = 21;

      for (int i1 = j; i1 < 6; i1++)
      {
        int i2 = (random.nextInt() & 0x7FFFFFFF) % 101 + 0;
        if (i2 >= 50)
        {
          int i3 = (random.nextInt() & 0x7FFFFFFF) % 2 + 0;
          int i4 = (random.nextInt() & 0x7FFFFFFF) % 3 + 0;

          i4 = 69 + i4 * 17 + 11;
          i4 = i4 < 80 ? 80 : i4;
          i4 = i4 > 118 ? 118 : i4;
          data[(26 + i1)] = (i3 | i4 << 16);
        }
      }
      selectedIndex = -1;
      state = 0;
    }

    if (phase == 1)
    {
      if (state == 2)
      {
        countdown -= 1;

        if (countdown <= 0)
        {
          selectedIndex = 0;
        }

      }
      else if (state == 3)
      {
        if ((data[3] == 0) && (data[4] == 0))
        {
          data[(2)] = -1;

          // Each direction is allowed only inside the field: x in (12, 116) and y in [46, 120).
          if ((((clickCount & 0x8010) != 0) && (data[0] > 12)) || (((clickCount & 0x10040) != 0) && (data[0] < 116)) ||

          (((clickCount & 0x4004) != 0) && (data[1] >= 25 + activeStep)) || (((clickCount & 0x20100) != 0) && (data[1] < 120)))
          {
            counter = pickDirection();

            data[2] = counter;
            // Deltas index 0 up, 1 down, 2 left and 3 right, with y growing downward.
            data[0] += data[5] * dirDeltaX[counter];
            data[1] += data[5] * dirDeltaY[counter];

            // A step that overlaps an obstacle is taken back.
            for (int i = 5; i >= 0; i--)
            {
              if (overlaps(playerBox[0] + data[0], playerBox[1] + data[1], playerBox[2] + data[0], playerBox[3] + data[1], hitOffset[0] + (data[26 + i] & 0xFFFF), hitOffset[1] + (data[26 + i] >> 16), hitOffset[2] + (data[26 + i] & 0xFFFF), hitOffset[3] + (data[26 + i] >> 16)))
              {
                data[0] -= data[5] * dirDeltaX[counter];
                data[1] -= data[5] * dirDeltaY[counter];
              }
            }

            if (data[1] < 25 + activeStep) {
              data[1] = (25 + activeStep);
            }

            sprites[24].setSequence(0, 4 + data[2], false);
          }

          // Adding 10 rounds x to the nearest slot centre at 44, 64 or 84; x 60 gives slot 1,
          // which is then snapped to 64.
          if ((data[1] <= 25 + activeStep) && (data[2] == 0) && (data[23 + (data[0] - 44 + 10) / 20] == -1))
          {
            data[4] = 1;
            endRound();
            sprites[24].setSequence(0, 11, false);
            int i = (data[0] - 44 + 10) / 20;
            data[0] = 44 + 20 * i;
          }

        }

        for (int i = 0; i < 3; i++)
        {
          if ((data[8] & 1 << i) != 1 << i)
          {
            continue;
          }

          data[11 + i] += data[17 + i];

          if (data[11 + i] < 30)
          {
            data[11 + i] = 30;
            data[17 + i] *= -1;

            sprites[24].setSequence(i + 1, 3, true);
          }
          else if (data[11 + i] > 98)
          {
            data[11 + i] = 98;
            data[17 + i] *= -1;

            sprites[24].setSequence(i + 1, 2, true);
          }

          // data[6] keeps the enemy's velocity, data[3] starts the hit timer and data[10] starts
          // the shake.
          if ((data[3] == 0) && (data[4] == 0) && (overlaps(playerBox[0] + data[0], playerBox[1] + data[1], playerBox[2] + data[0], playerBox[3] + data[1], playerBox[0] + data[11 + i], playerBox[1] + data[14 + i], playerBox[2] + data[11 + i], playerBox[3] + data[14 + i])))
          {
            data[6] = data[17 + i];
            data[3] = 1;
            data[10] = 5;

            endRound();
          }
        }

      }

      if (data[3] > 0)
      {
        if (data[10] != 0)
        {
          data[10] = (data[10] > 0 ? data[10] * -1 + 1 : data[10] * -1 - 1);
        }

        data[3] += 1;
      }

      // Two ticks after a hit, the player switches to sequence 10.
      if (data[3] == 3) {
        sprites[24].setSequence(0, 10, false);
      }

      updateState();
    }

    if (phase == 2)
    {
      if ((state != 6) || (forceRedraw == true))
      {
        Graphics localGraphics = null;

        // Bars, the goal row and obstacles do not change, so they go into the offscreen buffer
        // once and are blitted on later frames.
        if (bufferReady == false)
        {
          drawTopBottomBars(localGraphics = bufferGraphics);

          sprites[24].drawAt(localGraphics, 34, 64, 25 + data[10], 0, 0, 0);

          for (int i = 5; i >= 0; i--)
          {
            if (data[26 + i] > 0)
            {
              sprites[24].drawAt(localGraphics, 33, data[26 + i] & 0xFFFF, data[26 + i] >> 16, 0, 0, 0);
            }
          }
          bufferReady = true;
        }
        else {
          screenGraphics.drawImage(bufferImage, 0, 0, 0);
        }
        for (int i = 0; i < 3; i++)
        {
          if (data[23 + i] == -1)
          {
            sprites[25].draw(screenGraphics, 4, 44 + 20 * i, 50 + data[10], 0, 0, 0);
            sprites[25].resetSequence(4);
          }
          else
          {
            sprites[24].drawAt(screenGraphics, data[23 + i], 44 + 20 * i, 25 + data[10], 0, 0, 0);
          }
        }

        if (data[3] == 0)
        {
          for (int i = 0; i < 3; i++)
          {
            if ((data[8] & 1 << i) != 1 << i)
            {
              continue;
            }

            // Enemies above the player are drawn before it and the rest after, so nearer sprites
            // overlap. After a hit, all enemies are drawn on top.
            if (data[14 + i] < data[1])
            {
              sprites[24].draw(screenGraphics, i + 1, data[11 + i], data[14 + i], 0, 0, 0);
              sprites[24].resetSequence(i + 1);
            }
          }

        }

        if (data[4] == 0)
        {
          sprites[24].draw(screenGraphics, 0, data[0], data[1] + data[10], 0, 0, 0);
          sprites[24].resetSequence(0);
        }
        else {
          sprites[24].draw(screenGraphics, 0, data[0], data[1] + data[10] - 7, 0, 0, 0);
        }

        sprites[24].resetSequence(0);

        for (int i = 0; i < 3; i++)
        {
          if ((data[8] & 1 << i) != 1 << i)
          {
            continue;
          }

          if ((data[14 + i] >= data[1]) || (data[3] > 0))
          {
            sprites[24].draw(screenGraphics, i + 1, data[11 + i], data[14 + i] + data[10], 0, 0, 0);
          }

        }

      }

      drawScreen(screenGraphics);
    }

    if (phase == 8)
    {
      // The result is a success only when the player reached the goal slot.
      bonusPending = data[4] == 1;
      activeState = !bonusPending;
    }

    if (phase == 3) {
      data = null;
    }
  }
  
}
