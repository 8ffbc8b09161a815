import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 2: the main menu's strip, its selection keys and its ticker. */
public class MainMenuTest {
    @Test
    public void upAndDownSlideTheStripToTheNextEntryAndTheRightSoftKeySelects() throws Exception {
        final GameEngine game = Phone.startToMenu();
        final Object ticker = Phone.get(game, "scrollOffset");
        Phone.press(Phone.DOWN);
        Phone.waitUntil("the strip sliding", 2000, () -> game.state == 6);
        Phone.waitForMenu();
        assertEquals(1, Phone.get(game, "selectedIndex"));
        assertNotEquals(ticker, Phone.get(game, "scrollOffset"));

        // Up from the first of the five entries wraps to the last, about.
        Phone.press('2');
        Phone.waitForMenu();
        Phone.press(Phone.UP);
        Phone.waitUntil("the strip sliding", 2000, () -> game.state == 6);
        Phone.waitForMenu();
        assertEquals(4, Phone.get(game, "selectedIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();
        assertEquals(4, Phone.get(game, "selectedIndex"));

        // Fire selects too: settings is the second entry without progress.
        Phone.press('8');
        Phone.waitForMenu();
        Phone.press('8');
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(12);
    }
}
