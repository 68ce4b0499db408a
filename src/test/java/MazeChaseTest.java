import static org.junit.Assert.*;

import org.junit.Test;

/** Game 8, maze with chasing enemies (table 9), in story: lives, wins and the next round. */
public class MazeChaseTest
{
    @Test
    public void lossesTakeLivesAndTheExitWins() {
        RoundPaths.story();
        int wins = 0;
        int losses = 0;
        // the other games of stage 1 come first in a random order: they are played to lose
        while (true) {
            MidletHarness.waitUntil("a game in play", () -> MidletHarness.screen() >= 5 && MidletHarness.screen() <= 9
                    && GameScreen.state == 3, 60000);
            if (MidletHarness.screen() == 8) {
                break;
            }
            if (MidletHarness.screen() == 7) {
                RoundPaths.hold((GameScreen.roundVars[1] >> 12) < 64 ? -4 : -3);
            } else if (MidletHarness.screen() == 5) {
                RoundPaths.hold(-3);
            }
            RoundPaths.waitRoundEnd();
            RoundPaths.hold(0);
            if (GameScreen.roundWon) {
                wins++;
            } else {
                losses++;
            }
        }
        assertEquals(5 - losses, GameScreen.livesLeft);
        int[] p = GameScreen.roundVars;
        assertEquals("enemies of level 0", GameScreen.dataBlocks[9][0], p[7]);
        // the exit is in the opposite corner; the maze wraps, so the short way goes out over the
        // edge: first along the column to the exit's row, then along that row
        int exitCol = 6 - p[1] / 15;
        int exitRow = 6 - p[2] / 15;
        boolean up = exitRow == 5;
        RoundPaths.hold(up ? -1 : -2);
        // (the turn key must be down before the update that reaches the row: looked at every 5 ms)
        long end = System.currentTimeMillis() + 10000;
        while (p[5] > 0 && System.currentTimeMillis() < end) {
            int y = (p[2] + 105) % 105;
            int goal = exitRow * 15;
            if (up ? y >= goal && y < goal + 15 : y <= goal && y > goal - 15) {
                RoundPaths.hold(exitCol == 5 ? -3 : -4);
            }
            assertEquals("not caught", 0, p[9]);
            MidletHarness.sleep(5);
        }
        RoundPaths.hold(0);
        RoundPaths.waitRoundEnd();
        assertTrue(GameScreen.roundWon);
        // the win is counted, the lives stay, and the next round of the stage counts down
        MidletHarness.waitUntil("next countdown", () -> GameScreen.state == 12, 10000);
        assertEquals(wins + 1, GameScreen.roundsWon);
        assertEquals(5 - losses, GameScreen.livesLeft);
    }
}
