/*
 * Drives the player screen through the PlayerPages helpers, reading the saved config with saved()
 * after the steps that should write it. One test edits a track's metadata, saving, cancelling and
 * resetting, and checks the lists. Another cycles every Settings row and checks the labels, the
 * saved values and the gain of the next song played. The others assign a song to an event through
 * the row menu's submenu and set an event's timing, and press the play-for-this-place button in
 * several world states, matching the started track's album.
 */
package dev.ob8y.overtune.client.music;

import static com.mojang.blaze3d.platform.InputConstants.KEY_BACKSPACE;
import static com.mojang.blaze3d.platform.InputConstants.KEY_ESCAPE;
import static com.mojang.blaze3d.platform.InputConstants.KEY_RETURN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.openal.AL10.AL_GAIN;
import static org.lwjgl.openal.AL10.alGetSourcef;

import dev.ob8y.overtune.client.music.model.MusicTrack;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class PlayerPagesTest extends PlayerPages {
    /**
     * Opens Edit Metadata from the menu of the row at y; the menu is pulled up to stay above the player bar.
     */
    private List<String> edit(int rowY) {
        // The menu opens at the row, but its top is held at y 270 or above, and Edit Metadata sits
        // 45 px below that top; for row 305 the click lands at 315.
        rightClick(300, rowY);
        return click(320, Math.min(rowY, 270) + 45);
    }

    private void erase(int count) {
        // Each backspace deletes one character from the focused field.
        for (int i = 0; i < count; i++) {
            key(KEY_BACKSPACE);
        }
    }

    @Test
    void editMetadataSavesResetsAndCancelsAndTheEditShowsInTheLists() {
        // Overrides are keyed by the track's config id, "sound:" followed by the sound's namespace
        // and path.
        String id = "sound:minecraft:music/game/aerie";
        open();
        search("aerie");
        // The title field opens filled with the current title, with the cursor drawn as a trailing
        // underscore.
        List<String> t = edit(115);
        assertTrue(t.contains("Edit Metadata") && t.contains("Aerie_"), t::toString);
        type(" Theme");
        key(KEY_RETURN);
        // Aerie's length is unknown; saving the title alone keeps it unknown.
        assertEquals(0, saved().metadataOverrides.get(id).durationSeconds);
        t = frame();
        assertTrue(t.contains("Aerie Theme") && t.contains("--:--") && t.contains("Saved metadata override"), t::toString);

        edit(115);
        // This click moves focus to the duration field, which takes m:ss; the click at (490, 316)
        // saves, as the next check shows.
        click(390, 255);
        type("2:05");
        click(490, 316);
        // This menu item opens the track's album, 19 tracks, where the new title and its 2:05
        // length show.
        rightClick(300, 115);
        t = click(320, 290);
        assertTrue(t.contains("19 tracks") && t.contains("Aerie Theme") && t.contains("2:05"), t::toString);

        // On the album page, in the library's order, Aerie Theme is the eighth row.
        edit(305);
        click(390, 255);
        // Four backspaces clear "2:05", and a bare "95" is taken as seconds: 95 s is shown as
        // 1:35.
        erase(4);
        type("95");
        key(KEY_RETURN);
        assertEquals(95, saved().metadataOverrides.get(id).durationSeconds);
        assertTrue(frame().contains("1:35"));

        edit(305);
        type("x");
        // Escape closes only the dialog; the player screen stays open.
        t = key(KEY_ESCAPE);
        assertInstanceOf(AdvancedMusicPlayerScreen.class, mc.screen);
        assertFalse(t.contains("Edit Metadata"));
        edit(305);
        type("y");
        // The button at x 630 closes the dialog without saving, so the typed "y" is dropped.
        t = click(630, 316);
        assertFalse(t.contains("Edit Metadata"));
        assertEquals("Aerie Theme", saved().metadataOverrides.get(id).title);

        edit(305);
        // The button at x 560 deletes the override entirely, so the map empties and the original
        // title returns.
        t = click(560, 316);
        assertTrue(saved().metadataOverrides.isEmpty());
        assertTrue(t.contains("Aerie") && !t.contains("Aerie Theme") && t.contains("Reset metadata override"), t::toString);
    }

    @Test
    void settingsRowsCycleAreSavedAndReachPlaybackAtOnce() throws Exception {
        copySong(gameDir.resolve("assets/minecraft/sounds/records/11.ogg"));
        copySong(gameDir.resolve("assets/minecraft/sounds/records/13.ogg"));
        // Each row lists its labels in the order the clicks show them, so the last label in each
        // row is the default before any click.
        String[][] cycles = {{"Off", "On"}, {"Top right", "Top left"}, {"6.0s", "2.5s", "3.6s"}, {"On", "Off"},
            {"Off", "On"}, {"Off", "On"}, {"900 ms", "1500 ms", "2500 ms", "150 ms", "450 ms"}, {"Off", "On"},
            {"Off", "On"}, {"300s", "600s", "60s", "180s"}, {"Off", "On"}};
        open();
        nav(SETTINGS);
        // Five rounds each click all 11 rows, which are 26 px apart from y 119.
        for (int round = 0; round < 5; round++) {
            for (int row = 0; row < 11; row++) {
                click(200, 119 + row * 26);
            }
            List<String> t = frame();
            // The values follow the "Now playing toast" label, alternating with the row labels, so
            // the value for row r is at values + 2r.
            int values = t.indexOf("Now playing toast") + 1;
            for (int row = 0; row < 11; row++) {
                // The fade-length row has five labels, so in round 3 it shows "150 ms".
                assertEquals(cycles[row][round % cycles[row].length], t.get(values + row * 2), "row " + row);
            }
            // The last row shows the keybind hint, which is on after odd rounds.
            assertEquals(round % 2 == 1, t.contains("M opens Overtune"));
            // After one round, the config on disk already holds the first label of every row.
            if (round == 0) {
                MusicPlayerConfig.Settings s = saved().settings;
                assertEquals(List.of(false, "right", 6000, true, false, false, 900, false, false, 300, false),
                    List.of(s.showToast, s.toastSide, s.toastDurationMs, s.reducedAnimations, s.suppressVanillaMusic,
                        s.audioFades, s.fadeDurationMs, s.eventRulesEnabled, s.storyEventsEnabled,
                        s.eventCooldownSeconds, s.showKeybindHints));
            }
        }
        // Fades are off now: a song starts at full volume, and pausing stops it at once.
        nav(SONGS);
        click(300, 140);
        assertEquals(0.8f, alGetSourcef(PlaybackTest.source(), AL_GAIN), 0.01f);
        // Pausing with fades off stops the sound at once, so only the next song's sound plays when
        // source() reads it.
        click(480, 485);
        // Fades on (450 ms): the next song starts silent.
        nav(SETTINGS);
        // Row 5, at y 119 + 5 * 26 = 249, turns fades back on; after five rounds, the length row
        // is back on its default.
        click(200, 249);
        nav(SONGS);
        click(300, 164);
        assertTrue(alGetSourcef(PlaybackTest.source(), AL_GAIN) < 0.3f);
        // The 600 ms lets the faded pause finish, so source() finds only the next song's channel.
        click(480, 485);
        PlaybackTest.run(600);
        // Fade length 2500 ms: 600 ms into the next song it is still quiet.
        nav(SETTINGS);
        // Three clicks on the fade-length row step 450 ms to 900, 1500 and then 2500 ms.
        for (int i = 0; i < 3; i++) {
            click(200, 275);
        }
        nav(SONGS);
        click(300, 140);
        PlaybackTest.run(600);
        // At 600 of 2500 ms, the fade-in is still under 0.45 of the 0.8 gain.
        assertTrue(alGetSourcef(PlaybackTest.source(), AL_GAIN) < 0.45f);
    }

    @Test
    void eventsPageTimingRowsButtonsAndSongsAssignedFromTheSubmenu() {
        // Wet Hands is stored under its file name, piano2.
        String wetHands = "sound:minecraft:music/game/piano2";
        open();
        search("wet hands");
        rightClick(300, 115);
        click(320, 180);
        // The pointer crosses the gap between the menu and its submenu a few pixels a frame.
        for (int x = 320; x < 500; x += 4) {
            mc.mouseMove(x, 182);
            frame();
        }
        // The submenu item at this spot adds the song to the Rain event.
        List<String> t = click(500, 185);
        assertTrue(t.contains("Added to Rain"), t::toString);
        assertEquals(List.of(wetHands), saved().settings.eventRules.get("rain"));
        t = nav(EVENTS);
        assertTrue(t.contains("1. Wet Hands - C418"), t::toString);

        // This selects Thunder, and one click on each of its five timing rows moves every field
        // off its default, the values that the reset restores.
        click(200, 141);
        for (int row = 0; row < 5; row++) {
            click(400, 157 + row * 26);
        }
        MusicPlayerConfig.EventRuleSettings thunder = saved().settings.eventSettings.get("thunder");
        assertEquals(List.of(false, 12, 5, 300, false),
            List.of(thunder.enabled, thunder.minActiveSeconds, thunder.delaySeconds, thunder.cooldownSeconds, thunder.replaceCurrent));
        t = frame();
        assertTrue(t.contains("Thunder") && t.contains("12s") && t.contains("300s"), t::toString);
        // The reset returns Thunder to true, 8 s, 4 s, 180 s and true.
        t = click(560, 297);
        thunder = saved().settings.eventSettings.get("thunder");
        assertEquals(List.of(true, 8, 4, 180, true),
            List.of(thunder.enabled, thunder.minActiveSeconds, thunder.delaySeconds, thunder.cooldownSeconds, thunder.replaceCurrent));
        assertTrue(t.contains("Reset Thunder timing"), t::toString);

        // After Rain is selected, clearing leaves an empty list under "rain" rather than removing
        // the key.
        click(200, 117);
        t = click(440, 297);
        assertEquals(List.of(), saved().settings.eventRules.get("rain"));
        assertTrue(t.contains("Cleared Rain songs") && t.contains("No custom songs assigned. Default queue:"), t::toString);
    }

    @Test
    void playForThisPlacePicksByPlaceAndSaysWhatItPlays() {
        // The map finds the started track by the config id that play-for-this-place puts first in
        // the saved recents.
        Map<String, MusicTrack> library = MusicLibrary.loadAllTracks().stream()
            .collect(Collectors.toMap(MusicTrack::configId, Function.identity()));
        Predicate<String> overworld = album -> album.contains("Minecraft");
        open();
        mc.player.setUnderWater(true);
        // Under water, the started track must also have "/water/" in its sound path.
        playsHere("underwater tracks", library, overworld.and(_ -> library.get(saved().recents.getFirst()).soundPath().getPath().contains("/water/")));
        mc.player.setUnderWater(false);
        mc.level.setDimension(Level.NETHER);
        playsHere("Nether tracks", library, "Nether"::equals);
        mc.level.setDimension(Level.END);
        playsHere("End tracks", library, "The End"::equals);
        mc.level.setDimension(Level.OVERWORLD);
        // At y 20 the overworld counts as a cave, and at y 64 it no longer does.
        mc.player.setPosition(new BlockPos(0, 20, 0));
        playsHere("cave tracks", library, album -> album.equals("Caves & Cliffs") || album.equals("Wild Update"));
        mc.player.setPosition(new BlockPos(0, 64, 0));
        mc.level.setWeather(true, false);
        playsHere("rainy overworld tracks", library, overworld);
        mc.level.setWeather(false, false);
        playsHere("overworld tracks", library, overworld);
    }

    private void playsHere(String label, Map<String, MusicTrack> library, Predicate<String> album) {
        // The button at (870, 70) names the kind of place in its message, and the track it starts
        // becomes the newest recent entry.
        List<String> t = click(870, 70);
        assertTrue(t.contains("Playing " + label), t::toString);
        String playing = saved().recents.getFirst();
        assertTrue(album.test(library.get(playing).album()), label + ": " + playing);
    }
}
