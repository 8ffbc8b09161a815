/*
 * Reads the resources that ship in the jar directly, so the class setup only needs to start the
 * phone and does not open the menu. The first test checks that readResource returns an Object
 * array whose entries are String arrays or raw byte arrays, and that it throws
 * IllegalStateException for an unknown name. The second test checks that PngLoader rebuilds the
 * c.img sheet into seven images or returns just one by index. It also checks that the same font
 * image comes out in a different colour when a second byte array is passed as the palette.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bundle reader and the sheet decoder, on the resources that ship in the jar. */
public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aBundleHoldsStringArraysAndRawBytesAndAMissingOneFails() {
        final Object[] names = new ResourceLoader().readResource("res");
        assertEquals(1, names.length);
        assertEquals("Continue", ((String[]) names[0])[0]);
        assertEquals(51, ((String[]) names[0]).length);
        final Object[] effects = new ResourceLoader().readResource("sfx");
        assertEquals(2, effects.length);
        // The second sfx entry begins with the four bytes RIFF, so it is returned as the raw file
        // bytes.
        assertEquals("RIFF", new String((byte[]) effects[1], 0, 4));
        try {
            new ResourceLoader().readResource("none");
            fail();
        } catch (IllegalStateException e) {
            // a missing resource fails this way
        }
    }

    @Test
    public void aPackedSheetIsRebuiltIntoItsImagesOrOneOfThemAndTakesAnotherPalette() {
        final Image[] common = new PngLoader().load(getClass().getResourceAsStream("/c.img"), null);
        assertEquals(7, common.length);
        assertEquals(118, common[2].getWidth());
        assertEquals(3, common[2].getHeight());
        assertEquals(0xcc2200, pixel(common[1]));
        final Image[] one = new PngLoader().loadImage(getClass().getResourceAsStream("/c.img"), null, 6);
        assertEquals(1, one.length);
        assertEquals(107, one[0].getWidth());
        // The sheet holds seven images, at indices 0 to 6, so index 7 yields a single slot that is
        // null instead of an exception.
        assertNull(new PngLoader().loadImage(getClass().getResourceAsStream("/c.img"), null, 7)[0]);

        final Object[] font = new ResourceLoader().readResource("fi");
        final Image plain = new PngLoader().load(new java.io.ByteArrayInputStream((byte[]) font[0]), null)[0];
        final Image second = new PngLoader().load(new java.io.ByteArrayInputStream((byte[]) font[0]), (byte[]) font[1])[0];
        assertEquals(0xffffff, pixel(plain));
        assertEquals(0xffff66, pixel(second));
        assertTrue(plain.getHeight() == 10 && plain.getWidth() == second.getWidth());
    }

    private static int pixel(Image image) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // getRGB returns ARGB values; the mask drops the alpha byte so the asserts compare plain
        // RGB.
        return rgb[0] & 0xffffff;
    }
}
