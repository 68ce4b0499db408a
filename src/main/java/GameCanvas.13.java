/*
 * Maps device key codes to bit flags and loads packed resources. An index is read once from
 * resource "0", then entries are pulled from data files through one shared forward-only stream.
 * loadIndex must run before readEntry, which decodes 10-byte records from buffer. openFileId,
 * resourceStream and streamPosition together track which file is open and how far it has been
 * read. When readEntry is called without closing, the next read from the same file can continue
 * without reopening.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Random random = new Random();
    public static byte[] buffer;
    public static InputStream resourceStream;
    public static int openFileId;
    public static int streamPosition;
    public static boolean paused2 = false;
    public static boolean cheatActive = false;
    public static boolean flipped;

    /**
     * Each recognised code gets its own bit, so several held keys can be ORed into one int. Digits
     * '0' (48) to '9' (57) map in order to 1 through 512, and any unlisted code yields 0.
     */
    protected final int keyMask(int keyCode) {
        switch (keyCode) {
            case -6:
                return 4096;
            case -7:
                return 8192;
            case -3:
                return 32768;
            case -4:
                return 65536;
            case -5:
                return 262144;
            case -1:
                return 16384;
            case -2:
                return 131072;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 42:
                return 2048;
            case 35:
                return 1024;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            default:
        }
        return 0;
    }

    public static final void loadIndex() {
        try {
            DataInputStream dis = new DataInputStream(GloftOKTO.instance.getClass().getResourceAsStream("0"));
            // Only the first 500 bytes are kept, so at most 50 ten-byte entries are addressable. A
            // failure is swallowed, leaving buffer null or partly filled.
            buffer = new byte[500];
            dis.readFully(buffer, 0, 500);
            dis.close();
        } catch (Exception ex) {
        }
    }

    public static final void closeStream() {
        try {
            resourceStream.close();
        } catch (Exception ex) {
        }
        // Clearing the stream and zeroing streamPosition makes the next readEntry reopen its file
        // from the start.
        resourceStream = null;
        System.gc();
        streamPosition = 0;
    }

    // Reads a zero-terminated string; the header holds a count and a table of 16-bit offsets.
    public static final String readString(byte[] data, int index) {
        // Strings begin after the header and a table of 2 bytes per string. With a count of 4 and
        // a table value of 7 for index 1, start is 3 + 8 + 7 = 18.
        int start = 3 + (((data[1] & 255) << 8) + (data[2] & 255)) * 2 + (((data[3 + index * 2] & 255) << 8) + (data[4 + index * 2] & 255));
        int end = start;
        while (data[end] != 0) {
            end++;
        }
        String string = "";
        try {
            // ISO-8859-1 maps each byte to one char. If decoding fails, the empty string is
            // returned.
            string = new String(data, start, end - start, "ISO-8859-1");
        } catch (Exception ex) {
        }
        return string;
    }

    // Each 10-byte index entry: file id, one unused byte, 32-bit length, 32-bit offset.
    public static final byte[] readEntry(int entryIndex, boolean closeAfterRead) {
        // Entry 3 begins at byte 30, so its length comes from bytes 32 to 35 and its offset from
        // bytes 36 to 39, both big-endian.
        byte fileId = buffer[entryIndex * 10];
        int offset = (buffer[entryIndex * 10 + 1 + 1 + 4] & 255) << 24 | (buffer[entryIndex * 10 + 1 + 1 + 4 + 1] & 255) << 16 | (buffer[entryIndex * 10 + 1 + 1 + 4 + 2] & 255) << 8 | buffer[entryIndex * 10 + 1 + 1 + 4 + 3] & 255;
        int length = (buffer[entryIndex * 10 + 1 + 1] & 255) << 24 | (buffer[entryIndex * 10 + 1 + 1 + 1] & 255) << 16 | (buffer[entryIndex * 10 + 1 + 1 + 2] & 255) << 8 | buffer[entryIndex * 10 + 1 + 1 + 3] & 255;
        // openFileId names the file resourceStream has open; a different file id forces a reopen from
        // position zero.
        if (openFileId != fileId) {
            if (resourceStream != null) {
                closeStream();
            }
            openFileId = fileId;
        }
        if (resourceStream == null) {
            resourceStream = GloftOKTO.instance.getClass().getResourceAsStream("" + getFileName(fileId));
            streamPosition = 0;
        }
        // Streams can only move forward: skip from the current position to the entry.
        if ((offset = offset - streamPosition) >= 0) {
            int remaining = offset;
            while (remaining > 0) {
                int skipLength;
                byte[] tmp;
                // Skipping uses chunks of at most 1024 bytes, which bounds each temporary
                // allocation.
                if (remaining > 1024) {
                    tmp = new byte[1024];
                    skipLength = 1024;
                } else {
                    tmp = new byte[remaining];
                    skipLength = remaining;
                }
                try {
                    // A read may return fewer bytes than asked; only what it returns is skipped.
                    skipLength = resourceStream.read(tmp, 0, skipLength);
                } catch (Exception ex) {
                    return null;
                }
                if (skipLength < 0) {
                    // At end of stream, skipping stops early and the read below starts wherever
                    // the stream stands.
                    break;
                }
                remaining -= skipLength;
            }
            try {
                byte[] result = new byte[length];
                int got = 0, count;
                // Reading stops after length bytes or when read returns 0 or less. Unread bytes at
                // the tail stay zero.
                while (got < length && (count = resourceStream.read(result, got, length - got)) > 0) {
                    got += count;
                }
                if (closeAfterRead) {
                    // Closing resets the position, so the next call reopens the file.
                    closeStream();
                } else {
                    // streamPosition is the stream position: at 100, an entry at 300 of length 50
                    // skips 200, reads 50 and leaves 350.
                    streamPosition += offset + length;
                }
                return result;
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}
