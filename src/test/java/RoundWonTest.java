/*
 * Wins round 1 in three steps, then checks that SaveData holds round 1 and the results total, and
 * that the next round is offered as Round 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: a won round shows its results, then the next round. */
public class RoundWonTest {
    @Test
    public void resultsThenNextRoundCarriesTheTotalAndContinuesWithRoundTwo() throws Exception {
        final GameEngine game = Phone.startToMenu();
        final int[] results = Phone.winRound(1, "RRR");
        // One target and the exit: 15 + 25 = 40.
        assertEquals(15 + 25, results[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(17);
        assertEquals(1, SaveData.round);
        assertEquals(results[3], SaveData.scoreTotal);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(29);
        assertEquals("Round 2", ((String[]) Phone.get(game, "items"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        final Level level = Phone.waitForPlay();
        assertEquals(1, level.timer);
    }
}
