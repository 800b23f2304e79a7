import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The resource bundle (images, font data, sounds and string tables by index), the strings of
 * the current language, and the saved records. The bundle is a u16 entry count, then per entry a
 * u16 index, an s32 length and the entry's bytes; images are PNG files.
 */
final class Messages {
    static int launchCount;
    /**
     * A bundle index of 500 or more throws and ends loading. Entries read before that point are
     * kept.
     */
    private static byte[][] entries = new byte[500][];
    private static String[] strings = new String[0];

    static void loadBundle(String path) {
        try {
            // A missing resource gives a null stream, which fails on the first read. That failure
            // is caught, so the bundle stays empty.
            DataInputStream in = new DataInputStream(Messages.class.getResourceAsStream(path));
            // Unsigned reads mirror the u16 values ResDat writes.
            for (int count = in.readUnsignedShort(); count > 0; --count) {
                int index = in.readUnsignedShort();
                in.readFully(entries[index] = new byte[in.readInt()]);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    // Width and height of image index, read from its PNG header; 1x1 when there is none.
    static void readMetrics(int index, int[] out) {
        out[0] = 1;
        out[1] = 1;
        try {
            // A PNG starts with an 8-byte signature, then the IHDR length and tag, then width and
            // height as big-endian ints. A missing entry leaves the size at 1x1.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(entries[index], 16, 8));
            out[0] = in.readInt();
            out[1] = in.readInt();
        } catch (Exception e) {
        }
    }

    /**
     * The image at index, or null. The palette holds pairs of colours: each opaque pixel of the
     * first colour of a pair is given the second.
     */
    static Image loadImage(int index, int[] palette) {
        try {
            Image image = Image.createImage(entries[index], 0, entries[index].length);
            if (palette != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = new int[width * height];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int p = 0; p < pixels.length; ++p) {
                    for (int pair = 0; pair + 1 < palette.length; pair += 2) {
                        // Transparent pixels are skipped and alpha is kept. The first matching
                        // pair wins. For example, {0xFF0000, 0x00FF00} turns opaque red into
                        // green.
                        if (pixels[p] >>> 24 != 0 && (pixels[p] & 0xFFFFFF) == palette[pair]) {
                            pixels[p] = pixels[p] & 0xFF000000 | palette[pair + 1];
                            break;
                        }
                    }
                }
                image = Image.createRGBImage(pixels, width, height, true);
            }
            return image;
        } catch (Exception e) {
            // Returns null for a missing entry or for bytes that do not decode as an image.
            return null;
        }
    }

    static InputStream openStream(int index) {
        return entries[index] == null ? null : new ByteArrayInputStream(entries[index]);
    }

    static byte[] readBytes(int index, String name, int offset, int length, int flags) {
        return entries[index];
    }

    // The font whose glyph data is at index and whose sheet is the image just before it.
    static BitmapFont createFont(int index, int[] palette, int red, int green, int blue) {
        return new BitmapFont(-(index - 1), index, red, green, blue);
    }

    // Makes the string table at index the current one: a u16 count, then each string as UTF.
    static void setLanguage(int index) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(entries[index]));
            String[] table = new String[in.readUnsignedShort()];
            for (int id = 0; id < table.length; ++id) {
                table[id] = in.readUTF();
            }
            // The table is replaced only after it is fully read, so a failed read keeps the
            // previous language.
            strings = table;
        } catch (Exception e) {
        }
    }

    static String get(int id) {
        // Unknown ids, and all ids before any table is loaded, give "".
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    static void saveRecord(String name, int[] data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int index = 0; index < data.length; ++index) {
                out.writeInt(data[index]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Only record 1 is used. The first save adds it, and a new store numbers its first
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // The ints saved under name, or null when there is no record.
    static int[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // Each int takes 4 bytes, big-endian, as saveRecord writes them.
            int[] data = new int[record.length / 4];
            for (int index = 0; index < data.length; ++index) {
                data[index] = in.readInt();
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
