import static org.junit.Assert.*;

import org.junit.Test;

/** Game 7, ball and paddle (table 8), in time attack. */
public class BallPaddleTest
{
    @Test
    public void thePaddleKeepsTheBallUpAndADropEndsTheRun() {
        RoundPaths.timeAttack(1);
        Practice.round(7);
        int[] p = GameScreen.roundVars;
        assertEquals("paddle width of level 0", GameScreen.dataBlocks[8][1], p[10]);
        // the paddle follows the ball: it bounces until 7 s raise the level
        while (GameScreen.level == 0) {
            int d = (p[1] >> 12) - p[11];
            RoundPaths.hold(Math.abs(d) < 4 ? 0 : d < 0 ? -3 : -4);
            assertEquals("ball not lost", 0, p[6]);
            MidletHarness.frames(1);
        }
        RoundPaths.hold(0);
        assertEquals(GameScreen.dataBlocks[8][3 + 1], p[10]);
        // the paddle goes away from the ball: it drops and the run ends
        RoundPaths.hold((p[1] >> 12) < 64 ? -4 : -3);
        RoundPaths.assertTimeResult(1);
        RoundPaths.hold(0);
        assertEquals(1, p[6]);
    }
}
