import static org.junit.Assert.assertEquals;

/**
 * Test helper (not a test) for the mini-game tests: the player's ways from the start to the main
 * menu and to a round (time attack, story), a key held across frames, and waiting for the round end.
 */
public class RoundPaths
{
    /** Start, skip the text, sound off; before that, opens the arcade modes when arcade is set. */
    static void mainMenu(boolean arcade) {
        MidletHarness.start();
        MidletHarness.waitScreen(3);
        while (MidletHarness.screen() == 3) {
            MidletHarness.press(-5);
        }
        MidletHarness.waitScreen(55);
        if (arcade) {
            // what clearing the first story stage does to the save (the story tests go that way)
            GameScreen.maxUnlockedStage = 0;
        }
        MidletHarness.press(-5);
        MidletHarness.waitScreen(2);
        MidletHarness.waitUntil("main menu items", () -> GameScreen.menuItemCount > 0, 5000);
        // any key shows the menu
        MidletHarness.press(-5);
    }

    /** Main menu, Arcade, Time Attack, then the item'th game of the list (0: 5, 1: 7, 2: 6). */
    static void timeAttack(int item) {
        mainMenu(true);
        MidletHarness.choose(72);
        MidletHarness.waitScreen(72);
        MidletHarness.frames(2);
        MidletHarness.choose(73);
        MidletHarness.waitScreen(62);
        MidletHarness.frames(2);
        MidletHarness.choose(item);
    }

    /** Story: main menu, Story, the first slot, the first stage of the map, skip its text. */
    static void story() {
        mainMenu(false);
        MidletHarness.choose(59);
        MidletHarness.waitScreen(59);
        MidletHarness.frames(2);
        MidletHarness.press(-5);
        MidletHarness.waitScreen(4);
        MidletHarness.frames(2);
        MidletHarness.press(-5);
        for (int i = 0; i < 30 && MidletHarness.screen() == 4; i++) {
            MidletHarness.press(-7);
        }
    }

    /** Waits until the round has ended and screen 52 has taken its result (leaving state 5). */
    static void waitRoundEnd() {
        MidletHarness.waitUntil("round end", () -> MidletHarness.screen() == 52 && GameScreen.state != 5 && GameScreen.state != 0, 30000);
    }

    /** Holds key down (0: none) from now on, releasing the one held before. */
    static int held;

    static void hold(int key) {
        if (key == held) {
            return;
        }
        if (held != 0) {
            MidletHarness.display().keyReleased(held);
        }
        held = key;
        if (key != 0) {
            MidletHarness.display().keyPressed(key);
        }
    }

    /** Time attack: the result box of screen 52 shows the time and stores it as the best time. */
    static void assertTimeResult(int item) {
        waitRoundEnd();
        MidletHarness.waitUntil("result box", () -> GameScreen.state == 15 || GameScreen.state == 16, 10000);
        assertEquals("a first time is a new record", 16, GameScreen.state);
        assertEquals(GameScreen.elapsedTime, GameScreen.bestTimes[item]);
    }
}
