import org.junit.Test;

/** Exit in the main menu asks first: "no" returns to the menu, "yes" ends the MIDlet. */
public class ExitTest
{
    @Test
    public void exitAsksThenEndsTheMidlet() {
        RoundPaths.mainMenu(false);
        MidletHarness.choose(56);
        MidletHarness.waitScreen(56);
        MidletHarness.frames(2);
        // the question starts on "no"
        MidletHarness.press(-5);
        MidletHarness.waitScreen(2);
        MidletHarness.waitUntil("main menu items", () -> GameScreen.menuItemCount > 0, 5000);
        MidletHarness.choose(56);
        MidletHarness.waitScreen(56);
        MidletHarness.frames(2);
        MidletHarness.press(-1);
        Object canvas = GloftOKTO.game;
        MidletHarness.display().keyPressed(-5);
        MidletHarness.waitUntil("the MIDlet ends", () -> GloftOKTO.game == null && MidletHarness.current() != canvas, 10000);
    }
}
