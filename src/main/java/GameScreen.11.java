import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each screen method is driven by a phase flag: 0 loads, 1 handles keyBits, 2 draws to
 * screenGraphics, 3 releases. Screens that test forceRedraw only paint after a change.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
  public static byte[] buffer;
  public static int boxTop;
  public static int boxBottom;
  public static int[] frameIdsA = {
         1, 2, 3,
         4, 5, 6,
         7, 8,
         14,
         15, 16,
         17, 18, 19,
         20, 21,
         22, 23, 24,
         25, 26,
         27, 28, 29,
         30, 31,
         37,
         39,
         40, 41, 42, 43,
         49,
         51, 52
  };
  public static int[] blockedIds = {
         0,
         9, 10, 11, 12, 13,
         32, 33, 34, 35, 36,
         38,
         44, 45, 46, 47, 48,
         50
  };
  public static int boxLeft;
  public static int currentScreen;
  public static int counter2;
  public static int animTimer2;
  public static int frameTick;
  public static boolean soundOn;
  public static boolean firstRun = true;
  public static boolean cheatMode = false;
  /**
   * 作弊模式（# / * 键）
   */
  public static boolean cheatActive = false;
  public static int comboStep = 0;
  public static byte selectedSlot;
  /**
   * 存档槽索引
   */
  public static int saveSlot;
  public static int coinCount;
  public static int bossIndex;
  public static long startTime;
  public static int barWidth;
  public static int animCounter;
  public static int keyState;
  /**
   * Five byte pairs. The even byte is an offset into the strings from 90, with 5 subtracted. The
   * odd byte is a level value: it is compared with bestLevel, added to 77 for the title, and
   * passed first to initCameraConfig. Example: pair (12, 2) labels string 97 and is enabled once
   * bestLevel is at least 2.
   */
  public static byte[] cursorOffsets = {
         5, 0, 7, 0, 6, 0, 12, 2, 14, 2,
  };
  /**
   * 菜单项编号
   */
  public static int[] menuItems;
  /**
   * 菜单项文字
   */
  public static String[] menuLabels;
  public static int menuSelection;
  public static int menuCount;
  public static int menuLength;
  public static int selectedItem;
  public static int gameMode;
  public static boolean musicOn;
  public static byte hintShown = 0;
  public static byte langIndex;
  public static byte bestLevel;
  public static byte charIndex;
  public static byte bonusFlag;
  /**
   * Indexed by save slot; -1 marks an unused slot.
   */
  public static byte[] levelStars;
  public static byte[] levelStars2;
  public static byte[] levelFlags;
  public static int[] bestTimes;
  public static byte[][] levelCellStates;
  public static Sprite[] sprites;
  public static byte[][] spriteData;
  public static int cellX;
  public static int animTimer;
  public static Graphics screenGraphics;
  public static int frameCounter;
  public static int heldKeys;
  /**
   * 按键事件位图
   */
  public static int keyBits;
  public static int heldKeys2;
  public static int clickCount;
  public static boolean forceRedraw;
  /**
   * Scratch state of the current screen. resumeMenu and stageMenu allocate one entry on load and
   * use data[0] as a mode flag. levelMenu and stageMenu set it to null on release.
   */
  public static int[] data;

  /**
   * 关卡菜单
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void levelMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 16365586);
      if (gameMode == 1) {
        for (int i = 0; i < cursorOffsets.length / 2; i++) {
          // Locked entries stay in the list with only the last addMenuItem flag false, so every
          // pair index becomes a menu item id.
          if (cursorOffsets[i * 2 + 1] <= bestLevel) {
            addMenuItem(readString(spriteData[0 + langIndex], 90 + cursorOffsets[i * 2] - 5), i, true, true);
          } else {
            addMenuItem(readString(spriteData[0 + langIndex], 90 + cursorOffsets[i * 2] - 5), i, true, false);
          }
        }
      } else {
        int id = 0;
        // Worked ids: slot 0 gives 0 (strings 90 to 94), slot 1 gives 1 (91 to 95), slot 2 gives 6
        // (96 to 100).
        if (selectedSlot < 1) {
          id = selectedSlot * 5;
        } else {
          id = (selectedSlot - 1) * 5 + 1;
        }
        for (int i = 0; i < 5; i++) {
          addMenuItem(readString(spriteData[0 + langIndex], 90 + id + i), i, true, true);
        }
      }
      menuLength = 5;
      menuSelection = 0;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      // Each mask covers several key bits, and any of them triggers the action. The else-if chain
      // handles at most one action per pass, in the order down, up, select, back.
      if ((keyBits & 0x20100) != 0) { // 下
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) { // 上
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) { // 选择
        commitSelection(2);
        if (gameMode == 1) {
          selectedItem = menuItems[menuSelection];
          // In mode 1 the pair's odd byte goes first and its even byte second. In slot mode the
          // slot and getLevelStatus of the chosen item go instead.
          initCameraConfig(cursorOffsets[menuItems[menuSelection] * 2 + 1], cursorOffsets[menuItems[menuSelection] * 2]);
        } else {
          initCameraConfig(selectedSlot, getLevelStatus(selectedSlot, menuItems[menuSelection]));
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) { // 返回
        if (gameMode == 1) {
          queueState(0);
          queueState(2);
        } else {
          queueState(4);
        }
        flagCommandPending();
        forceRedraw = true;
      } else if (cheatActive && (keyBits & 0x800) != 0) { // #
        if (gameMode == 1) {
          for (int n = 0; n < menuCount; n++) {
            if (n != menuSelection) {
              // Each # press adds 10000 to every item except the highlighted one. The clamp makes
              // repeated presses saturate: 5995000 becomes 5999000, not 6005000.
              bestTimes[menuItems[n]] += 10000;
              if (bestTimes[menuItems[n]] >= 5999000) {
                bestTimes[menuItems[n]] = 5999000;
              }
            }
          }
        }
        // Medals and unlocks are recomputed on every # or * press, even outside mode 1 where no
        // time changes.
        updateUnlocks(computeMedals());
        forceRedraw = true;
      } else if (cheatActive && (keyBits & 0x400) != 0) { // *
        if (gameMode == 1) {
          bestTimes[menuItems[menuSelection]] += 10000;
          if (bestTimes[menuItems[menuSelection]] >= 5999000) {
            bestTimes[menuItems[menuSelection]] = 5999000;
          }
        }
        updateUnlocks(computeMedals());
        forceRedraw = true;
      }
      // Clearing all key state after each pass makes every press act once.
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }

    if (flag == 2 && forceRedraw) { // 绘制
      Graphics g = screenGraphics;
      g.setColor(382965);
      g.fillRect(0, 0, 128, 140);
      // The backdrop is drawn only when sprites[4] is loaded.
      if (sprites[4] != null) {
        drawBackdrop(g);
      }
      if (gameMode == 1) {
        drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 11), 16365586);
        sprites[6].drawFrame(screenGraphics, readString(spriteData[0 + langIndex], 77 + cursorOffsets[menuItems[menuSelection] * 2 + 1]), 27, 39, 20, 0, null);
        sprites[6].drawFrame(screenGraphics, formatTime(bestTimes[menuItems[menuSelection]]), 107, 39, 24, 0, null);
        // The frame is rank plus 1, so frame 0 is never chosen here.
        sprites[9].drawAt(screenGraphics, 1 + getTimeRank(bestTimes[menuItems[menuSelection]], 1), 115, 42, 0, 0, 0);
      } else {
        drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 13), 16365586);
        sprites[10].drawAt(screenGraphics, selectedSlot + 1, 22, 43, 0, 0, 0);
        sprites[6].drawFrame(screenGraphics, readString(spriteData[0 + langIndex], 77 + selectedSlot), 27, 39, 20, 0, null);
      }
      drawMenu(screenGraphics, sprites[6], 64, 61, 13);
    }
    if (flag == 3) { // 释放
      resetState();
      data = null;
      releaseMenu();
    }
  }

  /**
   * 游戏模式选择
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void titleMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 11), 73, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 10), 74, true, true);
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        commitSelection(2);
        queueState(0);
        // Item ids 73 and 74 are tags compared here, not string indices. 73 sets mode 1 and queues
        // 62; the other sets mode 2 and queues 4.
        if (menuItems[menuSelection] == 73) {
          gameMode = 1;
          queueState(62);
        } else {
          gameMode = 2;
          queueState(4);
        }
        flagCommandPending();
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) {
        queueState(2);
        flagCommandPending();
        forceRedraw = true;
        firstRun = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) { // 绘制
      sprites[8].drawAt(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 8), 121069);
      drawMenu(screenGraphics, sprites[6], 64, 55, 13);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 文本浏览界面
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void pauseMenu(int flag) {
    if (flag == 0) {// 加载数据
      hintShown = 1;
      resetState();
      Navigator.open(readString(spriteData[0 + langIndex], 45), 0);
    }
    if (flag == 1) {// 输入
      int action = 0;
      // Later checks overwrite earlier ones. With several keys in one pass, back wins, then
      // select, then the 0x10040 and 0x8010 keys, then down, then up. Action 0 is sent when
      // nothing matched.
      if ((keyBits & 0x4004) != 0) {
        action = 21;
      }
      if ((keyBits & 0x20100) != 0) {
        action = 32;
      }
      if ((keyBits & 0x8010) != 0) {
        action = 23;
      }
      if ((keyBits & 0x10040) != 0) {
        action = 24;
      }
      if ((keyBits & 0x41020) != 0) {
        action = 25;
      }
      // Back both sends action 26 to Navigator and queues states 0 and 2.
      if ((keyBits & 0x2000) != 0) {
        action = 26;
        queueState(0);
        queueState(2);
      }
      // Input is cleared before Navigator runs; it sees only the action code.
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
      Navigator.handleAction(action);
    }
    if (flag == 2) {// 绘制
      Navigator.draw(screenGraphics);
    }
    if (flag == 3) {// 释放
      firstRun = true;
    }
  }

  /**
   * 退出确认
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void confirmMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
      // Selection starts on the second item (否), so an immediate select does not confirm.
      menuSelection = 1;
      Sprite.pressedIndex = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0: // 是
            queueState(53);
            flagCommandPending();
            break;
          case 1: // 否
            queueState(0);
            queueState(2);
            flagCommandPending();
            firstRun = true;
            break;
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) {
        queueState(0);
        queueState(2);
        flagCommandPending();
        firstRun = true;
        forceRedraw = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) { // 绘制
      drawBand(screenGraphics, 30, 95);
      sprites[6].drawTextBox(screenGraphics, readString(spriteData[0 + langIndex], 40), 64, 67, 120, 70, -1, 17, 1);
      drawMenu(screenGraphics, sprites[6], 64, 103, 11);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 两段文字后显示制作人员界面
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void loadingMenu(int flag) {
    if (flag == 0) {// 加载数据
      cellX = 0;
      animTimer = 6;
      prepareText(128, 140, new StringBuffer().append(readString(spriteData[0 + langIndex], 70)).append(readString(spriteData[0 + langIndex], 75)).toString(), 13, 0);
      setSoftKeys(-1, 1);
    }
    if (flag == 1) {// 输入
      switch (cellX) {
        // Each text phase lasts 7 input passes, as animTimer runs from 6 down to -1. Phase 0
        // reloads 6 for phase 1; phase 1 needs no reload because counting stops in phase 2.
        case 0:
          animTimer--;
          if (animTimer < 0) {
            animTimer = 6;

            cellX = 1;
          }
          break;
        case 1:
          animTimer--;
          if (animTimer < 0) {
            cellX = 2;
          }
          break;
        default:
          break;
      }

      // Parsed as (cellX == 2 && !isLoaded()) || back. Back leaves from any phase; phase 2 leaves
      // on its own once isLoaded() is false.
      if (cellX == 2 && !isLoaded() || (keyBits & 0x2000) != 0) {  // 返回
        queueState(2);
        flagCommandPending();
        firstRun = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2) { // 绘制
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 140);
      switch (cellX) {
        case 0:
        case 1:
          // Phases 0 and 1 show strings 73 and 74. This screen draws every pass, not only on
          // forceRedraw.
          sprites[6].drawTextAt(screenGraphics, readString(spriteData[0 + langIndex], 73 + cellX), 64, 70, 3);
          break;
        case 2:
          drawCredits(screenGraphics);
          break;
        default:
          break;
      }
    }
    if (flag == 3) {// 释放
      clearState();
    }
  }


  /**
   * 游玩音乐设置
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void soundMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
      // Input has no back branch here; only selecting an item calls flagCommandPending.
      menuSelection = 1;
      Navigator.reset();
      setSoftKeys(0, -1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0: // 开
            musicOn = true;
            flagCommandPending();
            break;
          case 1: // 关
            musicOn = false;
            flagCommandPending();
            break;
        }
        forceRedraw = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) { // 绘制
      // 音乐设置
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 128, 140);
      sprites[6].drawFrame(screenGraphics, readString(spriteData[0 + langIndex], 36), 64, 55, 17, 0, null);
      drawMenu(screenGraphics, sprites[6], 64, 72, 13);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 切换 frameCounter 的确认菜单
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void musicMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
      menuSelection = 1;
      Sprite.pressedIndex = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0:
            // Flips only bit 0 of frameCounter. The return skips the input clear at the end of
            // this phase, so keyBits, heldKeys, heldKeys2 and clickCount carry into the next pass.
            // Setting forceRedraw false skips this pass's draw.
            frameCounter ^= 1;
            menuSelection = 0;
            forceRedraw = false;
            return;
          case 1:
            queueState(2);
            flagCommandPending();
            firstRun = true;
            break;
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0) {
        queueState(2);
        flagCommandPending();
        firstRun = true;
        forceRedraw = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) { // 绘制
      sprites[8].drawAt(screenGraphics, 0, 64, 70, 0, 0, 0);

      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 19), 121069);
      sprites[6].drawTextBox(screenGraphics, readString(spriteData[0 + langIndex], 35), 64, 55, 120, 3, 0, 17, 2);
      drawMenu(screenGraphics, sprites[6], 64, 65, 13);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 全部解锁确认
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void resumeMenu(int flag) {
    if (flag == 0) {// 加载数据
      data = new int[1];
      initMenu(0, 0, 121069);
      addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
      addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
      menuSelection = 1;
      Sprite.pressedIndex = -1;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      // data[0] 0 shows the question. After unlockAll it is 1, the result text is drawn, and only
      // back is handled.
      if (data[0] == 0) {
        if ((keyBits & 0x20100) != 0) {
          selectNextItem();
          forceRedraw = true;
        } else if ((keyBits & 0x4004) != 0) {
          selectPrevItem();
          forceRedraw = true;
        } else if ((keyBits & 0x41020) != 0) {
          commitSelection(2);
          switch (menuItems[menuSelection]) {
            case 0:
              unlockAll();
              data[0] = 1;
              // After unlocking, only the right soft key remains.
              setSoftKeys(-1, 1);
              break;
            case 1:
              queueState(57);
              flagCommandPending();
              break;
          }
          forceRedraw = true;
        } else if ((keyBits & 0x2000) != 0) {
          queueState(57);
          flagCommandPending();
          forceRedraw = true;
        }
      } else if ((keyBits & 0x2000) != 0) {
        queueState(57);
        flagCommandPending();
        forceRedraw = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) {// 绘制
      sprites[8].drawAt(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 21), 121069);
      if (data[0] == 0) {
        sprites[6].drawTextBox(screenGraphics, readString(spriteData[0 + langIndex], 37), 64, 55, 120, 3, 0, 17, 2);
        drawMenu(screenGraphics, sprites[6], 64, 87, 13);
      } else {
        sprites[6].drawFrame(screenGraphics, readString(spriteData[0 + langIndex], 39), 64, 55, 17, 0, null);
      }
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 选项菜单
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void difficultyMenu(int flag) {
    if (flag == 0) {// 加载数据
      initMenu(0, 0, 121069);
      addMenuItem(musicOn ? readString(spriteData[0 + langIndex], 27) : readString(spriteData[0 + langIndex], 28), 0, true, true);
      // Item 2 appears only when charIndex or bonusFlag is not -1.
      if (charIndex != -1 || bonusFlag != -1) {
        addMenuItem(readString(spriteData[0 + langIndex], 22), 2, true, true);
      }
      menuLength = 4;
      setSoftKeys(0, 1);
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        switch (menuItems[menuSelection]) {
          case 0: // 音乐
            musicOn = !musicOn;
            // The label is replaced in place at the selected row, so the menu is not rebuilt.
            menuLabels[menuSelection] = musicOn ? readString(spriteData[0 + langIndex], 27) : readString(spriteData[0 + langIndex], 28);
            break;
          case 2:
            queueState(63);
            flagCommandPending();
            break;
        }
        forceRedraw = true;
        // Runs after every select, item 2 included: lockItems when music is off,
        // commitSelection(2) when on.
        if (!musicOn) {
          lockItems();
        } else {
          commitSelection(2);
        }
      } else if ((keyBits & 0x2000) != 0) {
        queueState(2);
        flagCommandPending();
        forceRedraw = true;
        firstRun = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) {// 绘制
      sprites[8].drawAt(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], 15), 121069);
      drawMenu(screenGraphics, sprites[6], 64, 40, 13);
    }
    if (flag == 3) {// 释放
      releaseMenu();
    }
  }

  /**
   * 存档槽选择（已有存档时先询问是否清除）
   *
   * @param flag 0:加载数据，1:输入，2:绘制，3:释放
   */
  public static final void stageMenu(int flag) {
    if (flag == 0) {// 加载数据
      data = new int[1];
      // In coinCount 1, a used slot (levelStars not -1) first asks whether to clear it. data[0] is
      // 1 while that question shows and 0 for the slot list.
      if (coinCount == 1 && levelStars[saveSlot] != -1) {
        initMenu(0, 0, 121069);
        addMenuItem(readString(spriteData[0 + langIndex], 31), 0, true, true);
        addMenuItem(readString(spriteData[0 + langIndex], 32), 1, true, true);
        menuSelection = 1;
        setSoftKeys(0, -1);
        data[0] = 1;
      } else {
        initMenu(0, 0, 121069);
        // A slot is listed when coinCount is 1 or it already holds data. Slot 2 also needs
        // bonusFlag not -1. Item ids are slot numbers, read back into saveSlot.
        if (coinCount == 1 || levelStars[0] != -1) {
          addMenuItem(readString(spriteData[0 + langIndex], 41), 0, true, true);
        }
        if (coinCount == 1 || levelStars[1] != -1) {
          addMenuItem(readString(spriteData[0 + langIndex], 42), 1, true, true);
        }
        if (bonusFlag != -1 && (coinCount == 1 || levelStars[2] != -1)) {
          addMenuItem(readString(spriteData[0 + langIndex], 43), 2, true, true);
        }
        data[0] = 0;
        setSoftKeys(0, 1);
        menuSelection = 0;
      }
      Sprite.pressedIndex = -1;
      forceRedraw = true;
    }
    if (flag == 1) {// 输入
      if ((keyBits & 0x20100) != 0) {
        selectNextItem();
        forceRedraw = true;
      } else if ((keyBits & 0x4004) != 0) {
        selectPrevItem();
        forceRedraw = true;
      } else if ((keyBits & 0x41020) != 0) {
        commitSelection(2);
        if (data[0] == 0) {
          saveSlot = menuItems[menuSelection];
          gameMode = 0;
          // -1 marks an unused slot; choosing one starts it at 0.
          if (levelStars[saveSlot] == -1) {
            levelStars[saveSlot] = 0;
          }
          charIndex = (byte) saveSlot;
          queueState(0);
          queueState(4);
          flagCommandPending();
        } else {
          switch (menuItems[menuSelection]) {
            case 0:
              // Clearing a slot zeroes both star bytes, sets its flags to -1 and its cell states
              // to 1, 0, 0, 0. levelCellStates[saveSlot] therefore needs at least 4 entries.
              levelStars[saveSlot] = 0;
              levelStars2[saveSlot] = 0;
              levelFlags[saveSlot] = -1;
              for (int i = 0; i < 4; i++) {
                levelCellStates[saveSlot][i] = (byte) (i == 0 ? 1 : 0);
              }
              // Rebuilds the same slot list as flag 0 and returns to list mode, so the next select
              // picks a slot.
              initMenu(0, 0, 121069);
              if (coinCount == 1 || levelStars[0] != -1) {
                addMenuItem(readString(spriteData[0 + langIndex], 41), 0, true, true);
              }
              if (coinCount == 1 || levelStars[1] != -1) {
                addMenuItem(readString(spriteData[0 + langIndex], 42), 1, true, true);
              }
              if (bonusFlag != -1 && (coinCount == 1 || levelStars[2] != -1)) {
                addMenuItem(readString(spriteData[0 + langIndex], 43), 2, true, true);
              }
              setSoftKeys(0, 1);
              data[0] = 0;
              break;
            case 1: // 返回
              queueState(2);
              flagCommandPending();
              forceRedraw = true;
              break;
          }
        }
        forceRedraw = true;
      } else if ((keyBits & 0x2000) != 0 && data[0] == 0) {
        queueState(2);
        flagCommandPending();
        forceRedraw = true;
      }
      heldKeys = 0;
      heldKeys2 = 0;
      keyBits = 0;
      clickCount = 0;
    }
    if (flag == 2 && forceRedraw) {// 绘制
      sprites[8].drawAt(screenGraphics, 0, 64, 70, 0, 0, 0);
      drawTitleBar(screenGraphics, readString(spriteData[0 + langIndex], coinCount == 0 ? 25 : 23), 121069);
      if (data[0] == 0) {
        drawMenu(screenGraphics, sprites[6], 64, 55, 13);
      } else {
        sprites[6].drawTextBox(screenGraphics, readString(spriteData[0 + langIndex], 38), 64, 55, 120, 4, 0, 17, 2);
        drawMenu(screenGraphics, sprites[6], 64, 87, 13);
      }
    }
    if (flag == 3) {// 释放
      resetState();
      releaseMenu();
      data = null;
    }
  }

}
