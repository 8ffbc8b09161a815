/*
 * Wins round 1 and saves it from the state that follows, then picks another round from the menu
 * and loads the save back. It checks that SaveData.round and the offered round return to the saved
 * values. The last part shows that the round screen's right soft key moves on to another state
 * while the round stays 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: a saved round is offered beside the one under way, and loading copies it back. */
public class StartOrLoadTest {
    @Test
    public void theSavedRoundIsLoadedBackAndTheRoundScreenPlaysOrGoesBack() throws Exception {
        final GameEngine game = Phone.startToMenu();
        Phone.winRound(1, "RRR");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(17);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(18);
        assertEquals(1, SaveData.savedRound);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu();

        // A different round is picked first so that the value 1 checked after loading must come
        // from the save.
        Phone.pickRound(5);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(14);
        assertArrayEquals(new String[] {"Continue", "Load saved game"}, (String[]) Phone.get(game, "items"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        assertEquals(1, SaveData.round);
        assertEquals("Round 2", ((String[]) Phone.get(game, "items"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(14);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(21);
        assertEquals(1, SaveData.round);
    }
}
