// Stand-in for the in-game promotion page ("more games"), which on a handset is an ad service.
// It shows its title and one line of text and lists nothing. Select sets requestUrl to the JAD's
// MoreGames-URL, so the game's main loop ends and hands that address to platformRequest.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Navigator
{
    public static String requestUrl;
    static String title;

    static void open(String t, int x) {
        title = t;
    }

    // 21 up, 32 down, 23 left, 24 right, 25 select, 26 back
    static void handleAction(int action) {
        if (action == 25) {
            requestUrl = GloftOKTO.instance.getAppProperty("MoreGames-URL");
        }
        if (action == 26) {
            title = null;
        }
    }

    static void draw(Graphics g) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 140);
        g.setColor(0xffffff);
        g.setFont(f);
        if (title != null) {
            g.drawString(title, 64, 4, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("Select: more games", 64, 70, Graphics.TOP | Graphics.HCENTER);
    }

    static void reset() {
        title = null;
        requestUrl = null;
    }
}
