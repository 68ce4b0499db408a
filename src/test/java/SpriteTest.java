/*
 * Checks Sprite against a sprite built in memory: the sprite helper writes a byte array and parses
 * it from offset 0. Two tests step one animation slot through setAnimation and advanceFrame and
 * read the shown frame. The third counts the lines drawWrappedText lays out. The class setup must
 * run before any Font call, since font metrics come from the emulator's current device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {

    /** MIDP Font metrics go through the emulator's device; a bare device with the AWT font manager is enough. */
    @BeforeClass
    public static void initDevice() {
        System.setProperty("java.awt.headless", "true");
        final FontManager fonts = new J2SEFontManager();
        // The anonymous device overrides only getFontManager, so the single J2SEFontManager made
        // here answers every font lookup.
        DeviceFactory.setDevice(new J2SEDevice() {
            public FontManager getFontManager() {
                return fonts;
            }
        });
    }

    /** type, 2 palettes, frames {(-5,-6,10,12), (0,0,4,3), (1,2,7,8)}, anim 0 = 1x2,2x1, anim 1 = 0x1,2x3. */
    static Sprite sprite(int type) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int[] bytes = {type, 0, 2, 0xFF, 0, 0, 0, 0xFF, 0,
            0, 3, 0xFF, 0xFB, 0xFF, 0xFA, 0, 10, 0, 12, 0, 0, 0, 0, 0, 4, 0, 3, 0, 1, 0, 2, 0, 7, 0, 8,
            0, 2, 2, 0, 1, 2, 0, 2, 1, 2, 0, 0, 1, 0, 2, 3};
        // ByteArrayOutputStream.write keeps the low eight bits of each int, so the table can be
        // written as plain ints from 0 to 0xFF.
        for (int i = 0; i < bytes.length; i++) {
            o.write(bytes[i]);
        }
        return new Sprite(o.toByteArray(), 0);
    }

    @Test
    public void loopingAnimationStepsAfterTicksAndWraps() {
        Sprite s = sprite(0);
        s.setAnimation(3, 0, true);
        assertEquals(1, s.getCurrentFrame(3));
        // Frame 1 lasts two ticks, so one advance keeps it and the second moves to frame 2, the
        // animation's second entry, which is why frameIndex reads 1.
        s.advanceFrame(3);
        assertEquals(1, s.getCurrentFrame(3));
        s.advanceFrame(3);
        assertEquals(2, s.getCurrentFrame(3));
        assertEquals(1, s.frameIndex[3]);
        s.advanceFrame(3);
        assertEquals(1, s.getCurrentFrame(3));
        assertFalse(s.isAnimationFinished(3));
    }

    @Test
    public void oneShotStopsOnLastFrame() {
        Sprite s = sprite(0);
        s.setAnimation(0, 1, false);
        s.advanceFrame(0);
        s.advanceFrame(0);
        s.advanceFrame(0);
        assertEquals(2, s.getCurrentFrame(0));
        assertFalse(s.isAnimationFinished(0));
        // Frame 2 holds three ticks, so five more advances run past the end; a one-shot animation
        // then reports finished but keeps its last frame.
        for (int i = 0; i < 5; i++) {
            s.advanceFrame(0);
        }
        assertTrue(s.isAnimationFinished(0));
        assertEquals(2, s.getCurrentFrame(0));
        // Setting the animation again restarts it at its first frame and clears the finished
        // state.
        s.setAnimation(0, 1, false);
        assertFalse(s.isAnimationFinished(0));
        assertEquals(0, s.getCurrentFrame(0));
    }

    @Test
    public void wrappedTextCounts() {
        Sprite s = sprite(1);
        // With a null Graphics, only the returned line count is checked; the width limit is that
        // of "aa bb".
        int w = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 0).stringWidth("aa bb");
        // "aa bb" | "cc" (wrapped) | "dd" (forced) | "" | "ee"
        String t = "aa bb cc|dd||ee";
        assertEquals(5, s.drawWrappedText(null, t, 0, 0, w, 0, 0, Graphics.TOP | Graphics.LEFT, 4));
        assertEquals(3, s.drawWrappedText(null, t, 0, 0, w, 2, 0, Graphics.TOP | Graphics.LEFT, 3));
        assertEquals(1, s.drawWrappedText(null, "aa bb", 0, 0, w, 2, 0, Graphics.TOP | Graphics.LEFT, 3));
    }
}
