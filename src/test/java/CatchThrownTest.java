import static org.junit.Assert.*;

import org.junit.Test;

/** Game 5, catch what the thrower throws (table 7), in time attack. */
public class CatchThrownTest
{
    @Test
    public void catchesRaiseTheLevelAndAMissEndsTheRun() {
        RoundPaths.timeAttack(0);
        Practice.round(5);
        int[] g = GameScreen.gameVars;
        int need = g[0];
        assertEquals("catches to win at level 0", GameScreen.dataBlocks[7][8], need);
        // the catcher follows the lowest falling object: all the level's catches raise the level
        while (GameScreen.level == 0) {
            int target = -1;
            int low = 0;
            for (int s = 0; s < 15; s++) {
                if (g[116 + s] == 1 && g[41 + s + 15] >= low) {
                    low = g[41 + s + 15];
                    target = g[41 + s];
                }
            }
            int at = g[17];
            RoundPaths.hold(target < 0 || Math.abs(target + 4 - at) < 6 ? 0 : target + 4 < at ? -3 : -4);
            assertEquals("no miss", 0, g[24]);
            MidletHarness.frames(1);
        }
        RoundPaths.hold(0);
        assertEquals("the catch count starts again", 0, g[22]);
        assertEquals(GameScreen.dataBlocks[7][9 + 8], g[0]);
        // then the catcher goes to the far left: the next object falls beside it, the run ends
        RoundPaths.hold(-3);
        RoundPaths.assertTimeResult(0);
        RoundPaths.hold(0);
        assertEquals(1, g[24]);
        assertTrue(GameScreen.elapsedTime > 0);
    }
}
