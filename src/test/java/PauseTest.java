import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: the pause menu's resume, restart, main menu and exit, and pausing when the host pauses. */
public class PauseTest {
    @Test
    public void pauseHoldsTheRoundAndOffersResumeRestartMainMenuAndExit() throws Exception {
        final GameEngine game = Phone.startToMenu();
        final Level level = Phone.playRound(1);
        Phone.walk("R");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(24);
        assertTrue((Boolean) Phone.get(level, "paused"));
        final int timer = level.timer;
        Thread.sleep(1200);
        assertEquals(timer, level.timer);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(21);
        assertFalse((Boolean) Phone.get(level, "paused"));

        // The host pausing the MIDlet pauses the round; restart costs a life and replays it.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitForScreen(24);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("a life lost", 8000, () -> (Byte) Phone.get(level, "livesLeft") == 2);
        Phone.waitForPlay();
        assertEquals(16, level.player.posX);

        Phone.pauseAndPick(2);
        Phone.waitForMenu();
        Phone.playRound(1);
        final Thread engine = Phone.engineThread();
        Phone.pauseAndPick(3);
        engine.join(3000);
        assertFalse(engine.isAlive());
        assertNull(Phone.engineThread());
    }
}
