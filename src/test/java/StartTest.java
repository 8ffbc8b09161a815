/*
 * Records the sequence of game states from before the phone starts, using a thread that reads the
 * current canvas until state 4 appears. The states must first appear in the order 1, 2, 3, 4.
 * While on state 4, only key 5 may move on to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 1: splash, intro bar, loading, title, and key 5 opens the main menu. */
public class StartTest {
    @Test
    public void startsThroughSplashIntroAndLoadingToTheTitleAndKey5OpensTheMenu() throws Exception {
        final List<Integer> states = new ArrayList<Integer>();
        final Thread watcher = new Thread() {
            public void run() {
                while (!states.contains(4)) {
                    if (sMIDlet.display != null && sMIDlet.display.getCurrent() instanceof GameCanvas) {
                        final int state = ((GameCanvas) sMIDlet.display.getCurrent()).game.state;
                        // Only changes are recorded, so indexOf gives the order in which each
                        // state first appeared.
                        if (states.isEmpty() || states.get(states.size() - 1) != state) {
                            states.add(state);
                        }
                    }
                    Thread.yield();
                }
            }
        };
        watcher.start();
        Phone.start();
        // join waits at most five seconds, so a start that never reaches state 4 fails on the
        // assertion instead of blocking the test.
        watcher.join(5000);
        assertTrue("states " + states, states.indexOf(1) < states.indexOf(2) && states.indexOf(2) < states.indexOf(3)
                && states.indexOf(3) < states.lastIndexOf(4) && states.indexOf(1) >= 0);
        assertEquals(51, Phone.game.resources.resourceNames.length);

        // On the title only key 5 leaves, the soft keys included.
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE, '4');
        Thread.sleep(200);
        assertEquals(4, Phone.game.state);
        Phone.press('5');
        Phone.waitForMenu();
        assertEquals(5, Phone.get(Phone.game, "itemCount"));
    }
}
