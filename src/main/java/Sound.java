/*
 * Plays one MIDI tune from the class path, created once and then reused, looping while the sound
 * is enabled.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music: one MIDI tune that loops while the sound is on.
 */
final class Sound {

    static boolean enabled;
    static Player player;

    private Sound() {
    }

    static void load() {
        // Reuses an existing player so repeated play calls never build a second one.
        if (player != null) {
            return;
        }
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/music.mid"), "audio/midi");
            // A loop count of -1 repeats the tune indefinitely.
            player.setLoopCount(-1);
            // Realizing and prefetching up front lets start begin with less delay.
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            // Clearing the player lets a later load try again.
            player = null;
        }
    }

    static void play() {
        if (!enabled) {
            return;
        }
        load();
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }
}
