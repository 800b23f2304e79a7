/*
 * Draws text from a bitmap glyph sheet. loadData reads a font table and can also load a tinted
 * sheet image. The drawing methods look up each character through charIndex into glyphData, clip
 * to that glyph's cell and draw the whole sheet offset so only the glyph shows. Each character
 * moves the pen right by its advance plus charSpacing, and the text methods return the final pen x
 * so calls can be chained. All drawing goes through the shared GameCanvas.graphics, and afterwards
 * the clip is left at a 1000 by 1000 rectangle from the origin.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    private int imageIndex;
    private Image image;
    /**
     * Indexed by character code minus minChar and holds the glyph number; codes the font table
     * does not list keep glyph 0.
     */
    private short[] charIndex;
    /**
     * Three entries per glyph: the glyph's x in the sheet, its advance width, and its y in the
     * sheet.
     */
    private short[] glyphData;
    private int minChar;
    private int maxChar;
    private int glyphCount;
    private int lineHeight;
    private int red;
    private int green;
    private int blue;
    private int charSpacing = 1;
    /**
     * Shared by every font; entry 1 is overwritten with the packed tint colour just before each
     * load, so it only matters inside loadData.
     */
    private static int[] tintPalette = new int[]{0, 0};

    public BitmapFont(int imageIndex, int index, int red, int green, int blue) {
        this.imageIndex = imageIndex;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.loadData(imageIndex, index);
    }

    /**
     * Clips each glyph to where its cell meets the clip already set, so text partly outside the
     * clip is cut rather than skipped; if the rows from y to y + lineHeight miss the clip
     * entirely, nothing is drawn and x comes back unchanged.
     */
    public final int drawText(String text, int x, int y, int extra1, int extra2) {
        Graphics graphics;
        int clipY = (graphics = GameCanvas.graphics).getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        int top = y < clipY ? clipY : y;
        int bottom;
        // Example: with clip rows 0 to 100, y = 95 and lineHeight 12, top is 95 and bottom is
        // capped at 100, so only 5 rows are drawn.
        if ((bottom = y + this.lineHeight) > clipBottom) {
            bottom = clipBottom;
        }

        int clipH;
        if ((clipH = bottom - top) > 0) {
            int clipX = graphics.getClipX();
            int clipRight = clipX + graphics.getClipWidth();
            short[] chars = this.charIndex;
            short[] glyphs = this.glyphData;
            int length = text.length();
            // A negative image index means the glyph sheet lives in the shared image cache
            if (this.imageIndex < 0) {
                this.image = ImageCache.getImage(-this.imageIndex);
            }

            for (int ci = 0; ci < length; ++ci) {
                short ch;
                // Characters outside minChar..maxChar are skipped and do not move the pen.
                if ((ch = (short) text.charAt(ci)) >= this.minChar && ch <= this.maxChar) {
                    int base = 3 * chars[ch - this.minChar];
                    short advance = glyphs[base + 1];
                    // A space is never drawn but still advances the pen by its glyph width.
                    if (ch != ' ') {
                        int left = x < clipX ? clipX : x;
                        int right;
                        if ((right = x + advance) > clipRight) {
                            right = clipRight;
                        }

                        int w;
                        if ((w = right - left) > 0) {
                            short offX = glyphs[base];
                            short offY = glyphs[base + 2];
                            graphics.setClip(left, top, w, clipH);
                            // Drawing the whole sheet at x - offX, y - offY puts the glyph's sheet
                            // cell at the pen position, and the clip hides the rest of the sheet.
                            graphics.drawImage(this.image, x - offX, y - offY, 0);
                        }
                    }

                    x += advance + this.charSpacing;
                }
            }
        }

        // The clip in force on entry is not restored; it is replaced by this fixed rectangle.
        graphics.setClip(0, 0, 1000, 1000);
        return x;
    }

    public final int drawTextResource(int id, int x, int y, int align) {
        return this.drawTextAligned(Messages.get(id), x, y, align);
    }

    /**
     * align is a Graphics anchor: TOP | LEFT leaves the point as is, HCENTER centres horizontally
     * and RIGHT right-aligns, VCENTER centres vertically and BOTTOM uses the bottom edge.
     */
    public final int drawTextAligned(String text, int x, int y, int align) {
        int length = text.length();
        if (align != (Graphics.TOP | Graphics.LEFT)) {
            if ((align & Graphics.HCENTER) != 0) {
                // Measured widths include charSpacing after the last character; example: a width
                // of 41 moves x left by 20 because of integer division.
                x -= this.measureRange(text, 0, length) / 2;
            } else if ((align & Graphics.RIGHT) != 0) {
                x -= this.measureRange(text, 0, length);
            }

            if ((align & Graphics.VCENTER) != 0) {
                // Example: lineHeight 12 moves y up by 6.
                y -= this.lineHeight / 2;
            } else if ((align & Graphics.BOTTOM) != 0) {
                y -= this.lineHeight;
            }
        }

        Graphics graphics = GameCanvas.graphics;
        short[] chars = this.charIndex;
        short[] glyphs = this.glyphData;
        if (this.imageIndex < 0) {
            this.image = ImageCache.getImage(-this.imageIndex);
        }

        for (int ci = 0; ci < length; ++ci) {
            short ch;
            if ((ch = (short) text.charAt(ci)) >= this.minChar && ch <= this.maxChar) {
                int base = 3 * chars[ch - this.minChar];
                short advance = glyphs[base + 1];
                if (ch != ' ') {
                    short offX = glyphs[base];
                    short offY = glyphs[base + 2];
                    // Unlike drawText, this sets each glyph's clip to its full cell and ignores
                    // any clip the caller had set.
                    graphics.setClip(x, y, advance, this.lineHeight);
                    graphics.drawImage(this.image, x - offX, y - offY, 0);
                }

                x += advance + this.charSpacing;
            }
        }

        graphics.setClip(0, 0, 1000, 1000);
        return x;
    }

    /**
     * Draws one character and returns no advance; spaces and out-of-range codes draw nothing and
     * leave the clip untouched.
     */
    public final void drawGlyph(int ch, int x, int y) {
        Graphics graphics = GameCanvas.graphics;
        if (ch >= this.minChar && ch <= this.maxChar) {
            int base = 3 * this.charIndex[ch - this.minChar];
            if (ch != ' ') {
                if (this.imageIndex < 0) {
                    this.image = ImageCache.getImage(-this.imageIndex);
                }

                graphics.setClip(x, y, this.glyphData[base + 1], this.lineHeight);
                graphics.drawImage(this.image, x - this.glyphData[base], y - this.glyphData[base + 2], 0);
                graphics.setClip(0, 0, 1000, 1000);
            }

        }
    }

    public final int measureWidth(String text) {
        return this.measureRange(text, 0, -1);
    }

    /**
     * A negative to means up to the end of text. Example: with charSpacing 1 and advances 5 and 6
     * for "AB", the width is 5 + 1 + 6 + 1 = 13.
     */
    private int measureRange(String text, int from, int to) {
        int end = to;
        if (to < 0) {
            end = text.length();
        }

        int width = 0;

        for (int index = from; index < end; ++index) {
            char ch;
            if ((ch = text.charAt(index)) >= this.minChar && ch <= this.maxChar) {
                short glyph = this.charIndex[ch - this.minChar];
                width = width + this.glyphData[1 + glyph * 3] + this.charSpacing;
            }
        }

        return width;
    }

    /**
     * A character the font cannot map counts as 1 pixel wide here, whereas measureRange gives it
     * 0.
     */
    public final int charWidth(char ch) {
        if (ch >= this.minChar && ch <= this.maxChar) {
            short index = this.charIndex[ch - this.minChar];
            return this.glyphData[1 + index * 3] + this.charSpacing;
        } else {
            return 1;
        }
    }

    public final int getHeight() {
        return this.lineHeight;
    }

    private void loadData(int imageIndex, int index) {
        // Any exception stops loading silently and leaves the fields as far as they were filled.
        try {
            // Example: red 255, green 128 and blue 0 pack to 0xFF8000.
            tintPalette[1] = this.red << 16 | this.green << 8 | this.blue;
            // A non-negative index loads the sheet now with the tint. A negative one leaves image
            // null, and the draw methods fetch it from ImageCache instead.
            if (imageIndex >= 0) {
                this.image = Messages.loadImage(imageIndex, tintPalette);
            }

            // Header: glyph count, first char, last char, line height; then char codes and 3 bytes per glyph
            DataInputStream stream = new DataInputStream(Messages.openStream(index));
            this.glyphCount = stream.readByte() & 255;
            this.minChar = stream.readByte() & 255;
            this.maxChar = stream.readByte() & 255;
            this.lineHeight = stream.readByte() & 255;
            // One slot for every code from minChar to maxChar inclusive.
            this.charIndex = new short[1 + this.maxChar - this.minChar];
            this.glyphData = new short[this.glyphCount * 3];

            short idx;
            for (idx = 0; idx < 1 + this.maxChar - this.minChar; ++idx) {
                this.charIndex[idx] = 0;
            }

            // The i-th code read maps to glyph i, and a code listed twice keeps the later glyph.
            for (short glyph = 0; glyph < this.glyphCount; ++glyph) {
                short code = (short) (stream.readByte() & 255);
                this.charIndex[code - this.minChar] = glyph;
            }

            for (idx = 0; idx < this.glyphCount; ++idx) {
                this.glyphData[idx * 3] = (short) (stream.readByte() & 255);
                this.glyphData[idx * 3 + 1] = (short) (stream.readByte() & 255);
                this.glyphData[idx * 3 + 2] = (short) (stream.readByte() & 255);
            }

            stream.close();
        } catch (Exception e) {
        }

    }
}
