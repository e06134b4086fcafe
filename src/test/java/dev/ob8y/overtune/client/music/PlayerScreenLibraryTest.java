/*
 * Drives the library pages of the player screen and checks both the drawn texts and the saved
 * config. The row helper reads a track title from the frame's text order, and menu picks a
 * context-menu item by its index. The helpers recent and trackIds read the saved recents and the
 * test playlist. The tests cover browsing and search, playing from lists and the player bar,
 * editing the queue, liking songs, and the full life of a playlist.
 */
package dev.ob8y.overtune.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * The player screen's library jobs, driven with clicks, keys and typing on the 960x540 GUI: browsing,
 * playing and the player bar, the queue, likes and playlists.
 */
class PlayerScreenLibraryTest extends PlayerPages {
    /**
     * Record tracks are stored as this prefix plus the record's name, as in ID + "13".
     */
    private static final String ID = "sound:minecraft:records/";

    @Test
    void browsesHomeSongsAlbumsArtistsAndSearch() {
        open();
        List<String> home = frame();
        assertTrue(home.contains("Good morning"));
        assertEquals("Peaceful...", home.get(home.indexOf("Playlist") - 1));
        assertEquals("Aaron Cherof", home.get(home.indexOf("BROWSE BY ARTIST") + 2));

        click(40, 120); // Songs, low in its row as drawn
        assertEquals("11", row(1));
        // Each click on the y 110 header row changes the table's order, and row 1 shows the new
        // first title.
        click(250, 110);
        assertEquals("Yakusoku", row(1));
        click(400, 140);
        click(570, 110);
        assertEquals("An Ordinary Day", row(1));
        click(900, 110);
        assertEquals("A Familiar Room", row(1));
        click(195, 110);
        assertEquals("Minecraft", row(1));

        // Setting evening and the Nether changes the greeting and the playlist card, which is cut
        // to "Nether A...".
        mc.level.setOverworldClockTime(13000);
        mc.level.setDimension(Level.NETHER);
        click(40, 62);
        home = frame();
        assertTrue(home.contains("Good evening"));
        // Yakusoku is the track started by the click at (400, 140) above.
        assertEquals("Yakusoku", home.get(home.indexOf("RECENTLY PLAYED") + 1));
        assertEquals("Nether A...", home.get(home.indexOf("Playlist") - 1));

        click(40, 134);
        click(230, 140);
        assertTrue(frame().containsAll(List.of("Caves & Cliffs", "7 tracks")));
        click(40, 158);
        click(230, 110);
        assertTrue(frame().containsAll(List.of("Aaron Cherof", "9 tracks")));
        // Scrolling down brings the Minecraft album to y 376.
        mc.mouseScroll(500, 300, -5);
        click(230, 376);
        assertTrue(frame().containsAll(List.of("Minecraft", "19 tracks")));

        click(300, 29);
        type("lena");
        List<String> search = frame();
        assertTrue(search.containsAll(List.of("SONGS", "ALBUMS", "ARTISTS", "Lena Raine", "Left to Bloom")));
        assertFalse(search.contains("Wending"), "only eight songs, above the albums");
        // Four backspaces clear "lena" before the next query.
        for (int i = 0; i < 4; i++) {
            mc.keyPress(InputConstants.KEY_BACKSPACE);
        }
        type("zzz");
        assertTrue(frame().contains("No results for 'zzz'"));
    }

    @Test
    void playsFromTrackListsAndThePlayerBar() {
        open();
        click(40, 134);
        click(230, 140);
        click(400, 140);
        click(40, 86);
        assertTrue(frame().contains("7 tracks - shuffle off - repeat off"));
        click(40, 110);
        // The Songs list is on screen again, and its second row, 13, starts playing.
        click(400, 164);
        assertEquals(ID + "13", recent());
        // The button at x 566 plays the next entry and the one at x 394 the previous.
        click(566, 486);
        assertEquals(ID + "5", recent());
        click(394, 486);
        assertEquals(ID + "13", recent());
        // "||" shows while playing and ">" while paused, each toggled by the button at x 480.
        assertTrue(frame().contains("||"));
        click(480, 486);
        assertTrue(frame().contains(">") && !frame().contains("||"));
        click(480, 486);
        assertTrue(frame().contains("||"));
        for (String label : List.of("~*", "~")) {
            click(438, 486);
            assertTrue(frame().contains(label));
        }
        // The repeat button steps through all, one and off.
        for (String label : List.of("RA", "R1", "R")) {
            click(522, 486);
            assertTrue(frame().contains(label));
        }
        // The middle of the seek bar jumps the record to 1:28.
        click(480, 513);
        assertTrue(frame().contains("1:28"));
        // The track started here is game music, which refuses seeking.
        click(400, 212);
        click(480, 513);
        assertTrue(frame().contains("Seeking is not available for Minecraft music"));
        // The volume click is saved at once as playerVolume.
        click(868, 513);
        assertEquals(0.5f, MusicPlayerConfig.load().playerVolume);
    }

