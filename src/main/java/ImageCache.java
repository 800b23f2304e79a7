/*
 * Caches up to 500 images by index with least-recently-used eviction, keeping the summed width
 * times height of loaded images under memoryLimit. Sizes are read lazily through
 * Messages.readMetrics. Each lookup stamps lastUse with a rising counter, and evictOne uses those
 * stamps to pick its victim. init must run before any other method, since every array is created
 * there.
 */
import javax.microedition.lcdui.Image;

final class ImageCache {
    private static int memoryLimit;
    private static Image[] images;
    private static int[] lastUse;
    private static short[] widths;
    private static short[] heights;
    private static int[][] palettes;
    private static int[] scratch;
    private static Image placeholder;
    private static int missCount;
    private static int usedBytes;
    private static int useCounter;

    static {
        memoryLimit = 300000;
        scratch = new int[4];
    }

    static int getWidth(int index) {
        // A width of -1 marks metrics not yet read, and loadMetrics fills height at the same time,
        // so one check covers both.
        if (widths[index] < 0) {
            loadMetrics(index);
        }

        return widths[index];
    }

    static int getHeight(int index) {
        if (widths[index] < 0) {
            loadMetrics(index);
        }

        return heights[index];
    }

    private static void loadMetrics(int index) {
        Messages.readMetrics(index, scratch);
        widths[index] = (short) scratch[0];
        heights[index] = (short) scratch[1];
    }

    static Image getImage(int index) {
        Image cached;
        if ((cached = images[index]) != null) {
            lastUse[index] = useCounter++;
            return cached;
        } else {
            loadMetrics(index);
            // Room that must be left for the new image. Example: a 100 by 50 image needs usedBytes
            // at or below 300000 - 5000 = 295000 before it loads.
            int budget = memoryLimit - widths[index] * heights[index];

            while (usedBytes > budget) {
                evictOne();
            }

            Image loaded;
            images[index] = loaded = Messages.loadImage(index, palettes[index]);
            // The slot stays null after a failure, so the next request for this index tries the
            // load again.
            if (loaded == null) {
                // Loading failed: free part of the cache and hand back the placeholder
                // On a failed load, eviction frees about 10% of used space, and the placeholder is
                // returned.
                int target = usedBytes * 90 / 100;

                while (usedBytes > target && usedBytes > 0) {
                    evictOne();
                }

                lastUse[index] = useCounter++;
                ++missCount;
                return placeholder;
            } else {
                usedBytes += widths[index] * heights[index];
                lastUse[index] = useCounter++;
                return loaded;
            }
        }
    }

    // Drops the least recently used image
    private static void evictOne() {
        int victim = -1;
        int oldest = Integer.MAX_VALUE;

        for (int n = 0; n < 500; ++n) {
            // The strict comparison makes the lowest index win among equal stamps.
            if (images[n] != null && lastUse[n] < oldest) {
                oldest = lastUse[n];
                victim = n;
            }
        }

        // With nothing loaded there is nothing to evict, and usedBytes is left as it is.
        if (victim < 0) {
            return;
        } else {
            usedBytes -= widths[victim] * heights[victim];
            images[victim] = null;
            System.gc();
        }
    }

    static void init() {
        placeholder = Image.createImage(1, 1);
        images = new Image[500];
        lastUse = new int[500];
        widths = new short[500];
        heights = new short[500];
        palettes = new int[500][];

        // -1 in widths and heights marks metrics unknown, so getWidth, getHeight and getImage read
        // them on first use.
        for (int index = 0; index < 500; ++index) {
            images[index] = null;
            lastUse[index] = 0;
            widths[index] = -1;
            heights[index] = -1;
            palettes[index] = null;
        }

    }
}
