import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 13 (processBonus, table 14): cross the lanes past the walkers and enter the open goal slot. */
public class CrossingGameTest
{
    static int held;

    static void hold(int key) {
        if (key != held) {
            if (held != 0) {
                Practice.up(held);
            }
            if (key != 0) {
                Practice.down(key);
            }
            held = key;
        }
    }

    /** No obstacle (box 15 x 15 from its x, y) covers the player's box at the start (59..70, 116..130). */
    static void assertStartIsFree() {
        for (int i = 26; i < 32; i++) {
            int x = GameScreen.data[i] & 0xFFFF;
            int y = GameScreen.data[i] >> 16;
            assertFalse("obstacle on the start", GameScreen.data[i] > 0 && x < 70 && x + 15 > 59 && y < 130 && y + 15 > 116);
        }
    }

    @Test
    public void reachingTheOpenSlotWinsAndTheTimeRunningOutLoses() {
        Practice.start(13);
        assertStartIsFree();
        int lastX = 0;
        int lastY = 0;
        int side = -4;
        while (MidletHarness.screen() == 13 && GameScreen.state == 3) {
            int[] d = GameScreen.data;
            int x = d[0];
            int y = d[1];
            int goal = 44 + 20 * d[9];
            int key = -1;
            if (y <= 46) {
                // along the top row to the goal slot, then up into it
                key = Math.abs(x - goal) < 10 ? -1 : x < goal ? -4 : -3;
            } else if (held == -1 && y == lastY || held == side && x == lastX) {
                // an obstacle is in the way: step aside, the other way if that is blocked too
                if (held == side) {
                    side = -7 - side;
                }
                key = side;
            } else {
                for (int i = 0; i < 3; i++) {
                    int dx = d[11 + i] - x;
                    boolean away = dx * d[17 + i] > 0 && Math.abs(dx) >= 12;
                    // wait before the band of a lane whose walker is close and not going away
                    if ((d[8] & 1 << i) != 0 && Math.abs(y - 2 * d[5] - d[14 + i]) < 14 && Math.abs(y - d[14 + i]) >= 14
                            && !away && Math.abs(dx) < 11 + 6 * Math.abs(d[17 + i])) {
                        key = 0;
                    }
                }
            }
            hold(key);
            lastX = x;
            lastY = y;
            MidletHarness.frames(1);
        }
        hold(0);
        assertTrue(Practice.result(13));
        Practice.round(13);
        assertStartIsFree();
        assertFalse(Practice.result(13));
    }
}
