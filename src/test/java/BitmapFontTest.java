/*
 * Checks the game's font, as started on the phone, against fixed cases of width, wrapping,
 * padding, ellipsizing and drawing to an image. The shared font is taken once from the running
 * engine; the last test builds its own from the same resources to see what the first setSize
 * loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text layout with the game's font: each glyph advances its width plus one pixel. */
public class BitmapFontTest {
    private static BitmapFont font;

    @BeforeClass
    public static void start() throws Exception {
        font = Phone.start().textRenderer;
    }

    @Test
    public void wrapBreaksAtTheLastSpaceSplitsLongWordsAndKeepsNewlines() {
        // Each letter here advances 5 pixels and the space 3, so "aaaa bbbb" is 20 + 3 + 20 = 43
        // wide.
        assertEquals(5 * 4 + 3 + 5 * 4, font.getTextWidth("aaaa bbbb"));
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, font.wrapText("aaaa bbbb cccc", 50, (byte) 0));
        // At 30 pixels even "aaaa bbbb" (43) is too wide, so each 20-pixel word gets its own line.
        assertArrayEquals(new String[] {"aaaa", "bbbb", "cccc"}, font.wrapText("aaaa bbbb cccc", 30, (byte) 0));
        // A word wider than the limit is cut: 25 pixels take four of the seven a's.
        assertArrayEquals(new String[] {"aaaa", "aaa"}, font.wrapText("aaaaaaa", 25, (byte) 0));
        assertArrayEquals(new String[] {"ab", "cd"}, font.wrapText("ab\ncd", 100, (byte) 0));
        // An empty string gives null rather than an empty array.
        assertNull(font.wrapText("", 100, (byte) 0));
    }

    @Test
    public void padFillsUpToTheWidthAndEllipsizeShortensWithTheSuffix() {
        assertEquals("ab   12", font.padText("ab", "12", 30, ' '));
        assertEquals("abcdefg12", font.padText("abcdefg", "12", 30, ' '));
        assertEquals("ab...", font.ellipsize("abcdefgh", 20, "..."));
        assertEquals("abc", font.ellipsize("abc", 30, "..."));
    }

    @Test
    public void aFirstSizeOfZeroLoadsItsSheetAndAFittedImageKeepsTheLastGlyphAfterThePadding() {
        final BitmapFont fresh = new BitmapFont(Phone.game.resources);
        fresh.setSize((byte) 0);
        assertEquals(10, fresh.lineHeight);
        final Image image = fresh.renderToImage("ab", 0, -1, -1, 1);
        // One pixel of padding, then two 5-pixel advances.
        assertEquals(1 + 5 + 5, image.getWidth());
        final int[] rgb = new int[1];
        // Column 6 is the first after the 'a', so white there means the 'b' was drawn after the
        // padding.
        image.getRGB(rgb, 0, 1, 6, 0, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
    }
}
