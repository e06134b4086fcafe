/*
 * Puts one song and a JSON manifest in the overtune-imports folder, loads the whole library, and
 * checks that the imported song comes last with the manifest's title and artist and that every
 * earlier track is game music. It then opens the player screen and checks that the Songs page
 * counts the same number of tracks the loader returned.
 */
package dev.ob8y.overtune.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ob8y.overtune.client.GameTest;
import dev.ob8y.overtune.client.music.model.MusicTrack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MusicLibraryTest extends GameTest {
    @Test
    void songsPageListsTheGameMusicThenTheImportedSongWithItsManifestTitle() throws IOException {
        Path imports = Files.createDirectories(gameDir.resolve("overtune-imports"));
        copySong(imports.resolve("harbour.ogg"));
        // The manifest matches the entry to its song by file name, and this entry gives no length.
        Files.writeString(imports.resolve("overtune_tracks.json"),
            "{\"tracks\": [{\"file\": \"harbour.ogg\", \"title\": \"Harbour Lights\", \"artist\": \"Test Band\"}]}");

        List<MusicTrack> tracks = MusicLibrary.loadAllTracks();
        MusicTrack imported = tracks.getLast();
        assertEquals("Harbour Lights", imported.title());
        assertEquals("Test Band", imported.artist());
        // The manifest has no duration, so the three seconds must come from the copied song
        // itself.
        assertEquals(3, imported.durationSeconds());
        // Every track before the last is in the minecraft namespace, so imports are listed after
        // all of the game's music.
        assertTrue(tracks.subList(0, tracks.size() - 1).stream()
            .allMatch(t -> t.soundPath().getNamespace().equals("minecraft")));
        assertTrue(tracks.stream().anyMatch(t -> t.title().equals("Wet Hands") && t.album().equals("Minecraft Volume Alpha")));

        mc.setScreen(new AdvancedMusicPlayerScreen(null));
        // The header of the page opened here counts every track, game music and imported song
        // alike.
        mc.mouseClick(40, 100, 0);
        assertTrue(mc.extractFrame().texts().contains(tracks.size() + " tracks"));
    }
}
