import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Falling and sliding: what stands over a cell the player leaves falls until it lands, rolls off
 * a boulder below it, hatches an egg it lands on, and crushes the player under it. The hatching
 * and the death each ask for a vibration while vibration is enabled.
 */
public class BlockTest {
    @Test
    public void fallRollHatchAndCrushThePlayer() throws Exception {
        Phone.startToMenu("--device", "VibrationDevice");
        final Level level = Phone.playRound(3);
        Phone.walk("RR");
        Phone.waitUntil("the boulder landing two cells down", 3000, () -> level.getTile(2, 4) == 0);
        assertEquals(3, level.getTile(2, 1));
        assertEquals(3, level.getTile(2, 2));
        assertEquals(3, level.getTile(2, 3));

        Phone.walk("RRRR");
        Phone.waitUntil("the boulder rolling off the one below", 3000, () -> level.getTile(4, 3) == 0);
        assertEquals(3, level.getTile(5, 2));
        assertEquals(0, level.getTile(5, 3));

        Phone.walk("RRR");
        Phone.waitUntil("the egg hatching", 3000, () -> level.getTile(8, 2) == 0);
        assertTrue(Phone.get(level, "walkers").toString(), ((java.util.Vector) Phone.get(level, "walkers")).get(0) instanceof Chaser);
        assertEquals(Arrays.asList(100), VibrationDevice.vibrations);

        Phone.walk("D");
        Phone.waitUntil("the player crushed", 3000, () -> !level.player.isActive());
        Phone.waitUntil("a life lost", 5000, () -> (Byte) Phone.get(level, "livesLeft") == 2);
        assertEquals(Arrays.asList(100, 400), VibrationDevice.vibrations);

        // With vibration off nothing more is asked of the device.
        SaveData.vibrationEnabled = false;
        Phone.waitForPlay();
        Phone.walk("RRRRRRRRR");
        Phone.waitUntil("the egg hatching again", 3000, () -> level.getTile(8, 2) == 0);
        Phone.walk("D");
        Phone.waitUntil("a second life lost", 6000, () -> (Byte) Phone.get(level, "livesLeft") == 1);
        assertEquals(Arrays.asList(100, 400), VibrationDevice.vibrations);
    }
}
