import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 15 (runBlockJumpGame, table 16): hold to charge, release to jump the gap to the next block. */
public class BlockJumpTest
{
    @Test
    public void jumpsThatFitTheGapsWinAndWaitingTooLongLoses() {
        Practice.start(15);
        while (MidletHarness.screen() == 15 && GameScreen.state == 3) {
            int[] d = GameScreen.gameData;
            if (d[3] == 0) {
                // a landing sets the state before the next gap: the gap is read once its frame is done
                MidletHarness.frames(1);
            }
            if (d[3] != 0) {
                MidletHarness.frames(1);
            } else if (d[10] == 37) {
                // a tap gives the short jump
                MidletHarness.press(-5);
            } else {
                // a charge of 25 or more gives the long jump
                RoundPaths.hold(-5);
                MidletHarness.waitUntil("the charge", () -> GameScreen.gameData[21] >= 25, 5000);
                RoundPaths.hold(0);
                MidletHarness.waitUntil("the jump", () -> GameScreen.gameData[3] != 0, 5000);
            }
        }
        assertTrue(Practice.result(15));
        // standing on the first block past the allowed swings makes the player fall
        Practice.round(15);
        assertFalse(Practice.result(15));
    }
}
