import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 16 (runTableDuelGame, table 17): push the rival's piece off the table before yours falls. */
public class TableDuelTest
{
    /** Launches the player's piece (held key) when it faces the rival, or away from it. */
    static void play(boolean atRival) {
        while (MidletHarness.screen() == 16 && GameScreen.state == 3) {
            int[] d = GameScreen.data;
            // a facing f (16 steps) moves a piece by (cos, -sin) of f * 22.5 degrees
            double deg = Math.toDegrees(Math.atan2(d[14] - d[3], d[2] - d[13]));
            int facing = ((int) Math.round(deg / 22.5) + (atRival ? 16 : 24)) % 16;
            if (d[12] == 0 && d[1] != 3 && d[15] == facing) {
                RoundPaths.hold(-5);
                MidletHarness.waitUntil("the launch", () -> GameScreen.data == null || GameScreen.data[12] != 0, 5000);
                MidletHarness.waitUntil("the piece stops", () -> GameScreen.data == null || GameScreen.data[12] != 1, 5000);
                RoundPaths.hold(0);
            }
            MidletHarness.frames(1);
        }
    }

    @Test
    public void knockingTheRivalOffWinsAndFallingOffLoses() {
        Practice.start(16);
        play(true);
        assertTrue(Practice.result(16));
        Practice.round(16);
        play(false);
        assertFalse(Practice.result(16));
    }
}
