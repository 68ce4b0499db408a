import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts, loads its data and reaches the main menu (screens 0, 1, 3, 55, 2). */
public class StartupTest
{
    @Test
    public void startsOnItsCanvasAndLoadsToTheMainMenu() {
        MidletHarness.start();
        assertSame(GloftOKTO.game, MidletHarness.current());
        // screen 0 fills the resource table for the splash that follows it
        MidletHarness.waitUntil("the loader's table", () -> GameScreen.resourceTable != null, 5000);
        RoundPaths.mainMenu(false);
        assertTrue(GameScreen.resourcesLoaded);
        // every resource the loader asked for is there, each kind in its own slot
        for (int r = 0; r < 60; r++) {
            int entry = GameScreen.resourceTable[r];
            int slot = entry & 0xFF;
            switch (entry & 0xF0000) {
            case 0x10000: assertNotNull("sprite of resource " + r, GameScreen.sprites[slot]); break;
            case 0x20000: assertNotNull("data of resource " + r, GameScreen.dataBlocks[slot]); break;
            case 0x30000: assertNotNull("sound of resource " + r, GameScreen.sounds[slot]); break;
            default: assertEquals("resource " + r, 0, entry);
            }
        }
        // the menu's items are texts from the string table
        assertTrue(GameScreen.menuItemCount >= 7);
        for (int i = 0; i < GameScreen.menuItemCount; i++) {
            assertTrue("item " + i, GameScreen.menuItemTexts[i].trim().length() > 0);
        }
    }
}
