import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of CasinoGame and the table screens: the state every screen shares (screen size, fonts,
 * menu, text page, soft-key labels) and the static drawing helpers. Helpers draw on the current
 * frame's graphics, or on the backdrop buffer between clearBuffer and flushBuffer.
 */
abstract class GameCanvas {
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static Graphics graphics;
    static Graphics bufferGraphics;
    private static Graphics target;
    private static int[] savedClip = new int[4];
    static int ticks;
    static int halfTicks;
    static boolean oddTick;
    static BitmapFont darkFont;
    static BitmapFont lightFont;
    static BitmapFont outlineFont;
    static BitmapFont menuFont;
    static BitmapFont largeFont;
    static BitmapFont titleFont;
    static BitmapFont symbolFont;
    static int[] menuItems = new int[8];
    static int itemCount;
    static int selectedItem;
    static int menuId;
    static int dialogId;
    static int selectedTopic;
    static String[] lines = new String[64];
    static int lineCount;
    static int scroll;
    // -1 until a language is chosen, so the first start shows the language menu.
    static int language = -1;
    static boolean exitAfterRequest;
    static boolean resumeRequested;
    static boolean cheatMode;
    static String gmgUrl;
    // Soft-key labels: a text id, -1 (in-game menu) or -2 (back), drawn from the symbol font;
    // noLabel draws nothing.
    static final int noLabel = -3;
    static int leftSoftkey = noLabel;
    static int centerSoftkey = noLabel;
    static int rightSoftkey = noLabel;
    static int[] hoverTicks = new int[6];
    static Random random = new Random();

    abstract void onKey(int key);

    public void onEnter() {
    }

    public void onExit() {
    }

    private static Graphics target() {
        // With no buffer active, helpers draw on the current frame.
        return target != null ? target : graphics;
    }

