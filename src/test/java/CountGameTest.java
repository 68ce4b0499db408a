import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 11 (runCountGame, table 12): count the walkers that pass; decoys do not count. */
public class CountGameTest
{
    /**
     * Presses once for each object that comes out (decoys too if asked); true if a decoy came.
     * A slot may be freed and taken again while a press runs its frames, so an object is new when
     * its slot was empty or its x (data[25 + slot]) is behind the one last seen there.
     */
    static boolean count(boolean decoysToo) {
        boolean decoy = false;
        int[] lastX = new int[7];
        java.util.Arrays.fill(lastX, -1);
        int presses = 0;
        while (MidletHarness.screen() == 11 && GameScreen.state == 3) {
            int[] d = GameScreen.data;
            for (int slot = 0; slot < d[3]; slot++) {
                int x = d[53 + slot] == 1 ? d[25 + slot] : -1;
                boolean isNew = x >= 0 && (lastX[slot] < 0 || x < lastX[slot]);
                lastX[slot] = x;
                boolean isDecoy = x >= 0 && GameScreen.sprites[27].getAnimation(2 + slot) == 2;
                decoy |= isDecoy;
                if (isNew && (decoysToo || !isDecoy)) {
                    presses++;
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
