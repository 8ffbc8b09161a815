/*
 * Moves through the menu to three text screens and checks their first line or their line count. On
 * the first screen it holds DOWN until scrollOffset reaches 24, then releases the key. Two reads
 * 400 ms apart then show that the scrolling stopped with the key. Finally it holds key 2 until the
 * offset is back at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: help, about and high scores; the text scrolls while a key is held. */
public class TextScreensTest {
    @Test
    public void helpScrollsWhileDownIsHeldAndBackReturnsAsDoTheOtherTextScreens() throws Exception {
        final GameEngine game = Phone.startToMenu();
        Phone.press(Phone.UP);
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
        assertEquals("Dig through the dirt", ((String[]) Phone.get(game, "textLines"))[0]);
        Phone.hold(Phone.DOWN);
        Phone.waitUntil("scrolling", 3000, () -> (Integer) Phone.get(game, "scrollOffset") >= 24);
        Phone.release(Phone.DOWN);
        // The first pause lets a step already under way finish, so the two reads compare a settled
        // offset.
        Thread.sleep(200);
        final Object offset = Phone.get(game, "scrollOffset");
        Thread.sleep(400);
        assertEquals(offset, Phone.get(game, "scrollOffset"));
        Phone.hold('2');
        Phone.waitUntil("scrolling back", 3000, () -> (Integer) Phone.get(game, "scrollOffset") == 0);
        Phone.release('2');
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();

        Phone.press(Phone.DOWN);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9);
        assertTrue(((String[]) Phone.get(game, "textLines")).length > 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13);
        // The third screen opened here shows exactly ten lines.
        assertEquals(10, ((String[]) Phone.get(game, "textLines")).length);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();
    }
}
