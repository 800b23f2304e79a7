import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build tool: writes /res.dat from the readable description (src/main/res/res.txt). The bundle
 * is a u16 entry count, then per entry a u16 index, an s32 length and the bytes; Messages reads it.
 */
public class ResDat {
    /**
     * The bundle lists each entry once. A later line naming the same id replaces the earlier
     * entry. The ids are written in ascending order because the TreeMap iterates its keys that
     * way.
     */
    public static void main(String[] args) throws Exception {
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] f = line.trim().split("\\s+");
            // A blank line splits to a single empty field, so blank lines and lines starting with
            // '#' are both skipped.
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            // "3-5" gives the ids 3, 4 and 5. A bare "7" splits to one element, so first and last
            // are both 7.
            String[] range = f[1].split("-");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            for (int id = first; id <= last; ++id) {
                // entry(f) runs once per id, so each id in a range gets its own copy of the same
                // bytes.
                entries.put(id, entry(f));
            }
        }
        Paths.get(args[1]).getParent().toFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
            // writeShort keeps only the low 16 bits of the count and of each id. Messages also
            // holds only 500 slots, so ids must stay below 500.
            out.writeShort(entries.size());
            for (Integer id : entries.keySet()) {
                out.writeShort(id);
                out.writeInt(entries.get(id).length);
                out.write(entries.get(id));
            }
        }
    }

    private static byte[] entry(String[] f) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (f[0]) {
            case "image": {
                String[] size = f[2].split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < image.getHeight(); ++y) {
                    for (int x = 0; x < image.getWidth(); ++x) {
                        // f[3] is one hex RGB value used for every pixel. For example, "FF0000"
                        // fills the image with red.
                        image.setRGB(x, y, Integer.parseInt(f[3], 16));
                    }
                }
                // Written as PNG so that Messages.readMetrics can find the width and height at
                // bytes 16 to 23 of the IHDR header.
                ImageIO.write(image, "png", out);
                break;
            }
            case "font":
                // glyph count 1, first and last code, line height; glyph 0 has the first code and sits
                // at sheet x 0, y 0
                out.write(new byte[] {1, (byte) Integer.parseInt(f[2]), (byte) Integer.parseInt(f[3]), (byte) Integer.parseInt(f[4]),
                        (byte) Integer.parseInt(f[2]), 0, (byte) Integer.parseInt(f[5]), 0});
                break;
            case "midi":
                // header: format 0, one track, 96 ticks per quarter; the track holds only its end
                out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
                break;
            case "strings":
                // The count comes first, as Messages.setLanguage expects. For example, "Text" with
                // 3 gives "Text 0", "Text 1" and "Text 2".
                out.writeShort(Integer.parseInt(f[3]));
                for (int id = 0; id < Integer.parseInt(f[3]); ++id) {
                    out.writeUTF(f[2] + " " + id);
                }
                break;
            default:
                throw new IllegalArgumentException(f[0]);
        }
        return bytes.toByteArray();
    }
}
