import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite, animation and font resource. The resource (big-endian) holds: u8 type (0 image, 1 font),
 * u8 MIDP font size, u8 palette count P, P x u24 RGB colour, u16 frame count F, F x (s16 x, s16 y,
 * u16 w, u16 h) frame boxes, u16 animation count A, A x (u8 N, N x (u16 frame, u8 ticks)).
 * There is no art: a frame is drawn as a filled box of its own size in the flat colour of the
 * current palette, and a font draws its text with the MIDP Font in that colour.
 */
public class Sprite {
    static final int SLOTS = 32;

    /** Width and height of the last measured or drawn string. */
    public static int textWidth;
    public static int textHeight;
    /** Callers set it to -1 when the text or first line changes; layouts are not cached. */
    public static int cachedLine = -1;
    /** Typewriter reveal: characters shown (0 restarts, -1 shows all); see drawWrappedText. */
    public static int typingPosition;
    public static boolean typingDone;
    /** Set to 1 by the story screen; enables the typewriter reveal. */
    public static int renderMode;

    /** Palette count. */
    public int paletteCount;
    /** The raw resource, dropped by the loader after setup. */
    public byte[] pixelData;
    /** Per slot: step within the current animation. */
    public int[] frameIndex = new int[SLOTS];
    /** Extra pixels between wrapped lines. */
    public int lineSpacing;

    int[] colors;
    int palette;
    Font font;
    int[] frameX, frameY, frameW, frameH;
    int[][] animFrame, animTicks;
    int[] slotAnim = new int[SLOTS];
    int[] slotTick = new int[SLOTS];
    boolean[] slotLoop = new boolean[SLOTS];
    boolean[] slotDone = new boolean[SLOTS];
    int pos;

