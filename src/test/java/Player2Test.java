/*
 * Drives grab mode in round 6 with the G, l and r keys and checks each result, waiting on the mode
 * flag or a tile where the change is checked by polling. The sequence shows that a side with
 * nothing to take keeps the mode on, that digging or taking turns it off, that a second G turns it
 * off, and that with nothing beside the player it does not stay on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Grab mode digs or takes a neighbouring target without moving; walking into a boulder pushes it. */
public class Player2Test {
    @Test
    public void grabModeDigsAndTakesBesideThePlayerAndABoulderIsPushedIntoAnEmptyCell() throws Exception {
        Phone.startToMenu();
        final Level level = Phone.playRound(6);
        final Player2 player = level.player;
        Phone.walk("G");
        Phone.waitUntil("grab mode", 1000, () -> (Boolean) Phone.get(player, "grabMode"));
        Phone.walk("l");
        assertTrue("a side with nothing to grab leaves the mode on", (Boolean) Phone.get(player, "grabMode"));
        Phone.walk("r");
        Phone.waitUntil("the dirt dug", 1000, () -> level.getTile(2, 1) == 3);
        // With tile (2, 1) dug, posX is still 16, so the player did not move; one step right later
        // gives 32, and two more give 64.
        assertEquals(16, player.posX);
        assertFalse((Boolean) Phone.get(player, "grabMode"));
        Phone.walk("G");
        Phone.waitUntil("grab mode again", 1000, () -> (Boolean) Phone.get(player, "grabMode"));
        Phone.walk("G");
        Phone.waitUntil("fire turning the mode off", 1000, () -> !(Boolean) Phone.get(player, "grabMode"));

        Phone.walk("RGr");
        Phone.waitUntil("the target taken", 1000, () -> (Integer) Phone.get(level, "collectedCount") == 1);
        assertEquals(3, level.getTile(3, 1));
        assertEquals(32, player.posX);

        // Two more steps push the boulder on, leaving tile (5, 1) at 0 and the player at 32 + 2 *
        // 16 = 64.
        Phone.walk("RR");
        assertEquals(0, level.getTile(5, 1));
        assertEquals(64, player.posX);
        Phone.walk("G");
        assertFalse("with nothing to dig or take the mode does not stick", (Boolean) Phone.get(player, "grabMode"));
    }
}
