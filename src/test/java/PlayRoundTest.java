/*
 * Plays round 7 in three walks, checking after each that tiles changed, the collected count rose,
 * the map offset fell and the timer ran down, then that the results add up. The level's timer and
 * offsets are read before any walking so they can serve as baselines for the later less-than
 * checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: dig, collect the targets, see the map scroll and the timer run, leave by the exit. */
public class PlayRoundTest {
    @Test
    public void digCollectAndLeaveByTheExitThatOpensAfterTheLastTarget() throws Exception {
        final GameEngine game = Phone.startToMenu();
        final Level level = Phone.playRound(7);
        final int timer = level.timer;
        final int offsetX = level.offsetX;
        final int offsetY = level.offsetY;
        Phone.walk("RRRRRRRRRR");
        assertEquals(3, level.getTile(2, 1));
        assertEquals(1, Phone.get(level, "collectedCount"));
        assertTrue(level.offsetX < offsetX);
        // After one target, tile (16, 12) still holds 3; after the second target the next block
        // expects 125 there.
        assertEquals(3, level.getTile(16, 12));

        Phone.walk("RRRRRDDDDD");
        assertEquals(2, Phone.get(level, "collectedCount"));
        assertEquals(125, level.getTile(16, 12));
        assertTrue(level.offsetY < offsetY);
        assertTrue(level.timer < timer);
        Phone.walk("DDDDDD");
        Phone.waitForScreen(26);
        final int[] results = (int[]) Phone.get(game, "results");
        // Two targets at 15 each plus 25 for the exit: 30 + 25 = 55.
        assertEquals(2 * 15 + 25, results[0]);
        assertEquals(results[1] * 5, results[2]);
        assertEquals(results[0] + results[2], results[3]);
    }
}
