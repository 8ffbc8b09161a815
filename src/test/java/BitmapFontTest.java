import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        assertEquals(5 * 4 + 3 + 5 * 4, font.getTextWidth("aaaa bbbb"));
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, font.wrapText("aaaa bbbb cccc", 50, (byte) 0));
        assertArrayEquals(new String[] {"aaaa", "bbbb", "cccc"}, font.wrapText("aaaa bbbb cccc", 30, (byte) 0));
        assertArrayEquals(new String[] {"aaaa", "aaa"}, font.wrapText("aaaaaaa", 25, (byte) 0));
        assertArrayEquals(new String[] {"ab", "cd"}, font.wrapText("ab\ncd", 100, (byte) 0));
        assertNull(font.wrapText("", 100, (byte) 0));
    }

    @Test
    public void padFillsUpToTheWidthAndEllipsizeShortensWithTheSuffix() {
        assertEquals("ab   12", font.padText("ab", "12", 30, ' '));
        assertEquals("abcdefg12", font.padText("abcdefg", "12", 30, ' '));
        assertEquals("ab...", font.ellipsize("abcdefgh", 20, "..."));
        assertEquals("abc", font.ellipsize("abc", 30, "..."));
    }
}
