/*
 * Builds a fresh PlaybackController on the test client for each test and gives it a queue of three
 * stub tracks named a, b and c. Each test then calls the controller's queue operations (next,
 * previous, tick after a seek, the repeat and shuffle toggles, and moving and removing entries).
 * It checks the queue index and the playing track after each step.
 */
package dev.ob8y.overtune.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.ob8y.overtune.client.GameTest;
import dev.ob8y.overtune.client.music.model.MusicTrack;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The queue rules the player bar rests on: the ends of the queue, repeat, shuffle, the end of a track, and
 * removing or moving the playing entry.
 */
class PlaybackRulesTest extends GameTest {
    /**
     * Each stub track lasts 100 s and has empty artist and album strings, so the tests tell tracks
     * apart only by list element.
     */
    private final List<MusicTrack> tracks = List.of(track("a"), track("b"), track("c"));
    private PlaybackController player;

    private static MusicTrack track(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("test", name);
        return new MusicTrack(id, new SoundEvent(id), name, "", "", 100);
    }

    /**
     * A new controller per test keeps the repeat and shuffle modes set in one test from reaching
     * another.
     */
    @BeforeEach
    void newPlayer() {
        player = new PlaybackController(mc);
    }

    private void assertPlaying(int index) {
        assertEquals(index, player.getQueueIndex());
        assertEquals(tracks.get(index), player.getNowPlaying());
    }

    @Test
    void queueEndsStopWithRepeatOffAndWrapWithRepeatQueue() {
        // With repeat off, next past the last entry stops playback, but the index stays at 2.
        player.playQueue(tracks, 2);
        player.next();
        assertNull(player.getNowPlaying());
        assertEquals(2, player.getQueueIndex());
        player.playQueue(tracks, 0);
        player.previous();
        assertNull(player.getNowPlaying());

        // One cycle from off turns on queue repeat, so both ends wrap: next from 2 gives 0, and
        // previous from 0 gives 2.
        player.cycleRepeat();
        player.playQueue(tracks, 2);
        player.next();
        assertPlaying(0);
        player.previous();
        assertPlaying(2);
    }

    @Test
    void repeatOneTheEndOfATrackAndPreviousLateInATrackRestartIt() {
        player.playQueue(tracks, 0);
        // Seeking to the very end and ticking once counts as the track finishing, so the queue
        // moves from 0 to 1.
        player.seekToFraction(1);
        player.tick();
        assertPlaying(1);
        // At 50 of 100 s, previous restarts the current entry rather than going back, so the index
        // stays 1 and the elapsed time drops to 0.
        player.seekToFraction(0.5f);
        player.previous();
        assertPlaying(1);
        assertEquals(0, player.getElapsedSeconds());

        // Two cycles from off pass queue repeat and reach repeat one, so the finished track plays
        // again at index 1.
        player.cycleRepeat();
        player.cycleRepeat();
        player.seekToFraction(1);
        player.tick();
        assertPlaying(1);
    }

    @Test
    void shuffleNeverPicksThePlayingTrack() {
        // With only two entries and the playing one excluded, shuffle has a single choice, so the
        // order 1 then 0 is certain.
        player.toggleShuffle();
        player.playQueue(tracks.subList(0, 2), 0);
        player.next();
        assertPlaying(1);
        player.next();
        assertPlaying(0);
    }

    @Test
    void removingAndMovingEntriesKeepsThePlayingOne() {
        player.playQueue(tracks, 1);
        // The playing entry is moved and the index follows it from 1 to 2, leaving the queue a, c,
        // b.
        player.moveInQueue(1, 1);
        assertEquals(2, player.getQueueIndex());
        // Removing an entry before the playing one shifts the index down to 1 but keeps b playing.
        player.removeFromQueue(0);
        assertEquals(1, player.getQueueIndex());
        assertEquals(tracks.get(1), player.getNowPlaying());
        // Removing the playing b hands playback to the entry that takes its place, c.
        player.removeFromQueue(1);
        assertEquals(tracks.get(2), player.getNowPlaying());
        // Emptying the queue stops playback and sets the index to -1.
        player.removeFromQueue(0);
        assertNull(player.getNowPlaying());
        assertEquals(-1, player.getQueueIndex());

        player.playQueue(tracks, 0);
        player.removeFromQueue(0);
        assertEquals(tracks.get(1), player.getNowPlaying());
    }
}