    public Sprite(byte[] data, int flags) {
        pixelData = data;
        pos = 0;
        int type = u8();
        int fontSize = u8();
        paletteCount = u8();
        colors = new int[paletteCount];
        for (int p = 0; p < paletteCount; p++) {
            colors[p] = u8() << 16 | u16();
        }
        int n = u16();
        frameX = new int[n];
        frameY = new int[n];
        frameW = new int[n];
        frameH = new int[n];
        for (int f = 0; f < n; f++) {
            frameX[f] = (short) u16();
            frameY[f] = (short) u16();
            frameW[f] = u16();
            frameH[f] = u16();
        }
        n = u16();
        animFrame = new int[n][];
        animTicks = new int[n][];
        for (int a = 0; a < n; a++) {
            int steps = u8();
            animFrame[a] = new int[steps];
            animTicks[a] = new int[steps];
            for (int s = 0; s < steps; s++) {
                animFrame[a][s] = u16();
                animTicks[a][s] = u8();
            }
        }
        if (type == 1) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        }
    }

    int u8() {
        return pixelData[pos++] & 0xFF;
    }

    int u16() {
        return u8() << 8 | u8();
    }

    /** Prepares palette p. The colours are flat and were read by the constructor: nothing to build. */
    public void preparePalette(int p, int a, int b, int c) {
    }

    public void setPalette(int p) {
        palette = p;
    }

    public int getPalette() {
        return palette;
    }

    // ---- frames

    public void drawFrame(Graphics g, int frame, int x, int y, int f1, int f2, int f3) {
        g.setColor(colors[palette]);
        g.fillRect(x + frameX[frame], y + frameY[frame], frameW[frame], frameH[frame]);
    }

    public int getFrameX(int frame) {
        return frameX[frame];
    }

    public int getFrameY(int frame) {
        return frameY[frame];
    }

    public int getFrameWidth(int frame) {
        return frameW[frame];
    }

    public int getFrameHeight(int frame) {
        return frameH[frame];
    }

    /** x-step for tiling: the width of frame `frame`. */
    public int getTileWidth(int frame) {
        return frameW[frame];
    }

    /** Height of the first frame of animation `anim`. */
    public int getFrameSize(int anim) {
        return frameH[animFrame[anim][0]];
    }

    // ---- animation slots (a slot never set plays animation 0 once)

    public void setAnimation(int slot, int anim, boolean loop) {
        slotAnim[slot] = anim;
        slotLoop[slot] = loop;
        slotDone[slot] = false;
        slotTick[slot] = 0;
        frameIndex[slot] = 0;
    }

    public int getAnimation(int slot) {
        return slotAnim[slot];
    }

    /** One tick: a step moves on after its ticks; loops wrap, one-shots stop on their last step. */
    public void advanceFrame(int slot) {
        if (slotDone[slot]) {
            return;
        }
        int a = slotAnim[slot];
        if (++slotTick[slot] < animTicks[a][frameIndex[slot]]) {
            return;
        }
        slotTick[slot] = 0;
        if (frameIndex[slot] + 1 < animFrame[a].length) {
            frameIndex[slot]++;
        } else if (slotLoop[slot]) {
            frameIndex[slot] = 0;
        } else {
            slotDone[slot] = true;
        }
    }

    public boolean isAnimationFinished(int slot) {
        return slotDone[slot];
    }

    public int getCurrentFrame(int slot) {
        return animFrame[slotAnim[slot]][frameIndex[slot]];
    }

    public void drawAnimation(Graphics g, int slot, int x, int y, int f1, int f2, int f3) {
        drawFrame(g, getCurrentFrame(slot), x, y, 0, 0, 0);
    }

    // ---- text

    public void setText(String s) {
        textWidth = font.stringWidth(s);
        textHeight = font.getHeight();
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, 0, null);
    }

    /** fx 1 offsets character k by (fxData[4k+1], fxData[4k+3]). */
    public void drawString(Graphics g, String s, int x, int y, int anchor, int fx, int[] fxData) {
        setText(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }
        g.setFont(font);
        g.setColor(colors[palette]);
        if (fx == 0) {
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            g.drawChar(c, x + fxData[4 * k + 1], y + fxData[4 * k + 3], Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(c);
        }
    }

    /** Splits s into lines: '|' breaks a line, words wrap to width w. */
    String[] wrap(String s, int w) {
        Vector lines = new Vector();
        int i = 0;
        while (true) {
            int end = s.indexOf('|', i);
            if (end < 0) {
                end = s.length();
            }
            String line = "";
            while (i <= end) {
                int sp = s.indexOf(' ', i);
                if (sp < 0 || sp > end) {
                    sp = end;
                }
                String word = s.substring(i, sp);
                String t = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(t) > w) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = t;
                }
                i = sp + 1;
            }
            lines.addElement(line);
            if (end == s.length()) {
                break;
            }
        }
        String[] r = new String[lines.size()];
        lines.copyInto(r);
        return r;
    }

    /**
     * Word-wrapped text in width w, lines anchored by TOP | HCENTER (centred on x) or TOP | LEFT (left at x).
     * mode 1: all lines, centred vertically on y. mode 2: h lines from line `start`, top at y.
     * mode 3: returns the page count for h lines a page. mode 4: returns the line count.
     * In mode 2 with anchor TOP | LEFT (only the story screen) and renderMode 1, the page is revealed
     * one character per draw from typingPosition; typingDone tells when it is all shown.
     */
    public int drawWrappedText(Graphics g, String s, int x, int y, int w, int h, int start, int anchor, int mode) {
        String[] lines = wrap(s, w);
        int n = lines.length;
        if (mode == 3) {
            return (n + h - 1) / h;
        }
        if (mode == 4) {
            return n;
        }
        int pitch = font.getHeight() + lineSpacing;
        int first = 0, last = n;
        if (mode == 1) {
            y -= (n * pitch - lineSpacing) / 2;
        } else {
            first = start;
            last = Math.min(n, start + h);
        }
        int shown = Integer.MAX_VALUE;
        if (mode == 2 && anchor == (Graphics.TOP | Graphics.LEFT) && renderMode == 1 && typingPosition >= 0) {
            int total = 0;
            for (int i = first; i < last; i++) {
                total += lines[i].length();
            }
            if (typingPosition < total) {
                typingPosition++;
            }
            shown = typingPosition;
            typingDone = shown >= total;
        } else {
            typingDone = true;
        }
        for (int i = first; i < last && shown > 0; i++) {
            String line = lines[i];
            if (line.length() > shown) {
                line = line.substring(0, shown);
            }
            shown -= line.length();
            drawString(g, line, x, y, anchor, 0, null);
            y += pitch;
        }
        return n;
    }
}
