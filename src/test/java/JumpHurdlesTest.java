import static org.junit.Assert.*;

import org.junit.Test;

/** Game 6, jump over obstacles (table 6), in time attack. */
public class JumpHurdlesTest
{
    @Test
    public void jumpsClearTheHurdlesAndAHitEndsTheRun() {
        RoundPaths.timeAttack(2);
        Practice.round(6);
        int[] g = GameScreen.gameVars;
        assertEquals("scroll speed of level 0", GameScreen.dataBlocks[6][2], g[3]);
        // a jump as a hurdle comes near the runner clears it; each 7 s survived raises the level
        int jumps = 0;
        while (GameScreen.level == 0) {
            for (int s = 0; s < 5; s++) {
                if (g[20 + s] == 1 && g[25 + s] > 26 && g[25 + s] <= 36 && g[10] == 0) {
                    MidletHarness.press(-5);
                    jumps++;
                }
            }
            assertEquals("not hit", 1, g[0]);
            MidletHarness.frames(1);
        }
        assertTrue(jumps > 0);
        assertEquals(GameScreen.dataBlocks[6][4 + 2], g[3]);
        // no more jumps: the next hurdle knocks the runner down and the run ends
        RoundPaths.assertTimeResult(2);
        assertEquals(3, g[0]);
    }
}
