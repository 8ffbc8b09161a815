/*
 * Renders text from a font strip image whose glyph widths and character set come from the loader's
 * font data. The constructor sums the widths into each glyph's x position in the strip. setSize
 * picks the strip image and line height, and it must run before any drawing. drawChar clips one
 * glyph cell and shifts the strip so that glyph lands at the target point. All drawing and
 * measuring goes through charIndex and charAdvance, so unknown characters act as spaces and each
 * glyph is followed by one blank pixel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font renderer that supports multiline text
public class BitmapFont {
   
    private final ResourceLoader loader;
    private Image fontImage;
    /**
     * Holds one width per charset character. When this array is longer than the charset, the extra
     * entries hold row bounds for a multi-row strip, and the last entry holds the line height.
     */
    private final byte[] charWidths;
    /**
     * Entry i is the x of glyph i in the strip, found as the running sum of the widths before it.
     * For example, widths 3, 5 and 4 give offsets 0, 3 and 8.
     */
    private final short[] charOffsets;
    public final String charset;
    public int lineHeight;
    private int startIndex;
    private byte size = -1;


    public BitmapFont(ResourceLoader loader) {
        this.loader = loader;
        final Object[] fontData = loader.getFontData();
        charWidths = (byte[]) fontData[0];
        charset = ((String[]) fontData[1])[0];
        startIndex = 0;
        if (charWidths.length > charset.length()) {
            startIndex = charset.length();
        }
        final int totalChars = charset.length();
        charOffsets = new short[totalChars];
        int offset = 0;
        for (int i = 0; i < totalChars; i++) {
            charOffsets[i] = (short) offset;
            offset += charWidths[i];
        }
    }

    public final void setSize(byte size) {
        if (this.size != size) {
            this.size = size;
            fontImage = loader.getFont(size);
            if (startIndex > 0) {
                // A multi-row strip is taller than one line, so the line height is read from the
                // last width entry instead of from the image height.
                lineHeight = charWidths[charWidths.length - 1];
            } else {
                lineHeight = fontImage.getHeight();
            }
        }
    }

    public Image renderToImage(String text, int bgColor, int width, int height, int padding) {
        int yOffset = 0;
        // A width of -1 fits the padded text, and a height of -1 means one line. Any
        // other height centres the line, so height 20 with lineHeight 12 gives yOffset 4.
        if (width == -1) {
            width = stringWidth(text) + padding;
        }
        if (height == -1) {
            height = lineHeight;
        } else {
            yOffset = (height - lineHeight) / 2;
        }
        final Image image = Image.createImage(width, height);
        final Graphics g = image.getGraphics();
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        final int length = text.length();
        int x = padding;
        for (int i = 0; i < length; i++) {
            final int index = charIndex(text.charAt(i));
            final int advance = charAdvance(index);
            // Drawing stops at the first glyph whose advance, including its blank pixel, would
            // pass the image width, and the characters after it are dropped.
            if (x + advance > width) {
                break;
            }
            drawChar(index, x, yOffset, g);
            x += advance;
        }
        return image;
    }

    public final void drawChar(int index, int x, int y, Graphics g) {
        // The clip limits output to this glyph's cell, so the rest of the strip, drawn at a
        // shifted x, stays hidden. The clip is left set after the call returns.
        g.setClip(x, y, getCharWidth(index), lineHeight);
        if (startIndex > 0) {
            for (int i = startIndex; i < charWidths.length - 1; i++) {
                // Each pair of neighbouring extra entries bounds one row. An index above the first
                // bound and not above the second lies in that row. With bounds 9 and 19 and index
                // 12, the strip is drawn lineHeight higher and at x minus (charOffsets[12] -
                // charOffsets[10]).
                if (index > charWidths[i] && index <= charWidths[i + 1]) {
                    x += charOffsets[charWidths[i] + 1];
                    y -= lineHeight * (i - startIndex + 1);
                    break;
                }
            }
        }
        g.drawImage(fontImage, x - charOffsets[index], y, Graphics.LEFT | Graphics.TOP);
    }

    public void drawText(String text, int offsetX, int y, boolean clip, Graphics g) {
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        // The caller's clip is saved here because drawChar replaces it for every glyph, and it is
        // put back after the loop.
        if (clip) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }
        final int length = text.length();
        int x = offsetX;
        for (int i = 0; i < length; i++) {
            final int index = charIndex(text.charAt(i));
            final int width = charAdvance(index);
            // With clip set, only glyphs that fit wholly inside the saved clip are drawn. x still
            // advances past skipped glyphs, so later glyphs keep their places.
            if (!clip || (clip && x >= clipX && x + width - 1 <= clipX + clipW && y >= clipY && y + lineHeight <= clipY + clipH)) {
                drawChar(index, x, y, g);
            }
            x += width;
        }
        if (clip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    private final int stringWidth(String text) {
        int width = 0;
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            // Each character adds its width plus one spacing pixel, so "ab" with widths 3 and 4
            // measures 9.
            width += charAdvance(charIndex(text.charAt(i)));
        }
        return width;
    }

    public final int getTextWidth(String text) {
        return stringWidth(text);
    }

    public String[] wrapText(String text, int maxWidth, byte size) {
        setSize(size);
        final Vector lines = new Vector();
        final StringBuffer lineBuffer = new StringBuffer();
        int lastSpace = 0;
        int currentWidth = 0;
        int i = 0;
        final int length = text.length();
        while (i <= length) {
            // A line breaks once its width reaches maxWidth. If a space was seen, the buffer is
            // cut back to just before that space and reading resumes after it. If not, the last
            // character is dropped from the line and read again.
            if (currentWidth >= maxWidth) {
                if (lastSpace > 0) {
                    // Take maxWidth 20 with every advance 5. "ab cd" fills "ab c" at width 20,
                    // with lastSpace 2 and i 4. The line becomes substring(0, 4 - 4 + 2) = "ab",
                    // and reading resumes at i 3 with "cd".
                    lines.addElement(lineBuffer.toString().substring(0, lineBuffer.length() - i + lastSpace).trim());
                    i = lastSpace + 1;
                } else {
                    i--;
                    lines.addElement(lineBuffer.toString().substring(0, lineBuffer.length() - 1).trim());
                }
                lineBuffer.delete(0, lineBuffer.length());
                currentWidth = 0;
                lastSpace = 0;
            } else if (i < length) {
                final char ch = text.charAt(i);
                if (ch == '\n') {
                    lines.addElement(lineBuffer.toString().trim());
                    lineBuffer.delete(0, lineBuffer.length());
                    currentWidth = 0;
                    lastSpace = 0;
                } else {
                    lineBuffer.append(ch);
                    currentWidth += charAdvance(charIndex(ch));
                    if (ch == ' ') {
                        lastSpace = i;
                    }
                }
                i++;
            } else {
                i++;
            }
        }
        if (lineBuffer.length() > 0) {
            lines.addElement(lineBuffer.toString().trim());
        }
        String[] result = null;
        if (lines.size() > 0) {
            result = new String[lines.size()];
            lines.copyInto(result);
        }
        return result;
    }

    public String ellipsize(String text, int maxWidth, String suffix) {
        final StringBuffer buffer = new StringBuffer(text.length() + 1);
        final int suffixWidth = stringWidth(suffix);
        int currentWidth = 0;
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            final char ch = text.charAt(i);
            currentWidth += charAdvance(charIndex(ch));
            // When the current character plus the suffix would reach maxWidth, the suffix replaces
            // that character; text that fits comes back unchanged. With maxWidth 30, suffix width
            // 8 and advances of 6, four characters give 24 + 8 = 32, so three are kept.
            if (currentWidth + suffixWidth >= maxWidth) {
                buffer.append(suffix);
                break;
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    public final String padText(String text, String suffix, int maxWidth, char padChar) {
        final int suffixWidth = stringWidth(suffix);
        final StringBuffer buffer = new StringBuffer(text);
        int currentWidth = stringWidth(buffer.toString()) + suffixWidth;
        final int charWidth = charAdvance(charIndex(padChar));
        int newWidth = currentWidth + charWidth;
        // Pad characters are added while text, pads and suffix stay within maxWidth. With text 20
        // wide, suffix 10, pad advance 4 and maxWidth 45, three pads reach 42, and a fourth would
        // make 46.
        while (newWidth <= maxWidth) {
            buffer.append(padChar);
            currentWidth = newWidth;
            newWidth = currentWidth + charWidth;
        }
        buffer.append(suffix);
        return buffer.toString();
    }

    public final int charIndex(char ch) {
        int index = charset.indexOf(ch);
        if (index == -1) {
            index = charset.indexOf(' ');
        }
        return index;
    }

    public final int getCharWidth(int index) {
        return charWidths[index];
    }

    private final int charAdvance(int index) {
        return charWidths[index] + 1;
    }
}
