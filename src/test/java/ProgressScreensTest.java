import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens that read or change the save, in one session: the save slots and the story map,
 * the arcade modes, the records and the reset in the options. Progress comes from the game's own
 * cheat keys (6 7 3 6 7 3 in the main menu, then * on the map, # in the time-attack list).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressScreensTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7, STAR = 42, POUND = 35;

    @BeforeClass
    public static void toMenu() {
        RoundPaths.mainMenu(false);
        // "no" at the sound prompt: no music
        assertFalse(GameScreen.musicOn);
        assertEquals(-1, GameScreen.currentSound);
    }

    static void open(int item, int screen) {
        MidletHarness.choose(item);
        MidletHarness.waitScreen(screen);
        MidletHarness.frames(2);
    }

    static void menu() {
        MidletHarness.waitScreen(2);
        MidletHarness.waitUntil("main menu items", () -> GameScreen.menuItemCount > 0, 5000);
    }

    @Test
    public void a_storyPicksASlotThenOpensTheMap() {
        open(59, 59);
        // the third slot is locked on a fresh save
        assertEquals(0, GameScreen.data[0]);
        assertEquals(2, GameScreen.menuItemCount);
        MidletHarness.choose(1);
        MidletHarness.waitScreen(4);
        assertEquals(1, GameScreen.currentWorld);
        assertEquals(1, GameScreen.lastWorld);
        assertEquals(0, GameScreen.gameMode);
        MidletHarness.press(BACK);
        menu();
        assertTrue("continue", MidletHarness.hasItem(4));
    }

    @Test
    public void b_usedSlotAsksBeforeItIsOverwritten() {
        open(59, 59);
        assertEquals(1, GameScreen.data[0]);
        // "no" leaves the slot alone
        MidletHarness.press(FIRE);
        menu();
        open(59, 59);
        MidletHarness.press(UP);
        MidletHarness.press(FIRE);
        assertEquals(0, GameScreen.data[0]);
        assertEquals(0, GameScreen.worldStage[1]);
        assertEquals(-1, GameScreen.worldProgress[1]);
        MidletHarness.press(BACK);
        menu();
    }

    @Test
    public void d_arcadeOpensTheTimeAttackListAndTheScoreAttackMap() {
        // the second slot's story done with the cheat's * on the map, which opens the arcade
        MidletHarness.typeCheat();
        MidletHarness.waitUntil("practice item", () -> MidletHarness.hasItem(71), 5000);
        open(4, 4);
        MidletHarness.press(STAR);
        MidletHarness.waitUntil("map again", () -> GameScreen.bonusFlag == 0 && MidletHarness.screen() == 4, 5000);
        MidletHarness.frames(2);
        MidletHarness.press(BACK);
        menu();
        open(72, 72);
        open(73, 62);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(5, GameScreen.menuItemCount);
        // the cheat key adds 10 s to the highlighted game's best time, three times
        for (int i = 0; i < 3; i++) {
            MidletHarness.press(POUND);
        }
        assertEquals(30000, GameScreen.bestTimes[0]);
        MidletHarness.press(BACK);
        menu();
        open(72, 72);
        MidletHarness.press(BACK);
        menu();
        open(72, 72);
        MidletHarness.choose(74);
        MidletHarness.waitScreen(4);
        assertEquals(2, GameScreen.gameMode);
        MidletHarness.frames(2);
        MidletHarness.press(BACK);
        menu();
    }

    @Test
    public void e_recordsShowTheSavedProgressTimesAndScores() throws Exception {
        byte[] save = MidletHarness.record();
        open(60, 60);
        // profile: the second slot's story is done; one time of 30 s or more, no score of 5 or more
        assertEquals(0, GameScreen.data[0]);
        assertEquals(10, GameScreen.data[2]);
        assertEquals(2, save[15] & 7);
        assertEquals(save[15], GameScreen.unlockedFlags);
        assertEquals(1, GameScreen.data[8]);
        assertEquals(0, GameScreen.data[3] + GameScreen.data[4] + GameScreen.data[5]);
        MidletHarness.press(DOWN);
        assertEquals(1, GameScreen.data[1]);
        // time attack: five games, two rows each
        MidletHarness.press(RIGHT);
        assertEquals(1, GameScreen.data[0]);
        assertEquals(10, GameScreen.data[2]);
        assertEquals(0, GameScreen.data[1]);
        assertEquals(30000, (save[20] & 0xff) << 24 | (save[21] & 0xff) << 16 | (save[22] & 0xff) << 8 | save[23] & 0xff);
        assertEquals(30000, GameScreen.bestTimes[0]);
        // score attack: one row per stage
        MidletHarness.press(RIGHT);
        assertEquals(2, GameScreen.data[0]);
        assertEquals(4, GameScreen.data[2]);
        assertEquals(save[16], GameScreen.bestScores[0]);
        MidletHarness.press(BACK);
        menu();
    }

    @Test
    public void f_resetAsksErasesAndConfirms() throws Exception {
        open(57, 57);
        assertEquals(2, GameScreen.menuItemCount);
        open(2, 63);
        // "no" goes back to the options
        MidletHarness.press(FIRE);
        MidletHarness.waitScreen(57);
        MidletHarness.frames(2);
        open(2, 63);
        MidletHarness.press(UP);
        MidletHarness.press(FIRE);
        assertEquals(1, GameScreen.data[0]);
        byte[] save = MidletHarness.record();
        assertEquals(-1, save[2]);
        assertEquals(-1, save[3]);
        assertEquals(-1, save[4]);
        assertEquals(0, save[16]);
        assertEquals(0, save[23]);
        MidletHarness.press(BACK);
        MidletHarness.waitScreen(57);
        MidletHarness.frames(2);
        assertEquals(1, GameScreen.menuItemCount);
        MidletHarness.press(BACK);
        menu();
        assertFalse(MidletHarness.hasItem(4));
        assertFalse(MidletHarness.hasItem(72));
    }
}
