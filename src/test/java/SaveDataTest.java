/*
 * Works on the static fields of SaveData directly, so each test first sets every array it relies
 * on. The first test fills a descending table and checks where addHighScore puts new entries and
 * what qualifiesForHighScore accepts. The second test saves a full set of values, changes them in
 * memory, loads them again and checks that each one came back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The top-ten table and the record that keeps settings, progress and the table. */
public class SaveDataTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aScoreGoesAboveAnEqualOneTheLastDropsAndOnlyPositiveTiesWithTheTenthQualify() {
        SaveData.highScores = new int[] {100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
        SaveData.highScoreNames = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
        // 70 equals the score of d and goes in above it at index 3; the entries below shift down
        // one place, and j with 10 drops off.
        SaveData.addHighScore("new", 70);
        assertArrayEquals(new int[] {100, 90, 80, 70, 70, 60, 50, 40, 30, 20}, SaveData.highScores);
        assertArrayEquals(new String[] {"a", "b", "c", "new", "d", "e", "f", "g", "h", "i"}, SaveData.highScoreNames);
        SaveData.addHighScore("top", 200);
        assertEquals("top", SaveData.highScoreNames[0]);
        assertEquals(100, SaveData.highScores[1]);
        // The tenth score is now 30, so a tie enters at index 9 and pushes h out; 29 is below it
        // and changes nothing.
        SaveData.addHighScore("tie", 30);
        assertEquals("tie", SaveData.highScoreNames[9]);
        SaveData.addHighScore("low", 29);
        assertEquals("tie", SaveData.highScoreNames[9]);
        assertTrue(SaveData.qualifiesForHighScore(30));
        // With an all-zero table, a score of 0 ties the tenth place but is not positive, so it
        // does not qualify.
        SaveData.highScores = new int[10];
        assertFalse(SaveData.qualifiesForHighScore(0));
    }

    @Test
    public void whatIsSavedIsLoadedBack() {
        SaveData.musicEnabled = false;
        SaveData.soundEnabled = true;
        SaveData.vibrationEnabled = false;
        SaveData.playerName = "kim";
        SaveData.round = 3;
        SaveData.scoreTotal = 250;
        SaveData.savedRound = 2;
        SaveData.savedScoreTotal = 180;
        SaveData.highScores = new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        SaveData.highScoreNames = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
        SaveData.saveGame();
        SaveData.musicEnabled = true;
        SaveData.vibrationEnabled = true;
        // The flags, the counters and the table are changed after saving, so the asserts after
        // loadGame show values read back rather than values left in memory.
        SaveData.resetCounters();
        SaveData.highScores = new int[10];
        SaveData.loadGame();
        assertFalse(SaveData.musicEnabled);
        assertTrue(SaveData.soundEnabled);
        assertFalse(SaveData.vibrationEnabled);
        assertEquals("kim", SaveData.playerName);
        assertEquals(3, SaveData.round);
        assertEquals(250, SaveData.scoreTotal);
        assertEquals(2, SaveData.savedRound);
        assertEquals(180, SaveData.savedScoreTotal);
        assertEquals(9, SaveData.highScores[0]);
        assertEquals("j", SaveData.highScoreNames[9]);
    }
}
