/*
 * Plays game sounds through the MIDP media API, keeping all state in static fields shared by every
 * instance. The constructor loads one MIDI player per track from numbered resources, plus a
 * separate MP3 bip player that it realizes and prefetches up front. Each play call first stops
 * whatever is sounding, then starts either the bip or one clip, unless muted.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Clase que permite reproducir sonidos utilizando la API comun de MIDP 2.0
public final class SoundPlayer {

    public static Player[] clips;  // Referencia a los sonidos
    public static Player bipPlayer;  // Sonido "bip"
    public static int clipCount;  // Número de sonidos
    public static InputStream is;
    /**
     * A value of -1 means no clip is playing, and stopAll stops only the clip at this index.
     */
    public static byte currentTrack = -1;  // Sonido actual
    public static boolean muted;
    public static String mimeType;
    
    // Constructor
    public SoundPlayer(int tracks, boolean mute) {
        clipCount = tracks;
        muted = mute;

        // Inicialización general
        is = null;
        System.gc();
        mimeType = "audio/midi";

        // Carga la lista de sonidos
        clips = new Player[clipCount];

        // Carga cada sonido
        for (int i = 0; i < clipCount; i++) {
            String filename = "/sounds/" + i + ".mid";
            // If a resource fails to load, its slot stays null, and play skips that track
            // silently.
            try {
                is = getClass().getResourceAsStream(filename);
                clips[i] = Manager.createPlayer(is, mimeType);
            } catch (Exception e) {
            }
        }

        is = null;
        System.gc();
        mimeType = "audio/mpeg";
        String nombreBip = "/sounds/bip.mp3";
        try {
            is = getClass().getResourceAsStream(nombreBip);
            SoundPlayer.bipPlayer = Manager.createPlayer(is, mimeType);
            // The bip is prepared once here so that start can play it without delay, while MIDI
            // clips are realized and prefetched on each play.
            SoundPlayer.bipPlayer.realize();
            VolumeControl vol;
            if ((vol = (VolumeControl) SoundPlayer.bipPlayer.getControl("VolumeControl")) != null) {
                vol.setLevel(100);
            }
            SoundPlayer.bipPlayer.prefetch();
        } catch (Exception e) {
        }
    }

    // Reproducir un sonido
    public final void play(byte track) {
        play(track, false);
    }

    // Reproducir un sonido suena una o mas veces
    public final void play(byte track, boolean looping) {
        // This stop runs even when muted, so calling play after toggleMute silences the current
        // sound.
        stopAll();
        if (!muted) {
            currentTrack = track;
            // Track 5 plays the bip instead of a clip; resetting to -1 skips the clip branch, so
            // clips[5] is never started.
            if (currentTrack == 5) {
                try {
                    SoundPlayer.bipPlayer.start();
                } catch (Exception e) {
                }
                currentTrack = -1;
            }
            if (currentTrack != -1 && clips[currentTrack] != null) {
                try {
                    // A loop count of -1 repeats until stopped, and 1 plays once.
                    clips[track].setLoopCount(looping ? -1 : 1);
                    clips[track].realize();
                    clips[track].prefetch();
                    clips[track].start();
                } catch (Exception e) {
                }
            }
        }
    }

    // Parar todos los sonidos
    public static void stopAll() {
        try {
            try {
                SoundPlayer.bipPlayer.stop();
            } catch (Exception e) {
            }
            if (currentTrack != -1 && clips[currentTrack] != null) {
                clips[currentTrack].stop();
                currentTrack = -1;
            }
        } catch (Exception ex) {
        }
    }

    // Activar o desactivar el sonido
    public static void toggleMute() {
        muted = !muted;
    }
}
