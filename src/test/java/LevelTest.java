import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level.parseLevel through the program's own loading, a map smaller than the view, and the exit
 * rule: it opens only after the last target, and only standing on it wins.
 */
public class LevelTest {
    @Test
    public void aMapIsParsedWithItsBorderAndTheExitOpensOnlyAfterTheLastTarget() throws Exception {
        final GameEngine game = Phone.startToMenu();
        // A map smaller than the view, border included, is centred in it and played.
        final Level small = Phone.playRound(8);
        assertEquals((132 - 6 * 16) / 2, small.offsetX);
        assertEquals((160 - 4 * 16) / 2, small.offsetY);
        Phone.walk("RR");
        assertEquals(1, Phone.get(small, "collectedCount"));
        Phone.pauseAndPick(2);
        Phone.waitForMenu();

        final Level level = Phone.playRound(10);
        assertEquals(9, level.mapWidth);
        assertEquals(10, level.mapHeight);
        assertTrue(level.timer <= 60 && level.timer > 50);
        final int[][] expected = {{12, 6, 13}, {10, 127, 11}, {7, 8, 9}};
        final int[][] at = {{0, 0}, {4, 0}, {8, 0}, {0, 4}, {1, 1}, {8, 4}, {0, 9}, {4, 9}, {8, 9}};
        for (int i = 0; i < at.length; i++) {
            assertEquals("tile at " + at[i][0] + "," + at[i][1], expected[i / 3][i % 3], level.getTile(at[i][0], at[i][1]));
        }
        assertEquals(1, level.getTile(3, 1));
        assertEquals(3, level.getTile(2, 1));
        assertEquals(4, level.getTile(4, 1));
        assertEquals(1, Phone.get(level, "totalTargets"));

        // Standing on the closed exit does nothing; after the last target it opens and wins.
        Phone.walk("R");
        Thread.sleep(300);
        assertEquals(2, Phone.levelState());
        Phone.walk("R");
        assertTrue(((Cursor) Phone.get(level, "cursor")).isActive());
        Phone.walk("L");
        Phone.waitForScreen(26);
    }
}
