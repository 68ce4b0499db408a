/*
 * Runs a timed, round-based game on a 128x128 full-screen canvas, with all state held in static
 * fields. updateState advances a phase number on each call, using the wall-clock time since
 * lastTickTime and the pressed-key bitmask. drawScreen then paints whatever that phase needs.
 * Round results are applied in phase 5, which adjusts level, combo and camera values by mode and
 * queues commands through pushCommand and hasPendingCommand. Phase 6 is a pause menu built with
 * initMenu and addMenuItem, and ballX remembers the phase to resume. startLevel or startLevelAt
 * must run first, because they load from textTable[4] the frame and millisecond limits that the
 * phases compare against.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
    extends FullCanvas
    implements Runnable {
  public static Random random = new Random();
  public static int bonusCount;
  public static boolean musicLoop = true;
  public static byte[][] textTable;
  public static byte[] buffer;
  public static byte langIndex;
  public static byte levelIndex;
  public static int[] commandQueue;
  public static InputStream resourceStream;
  public static Sprite[] sprites;
  public static int mode;
  public static int openFileId;
  public static boolean gameOver;
  public static boolean confirmA;
  public static boolean confirmB;
  public static boolean redrawNeeded;
  public static boolean collided;
  public static boolean confirmed;
  public static boolean aborted;
  public static boolean started = false;
  public static byte difficultyByte;
  public static boolean bossActive;
  public static byte animStyle;
  public static byte lastByte;
  public static boolean keysEnabled;
  public static int comboCount;
  public static int dropTimer;
  public static int ballX;
  public static int cameraX;
  public static int cameraY;
  public static int leadInTime;
  public static int damageMax;
  public static int enemyHp;
  public static int gridIndex;
  public static int keyPressed;
  public static int keyHeld;
  public static int keyState;
  public static int keyReleased;
  public static int phase;
  public static boolean forceRedraw;
  public static int[] laneX;
  public static int[] laneY;
  public static int expGoal;
  public static int timer;
  public static int playerY;
  public static long lastTickTime;
  public static boolean menuOpen;
  public static int fieldIndex;
  public static int ballWidth;
  public static boolean pauseRequested;
  public static int stateFrames;
  public static int elapsedMs;
  public static int keyCodesA[] = {
      1, 2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
      25, 26, 27, 28, 33, 35, 36, 37, 38, 39, 44, 46, 47
  };
  public static int keyCodesB[] = {
      0, 8, 9, 10, 11, 12, 29, 30, 31, 32, 34, 40, 41, 42, 43, 45
  };
  public static int runFlags;
  public static int commandHead;
  public static byte level;
  public static int keyState2;
  public static boolean firstRun = true;
  public static boolean cheatActive = false;
  public static int skillLevel;
  public static int startCount = 4;
  public static boolean animating;
  public static int menuIndex;
  public static int[] itemIds;
  public static String[] itemLabels;
  public static int cursor;
  public static int itemsPerPage;
  public static int bestScore;
  public static int roundTime;

  /**
   * Advances the game by one step: the cheat shortcuts are checked first, then the current phase
   * runs. The pause key is checked afterwards, and any requested main menu is rebuilt last. Most
   * branches clear all four key fields after acting, so one press is handled only once.
   */
  public static final void updateState() {
    switch (phase) { // shortcut keys: finish or give up the current round
    case 2:
    case 3:
    case 7:
    case 8:
      if (cheatActive && (keyPressed & 0x800) != 0) {
        // In mode 1 this shortcut only adds 10000 ms to elapsedMs on each call while the bit is
        // set. The round keeps running and the key fields are not cleared.
        if (mode == 1) {
          elapsedMs += 10000;
          break;
        }
        confirmed = true;
        stateFrames = 0;
        phase = 5;
        // Clearing the keys here stops the second switch and the pause check from seeing the same
        // press.
        keyState = keyReleased = keyHeld = keyPressed = 0;
        break;
      }
      if (cheatActive && (keyPressed & 0x400) != 0) {
        aborted = true;
        stateFrames = 0;
        phase = 5;
        keyState = keyReleased = keyHeld = keyPressed = 0;
      }
      break;
    default:
      break;
    }
    switch (phase) {
    // Phase 0 sets the clock and moves to phase 1. Mode 1 counts up from 0 and also keeps a 7000
    // ms countdown. If started is set, the countdown is turned off (musicLoop false) and started
    // is cleared. Otherwise the countdown is 15000 ms when the head command is 7, 12, 6 or 10, and
    // 7000 ms in all other cases.
    case 0:
      setSelection(2, -1);
      confirmed = false;
      phase = 1;
      if (mode == 1) {
        musicLoop = true;
        timer = 7000;
        elapsedMs = 0;
        collided = false;
        break;
      }
      if (started) {
        musicLoop = false;
        started = false;
        break;
      }
      musicLoop = true;
      if (commandQueue[commandHead] == 7 || commandQueue[commandHead] == 12 ||
          commandQueue[commandHead] == 6 || commandQueue[commandHead] == 10) {
        timer = 15000;
        break;
      }
      timer = 7000;
      break;

    // stateFrames counts calls. At exactly enemyHp it pushes cameraX as a command and copies it
    // into cameraY. At twice enemyHp it moves to phase 2 if lead-in time remains, otherwise to
    // phase 3. For example, with enemyHp 10 the command goes out on call 10 and the phase changes
    // on call 20.
    case 1:
      ++stateFrames;
      if (stateFrames == enemyHp) {
        setSelection( -1, -1);
        pushCommand(cameraX);
        cameraY = cameraX;
        hasPendingCommand();
        break;
      }
      if (stateFrames >= enemyHp << 1) {
        if (leadInTime != 0) {
          phase = 2;
          break;
        }
        phase = 3;
      }
      break;

    case 2:
      // Gaps of 500 ms or more between calls are skipped, so a long pause does not drain the
      // lead-in. When it goes below zero, it is clamped to 0 and the round starts with the keys
      // cleared.
      if (leadInTime >= 0 &&
          System.currentTimeMillis() - lastTickTime < 500L) {
        leadInTime -= (int) (System.currentTimeMillis() - lastTickTime);
        if (leadInTime < 0) {
          leadInTime = 0;
          phase = 3;
          keyState = keyReleased = keyHeld = keyPressed = 0;
        }
      }
      break;

    case 7:
    // Phases 3 and 7 run the round clock only while keysEnabled and musicLoop hold. Mode 1 adds to
    // elapsedMs unless collided, capped at 5999000 ms (99:59 in minutes format). The countdown
    // falls only while started is false.
    case 3:
      if (keysEnabled && timer >= 0 &&
          System.currentTimeMillis() - lastTickTime < 500L &&
          musicLoop == true) {
        if (mode == 1 && !collided) {
          elapsedMs += (int) (System.currentTimeMillis() - lastTickTime);
          if (elapsedMs >= 5999000) {
            elapsedMs = 5999000;
          }
        }
        if (!started) {
          timer -= (int) (System.currentTimeMillis() - lastTickTime);
        }
      }
      // In mode 1 the countdown restarts every 7000 ms, and onTimeUp either ends the round after a
      // collision or raises level and dispatches command 9.
      if (mode == 1 && timer < 0) {
        timer = 7000;
        onTimeUp();
      }
      // The round ends when the countdown ran out, or in phase 7 when: the countdown is off; or
      // 700 ms have passed since onTimeUp stored the timer in playerY; or the mode is 1. The end
      // leads to phase 8, which lasts damageMax ms.
      if ( (timer < 0 && musicLoop == true) ||
          (musicLoop == false && phase == 7) ||
          (musicLoop == true && playerY - timer > 700 && phase == 7) ||
          (mode == 1 && phase == 7)) {
        if (timer < 0) {
          timer = 0;
        }
        stateFrames = 0;
        dispatchCommand(8);
        bossActive = true;
        // Cycles 0, 1, 2, 0 and selects which of three result texts drawScreen shows in phase 8,
        // from index 43 on success or 46 otherwise.
        difficultyByte = (byte) ( (difficultyByte + 1) % 3);
        phase = 8;
        expGoal = damageMax;
        keyState = keyReleased = keyHeld = keyPressed = 0;
      }
      lastTickTime = System.currentTimeMillis();
      break;

    case 8:
      // Unlike the round clock, this subtraction does not skip long gaps between calls.
      expGoal -= (int) (System.currentTimeMillis() - lastTickTime);
      if (expGoal < 0) {
        stateFrames = 0;
        phase = 5;
      }
      break;

    // Phase 5 mirrors phase 1. At stateFrames equal to enemyHp it applies the round outcome for
    // the current mode and queues the next commands. At twice enemyHp it sets phase to the value
    // saved in dropTimer at the midpoint.
    case 5:
      ++stateFrames;
      if (stateFrames == enemyHp) {
        // Mode 1 raises level after every round, up to 8. An aborted round additionally queues
        // command 52 with animStyle 0.
        if (mode == 1) {
          if (level < 8) {
            ++level;
          }
          if (aborted == true) {
            animStyle = 0;
            pushCommand(52);
            hasPendingCommand();
          }
          confirmed = false;
          aborted = false;
        }
        else if (mode == 2) {
          // Mode 2 success: levels 1 and 3 skip the pairs, so each success raises level and resets
          // the combo. Other levels step through the laneX pairs, then tile 3, then raise level.
          // For example, with levelIndex 0, comboCount 1 uses laneX[2] and laneX[3], comboCount 3
          // uses tileIndex(0,3), and the next success resets to tileIndex(0,0).
          if (confirmed == true) {
            lastByte++;
            comboCount++;
            if (comboCount >= 3 || levelIndex == 1 || levelIndex == 3) {
              if (comboCount == 3) {
                if (levelIndex != 1 && levelIndex != 3) {
                  cameraX = tileIndex(levelIndex, 3);
                }
                else {
                  cameraX = tileIndex(levelIndex, 0);
                }
              }
              else {
                if (level < 8) {
                  ++level;
                }
                comboCount = 0;
                cameraX = tileIndex(levelIndex, 0);
              }
            }
            else {
              cameraX = tileIndex(laneX[comboCount * 2],
                                             laneX[comboCount * 2 + 1]);
            }
            leadInTime = 0;
            pushCommand(0);
            pushCommand(52);
            hasPendingCommand();
          }
          else if (aborted == true) {
            animStyle = 0;
            pushCommand(52);
            hasPendingCommand();
          }
          confirmed = false;
          aborted = false;
        }
        else if (mode == 0) {
          // Mode 0 success reads level from textTable[3] at comboCount + levelIndex*7 +
          // skillLevel*28, so each level owns 7 entries and each skill 28. For example, skill 1,
          // level 2 and combo 1 read entry 43.
          if (confirmed == true) {
            comboCount++;
            if (levelIndex != 1 && levelIndex != 3) {
              if (comboCount < 4) {
                level = textTable[3][
                    0 + comboCount + levelIndex * 7 +
                    skillLevel * 28]
                    ;
              }
              if (comboCount < 3) {
                cameraX = tileIndex(laneX[comboCount * 2],
                                               laneX[comboCount * 2 + 1]);
              }
              else {
                if (levelIndex != 1 && levelIndex != 3) {
                  cameraX = tileIndex(levelIndex, 3);
                }
                else {
                  cameraX = tileIndex(levelIndex, 0);
                }
              }
            }
          }
          else if (comboCount < 3 && levelIndex != 1 && levelIndex != 3) {
            // move the current pair to the end of the list
            int j = laneX[comboCount * 2];
            int i = laneX[comboCount * 2 + 1];
            // laneX holds three (x, y) pairs in slots 0-5. For example, a miss at comboCount 0
            // turns pairs A, B, C into B, C, A, and cameraX then uses B.
            for (int slot = comboCount; slot < 2; slot++) {
              laneX[slot * 2] = laneX[ (slot + 1) * 2];
              laneX[slot * 2 + 1] = laneX[(slot + 1) * 2 + 1];
            }
            laneX[4] = j;
            laneX[5] = i;
            cameraX = tileIndex(laneX[comboCount * 2],
                                           laneX[comboCount * 2 + 1]);
          }
          // Every mode 0 miss lowers level by one, never below 0.
          if (confirmed == false && level > 0) {
            --level;
          }
          leadInTime = 0;
          pushCommand(0);
          pushCommand(52);
          hasPendingCommand();
        }

        else if (mode == 3) {

          // Mode 3 cycles level through 0..8. Command 0 is pushed only when cameraX differs from
          // the value last recorded in cameraY.
          level++;
          if (level == 9) {
            level = 0;
          }
          leadInTime = 0;
          aborted = false;
          if (cameraX != cameraY) {

            pushCommand(0);
          }
          pushCommand(52);
          hasPendingCommand();
        }
        dropTimer = phase;
        setSelection( -1, -1);
        break;
      }
      else if (stateFrames >= enemyHp << 1) {
        phase = dropTimer;
      }
      break;

    // Phase 6 is the pause menu, and sound is stopped on every call unless fieldIndex is -1 or 1.
    // Key bits 0x41020 pick the item under cursor. While gameOver is set, the open list is the
    // level submenu, and picking restarts through phase 5 with cameraX from tileIndex(levelIndex,
    // itemIds[cursor]).
    case 6:
      if (fieldIndex != -1 && fieldIndex != 1) {
        stopSound();
      }
      if ( (keyPressed & 0x41020) != 0) {
        if (gameOver == true) {
          playSound(1);
          stateFrames = 0;
          phase = 5;
          level = 0;
          animStyle = 4;
          lastByte = 0;
          cameraX = tileIndex(levelIndex, itemIds[cursor]);
          keyState = keyReleased = keyHeld = keyPressed = 0;
          break;
        }
        // Item ids: 0 resumes the phase saved in ballX, 1 opens a four-entry submenu, and 2
        // toggles pauseRequested and relabels itself. Ids 3 and 6 open two-item dialogs whose
        // items are 4/5 and 7/8. Item 4 queues commands 0 and 2, 7 flips bit 0 of runFlags, and 5
        // and 8 ask for the main menu again.
        switch (itemIds[cursor]) {
        case 0:
          if (ballX == 19 || ballX == 14 || ballX == 15 ||
              ballX == 18 || ballX == 16) {
            setSelection(2, 3);
          }
          else {
            setSelection(2, -1);
          }
          phase = ballX;
          break;
        case 1: {
          initMenu(0, 0, 0x1D8ED);
          int i = 0;
          // The submenu reads strings 79+i+j. For example, levelIndex 0 gives 79-82, levelIndex 1
          // gives 80-83, and levelIndex 2 gives 84-87.
          if (levelIndex < 1) {
            i = levelIndex * 4;
          }
          else {
            i = (levelIndex - 1) * 4 + 1;
          }
          for (int j = 0; j < 4; j++) {
            addMenuItem(readString(textTable[0 + langIndex], 79 + i + j), j, true, true);
          }
          itemsPerPage = 5;
          cursor = 0;
          gameOver = true;
          break;
        }
        case 2:
          pauseRequested = !pauseRequested;
          itemLabels[cursor] = pauseRequested ? readString(textTable[0 + langIndex], 25) :
              readString(textTable[0 + langIndex], 26);
          break;
        case 3:
          initMenu(0, 0, 0x1D8ED);
          addMenuItem(readString(textTable[0 + langIndex], 29), 4, true, true);
          addMenuItem(readString(textTable[0 + langIndex], 30), 5, true, true);
          itemsPerPage = -1;
          cursor = 1;
          confirmA = true;
          break;
        case 4:
          pushCommand(0);
          pushCommand(2);
          hasPendingCommand();
          break;
        case 5:
          confirmA = false;
          menuOpen = true;
          break;
        case 6:
          initMenu(0, 0, 0x1D8ED);
          addMenuItem(readString(textTable[0 + langIndex], 29),
                      7, true, true);
          addMenuItem(readString(textTable[0 + langIndex], 30),
                      8, true, true);
          itemsPerPage = -1;
          cursor = 1;
          confirmB = true;
          break;
        case 7:
          runFlags ^= 1;
          break;
        case 8:
          confirmB = false;
          menuOpen = true;
          break;
        default:
          break;
        }
        // After any selection, sound follows pauseRequested: it plays when the flag is set and
        // stops when it is clear.
        redrawNeeded = true;
        if (pauseRequested == false) {
          stopSound();
        }
        else {
          playSound(1);
        }
      }
      else if ( (keyPressed & 0x2000) != 0) {
        if (gameOver == true) {
          gameOver = false;
          menuOpen = true;
        }
        else if (confirmA == true) {
          confirmA = false;
          menuOpen = true;
        }
        else if (confirmB == true) {
          confirmB = false;
          menuOpen = true;
        }
        else {
          if (ballX == 19 || ballX == 14 || ballX == 15 ||
              ballX == 18 || ballX == 16) {
            setSelection(2, 3);
          }
          else {
            setSelection(2, -1);
          }
          phase = ballX;
        }
        redrawNeeded = true;
      }
      else if ( (keyPressed & 0x20100) != 0) {
        selectNextItem();
        redrawNeeded = true;
      }
      else if ( (keyPressed & 0x4004) != 0) {
        selectPrevItem();
        redrawNeeded = true;
      }
      keyState = keyPressed = keyHeld = keyReleased = 0;
      keyReleased = 0;
      keyState = 0;
      break;

    // Phase 13 waits expGoal ms, then clears animating. It enters phase 1 only when menuIndex is
    // 0.
    case 13:
      expGoal -= (int) (System.currentTimeMillis() - lastTickTime);
      if (expGoal < 0) {
        animating = false;
        if (menuIndex == 0) {
          stateFrames = 0;
          phase = 1;
        }
      }
      break;

    default:
      break;
    }
    // The timestamp is taken after the switch, so the next call measures the time since this one.
    lastTickTime = System.currentTimeMillis();
    // Key bit 0x1000 pauses from any phase except 6 and 20. It does not pause on the exact call
    // where phases 1 or 5 push their commands. The current phase is stored in ballX for resuming.
    if ( (keyPressed & 0x1000) != 0 && phase != 6 && phase != 20 &&
        (phase != 5 || stateFrames != enemyHp) &&
        (phase != 1 || stateFrames != enemyHp)) {
      setSelection(0, 1); ballX = phase; phase = 6; // open the pause menu
      menuOpen = true; forceRedraw = true; redrawNeeded = true;
      stopSound();
      keyState = keyReleased = keyHeld = keyPressed = 0;
    }
    // menuOpen is a request flag. The main list (ids 0, 2, 3, 6) is rebuilt at the end of the
    // call, and the submenu and dialog flags are reset with it.
    if (menuOpen) {
      // menu setup
      initMenu(0, 0, 0x1D8ED);
      addMenuItem(readString(textTable[0 + langIndex], 23), 0, true, true);
      addMenuItem(pauseRequested ? readString(textTable[0 + langIndex], 25) :
                  readString(textTable[0 + langIndex], 26),
                  2, true, true);
      addMenuItem(readString(textTable[0 + langIndex], 28), 3, true, true);
      addMenuItem(readString(textTable[0 + langIndex], 18), 6, true, true);
      itemsPerPage = -1;
      gameOver = false;
      confirmB = confirmA = false;
      menuOpen = false;
    }
  }
  /**
   * Paints a fixed scene from filled rectangles and lines, then draws sprite 14. The last four
   * bars are drawn after the sprite so they sit on top of it.
   */
  public static final void drawFrame(Graphics g) {
    g.setClip(0, 0, 128, 128);
    g.setColor(0xffffff);
    g.fillRect(26, -6, 76, 22);
    g.fillRect(0, 46, 26, 82); // left
    g.fillRect(102, 46, 26, 82); // right
    g.fillRect(26, 64, 76, 64); // bottom

    // Seven 4-pixel columns per side alternate between two browns. They start at x -3 on the left
    // and x 127 on the right, so the outermost ones are clipped.
    for (int i = 0; i < 7; i++) {
      if (i % 2 == 1) {
        g.setColor(0xa77b67);
      }
      else {
        g.setColor(0x825e4e);
      }
      g.fillRect(-3 + 4 * i, 16, 4, 30); // left columns
      g.fillRect(128 - 4 * (i + 1) + 3, 16, 4, 30); // right columns
    }

    g.setColor(0x172729);
    g.fillRect(27, 32, 74, 32);

    // The division lines below reuse this colour because no new colour is set before them.
    g.setColor(0x927e6f);
    g.fillRect(27, 32, 6, 32); // left
    g.fillRect(95, 32, 6, 32); // right
    g.fillRect(62, 32, 4, 32); // middle

    // divisions
    g.drawLine(27, 42, 101, 42);
    g.drawLine(27, 52, 101, 52);
    g.drawLine(45, 32, 45, 64);
    g.drawLine(81, 32, 81, 64);

    g.setColor(0xd29137);
    g.fillRect(0, 64, 128, 3);
    g.fillRect(0, 76, 128, 3);

    for (int i = 0; i < 7; i++) {
      g.fillRect(0 + 18 * i, 67, 3, 9);
    }

    g.fillRect(23, 79, 3, 49);
    g.fillRect(102, 79, 3, 49);

    sprites[14].drawFrame(g, 0, 0, 64, 0, 0, 0);

    g.fillRect(24, 22, 3, 42);
    g.fillRect(101, 22, 3, 42);
    g.fillRect(0, 46, 24, 3);
    g.fillRect(104, 46, 24, 3);
  }
  /**
   * Draws sprite 21, then two dark bars, one at y 10 and one starting at y 126.
   */
  public static final void drawHeader(Graphics g) {
    sprites[21].drawFrame(g, 0, 64, 64, 0, 0, 0);
    // horizontal bars
    g.setColor(0x60491b);
    g.fillRect(0, 10, 128, 8);
    g.setColor(0x60491b);
    g.fillRect(0, 126, 128, 8);
  }
  /**
   * Layers the backdrop, a light box, a yellow bottom box from y 96 and a sloped border line, with
   * sprite 4 drawn last on top.
   */
  public static final void drawPanel(Graphics g) {
    drawBackdrop(g);

    g.setColor(0xf7f6e1);
    g.fillRect(0, 31, 36, 41);

    // bottom box
    g.setColor(0xffd633);
    g.fillRect(0, 96, 128, 38);

    // border to bottom box
    g.setColor(0xebb14a);
    g.drawLine(36, 95, 128, 101);

    sprites[4].drawFrame(g, 0, 64, 64, 0, 0, 0);
  }
  /**
   * Clips to the screen and paints by phase. Phase 6 repaints only when redrawNeeded or
   * forceRedraw is set, and clears only redrawNeeded. Selection markers are drawn in every phase.
   */
  public static final void drawScreen(Graphics g) {
    g.setClip(0, 0, 128, 128);
    switch (phase) {
    case 13:
      drawProgressBar(g);
      // For example, cameraX 5 selects string 89.
      drawText(g, readString(textTable[0 + langIndex], 89 + cameraX - 5));
      break;
    case 1:
      drawTransition(g);
      break;
    case 5:
      drawTransition(g);
      break;
    case 2:
    case 3:
    case 7: case 8:
      // Mode 1 shows elapsed time as seconds and hundredths, switching to minutes and seconds from
      // 60000 ms. For example, 75500 shows 1 and 15, and 12345 shows 12 and 34. Other modes show
      // the countdown, with palette 1 at 2000 ms or less.
      if (musicLoop == true) {
        if (mode == 1) {
          sprites[2].setPalette(0);
          sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);
          if (elapsedMs >= 60000) {
            drawTime(g, elapsedMs / 1000 / 60, elapsedMs / 1000 % 60,
                     true);
          }
          else {
            drawTime(g, elapsedMs / 1000, elapsedMs % 1000 / 10, false);
          }

        }
        else {
          if (timer > 2000) {
            sprites[2].setPalette(0);
          }
          else {
            sprites[2].setPalette(1);
          }
          sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);
          drawTime(g, timer / 1000, timer % 1000 / 10, false);
        }
      }
      if (phase == 8) {
        if (confirmed == true) {
          drawText(g, readString(textTable[0 + langIndex], 43 + difficultyByte));
        }
        else {
          drawText(g, readString(textTable[0 + langIndex], 46 + difficultyByte));
        }
      }
      break;
    case 6:
      if (redrawNeeded || forceRedraw) {
        if (ballX == 1 || ballX == 5) {
          drawTransition(g);
        }
        if (ballX == 3 || ballX == 2 || ballX == 7 || ballX == 8) {
          sprites[2].drawFrame(g, 0, 64, 0, 0, 0, 0);
          sprites[5].drawString(g, readString(textTable[0 + langIndex], 4),
                               64, 9, 3, 0, null);
        }
        drawBanner(g, 32, 76);
        // Dialogs place wrapped question text at y 55 and push the menu down to y 70.
        if (confirmA == true) {
          sprites[5].drawWrappedString(g, readString(textTable[0 + langIndex], 31),
                               64, 55, 128, 0, -1, 17, 1);
          drawMenu(g, sprites[5], 64, 70, 13);
        }
        else if (confirmB == true) {
          sprites[5].drawWrappedString(g, readString(textTable[0 + langIndex], 33),
                               64, 55, 128, 0, -1, 17, 1);
          drawMenu(g, sprites[5], 64, 70, 13);
        }
        else {
          drawMenu(g, sprites[5], 64, 45, 13);
        }
        redrawNeeded = false;
      }
      break;
    default:
      break;
    }
    drawSelectionMarkers(g, false);
  }
  /**
   * Draws the whole part right-aligned, 5 pixels per digit leftward from x 56, then separator
   * frame 20 or 21. The fraction follows left-aligned from x 63 with at least two digits. For
   * example, 7 and 5 draw 7 at x 51 and "05" at 63 and 68.
   */
  public static final void drawTime(Graphics g, int whole, int fraction,
                                     boolean minutesFormat) {
    byte digits[] = new byte[10];
    int i3 = 56;
    int k = formatDigits(whole, digits, 1);
    for (int j2 = k - 1; j2 >= 0; j2--) {
      i3 -= 5;
      sprites[5].drawFrame(g, 16 + digits[j2], i3, 2, 0, 0, 0);
    }
    if (minutesFormat) {
      sprites[1].drawFrame(g, 20, 57, 2, 0, 0, 0);
    }
    else {
      sprites[1].drawFrame(g, 21, 57, 2, 0, 0, 0);
    }
    k = formatDigits(fraction, digits, 2);
    int j = 63;
    for (int l = 0; l < k; l++) {
      sprites[5].drawFrame(g, 16 + digits[l], j, 6, 0, 0, 0);
      j += 5;
    }
  }
  /**
   * bossActive serves as a first-call flag. That call measures the text, sets the horizontal
   * offset in bestScore and the scroll direction in roundTime, and allocates a direction and
   * offset per axis for every character in laneY. Later calls only advance the wobble and the
   * scroll.
   */
  public static final void drawText(Graphics g, String str) {
    int i = str.length();
    if (bossActive) {
      sprites[5].measure(str);
      int width = Sprite.textWidth;
      if (width > 128) {
        // For example, width 160 starts the offset at 15 + 16 = 31.
        bestScore = 15 + (width - 128) / 2;
      }
      else {
        bestScore = 0;
      }
      roundTime =  -1;
      laneY = new int[4 * i];
      for (int i6 = 0; i6 < i; i6++) {
        laneY[i6 * 4] = i6 % 2;
        laneY[i6 * 4 + 1] = 0;
        laneY[i6 * 4 + 2] = i6 % 2;
        laneY[i6 * 4 + 3] = 0;
      }

      bossActive = false;
    }
    else {
      // per-letter wobble offsets
      for (int j = 0; j < i; j++) {
        int j1 = laneY[j * 4];
        laneY[j * 4 + 1] += j1 == 0 ?  -1 : 1;
        j1 = laneY[j * 4 + 2];
        laneY[j * 4 + 3] += j1 == 0 ?  -1 : 1;
        int k1 = laneY[j * 4 + 1];
        // Each offset moves by one per call and flips direction at -1 or 1, so it cycles 0, -1, 0,
        // 1. Alternate characters start in opposite phase.
        if (k1 <= -1 || k1 >= 1) {
          laneY[j * 4 + 1] = laneY[j * 4] == 0 ?  -1 : 1;
          laneY[j * 4] = 1 - laneY[j * 4];
        }


        k1 = laneY[j * 4 + 3];
        if (k1 <= -1 || k1 >= 1) {
          laneY[j * 4 + 3] = laneY[j * 4 + 2] == 0 ?  -1 : 1;
          laneY[j * 4 + 2] = 1 - laneY[j * 4 + 2];
        }
      }
    }
    sprites[5].drawString(g, str, 64 + bestScore, 64, 17, 1, laneY);
    // Sprite.textWidth holds the width of the string just drawn. With 15 added, the offset moves 5
    // pixels per call and reverses past half the overflow. For example, width 160 becomes 175,
    // giving limits of ±23.
    i = Sprite.textWidth;

    // text wider than the screen scrolls back and forth
    if (i > 128) {
      i += 15;
      bestScore += roundTime * 5;
      if (roundTime > 0 && bestScore > (i - 128) / 2 ||
          roundTime < 0 && bestScore < - (i - 128) / 2) {
        roundTime = -roundTime;
      }
    }
  }
  /**
   * Counts decimal digits, raises the count to minDigits, and fills digits from most significant
   * to least with leading zeros. For example, 305 with minimum 2 gives 3,0,5, and 7 gives 0,7.
   * Value 0 yields minDigits zeros.
   */
  public static final int formatDigits(int value, byte digits[], int minDigits) {
    int count = 0;
    for (int rest = value; rest != 0; rest /= 10) {
      count++;
    }
    if (count < minDigits) {
      count = minDigits;
    }
    for (int k = count - 1; k >= 0; k--) {
      digits[k] = (byte) (value % 10);
      value /= 10;
    }

    return count;
  }

  /**
   * In mode 1 a collision ends the round through phase 7 with elapsedMs stored in playerY.
   * Otherwise level rises, up to 8, and command 9 is dispatched. Other modes enter phase 7 with
   * the current timer in playerY, which phase 7 compares to end the round 700 ms later.
   */
  public static final void onTimeUp() {
    if (mode == 1) {
      if (collided) {
        phase = 7;
        playerY = elapsedMs;
        return;
      }
      if (level < 8) {
        ++level;
      }
      dispatchCommand(9);
      return;
    }
    phase = 7;
    playerY = timer;
  }

  /**
   * Loads the per-round limits from textTable[4]: the transition frame count into enemyHp, and the
   * two values scaled by 100, damageMax being the result-screen time in ms. Modes 0 and 2 call
   * buildPairs for levels other than 1 and 3 and start at the first laneX pair. Mode 0 reads the
   * combo-0 level entry that phase 5 later advances. Then commands 0 and 52 are queued with
   * cameraY recorded.
   */
  public static final void startLevel(int levelIdx) {
    confirmed = false;
    aborted = false;
    levelIndex = (byte)levelIdx;
    comboCount = 0;
    enemyHp = textTable[4][0];
    gridIndex = textTable[4][1];
    bonusCount = textTable[4][2] * 100;
    damageMax = textTable[4][3] * 100;
    if (mode == 0 || mode == 2) {
      if (levelIndex != 1 && levelIndex != 3) {
        buildPairs(1 << levelIndex, 3);
      }
      if (mode == 0) {
        level = textTable[3][
                0 + levelIndex * 7 +
                skillLevel * 28];
      } else {
        level = 0;
      }
      if (levelIndex == 1 || levelIndex == 3) {
        cameraX = tileIndex(levelIndex, 0);
      }
      else {
        cameraX = tileIndex(laneX[0], laneX[1]);
      }

    } else {
      cameraX = tileIndex(levelIndex, 0);
    }
    animStyle = (byte) ((mode == 2) ? 1 : 4);
    lastByte = 0;
    pushCommand(0);
    cameraY = cameraX;
    pushCommand(52);
    hasPendingCommand();
  }
  /**
   * Same setup as startLevel but starts at level 0 with animStyle 1. cameraX is set directly to
   * animId, and cameraY is left unchanged.
   */
  public static final void startLevelAt(int levelIdx, int animId) {
    confirmed = false;
    aborted = false;
    levelIndex = (byte)levelIdx;
    comboCount = 0;
    enemyHp = textTable[4][0];
    gridIndex = textTable[4][1];
    bonusCount = textTable[4][2] * 100;
    damageMax = textTable[4][3] * 100;
    level = 0;
    animStyle = 1;
    lastByte = 0;
    pushCommand(0);
    cameraX = animId;
    pushCommand(52);
    hasPendingCommand();
  }
}
