/*
 * Builds the game's binary resources from text sources in the source directory. First it builds
 * named byte entries: the string table, the numbered data blocks D<k>, the sprite resources
 * S<slot> and seven blank sound slots A0 to A6. It then reads resources.txt, which maps each of 60
 * consecutive resource indices to a pack and an entry name. Each entry is appended to its pack's
 * buffer, and a 10-byte record holding the pack number, the size and the offset within the pack is
 * filled in. Every entry must exist before that loop runs, because the loop looks entries up by
 * name.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game's resources from the readable sources in this directory:
 * java BuildData.java <srcdir> <outdir>
 * writes <outdir>/0 (60 records of 10 bytes: pack id, 0, u32 size, u32 offset) and the packs
 * STRINGS, COMMON, ... SOUND (the entries of each pack concatenated in rising resource index).
 */
public class BuildData {
    /**
     * The pack number written to the index is the position in this array, so reordering it changes
     * every record.
     */
    static final String[] PACKS = {"STRINGS", "COMMON", "MAIN_MENU", "REUSE", "HOTEL", "BOSS1", "CLUB", "BOSS2", "IGP", "SOUND"};

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("strings", strings(src.resolve("strings.txt")));
        tables(src.resolve("tables.txt"), entries);
        sprites(src.resolve("sprites.txt"), entries);
        // sound slots A0-A6 are blank placeholders: a MIDI file with one empty track, which plays nothing
        byte[] blank = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (int a = 0; a < 7; a++) entries.put("A" + a, blank);