    static void drawImage(Graphics g, int imageIndex, int x, int y, int anchor) {
        Image image = ImageCache.getImage(imageIndex);
        // The anchor is read as BitmapFont reads it; the image is then drawn from its top left.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= image.getWidth() / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= image.getWidth();
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= image.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= image.getHeight();
        }
        // 20 is TOP|LEFT.
        g.drawImage(image, x, y, 20);
    }

    static void drawImage(int imageIndex, int x, int y, int anchor) {
        drawImage(target(), imageIndex, x, y, anchor);
    }

    static void drawImageAt(int x, int y, int imageIndex) {
        drawImage(imageIndex, x, y, 20);
    }

    static void drawSprite(int x, int y, int imageIndex, int sx, int sy, int width, int height, Graphics g) {
        g.drawRegion(ImageCache.getImage(imageIndex), sx, sy, width, height, 0, x, y, 20);
    }

    static void drawSprite(int x, int y, int imageIndex, int sx, int sy, int width, int height) {
        drawSprite(x, y, imageIndex, sx, sy, width, height, target());
    }

    static void drawImageRegion(int x, int y, Image image, int sx, int sy, int width, int height) {
        target().drawRegion(image, sx, sy, width, height, 0, x, y, 20);
    }

    // Stretches an image to width: caps of cap pixels at both ends, the middle repeated.
    static void drawBevel(int x, int y, int width, int imageIndex, int cap) {
        int imageWidth = ImageCache.getWidth(imageIndex);
        int height = ImageCache.getHeight(imageIndex);
        // A 30-pixel image with cap 5 has a 20-pixel middle. At width 50, the middle is tiled at
        // x+5 and x+25, and the end cap sits at x+45.
        int middle = imageWidth - 2 * cap;
        drawSprite(x, y, imageIndex, 0, 0, cap, height);
        for (int left = x + cap; left < x + width - cap && middle > 0; left += middle) {
            drawSprite(left, y, imageIndex, cap, 0, Math.min(middle, x + width - cap - left), height);
        }
        drawSprite(x + width - cap, y, imageIndex, imageWidth - cap, 0, cap, height);
    }

    static void drawBanner(int x, int y, int width, int imageIndex, int segment) {
        // Keeps each cap at most a third of the image, so the middle never shrinks below a third.
        drawBevel(x, y, width, imageIndex, Math.min(segment, ImageCache.getWidth(imageIndex) / 3));
    }

    static void drawBubbleTail(int imageIndex, int x, int y) {
        // 17 is TOP|HCENTER.
        drawImage(imageIndex, x, y, 17);
    }

    static void setColor(int red, int green, int blue) {
        target().setColor(red, green, blue);
    }

    static void fillRect(int x, int y, int width, int height) {
        target().fillRect(x, y, width, height);
    }

    static void fillRect(int x, int y, int width, int height, int rgb) {
        target().setColor(rgb);
        fillRect(x, y, width, height);
    }

    static void fillScreen(int rgb) {
        fillRect(0, 0, screenWidth, screenHeight, rgb);
    }

    static void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, int rgb) {
        target().setColor(rgb);
        target().fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    static void drawOutline(int x, int y, int width, int height, int rgb) {
        target().setColor(rgb);
        target().drawRect(x, y, width, height);
    }

    static void drawRoundedBox(int x, int y, int width, int height, int arcWidth, int arcHeight, int border, int fill) {
        fillRoundRect(x, y, width, height, arcWidth, arcHeight, fill);
        target().setColor(border);
        // drawRoundRect covers width + 1 pixels, so width - 1 keeps the border inside the fill.
        target().drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
    }

    static void drawBorderedBox(int x, int y, int width, int height, int border, int fill) {
        fillRect(x, y, width, height, fill);
        drawOutline(x, y, width - 1, height - 1, border);
    }

    static void drawText(String text, int x, int y, int anchor) {
        lightFont.drawTextAligned(text, x, y, anchor);
    }

    static void drawTextId(int textId, int x, int y, int anchor) {
        drawText(Messages.get(textId), x, y, anchor);
    }

    /**
     * One line of text in a box of the given width, centred vertically on y; anchor HCENTER centres
     * it horizontally. The text is text, or the text id when text is null.
     */
    static void drawTextBlock(BitmapFont font, int x, int y, int width, int textId, String text, int item, int anchor) {
        if (text == null) {
            text = Messages.get(textId);
        }
        int textX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            textX += (width - font.measureWidth(text)) / 2;
        }
        // Clips the frame graphics, not the buffer, and leaves the clip set. Text wider than the
        // box is cut.
        graphics.setClip(x, 0, width, screenHeight);
        font.drawText(text, textX, y - font.getHeight() / 2, 0, 0);
    }

    /**
     * Word-wraps text to width into out and returns the line count; '|' forces a break. Lines
     * past out.length are dropped.
     */
    static int splitLines(String text, BitmapFont font, int width, String[] out) {
        int count = 0;
        int start = 0;
        int length = text.length();
        // fit is the end of the last word that fits. The first word is always taken, even if it is
        // wider than width. Empty text, or text ending in '|', yields a final empty line.
        while (start <= length && count < out.length) {
            int fit = -1;
            int next = start;
            while (true) {
                while (next < length && text.charAt(next) != ' ' && text.charAt(next) != '|') {
                    ++next;
                }
                // For example, with "ab cd" where only "ab" fits, the first line is "ab" and the
                // next starts at "cd".
                if (fit >= 0 && font.measureWidth(text.substring(start, next)) > width) {
                    break;
                }
                fit = next;
                if (next >= length || text.charAt(next) == '|') {
                    break;
                }
                ++next;
            }
            out[count++] = text.substring(start, fit);
            start = fit + 1;
        }
        return count;
    }

    // Draws lines from scroll on, 17 pixels apart, padding pixels below y; scroll is kept within
    // the page.
    static void drawTextArea(int x, int y, int width, int height, int padding) {
        // A height of 100 with padding 15 shows 5 lines.
        int visible = (height - padding) / 17;
        // Scroll is clamped at the end first, then at 0. With fewer lines than fit, the first
        // clamp goes negative and the second fixes it.
        if (scroll > lineCount - visible) {
            scroll = lineCount - visible;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        for (int line = scroll; line < lineCount && line < scroll + visible; ++line) {
            lightFont.drawTextAligned(lines[line], x, y + padding + (line - scroll) * 17, 20);
        }
    }

    static String formatMoney(long value) {
        return formatNumber(value);
    }

    // The number with its digits grouped in threes.
    static String formatNumber(long value) {
        String digits = String.valueOf(value);
        StringBuffer grouped = new StringBuffer();
        for (int index = 0; index < digits.length(); ++index) {
            int left = digits.length() - index;
            // 1234567 gives "1,234,567". For -123456, no comma is added after the '-', giving
            // "-123,456".
            if (index > 0 && left % 3 == 0 && digits.charAt(index - 1) != '-') {
                grouped.append(',');
            }
            grouped.append(digits.charAt(index));
        }
        return grouped.toString();
    }

    // A random int from low up to, not including, high.
    static int randomBetween(int low, int high) {
        // high must be greater than low. When they are equal, the modulo divides by zero.
        return low + Math.abs(random.nextInt() % (high - low));
    }

    // Switches the string table and keeps the choice in the save, so the language menu shows
    // only until a language is chosen.
    static void setLanguage(int index) {
        language = index;
        // -1 leaves the current table and the save untouched. For example, index 1 loads table
        // 171.
        if (index >= 0) {
            Messages.setLanguage(170 + index);
            CasinoGame.saveGame();
        }
    }

    // The three labels in the 16-pixel bar at the bottom; they are then reset to no label.
    static void drawSoftkeys() {
        // Anchors: 36 is BOTTOM|LEFT, 33 is BOTTOM|HCENTER and 40 is BOTTOM|RIGHT.
        drawSoftkey(leftSoftkey, 2, 36);
        drawSoftkey(centerSoftkey, centerX, 33);
        drawSoftkey(rightSoftkey, screenWidth - 2, 40);
        // Because the labels are reset here, a screen must set them again on every frame it wants
        // them shown.
        leftSoftkey = centerSoftkey = rightSoftkey = noLabel;
    }

    private static void drawSoftkey(int label, int x, int anchor) {
        if (label >= 0) {
            drawTextId(label, x, screenHeight - 2, anchor);
        } else if (label != noLabel) {
            // Label -1 draws the symbol-font character 1, and -2 draws character 2.
            symbolFont.drawTextAligned(String.valueOf((char) -label), x, screenHeight - 2, anchor);
        }
    }

    // Keeps the casino slide out of the soft-key bar.
    static void pushClip() {
        // There is one saved slot, so pushClip calls cannot be nested.
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight - 16);
    }

    static void popClip() {
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    // Between clearBuffer and flushBuffer the helpers draw into the backdrop buffer.
    static void clearBuffer() {
        target = bufferGraphics;
    }

    static void flushBuffer() {
        // Leaves the buffer clip covering the whole screen for the next buffered draw.
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        target = null;
    }

    // The fade strips are drawn straight onto the frame; nothing is left to finish.
    static void finishFade() {
    }

    // Config repaints every frame, so a screen has nothing to flush.
    static void repaintScreen() {
    }
}
