import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   public static Random random = new Random();
   public static byte[] resourceData;
   public static InputStream resourceStream;
   public static int resourceIndex;
   public static int[] tileIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 37, 39, 40, 41, 42, 43, 49, 51, 52};
   public static int[] unblockedIds = new int[]{0, 9, 10, 11, 12, 13, 32, 33, 34, 35, 36, 38, 44, 45, 46, 47, 48, 50};
   public static int[] tempIds = new int[]{53, 54, 55, 56, 57, 58, 59};
   public static int ballWidth;
   public static int ballHeight;
   public static int paddleOffset;
   // Hit box of the player and of an enemy in the maze level
   public static int playerLeft;
   public static int playerRight;
   public static int playerTop;
   public static int playerBottom;
   public static int enemyLeft;
   public static int enemyRight;
   public static int enemyTop;
   public static int enemyBottom;
   public static boolean roundWon;
   public static boolean roundLost;
   public static byte currentLevel;
   public static int state;
   public static int levelBonus;
   public static int introState;
   static int introCountdown;
   public static int inputDirection;
   // Step per direction: up, down, left, right
   public static int[] xs = new int[]{0, 0, -1, 1};
   public static int[] ys = new int[]{-1, 1, 0, 0};
   public static boolean finished;
   static int cx;
   static int cy;
   public static SpriteAnimation[] enem;
   public static byte[][] tempSpec;
   static Image bufferImage;
   static Graphics bufferGraphics;
   static boolean bufferCreated;
   public static Graphics graphics;
   public static int keyStates;
   public static boolean isSet;
   /**
    * Per-level state, built in phase 0 and set to null in phase 3.
    */
   public static int[] psp;

   // Ball and paddle level; ball position and speed are kept in 12 bit fixed point
   public static final void startBlocksLevel(int phase) {
      // Phase 0 sets up, 9 reloads speed and width, 1 updates, 2 draws, 8 sets the result, 3 drops
      // psp.
      if (phase == 0) {
         psp = new int[16];
         paddleOffset = 47;
         ballWidth = 35;
         ballHeight = 17;
         psp[9] = tempSpec[8][0 + 3 * currentLevel] & 255;
         psp[10] = tempSpec[8][1 + 3 * currentLevel] & 255;
         psp[12] = tempSpec[8][2 + 3 * currentLevel] & 255;
         // Spec 20 gives 20000, about 4.9 pixels per tick.
         psp[9] *= 1000;
         psp[11] = 64;
         // Paddle x is kept in pixels and ball x in fixed point; both start at 64, the middle of
         // the 128 pixel field.
         psp[1] = psp[11] << 12;
         psp[2] = 94 << 12;
         // Masking the sign bit keeps the remainder nonnegative, giving -12000 to 11999, under 3
         // pixels per tick.
         psp[3] = (random.nextInt() & Integer.MAX_VALUE) % 24000 - 12000;
         psp[4] = -psp[9];
         psp[6] = 0;
         // psp[8] is the paddle's drop offset and psp[7] its countdown; from 6 with a count of 2
         // it rises 6, 9, 12 to rest.
         psp[8] = 6;
         psp[7] = 2;
         levelBonus += 2000;
         enem[22].setSequence(3, 4, true);
         enem[22].setSequence(5, 2, true);
         state = 0;
      }

      if (phase == 9) {
         // Reloads launch speed and paddle width without moving ball or paddle.
         psp[9] = tempSpec[8][0 + 3 * currentLevel] & 255;
         psp[10] = tempSpec[8][1 + 3 * currentLevel] & 255;
         psp[9] *= 1000;
      }

      if (phase == 1) {
         if (state == 3) {
            if (psp[6] == 0) {
               psp[1] += psp[3];
               psp[2] += psp[4];
               // psp[15] keeps the speed before gravity, so psp[2] - psp[15] is last tick's y,
               // used to see the ball cross the paddle line.
               psp[15] = psp[4];
               // Gravity of 8000 per tick is about 2 pixels.
               psp[4] += 8000;
               // Flips only while moving outward, so a ball still past the edge after a flip is
               // not turned back in again.
               if ((psp[1] >> 12) + (ballWidth >> 1) > 128 && psp[3] > 0 || (psp[1] >> 12) - (ballWidth >> 1) < 0 && psp[3] < 0) {
                  psp[3] *= -1;
               }

               if ((keyStates & 32784) != 0) {
                  // The paddle moves only while its centre is more than half its width from the
                  // edge.
                  if (psp[11] > psp[10] >> 1) {
                     psp[11] -= psp[12];
                  }
               } else if ((keyStates & 65600) != 0 && psp[11] < 128 - (psp[10] >> 1)) {
                  psp[11] += psp[12];
               }
            }

            // Bounce off the paddle, or lose the ball when it falls past it
            if ((psp[2] >> 12) + (ballHeight >> 1) >= 140 - paddleOffset + 15 && psp[4] > 0 && (psp[2] - psp[15] >> 12) + (ballHeight >> 1) <= 140 - paddleOffset + 15 && psp[6] == 0 && psp[1] >> 12 >= psp[11] - (psp[10] >> 1) && psp[1] >> 12 <= psp[11] + (psp[10] >> 1)) {
               // The paddle line is 140 - 47 + 15 = 108; the ball's centre snaps to 100 so each
               // rise starts from the same height.
               psp[2] = 140 - paddleOffset + 15 - (ballHeight >> 1) << 12;
               psp[4] = -psp[9];
               // A hit 10 pixels right of centre gives 40960 / 5 = 8192, 2 pixels per tick.
               psp[3] = (psp[1] - (psp[11] << 12)) / 5;
               // Below 1 pixel per tick (4096) becomes exactly 1 in a random direction, so the
               // ball never rises straight up.
               if (Math.abs(psp[3]) < 4096) {
                  psp[3] = (random.nextInt() % 2 == 0 ? 1 : -1) * 4096;
               }

               // The bounce dips the paddle: psp[8] goes from 12 to 9, 6, 6, 9 and back to 12.
               psp[7] = 5;
            } else if (psp[6] == 0 && (psp[2] >> 12) - (ballHeight >> 1) >= 125 && psp[4] > 0 && (psp[2] - psp[15] >> 12) + (ballHeight >> 1) > 140 - paddleOffset + 6) {
               psp[5] = 5;
               enem[22].setSequence(5, 1, true);
               psp[6] = 1;
               finished = true;
               endRound();
            }

            if (psp[7] > 0) {
               --psp[7];
               if (psp[7] > 2) {
                  psp[8] -= 3;
                  if (psp[8] < 0) {
                     psp[8] = 0;
                  }
               } else if (psp[7] < 2) {
                  psp[8] += 3;
               }
            }
         }

         if (psp[5] != 0) {
            // The shake offset flips sign and shrinks by one each tick: 5, -4, 3, -2, 1, 0.
            psp[5] = psp[5] > 0 ? psp[5] * -1 + 1 : psp[5] * -1 - 1;
         }

         updateState();
      }

      if (phase == 2) {
         if (state != 6 || isSet) {
            Object unused = null;
            // The static background is drawn once into the buffer; later ticks copy it.
            if (!bufferCreated) {
               Graphics buffer = bufferGraphics;
               enem[3].drawPart(buffer, 0, 64, 70, 0, 0, 0);
               enem[19].drawPart(buffer, 1, 0, 102, 0, 0, 0);
               bufferCreated = true;
            } else {
               graphics.drawImage(bufferImage, 0, 0, 0);
            }

            int previousFrame = psp[14];
            // Near the apex (within 8000) frame 1, falling 3, rising 2; setSequence is called only
            // when the frame changes.
            if (psp[4] > -8000 && psp[4] < 8000) {
               psp[14] = 1;
            } else if (psp[4] > 0) {
               psp[14] = 3;
            } else {
               psp[14] = 2;
            }

            if (psp[14] != previousFrame) {
               enem[22].setSequence(5, psp[14], true);
            }

            if (!roundWon) {
               enem[22].drawFrame(graphics, 5, psp[1] >> 12, (psp[2] >> 12) + 10, 0, 0, 0);
               enem[22].finishFrame(5);
            } else {
               enem[22].drawFrame(graphics, 5, psp[1] >> 12, (psp[2] >> 12) + 10, 0, 0, 0);
            }

            if (roundWon) {
               int offsetX = 0;
               int offsetY = 0;
               int quarterSize = enem[22].getFrameSize(psp[14]) / 4;
               int frameSize = enem[22].getFrameSize(psp[14]);
               enem[13].drawPart(graphics, 3, (psp[1] >> 12) - quarterSize, (psp[2] >> 12) - frameSize + 10, 0, 0, 0);
            } else if (psp[6] == 1 && psp[5] == 0) {
               enem[13].drawPart(graphics, 0, psp[1] >> 12, 140 - paddleOffset + psp[5] + 10, 0, 0, 0);
            }

            if (roundWon) {
               enem[22].drawFrame(graphics, 3, psp[11], 140 + psp[5] + psp[8] + 10, 0, 0, 0);
            } else {
               enem[22].drawFrame(graphics, 3, psp[11], 140 + psp[5] + psp[8] + 10, 0, 0, 0);
            }
         }

         drawScreen(graphics);
      }

      if (phase == 8) {
         roundWon = psp[6] == 0;
         roundLost = !roundWon;
      }

      if (phase == 3) {
         psp = null;
      }

   }

   // Maze level on a 7x7 grid of 15 pixel cells: walls start at slot 26, cell frames at slot 75,
   // enemy direction choices at slot 124
   public static final void startMazeLevel(int phase) {
      if (phase == 0) {
         playerLeft = 3;
         playerRight = 11;
         playerTop = 3;
         playerBottom = 13;
         enemyLeft = 3;
         enemyRight = 12;
         enemyTop = 3;
         enemyBottom = 14;
         psp = new int[144];
         psp[7] = tempSpec[9][0 + 3 * currentLevel] & 255;
         psp[8] = tempSpec[9][1 + 3 * currentLevel] & 255;
         psp[10] = tempSpec[9][2 + 3 * currentLevel] & 255;
         int frame = 1 + psp[7];

         for(int col = 0; col < 7; ++col) {
            for(int row = 0; row < 7; ++row) {
               if (col % 2 == 0 && row % 2 == 0) {
                  // Pillars stand where column and row are both even: 16 walls of value 1, each
                  // with its own frame. Other cells are open (0) with no frame (-1).
                  psp[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 1;
                  psp[11 + col + row * 7 + 49 + 15] = frame;
                  enem[24].setSequence(frame++, 8, true);
               } else {
                  psp[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 0;
                  psp[11 + col + row * 7 + 49 + 15] = -1;
               }
            }
         }

         psp[5] = 1;
         int corner = (random.nextInt() & Integer.MAX_VALUE) % 3 + 0;
         int startCol = 0;
         int startRow = 0;
         int extraX = 0;
         int extraY = 0;
         switch(corner) {
         case 0:
            startCol = 1;
            startRow = 1;
            break;
         case 1:
            startCol = 1;
            startRow = 5;
            break;
         case 2:
            startCol = 5;
            startRow = 5;
            break;
         case 3:
            startCol = 5;
            startRow = 1;
            break;
         default:
            break;
         }

         // The exit is the opposite corner, e.g. start (1, 1) gives exit (5, 5). Its -1 marks it
         // as the single pickup counted in psp[5].
         int exitCol = 6 - startCol;
         int exitRow = 6 - startRow;
         psp[11 + (exitCol + 7) % 7 + (exitRow + 7) % 7 * 7 + 0 + 15] = -1;
         psp[11 + exitCol + exitRow * 7 + 49 + 15] = frame;
         enem[24].setSequence(frame, 12, true);
         psp[1] = startCol * 15;
         psp[2] = startRow * 15;
         psp[3] = -1;
         enem[24].setSequence(0, 6, false);

         // Enemies start on the exit cell heading enemy % 4. Each coordinate has 5 slots, so
         // psp[7] is at most 5.
         for(int enemy = 0; enemy < psp[7]; ++enemy) {
            psp[11 + enemy + 0] = exitCol * 15;
            psp[11 + enemy + 5] = exitRow * 15;
            psp[11 + enemy + 10] = enemy % 4;
            enem[24].setSequence(1 + enemy, 0 + psp[11 + enemy + 10], true);
         }

         psp[6] = -1;
         psp[9] = 0;
         enem[25].setSequence(0, 5, true);
         // The exit cell centre in pixels, e.g. 12 + 5 * 15 + 7 = 94 for column 5.
         cx = 12 + exitCol * 15 + 7;
         cy = 26 + exitRow * 15 - 4;
         introState = -1;
         introCountdown = -1;
         state = 0;
      }

      if (phase == 1) {
         inputDirection = readDirection();
         if (state == 2) {
            --introCountdown;
            if (introCountdown <= 0) {
               introState = 0;
            }
         } else if (state == 3 && psp[9] == 0) {
            // Positions wrap around the 105 pixel wide maze
            psp[1] = (psp[1] + 105) % 105;
            psp[2] = (psp[2] + 105) % 105;

            for(int enemy = 0; enemy < psp[7]; ++enemy) {
               psp[11 + enemy + 0] = (psp[11 + enemy + 0] + 105) % 105;
               psp[11 + enemy + 5] = (psp[11 + enemy + 5] + 105) % 105;
            }

            // The requested direction follows input only while pickups remain.
            if (psp[5] > 0) {
               psp[4] = inputDirection;
            }

            int col = psp[1] / 15;
            int row = psp[2] / 15;
            // A pickup is taken only when the player sits exactly on its cell. The last one starts
            // a 5 tick countdown in psp[0], ends the round and skips movement.
            if (psp[1] % 15 == 0 && psp[2] % 15 == 0 && psp[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] == -1) {
               psp[11 + (col + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] = 0;
               psp[11 + col + row * 7 + 49 + 15] = -1;
               --psp[5];
               if (psp[5] == 0) {
                  psp[0] = 5;
                  psp[3] = -1;
                  psp[4] = -1;
                  enem[24].setSequence(0, 11, true);
                  endRound();
                  return;
               }
            }

            // Walls stand only where column and row are both even, and every start is odd in both.
            // A straight run therefore stays on an odd row or column and never meets a wall, and
            // only a change of direction needs checking. Cells at 0 or -1 are open.
            if (psp[4] != psp[3] && psp[1] % 15 == 0 && psp[2] % 15 == 0) {
               // Cleared first so that a blocked turn stops the player.
               psp[3] = -1;
               if (psp[4] == 0 && row >= 0 && psp[11 + (col + 7) % 7 + (row - 1 + 7) % 7 * 7 + 0 + 15] <= 0 || psp[4] == 1 && row <= 6 && psp[11 + (col + 7) % 7 + (row + 1 + 7) % 7 * 7 + 0 + 15] <= 0 || psp[4] == 2 && col >= 0 && psp[11 + (col - 1 + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] <= 0 || psp[4] == 3 && col <= 6 && psp[11 + (col + 1 + 7) % 7 + (row + 7) % 7 * 7 + 0 + 15] <= 0) {
                  psp[3] = psp[4];
               }

               if (psp[3] != -1) {
                  enem[24].setSequence(0, 4 + psp[3], false);
               }
            }

            int stepX = 0;
            int stepY = 0;
            if (psp[3] >= 0) {
               // 5 pixels per tick divides 15, so the player lands on every cell boundary.
               stepX = 5 * xs[psp[3]];
               stepY = 5 * ys[psp[3]];
            }

            for(int enemy = 0; enemy < psp[7]; ++enemy) {
               int enemyCol = psp[11 + enemy + 0] / 15;
               int enemyRow = psp[11 + enemy + 5] / 15;
               // At a cell centre the enemy picks a new direction, weighted towards its current one and the player
               if (psp[11 + enemy + 0] % 15 == 0 && psp[11 + enemy + 5] % 15 == 0 && psp[6] >= 0) {
                  // psp[6] is -1 only on the first tick, so enemies leave the exit cell on their
                  // starting directions; here it becomes the list length.
                  psp[6] = 0;

                  // The current direction goes in psp[8] times. Each open turn other than
                  // reversing goes in once, plus psp[8] more times if it heads toward the player.
                  // With psp[8] = 2, an enemy going right, with right and down open and the player
                  // straight below, gets 3, 3, 3, 1, 1, 1: an even chance to turn down.
                  for(int repeat = 0; repeat < psp[8]; ++repeat) {
                     // The choice list has 20 slots, 124 to 143, and one pick writes at most 4 *
                     // psp[8] + 3 entries, so the list fits only while psp[8] is at most 4.
                     psp[11 + psp[6]++ + 98 + 15 + 0] = psp[11 + enemy + 10];
                  }

                  if (psp[11 + enemy + 10] != 3 && enemyCol > 0 && psp[11 + (enemyCol - 1 + 7) % 7 + (enemyRow + 7) % 7 * 7 + 0 + 15] <= 0) {
                     psp[11 + psp[6]++ + 98 + 15 + 0] = 2;
                     if (psp[1] < psp[11 + enemy + 0]) {
                        for(int repeat = 0; repeat < psp[8]; ++repeat) {
                           psp[11 + psp[6]++ + 98 + 15 + 0] = 2;
                        }
                     }
                  }

                  if (psp[11 + enemy + 10] != 2 && enemyCol < 6 && psp[11 + (enemyCol + 1 + 7) % 7 + (enemyRow + 7) % 7 * 7 + 0 + 15] <= 0) {
                     psp[11 + psp[6]++ + 98 + 15 + 0] = 3;
                     if (psp[1] > psp[11 + enemy + 0]) {
                        for(int repeat = 0; repeat < psp[8]; ++repeat) {
                           psp[11 + psp[6]++ + 98 + 15 + 0] = 3;
                        }
                     }
                  }

                  if (psp[11 + enemy + 10] != 1 && enemyRow > 0 && psp[11 + (enemyCol + 7) % 7 + (enemyRow - 1 + 7) % 7 * 7 + 0 + 15] <= 0) {
                     psp[11 + psp[6]++ + 98 + 15 + 0] = 0;
                     if (psp[2] < psp[11 + enemy + 5]) {
                        for(int repeat = 0; repeat < psp[8]; ++repeat) {
                           psp[11 + psp[6]++ + 98 + 15 + 0] = 0;
                        }
                     }
                  }

                  if (psp[11 + enemy + 10] != 0 && enemyRow < 6 && psp[11 + (enemyCol + 7) % 7 + (enemyRow + 1 + 7) % 7 * 7 + 0 + 15] <= 0) {
                     psp[11 + psp[6]++ + 98 + 15 + 0] = 1;
                     if (psp[2] > psp[11 + enemy + 5]) {
                        for(int repeat = 0; repeat < psp[8]; ++repeat) {
                           psp[11 + psp[6]++ + 98 + 15 + 0] = 1;
                        }
                     }
                  }

                  // The pick is uniform over the list, so all weighting comes from repeated
                  // entries.
                  psp[11 + enemy + 10] = psp[11 + ((random.nextInt() & Integer.MAX_VALUE) % (psp[6] - 0) + 0) + 98 + 15 + 0];
                  enem[24].setSequence(1 + enemy, 0 + psp[11 + enemy + 10], true);
               }

               if (playerLeft + psp[1] < psp[11 + enemy + 0] + enemyRight && playerRight + psp[1] > psp[11 + enemy + 0] + enemyLeft && playerTop + psp[2] < psp[11 + enemy + 5] + enemyBottom && playerBottom + psp[2] > psp[11 + enemy + 5] + enemyTop) {
                  psp[9] = 1 + enemy;
               }

               int enemyStepX = 0;
               int enemyStepY = 0;
               if (psp[9] == 0) {
                  // Enemies turn only at exact multiples of 15, so psp[10] has to divide 15 for
                  // them to reach cell centres.
                  enemyStepX = psp[10] * xs[psp[11 + enemy + 10]];
                  enemyStepY = psp[10] * ys[psp[11 + enemy + 10]];
                  // Also caught when, in the same vertical band, the player starts at or right of
                  // the enemy and would end at or left of it after both steps.
                  if (playerTop + psp[2] + stepY < psp[11 + enemy + 5] + enemyBottom && playerBottom + psp[2] + stepY > psp[11 + enemy + 5] + enemyTop && psp[1] >= psp[11 + enemy + 0] && psp[1] + stepX <= psp[11 + enemy + 0] + enemyStepX) {
                     psp[9] = 1 + enemy;
                  }
               }

               if (psp[9] > 0) {
                  enem[24].setSequence(1 + enemy, 9, false);
                  enem[24].setSequence(0, 10, false);
                  endRound();
                  // Stops at the first catch, so no later enemy moves this tick; psp[9] holds that
                  // enemy plus one.
                  break;
               }

               psp[11 + enemy + 0] += enemyStepX;
               psp[11 + enemy + 5] += enemyStepY;
            }

            psp[1] += stepX;
            psp[2] += stepY;
            // Ends the first tick's hold on enemy turns.
            if (psp[6] < 0) {
               psp[6] = 0;
            }
         }

         if (psp[0] > 0) {
            --psp[0];
         }

         updateState();
      }

      if (phase == 2) {
         if (state != 6 || isSet) {
            Object unused = null;
            if (!bufferCreated) {
               Graphics buffer;
               drawTopBottomBars(buffer = bufferGraphics);

               for(int col = 0; col < 7; ++col) {
                  for(int row = 0; row < 7; ++row) {
                     if (psp[11 + col + row * 7 + 49 + 15] != -1) {
                        enem[24].drawFrame(buffer, psp[11 + col + row * 7 + 49 + 15], 12 + col * 15 + 7, 26 + row * 15 + 7, 0, 0, 0);
                        enem[24].finishFrame(psp[11 + col + row * 7 + 49 + 15]);
                     }
                  }
               }

               bufferCreated = true;
            } else {
               graphics.drawImage(bufferImage, 0, 0, 0);
            }

            graphics.setClip(15, 23, 98, 104);
            // 19 is 12 + 7, the maze's left edge plus half a cell; 33 is 26 + 7.
            int playerX = 19 + psp[1];
            int playerY = 33 + psp[2];
            if (psp[5] > 0 && psp[9] == 0) {
               enem[25].drawFrame(graphics, 0, cx, cy, 0, 0, 0);
               enem[25].finishFrame(0);
            }

            if (psp[9] == 0 && psp[5] != 0 && psp[3] == -1) {
               enem[24].drawFrame(graphics, 0, playerX, playerY, 0, 0, 0);
            } else {
               enem[24].drawFrame(graphics, 0, playerX, playerY, 0, 0, 0);
            }

            enem[24].finishFrame(0);

            for(int enemy = 0; enemy < psp[7]; ++enemy) {
               int enemyX = 19 + psp[11 + enemy + 0];
               int enemyY = 33 + psp[11 + enemy + 5];
               enem[24].drawFrame(graphics, 1 + enemy, enemyX, enemyY, 0, 0, 0);
               // Enemy animations advance only during play, or for the enemy that caught the
               // player.
               if (state == 3 || psp[9] - 1 == enemy) {
                  enem[24].finishFrame(1 + enemy);
               }
            }
         }

         drawScreen(graphics);
      }

      if (phase == 8) {
         roundWon = psp[5] == 0;
         roundLost = !roundWon;
      }

      if (phase == 3) {
         psp = null;
      }

   }
}