        ByteArrayOutputStream[] packs = new ByteArrayOutputStream[PACKS.length];
        for (int p = 0; p < packs.length; p++) packs[p] = new ByteArrayOutputStream();
        // 60 records of 10 bytes each; byte 1 of a record is never written and stays 0.
        byte[] index = new byte[600];
        int next = 0;
        for (String line : lines(src.resolve("resources.txt"), true)) {
            String[] t = line.split("\\s+");
            int r = Integer.parseInt(t[0]);
            int p = List.of(PACKS).indexOf(t[1]);
            byte[] e = entries.get(t[2]);
            // Records must be listed as 0, 1, 2 and so on, with no gap or repeat, because r must
            // equal next; an unknown pack or entry name is rejected too.
            if (r != next || p < 0 || e == null) throw new IllegalArgumentException("resources.txt: " + line);
            index[r * 10] = (byte) p;
            put32(index, r * 10 + 2, e.length);
            // The offset is the pack's size before the write: entries of 5 and 7 bytes in one pack
            // get offsets 0 and 5. A name used by several records is written again at each.
            put32(index, r * 10 + 6, packs[p].size());
            packs[p].write(e);
            next++;
        }
        if (next != 60) throw new IllegalArgumentException("resources.txt: " + next + " records, 60 needed");
        Files.createDirectories(out);
        Files.write(out.resolve("0"), index);
        for (int p = 0; p < PACKS.length; p++) Files.write(out.resolve(PACKS[p]), packs[p].toByteArray());
    }

    /** Lines without comments and blanks; '#' starts a comment (in strings.txt only at a line start). */
    static List<String> lines(Path f, boolean inlineComments) throws IOException {
        List<String> r = new ArrayList<>();
        for (String s : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            // With inline comments, everything from the first '#' is dropped and the rest is
            // trimmed. Without them, only lines starting with '#' are skipped, and texts keep
            // their spaces and any later '#'.
            if (inlineComments && s.indexOf('#') >= 0) s = s.substring(0, s.indexOf('#'));
            if (s.startsWith("#") || s.trim().isEmpty()) continue;
            r.add(inlineComments ? s.trim() : s);
        }
        return r;
    }

    static void put32(byte[] b, int at, int v) {
        // Big-endian: v = 0x01020304 gives bytes 01 02 03 04.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (24 - 8 * i));
    }

    static void u16(ByteArrayOutputStream o, int v) {
        // Both signed and unsigned 16-bit values pass; -1 is written as FF FF, since write keeps
        // only the low 8 bits.
        if (v < -32768 || v > 65535) throw new IllegalArgumentException("16-bit value out of range: " + v);
        o.write(v >> 8);
        o.write(v);
    }

    /** Byte 0 unused, u16 count n, n u16 offsets from byte 3 + 2n, NUL-terminated ISO-8859-1 texts. */
    static byte[] strings(Path f) throws IOException {
        Map<Integer, String> texts = new HashMap<>();
        int n = 0;
        for (String s : lines(f, false)) {
            // The split happens at the first tab only; a line without a tab gives an empty text.
            String[] t = s.split("\t", 2);
            int i = Integer.parseInt(t[0].trim());
            texts.put(i, t.length > 1 ? t[1] : "");
            // n is the highest index plus one, and missing indices become empty texts: indices 0
            // and 2 give n = 3, with entry 1 a lone NUL. A repeated index keeps its last text.
            n = Math.max(n, i + 1);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        head.write(0);
        u16(head, n);
        for (int i = 0; i < n; i++) {
            // Offsets count from the start of the body; once the body passes 65535 bytes, u16
            // throws.
            u16(head, body.size());
            // Characters outside ISO-8859-1 are replaced by '?' when encoded.
            body.write(texts.getOrDefault(i, "").getBytes(StandardCharsets.ISO_8859_1));
            body.write(0);
        }
        head.write(body.toByteArray());
        return head.toByteArray();
    }

    /** "block k" then bytes; "block 1 cos" is the cosine table read by getCosValue. */
    static void tables(Path f, Map<String, byte[]> entries) throws IOException {
        String name = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String s : lines(f, true)) {
            String[] t = s.split("\\s+");
            if (t[0].equals("block")) {
                // A block is stored only when the next "block" line starts; the last one is stored
                // after the loop. A repeated block number overwrites the earlier block.
                if (name != null) entries.put(name, b.toByteArray());
                name = "D" + t[1];
                b = new ByteArrayOutputStream();
                if (t.length > 2 && t[2].equals("cos"))
                    for (int i = 0; i <= 90; i++) u16(b, (int) Math.round(4096 * Math.cos(Math.toRadians(i))));
                continue;
            }
            for (String v : t) {
                int x = Integer.parseInt(v);
                // Bytes before any block line are rejected; negatives down to -128 are stored in
                // two's complement.
                if (name == null || x < -128 || x > 255) throw new IllegalArgumentException("tables.txt: " + s);
                b.write(x);
            }
        }
        if (name != null) entries.put(name, b.toByteArray());
    }

    /** Sprite resource: type, font size, palettes (u24 each), frames (s16 x, y, u16 w, h), animations. */
    static void sprites(Path f, Map<String, byte[]> entries) throws IOException {
        List<String> all = lines(f, true);
        // The inner loop also advances i, leaving it on the sprite's last body line, so the outer
        // i++ lands on the next header.
        for (int i = 0; i < all.size(); i++) {
            String[] h = all.get(i).split("\\s+");
            if (!h[0].startsWith("S")) throw new IllegalArgumentException("sprites.txt: expected S<slot>: " + all.get(i));
            boolean font = h[1].equals("font");
            List<int[]> frames = new ArrayList<>();
            List<int[]> anims = new ArrayList<>();
            // Body lines run until the next line starting with "S".
            for (; i + 1 < all.size() && !all.get(i + 1).startsWith("S"); i++) {
                String[] t = all.get(i + 1).split("\\s+");
                boolean isFrame = t[0].startsWith("F");
                // "F0-3" gives frames 0 to 3 the same four values, and "F5" gives one frame; any
                // first letter other than F makes an animation line.
                String[] range = t[0].substring(1).split("-");
                int a = Integer.parseInt(range[0]);
                int z = Integer.parseInt(range[range.length - 1]);
                List<int[]> list = isFrame ? frames : anims;
                int[] v = new int[isFrame ? 4 : 2 * (t.length - 1)];
                for (int k = 1; k < t.length; k++) {
                    if (isFrame) {
                        v[k - 1] = Integer.parseInt(t[k]);
                    } else {
                        // Animation steps are frame:ticks pairs.
                        v[2 * k - 2] = Integer.parseInt(t[k].split(":")[0]);
                        v[2 * k - 1] = Integer.parseInt(t[k].split(":")[1]);
                    }
                }
                for (int k = a; k <= z; k++) {
                    // Indices must continue the list in order, so F0 followed by F2 fails.
                    if (k != list.size()) throw new IllegalArgumentException("sprites.txt: " + h[0] + " numbering gap at " + t[0]);
                    list.add(v);
                }
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(font ? 1 : 0);
            // For "S1 font 8 FFFFFF", the type is 1, the size is 8 and the palettes start at field
            // 3; otherwise they start at field 2.
            o.write(font ? Integer.parseInt(h[2]) : 0);
            int c0 = font ? 3 : 2;
            o.write(h.length - c0);
            for (int c = c0; c < h.length; c++) {
                // Hex colour: the top byte is written first, then the low 16 bits.
                int rgb = Integer.parseInt(h[c], 16);
                o.write(rgb >> 16);
                u16(o, rgb & 0xFFFF);
            }
            u16(o, frames.size());
            for (int[] fr : frames) for (int v : fr) u16(o, v);
            u16(o, anims.size());
            for (int[] an : anims) {
                o.write(an.length / 2);
                for (int k = 0; k < an.length; k += 2) {
                    // A step must name an existing frame and last at least one tick; its tick
                    // count is written as a single byte.
                    if (an[k] >= frames.size() || an[k + 1] < 1) throw new IllegalArgumentException("sprites.txt: bad step in " + h[0]);
                    u16(o, an[k]);
                    o.write(an[k + 1]);
                }
            }
            entries.put(h[0], o.toByteArray());
        }
    }
}
