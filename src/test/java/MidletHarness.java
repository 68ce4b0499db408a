import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper (not a test): runs the real MIDlet GloftOKTO in MicroEmulator's headless host inside
 * the test JVM, so a test can drive it with device keys and read the game's static fields.
 * Surefire gives each test class a fresh JVM, so start() runs once per class.
 * Key codes: up -1, down -2, left -3, right -4, fire -5, left soft -6, right soft -7, digits 48..57.
 */
public class MidletHarness
{
    // one frame of the game is about 125 ms
    static final int FRAME = 125;

    static boolean started;

    /** Starts the MIDlet once and waits until it shows its screen. */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        // Without --quit, notifyDestroyed does not end the JVM: the emulator shows its launcher.
        Headless.main(new String[] {
            "--resizableDevice", "128", "140", "--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "src/main/jad/GloftOKTO.jad", "GloftOKTO" });
        waitUntil("the MIDlet shows its screen", () -> current() != null, 20000);
    }

    static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The current Displayable, or null. */
    static Object current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** A key press held over a whole frame, then a release and two frames. */
    static void press(int keyCode) {
        hold(keyCode, 0);
    }

    /**
     * Presses a key, keeps it down for ms and at least 2 frames, releases it and waits 2 frames. The key goes the
     * device's way (as the emulator's own key handling does): the display records the game-key
     * state and queues keyPressed/keyReleased for the canvas on the emulator's event thread.
     */
    static void hold(int keyCode, int ms) {
        DisplayAccess d = display();
        Assert.assertNotNull("no display to send keys to", d);
        d.keyPressed(keyCode);
        sleep(ms);
        frames(2);
        d.keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the game has run n more frames (a slow machine runs them slower). */
    static void frames(int n) {
        int end = GameScreen.drawnFrameCount + n;
        waitUntil(n + " frames", () -> GameScreen.drawnFrameCount - end >= 0, 10000);
    }

    /** Waits until cond holds; fails with what after timeoutMs. */
    static void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out after " + timeoutMs + " ms waiting for: " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen id at the head of the game's command queue (the head is 8 for a moment before the game wraps it). */
    static int screen() {
        return GameScreen.commandQueue[GameScreen.commandHead & 7];
    }

    /** Waits until the given screen runs. */
    static void waitScreen(int id) {
        waitUntil("screen " + id, () -> screen() == id, 20000);
    }

    /** In the current menu, moves to the item with this id and selects it. */
    static void choose(int itemId) {
        for (int i = 0; i < 20 && GameScreen.menuItems[GameScreen.menuSelection] != itemId; i++) {
            press(-2);
        }
        Assert.assertEquals("menu item", itemId, GameScreen.menuItems[GameScreen.menuSelection]);
        press(-5);
    }

    /** Whether the current menu holds an item with this id. */
    static boolean hasItem(int id) {
        for (int i = 0; i < GameScreen.menuItemCount; i++) {
            if (GameScreen.menuItems[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** The save: the one record of the RecordStore "SPR_BRK". */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SPR_BRK", false);
        Assert.assertEquals("records", 1, rs.getNumRecords());
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /** Types the main menu's cheat sequence 6 7 3 6 7 3, which turns the cheat on or off. */
    static void typeCheat() {
        for (int key : new int[] {54, 55, 51, 54, 55, 51}) {
            press(key);
        }
    }
}
