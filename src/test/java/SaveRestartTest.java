import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * The save (RecordStore "SPR_BRK", one 100-byte record) across a restart of the MIDlet. Unlike the
 * other tests, the emulator runs the game in its own MIDlet class loader, so each start of the
 * MIDlet gets fresh static fields, as a new VM on a handset would, while the record store (memory)
 * stays with the emulator. The game's fields are read through the running MIDlet's class loader.
 */
public class SaveRestartTest
{
    // the fields saveState writes
    static final String[] SAVED = { "hintShown", "langIndex", "maxUnlockedStage", "lastWorld", "bonusFlag",
        "worldStage", "worldStatus", "worldProgress", "unlockedFlags", "bestScores", "bestTimes", "levelCellStates" };

    static boolean started;
    static Class<?> game;

    static Object get(String name) {
        try {
            Field f = game.getField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static int screen() {
        return ((int[]) get("commandQueue"))[num("commandHead") & 7];
    }

    static void waitScreen(int id) {
        MidletHarness.waitUntil("screen " + id, () -> screen() == id, 20000);
        frames(3);
    }

    static void frames(int n) {
        int end = num("drawnFrameCount") + n;
        MidletHarness.waitUntil(n + " frames", () -> num("drawnFrameCount") - end >= 0, 10000);
    }

    static void press(int... keys) {
        for (int key : keys) {
            MidletHarness.display().keyPressed(key);
            frames(2);
            MidletHarness.display().keyReleased(key);
            frames(2);
        }
    }

    static int[] menu() {
        return Arrays.copyOf((int[]) get("menuItems"), num("menuItemCount"));
    }

    static void choose(int id, int screen) {
        for (int i = 0; i < 20 && menu()[num("menuSelection")] != id; i++) {
            press(-2);
        }
        press(-5);
        waitScreen(screen);
    }

    /** The last key of a session: the game ends, and the emulator shows its launcher. */
    static void lastKey(int key) {
        MidletHarness.display().keyPressed(key);
        MidletHarness.waitUntil("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        // the launcher may not have a display yet; the ended game's canvas needs no release
        if (MidletHarness.display() != null) {
            MidletHarness.display().keyReleased(key);
        }
    }

    /** Starts the MIDlet (the first time, the emulator) and goes to the shown main menu. */
    static void startToMainMenu() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--resizableDevice", "128", "140", "--rms", "memory", "--appclassloader",
                "relaxed", "--propertiesjad", "src/main/jad/GloftOKTO.jad", "GloftOKTO" });
        } else {
            // The launcher's list is empty for a MIDlet started by class name; its Start does this.
            ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        MidletHarness.waitUntil("the game", () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftOKTO"), 20000);
        try {
            game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        MidletHarness.waitUntil("the game's screens", () -> get("commandQueue") != null, 20000);
        waitScreen(3);
        while (screen() == 3) {
            press(-5);
        }
        waitScreen(55);
        press(-5);
        waitScreen(2);
        press(-1);
    }

    static String saved() {
        return Arrays.deepToString(Arrays.stream(SAVED).map(SaveRestartTest::get).toArray());
    }

    @Test
    public void progressBestsAndSettingsSurviveARestart() throws Exception {
        startToMainMenu();
        // the cheat sequence, then story slot 2 with every stage marked done by the map's '*' key
        press(54, 55, 51, 54, 55, 51);
        choose(59, 59);
        press(-2, -5);
        waitScreen(4);
        press(42);
        MidletHarness.waitUntil("stages done", () -> num("maxUnlockedStage") == 3, 5000);
        waitScreen(4);
        press(-7);
        waitScreen(2);
        // a time-attack best: 10 s added with '*', the run ended with '#', the replay answered No
        choose(72, 72);
        choose(73, 62);
        press(-5);
        MidletHarness.waitUntil("the run", () -> screen() == 5 && num("state") == 3, 20000);
        for (int i = 0; i < 10 && num("elapsedTime") < 10000; i++) {
            press(42);
        }
        for (int i = 0; i < 10 && num("state") == 3; i++) {
            press(35);
        }
        MidletHarness.waitUntil("the new record", () -> screen() == 52 && num("state") == 16, 20000);
        press(-7);
        MidletHarness.waitUntil("Play again?", () -> num("state") == 20, 5000);
        press(-2, -5);
        waitScreen(62);
        press(-7);
        waitScreen(2);
        // the more-games page sets the "seen" byte and saves; its select ends the game with a
        // request for the page's address
        choose(53, 53);
        String before = saved();
        assertTrue(before, before.startsWith("[1, 0, 3, 1, 0, [-1, 0, -1, -1]") && ((int[]) get("bestTimes"))[0] >= 10000);
        Object firstGame = game;
        lastKey(-5);

        assertEquals("record length", 100, MidletHarness.record().length);
        startToMainMenu();
        assertNotSame("a fresh start of the game", firstGame, game);
        assertEquals(before, saved());
        // as the player meets it: Continue and Arcade in the main menu
        assertEquals(4, menu()[0]);
        assertEquals(72, menu()[2]);
    }

    @Test
    public void aRecordOfTheWrongLengthResetsProgress() throws Exception {
        if (!started) {
            startToMainMenu();
        }
        // a used story slot, then the game ended by its Exit item
        choose(59, 59);
        press(-5);
        waitScreen(4);
        press(-7);
        waitScreen(2);
        choose(56, 56);
        press(-1);
        lastKey(-5);
        assertNotEquals(-1, MidletHarness.record()[3]);
        RecordStore rs = RecordStore.openRecordStore("SPR_BRK", false);
        rs.setRecord(1, new byte[99], 0, 99);
        rs.closeRecordStore();

        startToMainMenu();
        assertEquals(-1, num("lastWorld"));
        assertEquals(-1, num("maxUnlockedStage"));
        assertEquals("[-1, -1, -1, -1]", Arrays.toString((byte[]) get("worldStage")));
        assertEquals("[0, 0, 0, 0, 0]", Arrays.toString((int[]) get("bestTimes")));
        assertEquals(0, num("unlockedFlags"));
        // the reset progress is written back as a 100-byte record
        byte[] rec = MidletHarness.record();
        assertEquals(100, rec.length);
        assertEquals(-1, rec[3]);
        assertEquals(59, menu()[0]);
    }
}
