package dev.ob8y.overtune.client.music;

import dev.ob8y.overtune.client.music.model.MusicTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list: the game's own music, then the imported songs.
 */
public final class MusicLibrary {
    private MusicLibrary() {
    }

    public static List<MusicTrack> loadAllTracks() {
        List<MusicTrack> tracks = new ArrayList<>();
        tracks.addAll(ImportSongManager.loadImportedTracks());
        return tracks;
    }
}
