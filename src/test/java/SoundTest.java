/*
 * Adds a listener to each effect player that records the player's index on any event, so an index
 * in the list means that player did something. Round 7 is played once with sound off and once with
 * it on along the same route. Round 4 with a grab is then used to trigger the second effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Job 15: looping menu music, and the two effects, each as its setting says. */
public class SoundTest {
    @Test
    public void menuMusicLoopsAndTheEffectsPlayForATargetAndACrushedEnemyOnlyWithSoundOn() throws Exception {
        final GameEngine game = Phone.startToMenu();
        final Player music = (Player) Phone.get(game.audio, "musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        // A loop count of -1 is the MMAPI value for looping without end.
        assertEquals(-1, Phone.get(music, "iLoopCount"));
        final List<Integer> played = new Vector<Integer>();
        final Player[] effects = (Player[]) Phone.get(game.audio, "sfxPlayers");
        for (int i = 0; i < effects.length; i++) {
            final Integer effect = i;
            effects[i].addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player player, String event, Object data) {
                    played.add(effect);
                }
            });
        }

        SaveData.soundEnabled = false;
        Phone.playRound(7);
        assertEquals(Player.PREFETCHED, music.getState());
        Phone.walk("RRRRRRRRRR");
        // There is no event to wait for here, so a fixed pause gives an effect time to start
        // before the list is checked to be empty.
        Thread.sleep(1000);
        assertTrue(played.isEmpty());
        Phone.pauseAndPick(2);
        Phone.waitForMenu();

        SaveData.soundEnabled = true;
        Phone.playRound(7);
        Phone.walk("RRRRRRRRRR");
        Phone.waitUntil("the target effect", 3000, () -> played.contains(0));
        Phone.pauseAndPick(2);
        Phone.waitForMenu();
        Phone.playRound(4);
        Phone.walk("RGr");
        Phone.waitUntil("the crush effect", 5000, () -> played.contains(1));
    }
}
