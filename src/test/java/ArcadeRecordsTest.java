import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Arcade records in one game session: time attack (62) stores a new best time and shows its rank,
 * score attack stores the best wins per region (capped at 99), and enough records at a medal raise
 * the rank with the "new reward" message and the rank title on the records screen (60). The first
 * story region counts as cleared, which opens the arcade (StoryModeTest plays it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeRecordsTest
{
    static boolean started;

    static void toArcade(int item) {
        if (!started) {
            started = true;
            RoundPaths.mainMenu(true);
            RoundSteps.cheat();
        }
        MidletHarness.choose(72);
        MidletHarness.waitScreen(72);
        MidletHarness.frames(3);
        MidletHarness.choose(item);
    }

    /**
     * A time-attack run of the first game, its clock moved on by ms, ended by the game's own miss
     * or by '#'.
     */
    static void timedRun(int ms, boolean byAMiss) {
        MidletHarness.waitUntil("the run", () -> MidletHarness.screen() == 5 && GameScreen.state == 3, 30000);
        MidletHarness.frames(4);
        assertTrue("the clock runs", GameScreen.elapsedTime > 0);
        GameScreen.elapsedTime += ms;
        if (byAMiss) {
            MidletHarness.waitUntil("a miss ends the run", () -> MidletHarness.screen() == 52, 60000);
        } else {
            RoundSteps.lose();
        }
    }

    /** Leaves the result with the right soft key and answers "Play again?" with No. */
    static void noMore(int result) {
        RoundSteps.waitState(52, result);
        MidletHarness.press(-7);
        RoundSteps.waitState(52, 20);
        MidletHarness.press(-2);
        MidletHarness.press(-5);
    }

    @Test
    public void a_timeAttackStoresANewBestTimeWithItsRank() throws Exception {
        toArcade(73);
        MidletHarness.waitScreen(62);
        MidletHarness.frames(3);
        // the games of regions not yet cleared stay locked
        assertEquals(5, GameScreen.menuItemCount);
        assertTrue(GameScreen.menuItemSelectable[2]);
        assertFalse(GameScreen.menuItemSelectable[3]);
        MidletHarness.press(-5);
        timedRun(45000, true);
        RoundSteps.waitState(52, 16);
        int best = GameScreen.bestTimes[0];
        assertEquals(GameScreen.elapsedTime, best);
        assertEquals("Result|" + GameScreen.formatTime(best) + "|" + RoundSteps.text(56), GameScreen.messageText);
        assertEquals("rank", 2, GameScreen.getTimeRank(best, 1));
        byte[] rec = MidletHarness.record();
        assertEquals("saved", best, (rec[20] & 0xff) << 24 | (rec[21] & 0xff) << 16 | (rec[22] & 0xff) << 8 | rec[23] & 0xff);
        // "Play again?" Yes: a shorter run is no record
        MidletHarness.press(-7);
        RoundSteps.waitState(52, 20);
        MidletHarness.press(-5);
        timedRun(0, false);
        RoundSteps.waitState(52, 15);
        assertTrue(GameScreen.messageText.endsWith(RoundSteps.text(58)));
        assertEquals(best, GameScreen.bestTimes[0]);
        noMore(15);
        MidletHarness.waitScreen(62);
    }

    @Test
    public void b_scoreAttackStoresTheBestWinsOfTheRegionUpTo99() throws Exception {
        MidletHarness.frames(3);
        MidletHarness.press(-7);
        MidletHarness.waitScreen(2);
        MidletHarness.frames(3);
        toArcade(74);
        MidletHarness.waitScreen(4);
        MidletHarness.frames(3);
        assertEquals(2, GameScreen.gameMode);
        MidletHarness.press(-5);
        RoundSteps.waitState(52, 12);
        assertEquals("one life", 1, GameScreen.livesLeft);
        RoundSteps.win();
        RoundSteps.win();
        RoundSteps.lose();
        RoundSteps.waitState(52, 16);
        assertEquals(2, GameScreen.bestScores[0]);
        assertEquals("Result|2|" + RoundSteps.text(56), GameScreen.messageText);
        assertEquals("saved", 2, MidletHarness.record()[16]);
        noMore(16);
        MidletHarness.waitScreen(4);
        MidletHarness.frames(3);
        // as if after 120 won rounds: shown as it is, stored as 99
        MidletHarness.press(-5);
        MidletHarness.waitUntil("a round", RoundSteps::running, 40000);
        GameScreen.roundsWon = 120;
        RoundSteps.lose();
        RoundSteps.waitState(52, 16);
        assertEquals("Result|120|" + RoundSteps.text(56), GameScreen.messageText);
        assertEquals(99, GameScreen.bestScores[0]);
        noMore(16);
        MidletHarness.waitScreen(4);
    }

    @Test
    public void c_medalsRaiseTheRankWithANewReward() {
        // six more records at a medal (the paths storing them are tested above): with the two
        // played, 8 of the 9 records reach a medal once a new record is made
        GameScreen.bestScores[1] = 5;
        GameScreen.bestScores[2] = 5;
        for (int i = 1; i < 5; i++) {
            GameScreen.bestTimes[i] = 30000;
        }
        assertEquals(0, GameScreen.getUnlockedLevel());
        MidletHarness.frames(3);
        MidletHarness.press(-7);
        MidletHarness.waitScreen(2);
        MidletHarness.frames(3);
        toArcade(73);
        MidletHarness.waitScreen(62);
        MidletHarness.frames(3);
        MidletHarness.press(-5);
        timedRun(50000, false);
        RoundSteps.waitState(52, 16);
        MidletHarness.press(-7);
        RoundSteps.waitState(52, 18);
        assertEquals(RoundSteps.text(177), GameScreen.messageText);
        assertEquals(0x08, GameScreen.unlockedFlags);
        noMore(18);
        MidletHarness.waitScreen(62);
        MidletHarness.frames(3);
        MidletHarness.press(-7);
        MidletHarness.waitScreen(2);
        MidletHarness.frames(3);
        // the records screen: the rank title of level 4, and the medal counts
        MidletHarness.choose(60);
        MidletHarness.waitScreen(60);
        MidletHarness.frames(3);
        assertEquals(4, GameScreen.getUnlockedLevel());
        assertEquals("Expert", RoundSteps.text(151 + GameScreen.getUnlockedLevel()));
        assertArrayEquals(new int[] { 1, 0, 2, 0, 1, 4 }, java.util.Arrays.copyOfRange(GameScreen.data, 3, 9));
    }
}
