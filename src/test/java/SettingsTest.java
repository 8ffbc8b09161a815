/*
 * Opens the entry one step down the menu and toggles settings with the soft and fire keys,
 * checking the music player's state right after each change. Leaving the screen then saves the
 * settings. The first byte of record 1 in the lostworld store is then read to see which flags were
 * written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 10: music and sound toggles; music follows at once, and back saves them. */
public class SettingsTest {
    @Test
    public void togglesStopAndStartTheMusicAtOnceAndBackSavesThem() throws Exception {
        final GameEngine game = Phone.startToMenu();
        final Player music = (Player) Phone.get(game.audio, "musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        Phone.press(Phone.DOWN);
        Phone.waitForMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("music off", 2000, () -> !SaveData.musicEnabled);
        assertEquals(Player.PREFETCHED, music.getState());
        Phone.press(Phone.FIRE);
        Phone.waitUntil("music on", 2000, () -> SaveData.musicEnabled);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("sound off", 2000, () -> !SaveData.soundEnabled);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMenu();
        final RecordStore store = RecordStore.openRecordStore("lostworld", false);
        final byte flags = store.getRecord(1)[0];
        store.closeRecordStore();
        // The whole byte is compared, so any extra bit set would fail: 1 | 4 is 5.
        assertEquals(1 | 4, flags);
        assertFalse(SaveData.soundEnabled);
    }
}
