import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Story mode from a save slot (screens 59, 4 and 52): the map opens the region's rounds, block 3
 * gives the level, block 2 the wins needed, the 3rd win shows its caption, the last one "Stage
 * clear!", and back on the map the story text opens the next region. Then a game over and "Play
 * again?" (state 20 of screen 52). Rounds are ended with the cheat keys (RoundSteps).
 */
public class StoryModeTest
{
    @Test
    public void aSlotsRegionIsWonRoundByRoundAndOpensTheNext() {
        RoundPaths.mainMenu(false);
        RoundSteps.cheat();
        MidletHarness.choose(59);
        MidletHarness.waitScreen(59);
        MidletHarness.frames(3);
        // two slots: the third opens at the end of the second slot's story
        assertEquals(2, GameScreen.menuItemCount);
        MidletHarness.press(-2);
        MidletHarness.press(-5);
        MidletHarness.waitScreen(4);
        MidletHarness.frames(3);
        assertEquals(1, GameScreen.currentWorld);
        assertEquals("the first region", 0, GameScreen.stateData[1]);

        // the region's story text: it types in, select shows it whole, then steps on
        MidletHarness.press(-5);
        RoundSteps.waitState(4, 1);
        assertEquals(125, GameScreen.stateData[5]);
        MidletHarness.frames(2);
        assertFalse("typing", Sprite.typingDone);
        MidletHarness.press(-5);
        assertTrue("shown whole", Sprite.typingDone);
        int step = GameScreen.stateData[4] * 10 + GameScreen.stateData[7];
        MidletHarness.press(-5);
        assertTrue("next page", GameScreen.stateData[4] * 10 + GameScreen.stateData[7] > step);
        // the right soft key skips the rest and starts the region
        MidletHarness.press(-7);
        MidletHarness.waitScreen(52);

        byte[] levels = GameScreen.dataBlocks[3];
        byte[] wins = GameScreen.dataBlocks[2];
        for (int w = 1; w <= wins[0]; w++) {
            MidletHarness.waitUntil("a round", RoundSteps::running, 40000);
            // the region's games (levelCode 5..9) at the slot's level for this win count
            assertTrue("game " + GameScreen.nextStageId, GameScreen.nextStageId >= 5 && GameScreen.nextStageId <= 9);
            assertEquals("level", levels[w - 1 + 28], GameScreen.level);
            RoundSteps.win();
            if (w == 3) {
                RoundSteps.waitState(52, 17);
                assertEquals(RoundSteps.text(52), GameScreen.messageText);
                assertEquals("faster countdown", GameScreen.dataBlocks[4][5], GameScreen.countdownLength);
            }
            if (w < wins[0]) {
                MidletHarness.waitUntil("the next round", () -> MidletHarness.screen() == 52 && GameScreen.state == 12, 40000);
                assertEquals(w, GameScreen.roundsWon);
            }
        }
        RoundSteps.waitState(52, 19);
        assertEquals(RoundSteps.text(54), GameScreen.messageText);
        assertEquals(0, GameScreen.worldProgress[1]);

        // back on the map: the cleared region's text, its result, the new arcade stage, then the
        // next region is open and chosen
        RoundSteps.waitState(4, 2);
        assertEquals(128, GameScreen.stateData[5]);
        MidletHarness.press(-7);
        RoundSteps.waitState(4, 4);
        MidletHarness.press(-5);
        RoundSteps.waitState(4, 8);
        assertEquals(0, GameScreen.maxUnlockedStage);
        MidletHarness.press(-5);
        RoundSteps.waitState(4, 0);
        assertEquals(1, GameScreen.stateData[1]);
        assertEquals(1, GameScreen.levelCellStates[1][1]);

        // the boss region: lives taken with '#' in the countdown, one lost round ends the game
        MidletHarness.press(-5);
        RoundSteps.waitState(4, 1);
        MidletHarness.press(-7);
        RoundSteps.waitState(52, 12);
        assertEquals(5, GameScreen.livesLeft);
        for (int i = 0; i < 4; i++) {
            MidletHarness.press(35);
        }
        assertEquals(1, GameScreen.livesLeft);
        RoundSteps.lose();
        RoundSteps.waitState(52, 14);
        MidletHarness.press(-7);
        RoundSteps.waitState(52, 20);
        assertEquals(2, GameScreen.menuItemCount);
        // "Yes" plays the region again from its start
        MidletHarness.press(-5);
        MidletHarness.waitUntil("the region again", () -> MidletHarness.screen() == 52 && GameScreen.state == 12, 20000);
        assertEquals(5, GameScreen.livesLeft);
        assertEquals(0, GameScreen.roundsWon);
        assertEquals(1, GameScreen.currentRegion);
    }
}
