import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The end of a story asks "more games?" (77): "no" returns to the main menu; "yes" opens the
 * page (53), whose select ends the MIDlet and hands the JAD's address to platformRequest. The
 * story is finished with the game's cheat keys (6 7 3 6 7 3 in the main menu, # on the map).
 */
public class MoreGamesTest
{
    static final int UP = -1, FIRE = -5, BACK = -7, POUND = 35;

    /** From the main menu: plays slot's story to its end and waits for the prompt. */
    static void finishStory(int slot) {
        MidletHarness.choose(59);
        MidletHarness.waitScreen(59);
        MidletHarness.frames(2);
        if (GameScreen.data[0] == 1) {
            // overwrite the last slot: yes
            MidletHarness.press(UP);
            MidletHarness.press(FIRE);
        }
        MidletHarness.choose(slot);
        MidletHarness.waitScreen(4);
        // each # clears one more stage and the map tells of it (text skipped, panels confirmed);
        // after the last one the ending is told, then the prompt follows
        MidletHarness.waitUntil("the prompt", () -> {
            int[] map = GameScreen.stateData;
            if (MidletHarness.screen() != 4 || map == null || map.length != 31) {
                MidletHarness.frames(1);
            } else if (map[0] == 0 && GameScreen.worldProgress[slot] < 3) {
                MidletHarness.press(POUND);
            } else if (map[0] == 2) {
                MidletHarness.press(BACK);
            } else if (map[0] == 4 || map[0] == 8 || map[0] == 9) {
                MidletHarness.press(FIRE);
            } else {
                MidletHarness.frames(1);
            }
            return MidletHarness.screen() == 77;
        }, 60000);
        MidletHarness.frames(2);
    }

    @Test
    public void storyEndOffersMoreGamesAndTheirPageEndsTheMidlet() {
        RoundPaths.mainMenu(false);
        MidletHarness.typeCheat();
        MidletHarness.waitUntil("cheat", () -> GameScreen.cheatActive && GameScreen.menuItemCount > 0, 5000);
        finishStory(0);
        // starts on "no"
        MidletHarness.press(FIRE);
        MidletHarness.waitScreen(2);
        MidletHarness.waitUntil("main menu items", () -> GameScreen.menuItemCount > 0, 5000);
        finishStory(1);
        MidletHarness.press(UP);
        MidletHarness.press(FIRE);
        MidletHarness.waitScreen(53);
        MidletHarness.frames(2);
        assertEquals("Loading...", Navigator.title);
        Object canvas = GloftOKTO.game;
        MidletHarness.display().keyPressed(FIRE);
        MidletHarness.waitUntil("the MIDlet ends", () -> GloftOKTO.game == null && MidletHarness.current() != canvas, 10000);
        // platformRequest had the address; the request is then cleared
        assertNull(Navigator.requestUrl);
    }
}
