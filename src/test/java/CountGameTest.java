import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 11 (runCountGame, table 12): count the walkers that pass; decoys do not count. */
public class CountGameTest
{
    /** Presses once for each object that comes out (decoys too if asked); true if a decoy came. */
    static boolean count(boolean decoysToo) {
        boolean decoy = false;
        boolean[] seen = new boolean[7];
        int presses = 0;
        while (MidletHarness.screen() == 11 && GameScreen.state == 3) {
            int[] d = GameScreen.data;
            for (int slot = 0; slot < d[3]; slot++) {
                if (d[53 + slot] != 1) {
                    seen[slot] = false;
                } else if (!seen[slot]) {
                    seen[slot] = true;
                    boolean isDecoy = GameScreen.sprites[27].getAnimation(2 + slot) == 2;
                    decoy |= isDecoy;
                    if (decoysToo || !isDecoy) {
                        presses++;
                    }
                }
            }
            if (presses > 0) {
                MidletHarness.press(-5);
                presses--;
            } else {
                MidletHarness.frames(1);
            }
        }
        return decoy;
    }

    @Test
    public void countingTheWalkersWinsAndCountingADecoyLoses() {
        Practice.start(11);
        count(false);
        assertTrue(Practice.result(11));
        // level 1 sends one decoy
        Practice.round(11);
        assertTrue("a decoy came", count(true));
        assertFalse(Practice.result(11));
    }
}
