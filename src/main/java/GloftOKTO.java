/*
 * MIDlet entry point that keeps the one GameScreen, the Display and itself in static fields for
 * other code to reach. The first startApp builds the screen, shows it and starts its thread; later
 * calls only show it again. destroyApp hands any pending Navigator URL to the platform, unloads
 * game data, then notifies the system.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftOKTO extends MIDlet
{
    public static GameScreen game;
    public static GloftOKTO instance;
    public static Display display;
    // True when the JAD carries the more-games address, which adds the main menu's more-games item.
    public static boolean showExtraItem;
    
    public GloftOKTO() {
        super();
        System.gc();
        // destroyApp relies on this to reach platformRequest.
        GloftOKTO.instance = this;
    }
    
    public final void startApp() {
        if (GloftOKTO.display == null) {
            GloftOKTO.display = Display.getDisplay(this);
        }
        if (GloftOKTO.game == null) {
            // Set before GameScreen is constructed, so the screen sees the flag from the start.
            showExtraItem = getAppProperty("MoreGames-URL") != null;
            GloftOKTO.game = new GameScreen();
            GloftOKTO.display.setCurrent(GloftOKTO.game);
            // GameScreen runs as its own Runnable; the null check above means one thread is
            // started per screen.
            new Thread(GloftOKTO.game).start();
        }
        else {
            GloftOKTO.display.setCurrent(GloftOKTO.game);
        }
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(final boolean unconditional) {
        // Hand a pending platform request to the device before exiting
        if (Navigator.requestUrl != null) {
            try {
                Thread.yield();
                GloftOKTO.instance.platformRequest(Navigator.requestUrl);
            }
            catch (Exception ex) {}
        }
        if (GloftOKTO.game != null) {
            GameScreen.unloadData();
            GloftOKTO.game = null;
        }
        notifyDestroyed();
    }
}
