package dev.ob8y.overtune.client.music;

import static dev.ob8y.overtune.client.music.PlaybackTest.channels;
import static dev.ob8y.overtune.client.music.PlaybackTest.run;
import static dev.ob8y.overtune.client.music.PlaybackTest.source;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.openal.AL10.AL_BUFFER;
import static org.lwjgl.openal.AL10.AL_SIZE;
import static org.lwjgl.openal.AL10.alGetBufferi;
import static org.lwjgl.openal.AL10.alGetSourcei;

import dev.ob8y.overtune.client.GameTest;

import org.junit.jupiter.api.Test;

/**
 * Songs in the import folder play through the stream that SoundBufferLibraryMixin hands the engine, a seek restarts
 * that stream at the second, and the end of the song moves on to the next.
 */
class ImportedPlaybackTest extends GameTest {
    private static final int SECOND = 22050 * 2;

    @Test
    void importedSongStreamsRestartsAtTheSeekAndMovesOnAtItsEnd() throws Exception {
        copySong(gameDir.resolve("overtune-imports/00.ogg"));
        copySong(gameDir.resolve("overtune-imports/01.ogg"));
        playFirstSong();
        assertTrue(playing("00"));
        assertEquals(3 * SECOND, alGetBufferi(alGetSourcei(source(), AL_BUFFER), AL_SIZE));

        mc.mouseClick(430, 514, 0);
        assertEquals(2 * SECOND, alGetBufferi(alGetSourcei(source(), AL_BUFFER), AL_SIZE));
        run(2300);
        assertTrue(playing("01"));
    }

    private static boolean playing(String song) {
        return channels().keySet().stream()
            .anyMatch(i -> i.getSound().getPath().toString().equals("overtune:sounds/imported/" + song + ".ogg"));
    }
}
