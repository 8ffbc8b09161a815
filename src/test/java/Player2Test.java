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
        assertTrue((Boolean) Phone.get(player, "moving"));
        Phone.walk("l");
        assertTrue("a side with nothing to grab leaves the mode on", (Boolean) Phone.get(player, "moving"));
        Phone.walk("r");
        assertEquals(3, level.getTile(2, 1));
        assertEquals(16, player.posX);
        assertFalse((Boolean) Phone.get(player, "moving"));
        Phone.walk("GG");
        assertFalse("fire turns the mode off again", (Boolean) Phone.get(player, "moving"));

        Phone.walk("RGr");
        assertEquals(1, Phone.get(level, "collectedCount"));
        assertEquals(3, level.getTile(3, 1));
        assertEquals(32, player.posX);

        Phone.walk("RR");
        assertEquals(0, level.getTile(5, 1));
        assertEquals(64, player.posX);
        Phone.walk("G");
        assertFalse("with nothing to dig or take the mode does not stick", (Boolean) Phone.get(player, "moving"));
    }
}
