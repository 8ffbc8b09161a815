/*
 * Types the menu codes and checks the saved round, the round screen's heading and the engine's
 * immunity flag, then plays round 5 immune to see the player survive the chaser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: 0 0 0 and a digit pick the round; 0 0 9 toggles immunity to enemies and falling objects. */
public class MenuCodesTest {
    @Test
    public void codesPickTheRoundAndToggleImmunityThatKeepsAnEnemyFromHarmingThePlayer() throws Exception {
        final GameEngine game = Phone.startToMenu();
        Phone.pickRound(4);
        // The saved round counts from zero, so round 4 is stored as 3.
        assertEquals(3, SaveData.round);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        assertEquals("Round 4", ((String[]) Phone.get(game, "items"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();
        Phone.pickRound(10);
        assertEquals(9, SaveData.round);

        Phone.press('0', '0', '9', '5');
        Phone.waitForMenu();
        assertTrue(game.immune);
        final Level level = Phone.playRound(5);
        Phone.walk("DRRGr");
        // The player is held still until tile 126 stands on its cell.
        Phone.waitUntil("the chaser on the player", 8000, () -> level.getTile(3, 4) == 126);
        Thread.sleep(500);
        // Half a second later the player is still active, as immunity keeps it alive.
        assertTrue(level.player.isActive());

        Phone.pauseAndPick(2);
        Phone.waitForMenu();
        // After this sequence immunity is expected to be off again.
        Phone.press('0', '9', '0', '5');
        Phone.waitForMenu();
        assertFalse(game.immune);
    }
}
