import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 14 in time attack: the round goes on a level up every 7 s until the first hit; its time is the score. */
public class TimeAttackLeapTest
{
    @Test
    public void theTimeUntilTheFirstHitIsTheRecord() {
        MidletHarness.start();
        MidletHarness.waitScreen(3);
        // the time-attack list offers game 14 once the story has opened region 2
        GameScreen.maxUnlockedStage = 2;
        RoundPaths.mainMenu(false);
        MidletHarness.choose(72);
        MidletHarness.waitScreen(72);
        MidletHarness.choose(73);
        MidletHarness.waitScreen(62);
        MidletHarness.frames(2);
        MidletHarness.choose(4);
        Practice.round(14);
        // jump every obstacle until the level has gone up twice, then stand still
        while (MidletHarness.screen() == 14 && GameScreen.state == 3) {
            if (GameScreen.level < 2 && Practice.leapDue()) {
                MidletHarness.press(-5);
            } else {
                MidletHarness.frames(1);
            }
        }
        MidletHarness.waitUntil("the result", () -> MidletHarness.screen() == 52 && GameScreen.state == 16, 20000);
        assertTrue("time " + GameScreen.elapsedTime, GameScreen.elapsedTime > 14000);
        assertEquals(GameScreen.elapsedTime, GameScreen.bestTimes[4]);
    }
}
