/*
 * Walks the player's Imports page from end to end. Opening the page creates the import folder and
 * its three help files. The test then adds one Ogg, two WAVs with the same base name and a wrapper
 * converter, rescans, runs the conversion, and checks the page and search results after each step.
 * Clicks use fixed screen positions. The last checks expect "Opened" or "Could not open" depending
 * on whether xdg-open is on the PATH.
 */
package dev.ob8y.overtune.client.music;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class ImportSongsPageTest extends PlayerPages {
    @Test
    void importPageListsRescansConvertsAndSaysWhatTheSystemCouldOpen() throws Exception {
        Path imports = gameDir.resolve("overtune-imports");
        open();
        List<String> t = nav(IMPORTS);
        for (String file : List.of("README.txt", "FFMPEG_INSTALL.txt", "overtune_tracks.json")) {
            assertTrue(Files.isRegularFile(imports.resolve(file)), file);
        }
        assertTrue(t.contains(imports.toString()) && t.contains("No import files found yet"), t::toString);

        copySong(imports.resolve("harbour.ogg"));
        // One second of silence as 16-bit WAV, which needs converting, twice under one base name.
        for (String wav : List.of("tide.wav", "sub/tide.wav")) {
            Files.createDirectories(imports.resolve(wav).getParent());
            // 16000 frames of 2 bytes each fill the 32000-byte buffer exactly.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), new AudioFormat(16000, 16, 1, true, false), 16000),
                AudioFileFormat.Type.WAVE, imports.resolve(wav).toFile());
        }
        // A converter that prints many error lines before it converts, as ffmpeg does for a damaged file.
        Path converter = Files.writeString(imports.resolve("tools/ffmpeg"), "#!/bin/sh\nyes 'Invalid data found' | head -n 5000 >&2\nexec ffmpeg \"$@\"\n");
        // The script must be executable to run as the converter; after flooding stderr it hands
        // its arguments to the ffmpeg on the PATH.
        assertTrue(converter.toFile().setExecutable(true));
        t = frame();
        // Before a rescan the page lists three recognized files, with only the Ogg ready and the
        // WAVs offered for conversion.
        assertTrue(t.containsAll(List.of("1 ready / 3 recognized", "harbour.ogg", "Ready", "tide.wav", "sub/tide.wav", "Convert WAV")), t::toString);
        // The new Ogg is not in the library until the rescan.
        assertTrue(search("harbour").contains("No results for 'harbour'"));
        nav(IMPORTS);
        assertTrue(click(320, 119).contains("Import folder rescanned"));
        t = search("harbour");
        // The title comes from the file name, and 0:03 matches the three-second test song.
        assertTrue(t.contains("Harbour") && t.contains("Imported Songs") && t.contains("0:03"), t::toString);

        nav(IMPORTS);
        click(500, 119);
        // Conversion runs in the background, so the loop checks every 100 ms for up to 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; ImportSongManager.isConversionRunning() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        t = frame();
        // The two WAVs convert to tide.ogg and tide_2.ogg, giving 3 ready out of 5 recognized once
        // the outputs are counted.
        assertTrue(t.containsAll(List.of("Conversion finished", "3 ready / 5 recognized", "converted/tide.ogg", "converted/tide_2.ogg")), t::toString);
        click(320, 119);
        assertTrue(search("tide").containsAll(List.of("Tide", "Tide 2")));

        // Headless, the desktop can't open files; xdg-open can, where it is installed.
        boolean opener = Stream.of(System.getenv("PATH").split(File.pathSeparator))
            .anyMatch(dir -> Files.isExecutable(Path.of(dir, "xdg-open")));
        // The expected status prefix depends on whether an opener was found on the PATH.
        String said = opener ? "Opened " : "Could not open ";
        nav(IMPORTS);
        assertTrue(click(230, 119).contains(said + "import folder"));
        assertTrue(click(400, 119).contains(said + "converter help"));
        assertTrue(click(580, 119).contains(said + "tools folder"));
        // Two of the buttons are expected to report converter help.
        assertTrue(click(650, 119).contains(said + "converter help"));
    }
}
