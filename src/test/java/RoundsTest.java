/*
 * Plays all ten rounds in a single run, each along its fixed route, and compares the first results
 * value with a sum built from the target count read from that round's level. Between rounds it
 * passes through the same two states by the same keys. After round 10 it expects a different state
 * instead.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The ten rounds that ship, played through from round 1: each parses and is won by walking its
 * route, and its results show 15 a target, 25 for the exit and 10 for each walker crushed.
 */
public class RoundsTest {
    /**
     * Route i is walked in round i + 1; the routes for rounds 3, 6 and 8 also use the grab keys G
     * and r.
     */
    private static final String[] ROUTES = {
        "RRRRRRDDLLLLLLDDRRRRRRDDLLLLLLD",
        "RRRRRRRRRDDLLLLLLLLLDDRRRRRRRRRDDLLLLLLLLLDDRRRRRRRRRD",
        "RRRRRRRRRRRRDDLLLLLLLLLLLLDDRRRRRDRGrWLDDLLLLLDDRRRRRRRRRRRR",
        "RRRRRRRRRRRRRRDDLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLD",
        "RRRRRRRRRRRRRDDLLLLLLLLLLLLLDDRRRRRRRRRRRRRDDLLLLLLLDDRRLLLLLLLL",
        "RRRRRRRRRRRRRRDDLLLLLLLLLLLLLLDDRRRRRRDRGrWLDDLLLLLLDDRRRRRRRRRRRRRR",
        "RRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRR",
        "RRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLDDGrWDDDLLLLLLLDDRRRRRRRRRRRRRRRRRRRRR",
        "RRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLLL",
        "RRRRRRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRRRRRRRDDLLLLLLLLLLLLLLLLLLLLLLLLLDDRRRRRRRRRRRRRRRRRRRRRRRRR",
    };

    /**
     * Walkers crushed in each round: rounds 3 and 8 crush one each, which adds 10 to the expected
     * score.
     */
    private static final int[] CRUSHED = {0, 0, 1, 0, 0, 0, 0, 1, 0, 0};

    @Test
    public void everyRoundCanBeWon() throws Exception {
        final GameEngine game = Phone.startToMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.press(Phone.RIGHT_SOFT);
        for (int round = 1; round <= 10; round++) {
            final Level level = Phone.waitForPlay();
            final int targets = (Integer) Phone.get(level, "totalTargets");
            Phone.walk(ROUTES[round - 1]);
            Phone.waitForScreen(26);
            // For example, a round with 4 targets and one crush expects 15 * 4 + 25 + 10 = 95.
            assertEquals("round " + round, 15 * targets + 25 + 10 * CRUSHED[round - 1], ((int[]) Phone.get(game, "results"))[0]);
            Phone.press(Phone.RIGHT_SOFT);
            if (round < 10) {
                Phone.waitForScreen(17);
                Phone.press(Phone.FIRE);
                Phone.waitForScreen(29);
                Phone.press(Phone.RIGHT_SOFT);
            }
        }
        Phone.waitForScreen(27);
    }
}
