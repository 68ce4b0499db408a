import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 14 (runLeapGame, table 15): jump the obstacles that come from the right. */
public class JumpSceneTest
{
    @Test
    public void jumpingEveryObstacleWinsAndStandingStillLoses() {
        Practice.start(14);
        while (MidletHarness.screen() == 14 && GameScreen.state == 3) {
            if (Practice.leapDue()) {
                MidletHarness.press(-5);
            } else {
                MidletHarness.frames(1);
            }
        }
        assertTrue(Practice.result(14));
        // the first obstacle knocks the player off
        Practice.round(14);
        assertFalse(Practice.result(14));
        // obstacles that stand still fill all 20 slots; the spawns after that wait for a free one
        Practice.round(14);
        int[] d = GameScreen.gameData;
        d[8] = 0;
        d[20] = 0;
        for (int i = 0; i < 20; i++) {
            d[66 + i] = 0;
        }
        d[10] = 30;
        MidletHarness.waitUntil("20 obstacles", () -> {
            for (int i = 0; i < 20; i++) {
                if (d[46 + i] <= -50 << 12) {
                    return false;
                }
            }
            return true;
        }, 10000);
        MidletHarness.frames(5);
        for (int i = 0; i < 20; i++) {
            assertEquals("speed of obstacle " + i, 0, d[66 + i]);
        }
        assertTrue(d[10] > 0);
    }
}
