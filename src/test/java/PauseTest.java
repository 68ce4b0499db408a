import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Hiding and showing the canvas during a round opens the pause menu: resume goes on where the
 * round stopped, sound toggles, main menu and exit ask first.
 */
public class PauseTest
{
    static final int UP = -1, FIRE = -5, BACK = -7;

    static void hideAndShow() {
        GloftOKTO.game.hideNotify();
        MidletHarness.sleep(3000);
        GloftOKTO.game.showNotify();
        MidletHarness.frames(2);
    }

    @Test
    public void hidingTheCanvasPausesTheRound() {
        RoundPaths.mainMenu(false);
        MidletHarness.choose(59);
        MidletHarness.waitScreen(59);
        MidletHarness.frames(2);
        MidletHarness.press(FIRE);
        MidletHarness.waitScreen(4);
        MidletHarness.frames(2);
        // the story text of the first stage, skipped
        MidletHarness.press(FIRE);
        MidletHarness.waitUntil("story text", () -> GameScreen.stateData != null && GameScreen.stateData[0] == 1, 5000);
        MidletHarness.press(BACK);
        MidletHarness.waitUntil("a running round", () -> MidletHarness.screen() >= 5 && MidletHarness.screen() <= 16
            && GameScreen.state == 3 && GameScreen.leftSoftKey == 2, 30000);
        int round = MidletHarness.screen();
        int timer = GameScreen.timeLeft;
        hideAndShow();
        assertEquals(6, GameScreen.state);
        assertEquals(3, GameScreen.pausedState);
        int[] items = { 0, 2, 3, 6 };
        assertEquals(items.length, GameScreen.menuItemCount);
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], GameScreen.menuItems[i]);
        }
        // resume: the same round goes on, the pause took nothing off its timer
        MidletHarness.press(FIRE);
        assertEquals(3, GameScreen.state);
        assertEquals(round, MidletHarness.screen());
        assertTrue(timer + " " + GameScreen.timeLeft, timer - GameScreen.timeLeft < 2000);
        hideAndShow();
        assertEquals(6, GameScreen.state);
        // sound
        boolean music = GameScreen.musicOn;
        MidletHarness.choose(2);
        assertEquals(!music, GameScreen.musicOn);
        // exit and main menu ask first; "no" returns to the pause menu
        MidletHarness.choose(6);
        assertEquals(2, GameScreen.menuItemCount);
        MidletHarness.press(FIRE);
        assertEquals(4, GameScreen.menuItemCount);
        MidletHarness.choose(3);
        assertEquals(2, GameScreen.menuItemCount);
        MidletHarness.press(FIRE);
        assertEquals(4, GameScreen.menuItemCount);
        assertEquals(6, GameScreen.state);
        MidletHarness.choose(3);
        MidletHarness.press(UP);
        MidletHarness.press(FIRE);
        MidletHarness.waitScreen(2);
    }
}
