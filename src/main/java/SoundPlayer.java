/*
 * Plays two WAV effects built from the "sfx" resource and looping MIDI music from "/title.mid",
 * and vibrates the display for some events. Music, effects and vibration each depend on their own
 * SaveData flag. The constructor prepares every player, playSfx keeps one effect playing at a time
 * through currentSfx, and release stops and frees the players.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Audio player for background music and sound effects
public class SoundPlayer {
   
    private Player[] sfxPlayers;
    private Player musicPlayer;
    private int currentSfx;

    public SoundPlayer(ResourceLoader loader) {
        try {
            final Object[] resources = loader.readResource("sfx");
            sfxPlayers = new Player[2];
            // Effects are realized up front, so playSfx only has to prefetch and start them. Any
            // failure in the constructor is printed, and players not yet created stay null; a null
            // music player makes playMusic do nothing.
            for (int i = sfxPlayers.length - 1; i >= 0; i--) {
                sfxPlayers[i] = Manager.createPlayer(new ByteArrayInputStream((byte[]) resources[i]), "audio/x-wav");
                sfxPlayers[i].realize();
            }
            final InputStream midiStream = getClass().getResourceAsStream("/title.mid");
            musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
            musicPlayer.prefetch();
            // A loop count of -1 repeats the music until it is stopped.
            musicPlayer.setLoopCount(-1);
            midiStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playMusic() {
        if (musicPlayer != null && SaveData.musicEnabled) {
            try {
                // A player in a lower state than PREFETCHED is prefetched before it starts.
                if (musicPlayer.getState() < Player.PREFETCHED) {
                    musicPlayer.prefetch();
                }
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public void stopMusic() {
        try {
            // Any exception, including one caused by a missing music player, is swallowed.
            musicPlayer.stop();
        } catch (Exception e) {
        }
    }

    public void playCollectSfx() {
        playSfx(0);
    }

    public void onExitOpened() {
    }

    public void onPlayerHit() {
    }

    public void onDestroy() {
    }

    public void playCrushSfx() {
        playSfx(1);
    }

    public void onHide() {
    }

    public void onRoundStart() {
    }

    /**
     * A hatching chaser gives a short vibration and the player's death a long one, both only while
     * vibration is enabled.
     */
    public void onChaserSpawned() {
        vibrate(100);
    }

    public void onPlayerDeath() {
        vibrate(400);
    }

    private void vibrate(int duration) {
        if (SaveData.vibrationEnabled) {
            sMIDlet.display.vibrate(duration);
        }
    }

    /**
     * The effect players are released also when music failed to load.
     */
    public final void release() {
        try {
            if (musicPlayer != null) {
                stopMusic();
                musicPlayer.deallocate();
            }
            releaseSfxPlayers();
        } catch (Exception e) {
        }
    }

    private void playSfx(int index) {
        if (SaveData.soundEnabled) {
            try {
                // Starting a different effect stops the one played last. Replaying the same index
                // leaves it running.
                if (currentSfx >= 0 && currentSfx != index) {
                    sfxPlayers[currentSfx].stop();
                }
                currentSfx = index;
                if (sfxPlayers[index].getState() < Player.PREFETCHED) {
                    sfxPlayers[index].prefetch();
                }
                sfxPlayers[index].start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseSfxPlayers() {
        for (int i = 0; i < sfxPlayers.length; i++) {
            if (sfxPlayers[i] != null) {
                final int state = sfxPlayers[i].getState();
                if (state == Player.PREFETCHED || state == Player.STARTED) {
                    sfxPlayers[i].deallocate();
                }
            }
        }
        // With -1 here, the next playSfx call has no previous effect to stop.
        currentSfx = -1;
    }
}
