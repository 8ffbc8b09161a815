import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the main menu's exit ends the engine and the MIDlet. */
public class ExitTest {
    @Test
    public void theMainMenuExitEndsTheEngineAndTheMidlet() throws Exception {
        Phone.startToMenu();
        final Thread engine = Phone.engineThread();
        Phone.press(Phone.LEFT_SOFT);
        engine.join(3000);
        assertFalse(engine.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof sMIDlet);
    }
}
