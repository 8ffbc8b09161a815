import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 9: after round ten the total enters the top ten by name, or the player is offered a replay. */
public class AllRoundsDoneTest {
    @Test
    public void aQualifyingTotalIsNamedAndShownAndALowOneOffersToPlayAgain() throws Exception {
        final GameEngine game = Phone.startToMenu();
        final int total = Phone.winRound(10, "RRL")[3];
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(27);
        assertEquals(0, SaveData.round);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(30);
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.UP);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(13);
        assertEquals(total, SaveData.highScores[0]);
        assertEquals("acaaa", SaveData.highScoreNames[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();

        // Against a table of higher scores the same total does not make it.
        Arrays.fill(SaveData.highScores, 1000);
        Phone.winRound(10, "RRL");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(28);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(29);
        assertEquals("Round 1", ((String[]) Phone.get(game, "items"))[0]);
    }
}
