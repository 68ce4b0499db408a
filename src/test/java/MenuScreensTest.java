/*
 * Drives one MIDlet session through the sound prompt and the main menu's screens, with each test
 * starting and ending on the main menu (screen 2) with its items loaded. The class setup answers
 * "yes" at the sound prompt, so every test starts with music on. Tests run in name order because
 * they share this session and the game's static state. The sound test toggles music twice and the
 * cheat test types the sequence twice, so each puts back the state it changed.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound prompt and the main menu's items (help, about, records, options, more games page,
 * exit "no", the cheat's practice item), each opened and left as a player does, in one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest
{
    /**
     * BACK is the right soft key; the others are the device's arrow and fire codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @BeforeClass
    public static void soundPromptYes() {
        // start() returns at once if the MIDlet already runs, so one session serves the whole
        // class.
        MidletHarness.start();
        MidletHarness.waitScreen(3);
        // Each fire press may advance the opening text only one step, so it keeps pressing until
        // screen 3 gives way to the prompt.
        while (MidletHarness.screen() == 3) {
            MidletHarness.press(FIRE);
        }
        MidletHarness.waitScreen(55);
        // the prompt starts on "no"; up goes to "yes"
        MidletHarness.press(UP);
        MidletHarness.press(FIRE);
        MidletHarness.waitScreen(2);
        MidletHarness.waitUntil("main menu items", () -> GameScreen.menuItemCount > 0, 5000);
        // any key shows the menu
        MidletHarness.press(DOWN);
        assertTrue(GameScreen.menuVisible);
    }

    /** Opens a main menu item, checks its screen, and leaves with back. */
    static void openAndBack(int item, int screen) {
        MidletHarness.choose(item);
        MidletHarness.waitScreen(screen);
        MidletHarness.frames(2);
        MidletHarness.press(BACK);
        MidletHarness.waitScreen(2);
        // Back can land on screen 2 before its items are rebuilt, so this waits for a nonzero
        // count before the next choose().
        MidletHarness.waitUntil("main menu items", () -> GameScreen.menuItemCount > 0, 5000);
    }

    @Test
    public void a_soundYesTurnsMusicOnAndOptionsKeepIt() {
        assertTrue(GameScreen.musicOn);
        // the main menu's music plays
        assertEquals(0, GameScreen.currentSound);
        // Item 57 opens screen 57, the options.
        MidletHarness.choose(57);
        MidletHarness.waitScreen(57);
        MidletHarness.waitUntil("options", () -> GameScreen.menuItemCount > 0, 5000);
        assertEquals("Sound: On", GameScreen.menuItemTexts[0]);
        // no progress yet: no reset item
        assertEquals(1, GameScreen.menuItemCount);
        // Fire flips the sound item in place; the second press restores music on for the later
        // tests.
        MidletHarness.press(FIRE);
        assertFalse(GameScreen.musicOn);
        assertEquals("Sound: Off", GameScreen.menuItemTexts[0]);
        MidletHarness.press(FIRE);
        assertTrue(GameScreen.musicOn);
        MidletHarness.press(BACK);
        MidletHarness.waitScreen(2);
    }

    @Test
    public void b_mainMenuItemsOpenTheirScreens() {
        MidletHarness.waitUntil("main menu items", () -> GameScreen.menuItemCount > 0, 5000);
        // fresh save: no continue, no arcade; more games from the JAD
        assertFalse(MidletHarness.hasItem(4));
        assertFalse(MidletHarness.hasItem(72));
        assertFalse(MidletHarness.hasItem(71));
        assertTrue(GloftOKTO.showExtraItem);
        // Each of these item ids opens the screen with the same number, which is why openAndBack
        // is called with equal pairs.
        int[] items = { 59, 60, 53, 57, 50, 54, 56 };
        for (int i = 0; i < items.length; i++) {
            assertTrue("item " + items[i], MidletHarness.hasItem(items[i]));
        }
        openAndBack(59, 59);
        openAndBack(60, 60);
        openAndBack(53, 53);
        openAndBack(57, 57);
        openAndBack(50, 50);
        openAndBack(54, 54);
        openAndBack(56, 56);
    }

    @Test
    public void c_helpHasThreeTabsOfPagedText() {
        MidletHarness.choose(50);
        MidletHarness.waitScreen(50);
        MidletHarness.frames(2);
        // data[2] holds the tab's line count; more than 6 lines lets DOWN scroll, moving data[1]
        // from 0 to 1.
        int lines = GameScreen.data[2];
        assertTrue("lines " + lines, lines > 6);
        MidletHarness.press(DOWN);
        assertEquals(1, GameScreen.data[1]);
        MidletHarness.press(UP);
        assertEquals(0, GameScreen.data[1]);
        // RIGHT steps data[0] through the tabs 0, 1, 2 and wraps to 0; LEFT from 0 wraps to 2.
        MidletHarness.press(RIGHT);
        assertEquals(1, GameScreen.data[0]);
        MidletHarness.press(RIGHT);
        assertEquals(2, GameScreen.data[0]);
        MidletHarness.press(RIGHT);
        assertEquals(0, GameScreen.data[0]);
        MidletHarness.press(LEFT);
        assertEquals(2, GameScreen.data[0]);
        MidletHarness.press(BACK);
        MidletHarness.waitScreen(2);
    }

    @Test
    public void d_aboutShowsCaptionsThenCreditsWithVersion() {
        MidletHarness.choose(54);
        MidletHarness.waitScreen(54);
        // aboutStep is below 2 while the captions show and reaches 2 when the credits scroll.
        assertTrue("captions first", GameScreen.aboutStep < 2);
        MidletHarness.waitUntil("credits", () -> GameScreen.aboutStep == 2, 5000);
        assertTrue(GameScreen.scrollText, GameScreen.scrollText.indexOf("Version 1.0.0") >= 0);
        // The credits must carry the real version and not the X.X.X form.
        assertTrue(GameScreen.scrollText.indexOf("X.X.X") < 0);
        MidletHarness.press(BACK);
        MidletHarness.waitScreen(2);
    }

    @Test
    public void e_cheatSequenceTogglesPractice() {
        // The sequence typed in the main menu adds practice item 71; typing it again removes it,
        // so the class ends with the cheat off.
        MidletHarness.typeCheat();
        MidletHarness.waitUntil("practice item", () -> MidletHarness.hasItem(71), 5000);
        assertTrue(GameScreen.cheatActive);
        MidletHarness.choose(71);
        MidletHarness.waitScreen(4);
        // Practice opens the map (screen 4) in game mode 3.
        assertEquals(3, GameScreen.gameMode);
        MidletHarness.press(BACK);
        MidletHarness.waitScreen(2);
        MidletHarness.waitUntil("main menu items", () -> GameScreen.menuItemCount > 0, 5000);
        MidletHarness.typeCheat();
        MidletHarness.waitUntil("no practice item", () -> !MidletHarness.hasItem(71), 5000);
    }
}
