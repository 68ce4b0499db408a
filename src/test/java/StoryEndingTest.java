import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The last region of the second slot's story: the boss's seven wins with the captions at the 3rd
 * and 6th, then the ending (story text, "The End" scrolling by, the result panel), the new arcade
 * stage and reward, and the third save slot opening. The first three regions are set cleared
 * (StoryModeTest plays a region through); rounds are ended with the cheat keys (RoundSteps).
 */
public class StoryEndingTest
{
    @Test
    public void theLastBossEndsTheStoryAndOpensTheThirdSlot() {
        RoundPaths.mainMenu(false);
        RoundSteps.cheat();
        MidletHarness.choose(59);
        MidletHarness.waitScreen(59);
        MidletHarness.frames(3);
        GameScreen.worldProgress[1] = 2;
        GameScreen.worldStage[1] = 3;
        GameScreen.levelCellStates[1] = new byte[] { 1, 1, 1, 1 };
        GameScreen.maxUnlockedStage = 2;
        MidletHarness.press(-2);
        MidletHarness.press(-5);
        MidletHarness.waitScreen(4);
        MidletHarness.frames(3);
        assertEquals(3, GameScreen.stateData[1]);
        MidletHarness.press(-5);
        RoundSteps.waitState(4, 1);
        assertEquals(145, GameScreen.stateData[5]);
        MidletHarness.press(-7);

        int wins = GameScreen.dataBlocks[2][3 * 8];
        for (int w = 1; w <= wins; w++) {
            MidletHarness.waitUntil("a round", RoundSteps::running, 40000);
            assertEquals(16, GameScreen.nextStageId);
            assertEquals("level", GameScreen.dataBlocks[3][3 * 7 + 28], GameScreen.level);
            RoundSteps.win();
            if (w == 3 || w == 6) {
                RoundSteps.waitState(52, 17);
                assertEquals(RoundSteps.text(w == 3 ? 52 : 60), GameScreen.messageText);
            }
        }
        RoundSteps.waitState(52, 19);
        assertEquals(2, GameScreen.worldStatus[1]);

        // the ending on the map
        RoundSteps.waitState(4, 2);
        assertEquals(148, GameScreen.stateData[5]);
        MidletHarness.press(-7);
        RoundSteps.waitState(4, 10);
        assertEquals(RoundSteps.text(57), GameScreen.messageText);
        int x = GameScreen.captionX;
        MidletHarness.frames(2);
        assertTrue("scrolls", GameScreen.captionX < x);
        RoundSteps.waitState(4, 4);
        assertEquals(-1, GameScreen.bonusFlag);
        MidletHarness.press(-5);
        RoundSteps.waitState(4, 8);
        assertEquals(3, GameScreen.maxUnlockedStage);
        MidletHarness.press(-5);
        RoundSteps.waitState(4, 9);
        assertEquals(3, GameScreen.unlockedFlags);
        assertEquals(0, GameScreen.bonusFlag);
        MidletHarness.press(-5);
        MidletHarness.waitScreen(77);
        MidletHarness.frames(3);
        MidletHarness.press(-5);
        MidletHarness.waitScreen(2);
        MidletHarness.frames(3);
        assertTrue("arcade", MidletHarness.hasItem(72));

        // a new story: after the overwrite question, three slots
        MidletHarness.choose(59);
        MidletHarness.waitScreen(59);
        MidletHarness.frames(3);
        MidletHarness.press(-1);
        MidletHarness.press(-5);
        assertEquals(3, GameScreen.menuItemCount);
    }
}
