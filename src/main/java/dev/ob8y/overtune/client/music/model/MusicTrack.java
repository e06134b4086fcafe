/*
 * Immutable track metadata with a sound event, display text and duration, plus helpers for
 * duration text and the config and album-art keys.
 */
package dev.ob8y.overtune.client.music.model;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public record MusicTrack(Identifier id, SoundEvent soundEvent, String title, String artist, String album,
                         int durationSeconds, Identifier soundPath, String coverKey) {
    /**
     * Without a sound path or cover key, soundPath is null and the cover key falls back to the
     * album.
     */
    public MusicTrack(Identifier id, SoundEvent soundEvent, String title, String artist, String album,
                      int durationSeconds) {
        this(id, soundEvent, title, artist, album, durationSeconds, null, album);
    }

    public MusicTrack(Identifier id, SoundEvent soundEvent, String title, String artist, String album,
                      int durationSeconds, Identifier soundPath) {
        this(id, soundEvent, title, artist, album, durationSeconds, soundPath, album);
    }

    public String durationText() {
        if (durationSeconds <= 0) {
            return "--:--";
        }

        // Example: 185 seconds gives 3 minutes and 5 seconds, shown as 3:05.
        int minutes = durationSeconds / 60;
        int seconds = durationSeconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
    }

    public String configId() {
        // Path-backed tracks are keyed by prefixed sound path, others by id.
        return soundPath == null ? id.toString() : "sound:" + soundPath;
    }

    public String albumArtKey() {
        return coverKey == null || coverKey.isBlank() ? album : coverKey;
    }
}
