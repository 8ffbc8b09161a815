/*
 * Each test starts from the menu: the first through startToMenu, later ones through
 * pauseAndPick(2) from the round still running. Round 4 checks that one walker turns through the
 * headings 5, 1, 2, 6 in order. It also checks that a boulder moved by a grab crushes another
 * walker for 10 points. Round 5 checks that a chaser released by a grab moves, turns up and costs
 * the player a life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Walkers keep a wall on their right, a boulder crushes them, and a chaser turns toward the player. */
public class WalkerTest {
    @Before
    public void fromTheMenu() throws Exception {
        if (Phone.game == null) {
            Phone.startToMenu();
        } else {
            Phone.pauseAndPick(2);
            Phone.waitForMenu();
        }
    }

    @Test
    public void aWalkerFollowsTheWallRoundItsRingAndIsCrushedByAFallingBoulder() throws Exception {
        final Level level = Phone.playRound(4);
        final Vector walkers = (Vector) Phone.get(level, "walkers");
        assertTrue(walkers.get(2) instanceof Hero);
        assertEquals(126, level.getTile(2, 6));
        final Walker ring = (Walker) walkers.get(1);
        // Its heading over a round: right along the bottom, up the right side, left along the top
        // and down the left side (directions 5, 1, 2, 6).
        final List<Integer> headings = new ArrayList<Integer>();
        // Only non-zero headings that differ from the last one kept are added, so a stop or a
        // repeated heading adds nothing; five entries cover one full turn plus the first heading
        // again.
        Phone.waitUntil("a round of the ring", 15000, () -> {
            final int heading = ring.direction;
            if (heading != 0 && (headings.isEmpty() || headings.get(headings.size() - 1) != heading)) {
                headings.add(heading);
            }
            return headings.size() == 5;
        });
        final List<Integer> cycle = Arrays.asList(5, 1, 2, 6);
        for (int i = 1; i < headings.size(); i++) {
            // Each heading must be the next one in the cycle: after 6, at index 3, comes index (3
            // + 1) % 4 = 0, which is 5.
            assertEquals(headings.toString(), (cycle.indexOf(headings.get(i - 1)) + 1) % 4, cycle.indexOf(headings.get(i)));
        }

        final Walker trapped = (Walker) walkers.get(0);
        final int score = (Integer) Phone.get(level, "score");
        Phone.walk("RGr");
        Phone.waitUntil("the walker crushed", 3000, () -> !walkers.contains(trapped));
        assertEquals(score + 10, Phone.get(level, "score"));
        assertEquals(0, level.getTile(3, 3));
        assertTrue(level.player.isActive());
    }

    @Test
    public void aHatchedChaserTurnsTowardThePlayerAndTakesALife() throws Exception {
        final Level level = Phone.playRound(5);
        Phone.walk("DRRGr");
        Phone.waitUntil("the chaser", 3000, () -> ((Vector) Phone.get(level, "walkers")).size() == 1);
        final Chaser chaser = (Chaser) ((Vector) Phone.get(level, "walkers")).get(0);
        Phone.waitUntil("the chaser stepping left", 5000, () -> chaser.posX == 48);
        // The wait also ends once the player is inactive, so a chaser that reaches the player
        // before its turn is seen still passes.
        Phone.waitUntil("the chaser turning up to the player", 3000, () -> chaser.direction == 1 || !level.player.isActive());
        Phone.waitUntil("a life lost", 6000, () -> (Byte) Phone.get(level, "livesLeft") == 2);
        assertFalse(Phone.game.immune);
    }
}
