import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 14: settings, progress, the saved round and the top ten are in the record store after the
 * program restarts; the first run is ended by the host's destroyApp.
 */
public class KeepingTest {
    @Test
    public void whatIsSavedIsThereAfterTheHostEndsTheProgramAndItStartsAgain() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/suite-null/lostworld.rs").delete();
        final GameEngine game = Phone.startToMenu("--rms", "file");
        Phone.press(Phone.DOWN);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();

        final int total = Phone.winRound(10, "RRL")[3];
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(27);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(30);
        Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
        Phone.waitForScreen(13);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();

        Phone.winRound(1, "RRR");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(17);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(18);

        // The host ends the MIDlet: the audio is released and the engine's loop is told to end
        // (state 34; the canvas losing the screen may have deferred it to the next frame).
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertTrue(game.state == 34 || game.state == 0 && (Byte) Phone.get(game, "nextState") == 34);
        assertEquals("the effects released", -1, Phone.get(game.audio, "currentSfx"));

        final Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), "KeepingTest").redirectErrorStream(true).start();
        String kept = null;
        final BufferedReader output = new BufferedReader(new InputStreamReader(second.getInputStream()));
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            if (line.startsWith("kept ")) {
                kept = line;
            }
        }
        second.waitFor();
        assertEquals("kept music false sound true round 1 saved 1 top " + total + " baaaa", kept);
    }

    /** The second run of the program: it starts, loads the record store and prints it. */
    public static void main(String[] args) throws Exception {
        Phone.startToMenu("--rms", "file");
        System.out.println("kept music " + SaveData.musicEnabled + " sound " + SaveData.soundEnabled + " round "
                + SaveData.round + " saved " + SaveData.savedRound + " top " + SaveData.highScores[0] + " "
                + SaveData.highScoreNames[0]);
        System.exit(0);
    }
}
