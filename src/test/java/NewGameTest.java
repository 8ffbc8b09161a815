/*
 * Drives new game from the main menu twice: once with no progress, then after a round has been
 * picked, where a warning screen lets the player go back or clear the progress and start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: new game starts at once without progress, and warns with it. */
public class NewGameTest {
    @Test
    public void withoutProgressItStartsAtOnceWithProgressNoGoesBackAndYesClearsAndStarts() throws Exception {
        final GameEngine game = Phone.startToMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        assertEquals("Round 1", ((String[]) Phone.get(game, "items"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();

        Phone.pickRound(3);
        // Picking a round adds one entry to the menu, which makes new game the second entry.
        assertEquals(6, Phone.get(game, "itemCount"));
        Phone.press(Phone.DOWN);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();
        // Going back keeps the picked round 3, stored from zero as 2.
        assertEquals(2, SaveData.round);

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(16);
        // Confirming clears the progress back to round 1.
        assertEquals(0, SaveData.round);
        assertEquals("Round 1", ((String[]) Phone.get(game, "items"))[0]);
    }
}
