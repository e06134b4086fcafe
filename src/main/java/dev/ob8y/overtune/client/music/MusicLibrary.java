/*
 * Builds the player's full track list: one MusicTrack per row of the built-in soundtrack table, in
 * table order, followed by the tracks ImportSongManager reports. Each call builds a new list with
 * new sound events.
 */
package dev.ob8y.overtune.client.music;

import dev.ob8y.overtune.client.music.model.MusicTrack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The track list: the game's own music, then the imported songs.
 */
public final class MusicLibrary {
    /**
     * The game's soundtrack: sound event, file, title, composer, album and length in seconds (0 where it is
     * not known).
     */
    private static final String[][] GAME_MUSIC = {
        {"music.game", "music/game/calm1", "Minecraft", "C418", "Minecraft Volume Alpha", "254"},
        {"music.game", "music/game/calm2", "Clark", "C418", "Minecraft Volume Alpha", "191"},
        {"music.game", "music/game/calm3", "Sweden", "C418", "Minecraft Volume Alpha", "215"},
        {"music.game", "music/game/hal1", "Subwoofer Lullaby", "C418", "Minecraft Volume Alpha", "208"},
        {"music.game", "music/game/hal2", "Living Mice", "C418", "Minecraft Volume Alpha", "177"},
        {"music.game", "music/game/hal3", "Haggstrom", "C418", "Minecraft Volume Alpha", "204"},
        {"music.game", "music/game/hal4", "Danny", "C418", "Minecraft Volume Alpha", "254"},
        {"music.game", "music/game/nuance1", "Key", "C418", "Minecraft Volume Alpha", "65"},
        {"music.game", "music/game/nuance2", "Oxyg\u00e8ne", "C418", "Minecraft Volume Alpha", "65"},
        {"music.game", "music/game/piano1", "Dry Hands", "C418", "Minecraft Volume Alpha", "68"},
        {"music.game", "music/game/piano2", "Wet Hands", "C418", "Minecraft Volume Alpha", "90"},
        {"music.game", "music/game/piano3", "Mice on Venus", "C418", "Minecraft Volume Alpha", "281"},
        {"music.creative", "music/game/creative/creative1", "Biome Fest", "C418", "Minecraft Volume Beta", "378"},
        {"music.creative", "music/game/creative/creative2", "Blind Spots", "C418", "Minecraft Volume Beta", "332"},
        {"music.creative", "music/game/creative/creative3", "Haunt Muskie", "C418", "Minecraft Volume Beta", "361"},
        {"music.creative", "music/game/creative/creative4", "Aria Math", "C418", "Minecraft Volume Beta", "310"},
        {"music.creative", "music/game/creative/creative5", "Dreiton", "C418", "Minecraft Volume Beta", "497"},
        {"music.creative", "music/game/creative/creative6", "Taswell", "C418", "Minecraft Volume Beta", "515"},
        {"music.under_water", "music/game/water/axolotl", "Axolotl", "C418", "Minecraft", "303"},
        {"music.under_water", "music/game/water/dragon_fish", "Dragon Fish", "C418", "Minecraft", "376"},
        {"music.under_water", "music/game/water/shuniji", "Shuniji", "C418", "Minecraft", "244"},
        {"music.game", "music/game/a_familiar_room", "A Familiar Room", "Aaron Cherof", "Minecraft", "0"},
        {"music.game", "music/game/bromeliad", "Bromeliad", "Aaron Cherof", "Minecraft", "0"},
        {"music.game", "music/game/crescent_dunes", "Crescent Dunes", "Aaron Cherof", "Minecraft", "0"},
        {"music.game", "music/game/echo_in_the_wind", "Echo in the Wind", "Aaron Cherof", "Minecraft", "0"},
        {"music.game", "music/game/aerie", "Aerie", "Lena Raine", "Minecraft", "0"},
        {"music.game", "music/game/firebugs", "Firebugs", "Lena Raine", "Minecraft", "0"},
        {"music.game", "music/game/labyrinthine", "Labyrinthine", "Lena Raine", "Minecraft", "0"},
        {"music.game", "music/game/deeper", "Deeper", "Lena Raine", "Minecraft", "0"},
        {"music.game", "music/game/eld_unknown", "Eld Unknown", "Lena Raine", "Minecraft", "0"},
        {"music.game", "music/game/endless", "Endless", "Lena Raine", "Minecraft", "0"},
        {"music.game", "music/game/featherfall", "Featherfall", "Aaron Cherof", "Minecraft", "0"},
        {"music.game", "music/game/puzzlebox", "Puzzlebox", "Aaron Cherof", "Minecraft", "0"},
        {"music.game", "music/game/watcher", "Watcher", "Aaron Cherof", "Minecraft", "0"},
        {"music.game", "music/game/komorebi", "Komorebi", "Kumi Tanioka", "Minecraft", "0"},
        {"music.game", "music/game/pokopoko", "Pokopoko", "Kumi Tanioka", "Minecraft", "0"},
        {"music.game", "music/game/yakusoku", "Yakusoku", "Kumi Tanioka", "Minecraft", "0"},
        {"music.overworld.jagged_peaks", "music/game/stand_tall", "Stand Tall", "Lena Raine", "Caves & Cliffs", "0"},
        {"music.overworld.lush_caves", "music/game/left_to_bloom", "Left to Bloom", "Lena Raine", "Caves & Cliffs", "0"},
        {"music.overworld.dripstone_caves", "music/game/wending", "Wending", "Lena Raine", "Caves & Cliffs", "0"},
        {"music.overworld.grove", "music/game/infinite_amethyst", "Infinite Amethyst", "Lena Raine", "Caves & Cliffs", "0"},
        {"music.overworld.meadow", "music/game/comforting_memories", "Comforting Memories", "Kumi Tanioka", "Caves & Cliffs", "0"},
        {"music.overworld.frozen_peaks", "music/game/floating_dream", "Floating Dream", "Kumi Tanioka", "Caves & Cliffs", "0"},
        {"music.overworld.stony_peaks", "music/game/an_ordinary_day", "An Ordinary Day", "Kumi Tanioka", "Caves & Cliffs", "0"},
        {"music.overworld.deep_dark", "music/game/ancestry", "Ancestry", "Lena Raine", "Wild Update", "0"},
        {"music.nether.nether_wastes", "music/game/nether/nether1", "Concrete Halls", "C418", "Nether", "254"},
        {"music.nether.nether_wastes", "music/game/nether/nether2", "Dead Voxel", "C418", "Nether", "296"},
        {"music.nether.nether_wastes", "music/game/nether/nether3", "Warmth", "C418", "Nether", "239"},
        {"music.nether.nether_wastes", "music/game/nether/nether4", "Ballad of the Cats", "C418", "Nether", "275"},
        {"music.nether.nether_wastes", "music/game/nether/nether_wastes/rubedo", "Rubedo", "Lena Raine", "Nether", "0"},
        {"music.nether.soul_sand_valley", "music/game/nether/soulsand_valley/so_below", "So Below", "Lena Raine", "Nether", "0"},
        {"music.nether.crimson_forest", "music/game/nether/crimson_forest/chrysopoeia", "Chrysopoeia", "Lena Raine", "Nether", "0"},
        {"music.dragon", "music/game/end/boss", "Boss", "C418", "The End", "0"},
        {"music.end", "music/game/end/end", "The End", "C418", "The End", "904"},
        {"music.credits", "music/game/end/credits", "Alpha", "C418", "The End", "603"},
        {"music.menu", "music/menu/menu1", "Mutation", "C418", "Menu / Title Screen", "185"},
        {"music.menu", "music/menu/menu2", "Moog City 2", "C418", "Menu / Title Screen", "180"},
        {"music.menu", "music/menu/menu3", "Beginning 2", "C418", "Menu / Title Screen", "176"},
        {"music.menu", "music/menu/menu4", "Floating Trees", "C418", "Menu / Title Screen", "244"},
        {"music_disc.13", "records/13", "13", "C418", "Music Discs", "176"},
        {"music_disc.cat", "records/cat", "Cat", "C418", "Music Discs", "186"},
        {"music_disc.blocks", "records/blocks", "Blocks", "C418", "Music Discs", "343"},
        {"music_disc.chirp", "records/chirp", "Chirp", "C418", "Music Discs", "186"},
        {"music_disc.far", "records/far", "Far", "C418", "Music Discs", "192"},
        {"music_disc.mall", "records/mall", "Mall", "C418", "Music Discs", "198"},
        {"music_disc.mellohi", "records/mellohi", "Mellohi", "C418", "Music Discs", "98"},
        {"music_disc.stal", "records/stal", "Stal", "C418", "Music Discs", "152"},
        {"music_disc.strad", "records/strad", "Strad", "C418", "Music Discs", "188"},
        {"music_disc.ward", "records/ward", "Ward", "C418", "Music Discs", "250"},
        {"music_disc.11", "records/11", "11", "C418", "Music Discs", "71"},
        {"music_disc.wait", "records/wait", "Wait", "C418", "Music Discs", "234"},
        {"music_disc.pigstep", "records/pigstep", "Pigstep", "Lena Raine", "Music Discs", "148"},
        {"music_disc.otherside", "records/otherside", "Otherside", "Lena Raine", "Music Discs", "195"},
        {"music_disc.5", "records/5", "5", "Samuel \u00c5berg", "Music Discs", "178"},
        {"music_disc.relic", "records/relic", "Relic", "Aaron Cherof", "Music Discs", "218"},
        {"music_disc.creator", "records/creator", "Creator", "Lena Raine", "Music Discs", "0"},
        {"music_disc.creator_music_box", "records/creator_music_box", "Creator (Music Box)", "Lena Raine", "Music Discs", "0"},
        {"music_disc.precipice", "records/precipice", "Precipice", "Aaron Cherof", "Music Discs", "0"},
    };

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private MusicLibrary() {
    }

    public static List<MusicTrack> loadAllTracks() {
        // Built-in rows go in first, so a game track's index does not depend on how many songs are
        // imported.
        List<MusicTrack> tracks = new ArrayList<>();
        for (String[] row : GAME_MUSIC) {
            // Column 0 is the sound event path in the game's default namespace; several rows share
            // one event, such as music.game, yet each row still becomes its own track.
            Identifier event = Identifier.withDefaultNamespace(row[0]);
            // The constructor takes the columns in a different order from the table: event, sound,
            // title, composer, album, length and then the file path from column 1. The length goes
            // through Integer.parseInt, so every row needs a whole number there, with 0 where it
            // is unknown.
            tracks.add(new MusicTrack(event, SoundEvent.createVariableRangeEvent(event), row[2], row[3], row[4],
                Integer.parseInt(row[5]), Identifier.withDefaultNamespace(row[1])));
        }
        // Imported tracks come after every built-in one, in whatever order ImportSongManager
        // returns them.
        tracks.addAll(ImportSongManager.loadImportedTracks());
        // The caller gets its own ArrayList and may change it freely.
        return tracks;
    }
}
