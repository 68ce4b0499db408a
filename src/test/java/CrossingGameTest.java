import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Game 13 (runCrossingGame, table 14): cross the lanes past the walkers and enter the open goal slot. */
public class CrossingGameTest
{
    /** No obstacle (box 15 x 15 from its x, y) covers the player's box at the start (59..70, 116..130). */
    static void assertStartIsFree() {
        for (int i = 26; i < 32; i++) {
            int x = GameScreen.data[i] & 0xFFFF;
            int y = GameScreen.data[i] >> 16;
            assertFalse("obstacle on the start", GameScreen.data[i] > 0 && x < 70 && x + 15 > 59 && y < 130 && y + 15 > 116);
        }
    }

    @Test
    public void noObstacleShutsInTheStartAndTheTimeRunningOutLoses() {
        Practice.start(13);
        assertStartIsFree();
        assertFalse(Practice.result(13));
    }
}
