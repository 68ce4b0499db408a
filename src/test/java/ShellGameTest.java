import static org.junit.Assert.*;

import org.junit.Test;

/** Game 10, follow the shuffled piece (table 11), in practice on stage 2. */
public class ShellGameTest
{
    @Test
    public void theFollowedCellWinsAndAnotherLoses() {
        Practice.start(10);
        MidletHarness.waitUntil("game 10", () -> MidletHarness.screen() == 10 && GameScreen.data != null, 30000);
        int[] d = GameScreen.data;
        assertEquals("pieces of level 0", GameScreen.dataBlocks[11][3], d[3]);
        // the shuffles end with the question; the digit of piece 0's cell answers it
        MidletHarness.waitUntil("the question", () -> d[0] == 2 && GameScreen.state == 3, 20000);
        MidletHarness.press(49 + d[10]);
        RoundPaths.waitRoundEnd();
        assertTrue(GameScreen.roundWon);
        MidletHarness.waitUntil("a win counted", () -> GameScreen.roundsWon == 1, 10000);
        // next round: another cell loses, no life lost in practice
        MidletHarness.waitUntil("game 10 again", () -> MidletHarness.screen() == 10 && GameScreen.data != null && GameScreen.data != d, 30000);
        int[] d2 = GameScreen.data;
        MidletHarness.waitUntil("the question", () -> d2[0] == 2 && GameScreen.state == 3, 20000);
        MidletHarness.press(49 + (d2[10] + 1) % 9);
        RoundPaths.waitRoundEnd();
        assertFalse(GameScreen.roundWon);
        MidletHarness.waitUntil("next countdown", () -> GameScreen.state == 12, 10000);
        assertEquals(1, GameScreen.roundsWon);
    }
}
