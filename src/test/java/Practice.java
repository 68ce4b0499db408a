import static org.junit.Assert.assertEquals;

/**
 * Test helper (not a test) for mini-games 9-16: the player's way into one game of practice
 * mode (main menu, cheat code 6 7 3 6 7 3, Practice, then on the map the first region's list,
 * game 10's region, the Club region's list or the last region) and the round end on screen 52.
 * Practice mode plays the chosen game round after round, one level up each time.
 */
class Practice
{
    /** From the start to the first round of this game (9 to 16) running. */
    static void start(int game) {
        RoundPaths.mainMenu(false);
        MidletHarness.typeCheat();
        MidletHarness.choose(71);
        MidletHarness.waitScreen(4);
        MidletHarness.frames(2);
        // the map's regions one after another: right, up, right
        if (game >= 10) {
            MidletHarness.press(-4);
        }
        if (game >= 11) {
            MidletHarness.press(-1);
        }
        if (game == 16) {
            MidletHarness.press(-4);
        }
        MidletHarness.press(-5);
        if (game != 10 && game != 16) {
            MidletHarness.waitScreen(62);
            MidletHarness.frames(2);
            MidletHarness.choose(game < 10 ? game - 5 : game - 11);
        }
        round(game);
    }

    /** Waits until a round of this game runs (state 3), after the caption and the countdown. */
    static void round(int game) {
        MidletHarness.waitUntil("a round of game " + game,
                () -> MidletHarness.screen() == game && GameScreen.state == 3, 30000);
    }

    /** Waits for the round end on screen 52 and returns whether the round was won. */
    static boolean result(int game) {
        int wins = GameScreen.roundsWon;
        MidletHarness.waitUntil("the round end", () -> MidletHarness.screen() == 52, 60000);
        boolean won = GameScreen.roundWon;
        // a win adds one to the wins shown on screen 52 before the next countdown (state 12)
        MidletHarness.waitUntil("the next countdown", () -> GameScreen.state == 12, 10000);
        assertEquals("wins", wins + (won ? 1 : 0), GameScreen.roundsWon);
        return won;
    }

    /** Game 14: an obstacle is close ahead and the player is on the ground at rest, so a jump clears it. */
    static boolean leapDue() {
        int[] d = GameScreen.gameData;
        boolean near = false;
        for (int i = 0; i < 20; i++) {
            int x = d[46 + i] >> 12;
            near |= x > 74 && x < 90;
        }
        return near && d[2] >= 115 << 12 && d[4] == 0;
    }
}
