import static org.junit.Assert.*;

import org.junit.Test;

/** Game 9, catch the falling object on the moving target (table 10), in practice. */
public class CatchFallingTest
{
    @Test
    public void timelyCatchesWinAndAnEarlyGrabLoses() {
        Practice.start(9);
        int[] d = GameScreen.data;
        assertEquals("catches of level 0", GameScreen.dataBlocks[10][1], d[10]);
        // under the target, fire as the object reaches the hands; every catch needed wins
        while (d[2] != 2) {
            int to = GameScreen.targetX - 10 - d[0];
            RoundPaths.hold(Math.abs(to) < 4 ? 0 : to < 0 ? -3 : -4);
            if (d[2] == 0 && d[7] == 0 && d[3] >= 96 && d[3] <= 120 && Math.abs(to) < 12) {
                RoundPaths.hold(0);
                MidletHarness.press(-5);
            }
            assertTrue("not missed", d[7] != 1 && d[2] != 3);
            MidletHarness.frames(1);
        }
        RoundPaths.hold(0);
        RoundPaths.waitRoundEnd();
        assertTrue(GameScreen.roundWon);
        MidletHarness.waitUntil("a win counted", () -> GameScreen.roundsWon == 1, 10000);
        // next round: a grab while the object is still high misses, and it falls: lost
        Practice.round(9);
        int[] d2 = GameScreen.data;
        MidletHarness.waitUntil("object falling", () -> d2[3] > 40, 5000);
        MidletHarness.press(-5);
        assertEquals("missed", 1, d2[7]);
        RoundPaths.waitRoundEnd();
        assertFalse(GameScreen.roundWon);
        assertEquals(3, d2[2]);
        // practice goes on to the next round, wins kept, no life lost
        MidletHarness.waitUntil("next countdown", () -> GameScreen.state == 12, 10000);
        assertEquals(1, GameScreen.roundsWon);
        assertEquals(1, GameScreen.livesLeft);
    }
}