    @Test
    void queuePageJumpsRemovesAndMoves() {
        open();
        click(40, 110);
        click(400, 140);
        click(40, 86);
        // Playing from the Songs page queues all 78 tracks.
        assertTrue(frame().contains("78 tracks - shuffle off - repeat off"));
        click(400, 188);
        assertEquals(ID + "5", recent());
        // In the queue row's 13-item menu, item 8 removes the entry, item 10 moves it down and
        // item 9 moves it up.
        menu(400, 140, 13, 8);
        assertTrue(frame().contains("77 tracks - shuffle off - repeat off"));
        assertEquals("13", row(1));
        menu(400, 140, 13, 10);
        assertEquals("5", row(1));
        assertEquals("13", row(2));
        menu(400, 164, 13, 9);
        assertEquals("13", row(1));
    }

    @Test
    void likesFromTheMenuAndThePlayerBarFillLikedSongs() {
        open();
        click(40, 110);
        // Item 1 of the song menu toggles the like, so a second use on the Liked Songs page
        // empties it.
        menu(400, 140, 11, 1);
        assertEquals(Set.of(ID + "11"), MusicPlayerConfig.load().liked);
        click(40, 182);
        assertTrue(frame().contains("1 tracks"));
        assertEquals("11", row(1));
        menu(400, 140, 11, 1);
        assertTrue(frame().contains("Songs you like will appear here"));

        click(40, 110);
        click(400, 164);
        // The heart in the player bar toggles the like of the playing track and shows "<3" while
        // liked.
        click(148, 496);
        assertEquals(Set.of(ID + "13"), MusicPlayerConfig.load().liked);
        assertTrue(frame().contains("<3"));
        click(148, 496);
        assertTrue(MusicPlayerConfig.load().liked.isEmpty());
    }

    @Test
    void playlistsAreSeededMadeRenamedFilledReorderedPlayedAndDeleted() {
        open();
        click(40, 322);
        assertTrue(frame().containsAll(List.of("Nether Ambience", "7 tracks")));
        // A new playlist starts as "New Playlist 1" with its name field focused, so erasing that
        // many characters empties it.
        click(84, 439);
        for (int i = 0; i < "New Playlist 1".length(); i++) {
            mc.keyPress(InputConstants.KEY_BACKSPACE);
        }
        type("Road Trip");
        mc.keyPress(InputConstants.KEY_RETURN);
        // The playlist's 3-item menu plays with item 0, renames with item 1 and deletes with item
        // 2; here four backspaces drop "Trip".
        menu(40, 414, 3, 1);
        for (int i = 0; i < 4; i++) {
            mc.keyPress(InputConstants.KEY_BACKSPACE);
        }
        type("Walk");
        mc.keyPress(InputConstants.KEY_RETURN);
        // The four seeded playlists come first, then the new one, in the order they were made.
        assertEquals(List.of("Nether Ambience", "The End", "Peaceful Mode", "Disc Collection", "Road Walk"),
            List.copyOf(MusicPlayerConfig.load().playlists.keySet()));

        click(40, 110);
        for (int y : new int[]{140, 164, 188}) {
            // Item 8 of the 11-item song menu adds each of 11, 13 and 5 to the playlist.
            menu(400, y, 11, 8);
        }
        click(40, 414);
        assertTrue(frame().containsAll(List.of("Road Walk", "3 tracks")));
        // In the playlist's 14-item menu, item 11 moves 11 down and item 10 moves 5 up, giving 13,
        // 5, 11.
        menu(400, 140, 14, 11);
        menu(400, 188, 14, 10);
        assertEquals(List.of(ID + "13", ID + "5", ID + "11"), trackIds());
        menu(40, 414, 3, 0);
        assertEquals(ID + "13", recent());
        mc.mouseMove(400, 188);
        frame();
        // Dragging the third row up to the first puts 11 at the front.
        mc.mouseClick(400, 188, 0);
        mc.mouseDrag(400, 160);
        mc.mouseRelease(400, 140);
        assertEquals(List.of(ID + "11", ID + "13", ID + "5"), trackIds());
        // Item 9 removes the second row, 13.
        menu(400, 164, 14, 9);
        assertEquals(List.of(ID + "11", ID + "5"), trackIds());
        menu(40, 414, 3, 2);
        assertFalse(MusicPlayerConfig.load().playlists.containsKey("Road Walk"));
        // Deleting the open playlist returns to the home page.
        assertTrue(frame().contains("RECENTLY PLAYED"));
    }

    /**
     * Right-clicks, then clicks the menu's item at that index, the menu being pulled up above the player bar.
     */
    private void menu(int x, int y, int items, int item) {
        rightClick(x, y);
        // The menu's top is held at 458 - items * 18 - 8 or above, with its first item 13 px
        // below; for the 3-item menu at y 414 the top is 396, so item 1 is clicked at 427.
        click(x + 20, Math.min(y, 458 - items * 18 - 8) + 13 + item * 18);
    }

    /**
     * The title on that row of the track table drawn now.
     */
    private String row(int row) {
        List<String> texts = frame();
        // The first title is two texts after the TIME header, and each row takes five texts.
        int header = texts.indexOf(texts.stream().filter(t -> t.startsWith("TIME")).findFirst().orElseThrow());
        return texts.get(header + 2 + 5 * (row - 1));
    }

    private String recent() {
        return MusicPlayerConfig.load().recents.getFirst();
    }

    private List<String> trackIds() {
        return MusicPlayerConfig.load().playlists.get("Road Walk").trackIds;
    }
}
