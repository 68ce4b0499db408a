import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 14 (updateFlyScene, table 15): jump the obstacles that come from the right. */
public class JumpSceneTest
{
    @Test
    public void jumpingEveryObstacleWinsAndStandingStillLoses() {
        Practice.start(14);
        while (MidletHarness.screen() == 14 && GameScreen.state == 3) {
            if (Practice.leapDue()) {
                MidletHarness.press(-5);
            } else {
                MidletHarness.frames(1);
            }
        }
        assertTrue(Practice.result(14));
        // the first obstacle knocks the player off
        Practice.round(14);
        assertFalse(Practice.result(14));
    }
}
