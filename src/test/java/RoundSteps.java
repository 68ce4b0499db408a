import static org.junit.Assert.*;

/**
 * Test helper (not a test) for the progress tests: ends mini-game rounds through the game's own
 * cheat keys, since playing each game is tested elsewhere. The main menu's six-key sequence 6 7 3
 * 6 7 3 turns the cheat on; then, while a round runs, '*' ends it won and '#' ends it lost (the
 * cheat branch of updateState), and in the round-end screen '#' takes a life.
 */
public class RoundSteps
{
    /** From the shown main menu: types the cheat sequence. */
    static void cheat() {
        MidletHarness.typeCheat();
        MidletHarness.waitUntil("cheat on", () -> GameScreen.cheatActive, 5000);
        MidletHarness.waitScreen(2);
        MidletHarness.frames(3);
    }

    static boolean running() {
        int s = MidletHarness.screen();
        return s >= 5 && s <= 16 && (GameScreen.state == 2 || GameScreen.state == 3);
    }

    /** Waits for the next round and ends it with key '*' (won) or '#' (lost). */
    static void end(int key) {
        MidletHarness.waitUntil("a round", RoundSteps::running, 40000);
        for (int i = 0; i < 20 && running(); i++) {
            MidletHarness.press(key);
        }
        assertFalse("the round ended", running());
    }

    static void win() {
        end(42);
    }

    static void lose() {
        end(35);
    }

    /** Waits until the round-end screen (52) or the map (4) is in the given state. */
    static void waitState(int screen, int state) {
        MidletHarness.waitUntil("screen " + screen + " state " + state, () -> MidletHarness.screen() == screen
            && (screen == 4 ? GameScreen.stateData != null && GameScreen.stateData[0] == state : GameScreen.state == state), 40000);
    }

    static String text(int index) {
        return GameScreen.readString(GameScreen.dataBlocks[0], index);
    }
}
