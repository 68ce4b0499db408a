import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener 
{
    public static byte[] buffer;
    public static InputStream resourceStream;
    public static int currentScreen;
    public static int frame;
    public static int[] keyCodes = {53, 54, 55, 56, 57, 58, 59};
    public static int currentState;
    public static int previousState;
    public static int stateCounter;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static GameObject primaryObject;
    public static GameObject secondaryObject;
    public static int selectedIndex;
    public static int timerIndex = -1;
    public static long timerStart;
    public static long timerNow;
    public static int[] timerDurations = {31000, 33000};
    public static int runFlags;
    public static long lastFrameTime;
    public static long frameTime;
    public static long frameDelta;
    public static int keysPressed;
    public static int prevKeysPressed;
    public static int keysHeld;
    public static int prevKeysHeld;
    public static int keysReleased;

    // Main loop: bit 0 of runFlags keeps it running, bit 1 suspends drawing.
    public final void run() {
        runFlags |= 1;
        while ((runFlags & 1) != 0) {
            lastFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            frameDelta = frameTime - lastFrameTime;
            // The timer is checked against timerNow from the previous frame, so it fires one frame
            // late at most; only slot 0 is ever checked, and it fires once before timerIndex is
            // set back to -1.
            if (timerIndex == 0 && timerNow - timerStart >= timerDurations[timerIndex]) {
                onTimerExpired();
                timerIndex = -1;
            }
            timerNow = lastFrameTime;
            if ((runFlags & 2) == 0)
                try {
                    paintFrame(super.getGraphics());
                    super.flushGraphics();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            try {
                // Pads each frame to about 120 ms, e.g. an 80 ms frame sleeps 40 ms. A negative
                // delta (clock moved back) or one of 120 ms or more gets no padding.
                if (frameDelta < 120L && frameDelta >= 0L)
                    Thread.sleep(120L - frameDelta);
                // The extra 5 ms is always added, so a frame never takes under about 125 ms.
                Thread.sleep(5L);
            } catch (Exception e) {}
            // A pending URL ends the loop after this frame; the request is made only once the loop
            // has stopped.
            if (Navigator.requestUrl != null)
                runFlags &= ~1;
        }

        Display.getDisplay(GloftOKTO.instance).setCurrent(null);
        if (Navigator.requestUrl != null) {
            try {
                GloftOKTO.instance.platformRequest(Navigator.requestUrl);
            } catch (Exception e) {}
            Navigator.requestUrl = null;
        }
        GloftOKTO.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        // Assigning, not OR-ing, means a new press replaces every key held before it.
        keysPressed = keysHeld = keyCodeToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        // Soft keys -6 and -7 are not re-added on auto-repeat.
        if (keyCode != -6 && keyCode != -7)
            keysHeld |= keyCodeToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keysReleased |= keyCodeToMask(keyCode);
    }

    private void updateKeyState() {
        prevKeysHeld = keysHeld;
        prevKeysPressed = keysPressed;
        if (keysReleased != 0)
            keysPressed = keysHeld &= ~keysReleased;
        keysReleased = 0;
    }

    private void clearKeyEdge() {
        // If any pressed bit was also pressed last frame, the whole pressed mask is cleared, so a
        // press is seen for one frame only.
        if ((prevKeysPressed & keysPressed) != 0)
            keysPressed = 0;
    }

    // Maps a key code to its bit in the key masks.
    protected final int keyCodeToMask(int keyCode) {
        switch (keyCode) {
        case 48: return 0x000001;     // '0'
        case 49: return 0x000002;     // '1'
        case 50: return 0x000004;     // '2'
        case 51: return 0x000008;     // '3'
        case 52: return 0x000010;     // '4'
        case 53: return 0x000020;     // '5'
        case 54: return 0x000040;     // '6'
        case 55: return 0x000080;     // '7'
        case 56: return 0x000100;     // '8'
        case 57: return 0x000200;     // '9'
        case 35: return 0x000400;     // '#'
        case 42: return 0x000800;     // '*'
        case -6: return 0x001000;
        case -7: return 0x002000;
        case -1: return 0x004000;
        case -3: return 0x008000;
        case -4: return 0x010000;
        case -5: return 0x040000;
        case -2: return 0x020000;
        case 23: return 0x080000;
        case 24: return 0x100000;
        default: return 0;
        }
    }

    public static final void loadHeader() {
        try {
            DataInputStream in = new DataInputStream(GloftOKTO.instance.getClass().getResourceAsStream("0"));
            // Room for 60 records of 10 bytes each.
            buffer = new byte[10 * 60];
            in.read(buffer, 0, buffer.length);
            in.close();
        } catch (Exception e) {}
    }

    public static final void closeResourceStream() {
        try {
            resourceStream.close();
        } catch (Exception e) {}
        resourceStream = null;
        System.gc();
        // frame tracks the read position in resourceStream, so it starts at 0 again with each new
        // stream.
        frame = 0;
    }

    public static final String readString(byte[] array, int index) {
        // Layout: a big-endian u16 count n at bytes 1 and 2, then n u16 offsets measured from the
        // end of that table. With n = 2 the text starts at byte 7, and an offset of 5 points at
        // byte 12.
        int i = 3 + (((array[1] & 0xFF) << 8) + (array[2] & 0xFF)) * 2 + (((array[3 + index * 2] & 0xFF) << 8) + (array[4 + index * 2] & 0xFF));
        int j = i;
        while (array[j] != 0) j++;

        String str="";
        try {
            str = new String(array, i, j - i, "ISO-8859-1");
        } catch (Exception e) {}
        return str;
    }

    // buffer holds records of 10 bytes each: a screen byte, one more byte and
    // two big-endian u32s (size, offset). Return one resource's raw data,
    // keeping the current screen file's stream open unless closeAfter is set.
    public static final byte[] readResourceEntry(int index, boolean closeAfter) {
        byte screen = buffer[index * 10];

        int idx = 1+1;
        int offset = ((buffer[index * 10 + idx + 4] & 0xFF) << 24) + ((buffer[index * 10 + idx + 4 + 1] & 0xFF) << 16) + ((buffer[index * 10 + idx + 4 + 2] & 0xFF) << 8) + (buffer[index * 10 + idx + 4 + 3] & 0xFF);
        int size = ((buffer[index * 10 + idx] & 0xFF) << 24) + ((buffer[index * 10 + idx + 1] & 0xFF) << 16) + ((buffer[index * 10 + idx + 2] & 0xFF) << 8) + (buffer[index * 10 + idx + 3] & 0xFF);
        
        if (currentScreen != screen) {
            if (resourceStream != null)
                closeResourceStream();
            currentScreen = screen;
        }
        if (resourceStream == null) {
            resourceStream = GloftOKTO.instance.getClass().getResourceAsStream("" + getScreenName(screen));
            frame = 0;
        }
        // The stream only moves forward, so a resource behind the current position gives null. For
        // example, with frame 100, offset 250 and size 40, 150 bytes are skipped and frame becomes
        // 290.
        int skip = offset - frame;
        if (skip < 0) return null;
        try {
            int remaining = skip;
            while (remaining > 0) {
                int skipCount = remaining > 1024 ? 1024 : remaining;
                byte tmp[] = new byte[skipCount];
                resourceStream.read(tmp, 0, skipCount);
                remaining -= skipCount;
            }
            byte res[] = new byte[size];
            resourceStream.read(res, 0, size);
            if (closeAfter)
                closeResourceStream();
            else
                frame = frame + skip + size;
            return res;
        } catch (Exception e) {}
        return null;
    }
}
