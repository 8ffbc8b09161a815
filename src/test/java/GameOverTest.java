/*
 * Starts round 2 and leaves the player idle until the timer has taken every life, noting each
 * change in the lives count. It then checks that game over leads to the menu with the left soft
 * key and, on a second run, to round 1's screen with the right.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 8: the timer takes the lives one by one; after the last, game over offers retry or menu. */
public class GameOverTest {
    @Test
    public void afterTheLastLifeGameOverGoesToTheMenuOrRetriesFromRoundOne() throws Exception {
        final GameEngine game = Phone.startToMenu();
        final Level level = Phone.playRound(2);
        final List<Byte> lives = new ArrayList<Byte>();
        Phone.waitUntil("game over", 60000, () -> {
            final Byte left = (Byte) Phone.get(level, "livesLeft");
            // Only a value unlike the last noted one is added, so each count appears once per
            // change.
            if (lives.isEmpty() || !lives.get(lives.size() - 1).equals(left)) {
                lives.add(left);
            }
            return game.state == 22 && (Boolean) Phone.get(game, "transitioning") && game.state == 22;
        });
        Phone.waitForScreen(22);
        // The count goes below zero at the last loss and is back at 3 for the next game.
        assertEquals("[3, 2, 1, 0, -1, 3]", lives.toString());
        assertEquals(0, SaveData.round);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();

        Phone.playRound(2);
        Phone.waitForScreen(22);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(29);
        assertEquals("Round 1", ((String[]) Phone.get(game, "items"))[0]);
    }
}
