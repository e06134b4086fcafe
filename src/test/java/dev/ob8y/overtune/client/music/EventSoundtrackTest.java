/*
 * Drives the real watcher through mc.tick and checks when event music starts. Each test loads a
 * world of its own and changes settings through the saved MusicPlayerConfig. It then runs counted
 * ticks and looks at the first recents entry, clearing it so each look sees only newer starts.
 * Tick counts are a rule's seconds times 20 plus one, because the first holding tick counts as
 * zero elapsed.
 */
package dev.ob8y.overtune.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ob8y.overtune.client.GameTest;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The event soundtrack, driven by the world and player the game ticks: what starts is read from Recently
 * Played, which the test empties after each look.
 */
class EventSoundtrackTest extends GameTest {
    /**
     * Static so that world names stay unique across the tests in one run, since each test gets a
     * new instance.
     */
    private static int worlds;
    private String world;

    @BeforeEach
    void worldOfItsOwn() {
        // The watcher's timing and memory belong to a world, and the game lives on between tests.
        world = "Events " + worlds++;
        // A new key makes the watcher reset its stretches and cooldowns and load this world's own
        // memory.
        mc.loadWorld(world);
    }

    @Test
    void rainStartsMusicOnceItHeldForItsMinimumTimeAndDelay() {
        // Music left playing by another test must not keep rain out.
        settings(s -> s.eventSettings.get("rain").replaceCurrent = true);
        mc.level.setWeather(true, false);
        // 520 ticks bring the stretch to a span of 519, one short of 26 seconds; the next tick
        // reaches 520 and rain starts.
        ticks((20 + 6) * 20);
        assertNull(started());
        ticks(1);
        assertEquals("Wet Hands", title(started()));
    }

    @Test
    void creditsPlayOncePerOpening() {
        settings(s -> {
            // The shared cooldown is 300 ticks and credits has none of its own, so only the tried
            // mark can stop a second start.
            s.eventCooldownSeconds = 15;
            s.eventSettings.get("credits").cooldownSeconds = 0;
        });
        mc.setScreen(new WinScreen());
        ticks(1);
        assertNotNull(started());
        // After 301 more ticks every cooldown is over, yet credits stays tried for this opening
        // and does not start again.
        ticks(15 * 20 + 1);
        assertNull(started());
        // One tick with no WinScreen breaks the stretch, so reopening starts credits on its very
        // next tick.
        mc.setScreen(null);
        ticks(1);
        mc.setScreen(new WinScreen());
        ticks(1);
        assertNotNull(started());
    }

    @Test
    void firstNetherPlaysOncePerWorldAndIsRememberedOnDisk() {
        mc.level.setDimension(Level.NETHER);
        ticks(2 * 20);
        assertNull(started());
        // 40 ticks in the Nether start nothing and the 41st does.
        ticks(1);
        assertNotNull(started());
        // Reading back from the file shows the watcher saved the changed memory in the same tick
        // the music started.
        assertTrue(OvertuneWorldEvents.load(world).firstNetherPlayed);
        mc.level.setDimension(Level.OVERWORLD);
        ticks(1);
        mc.level.setDimension(Level.NETHER);
        // Leaving and re-entering starts a new stretch, but the played flag now keeps the
        // condition from holding at all.
        ticks(200);
        assertNull(started());

        // Another world has a memory of its own; coming back reads this one's from the file again.
        mc.loadWorld("Elsewhere");
        mc.level.setDimension(Level.NETHER);
        ticks(41);
        assertNotNull(started());
        // Returning to this world changes the key again, so the watcher reloads the memory from
        // the file, where firstNetherPlayed is still set.
        mc.loadWorld(world);
        mc.level.setDimension(Level.NETHER);
        ticks(200);
        assertNull(started());
    }

    @Test
    void aBreakStartsTheStretchOverEvenDuringTheDelay() {
        settings(s -> s.eventSettings.get("rain").replaceCurrent = true);
        mc.level.setWeather(true, false);
        ticks(500);
        mc.level.setWeather(false, false);
        // The one-tick break at 500 ticks drops the stretch's start, so the next stretch needs its
        // full 521 ticks rather than the 21 left over from the first.
        ticks(1);
        mc.level.setWeather(true, false);
        ticks(520);
        assertNull(started());
        ticks(1);
        assertNotNull(started());
    }

    @Test
    void theFirstDueGoesAndCooldownsHoldTheRestBack() {
        List<String> ids = MusicLibrary.loadAllTracks().stream().map(t -> t.configId()).toList();
        settings(s -> {
            s.eventCooldownSeconds = 15;
            s.eventSettings.put("thunder", MusicPlayerConfig.EventRuleSettings.standard(0, 0, 60, true));
            s.eventSettings.put("danger", MusicPlayerConfig.EventRuleSettings.standard(0, 0, 0, true));
            s.eventRules.put("thunder", List.of(ids.get(0)));
            s.eventRules.put("danger", List.of(ids.get(1)));
        });
        mc.level.setWeather(true, true);
        mc.player.setOnFire(true);
        // Thunder and danger both hold from this tick; thunder is the one expected, being earlier
        // in the watcher's order.
        ticks(1);
        assertEquals(ids.get(0), started());
        // Danger stays due, held back by the cooldown after any event; it goes once that is over.
        ticks(299);
        assertNull(started());
        ticks(1);
        assertEquals(ids.get(1), started());
        // Danger has had its turn in this stretch; thunder again waits out its own cooldown.
        mc.level.setWeather(false, false);
        ticks(1);
        mc.level.setWeather(true, true);
        // Clearing the weather for a tick broke thunder's stretch, so only its own cooldown from
        // its previous start holds it back now.
        ticks(1200 - 302);
        assertNull(started());
        ticks(1);
        assertEquals(ids.get(0), started());
    }

    @Test
    void switchedOffRulesNeverFireAndStoryFlagsWaitForMusic() {
        settings(s -> {
            s.eventSettings.get("danger").enabled = false;
            s.storyEventsEnabled = false;
        });
        mc.player.setOnFire(true);
        mc.level.setDimension(Level.NETHER);
        // Danger's rule is off and story events are off, so neither being on fire nor the Nether
        // starts anything.
        ticks(100);
        assertNull(started());
        settings(s -> {
            s.eventSettings.get("danger").enabled = true;
            s.storyEventsEnabled = true;
            s.eventRulesEnabled = false;
        });
        // Now the master switch alone blocks all rules.
        ticks(100);
        assertNull(started());
        // No music started, so the first-Nether flag was never set and the event can still fire
        // later.
        assertFalse(OvertuneWorldEvents.load(world).firstNetherPlayed);
    }

    @Test
    void homecomingKeepsItsMemoryUntilItsMusicStarts() {
        settings(s -> s.eventCooldownSeconds = 15);
        // 2000 blocks from spawn passes the 1000-block mark, and the fire makes danger start after
        // 61 ticks.
        mc.player.setPosition(new BlockPos(2000, 64, 0));
        mc.player.setOnFire(true);
        ticks(3 * 20 + 1);
        assertNotNull(started());
        mc.player.setOnFire(false);
        // Danger's song plays on, and homecoming does not replace it.
        mc.player.setPosition(new BlockPos(10, 64, 10));
        // Homecoming holds for 400 ticks, but its one try in this stretch was refused, so it is
        // not offered again until the stretch breaks.
        ticks(400);
        assertNull(started());
        assertTrue(OvertuneWorldEvents.load(world).wasFarFromHome);

        settings(s -> s.eventSettings.get("homecoming").replaceCurrent = true);
        // At 100 blocks homecoming fails for one tick, which clears its tried mark; 100 is under
        // 1000, so far-from-home stays as it was.
        mc.player.setPosition(new BlockPos(100, 64, 0));
        ticks(1);
        mc.player.setPosition(new BlockPos(0, 64, 0));
        // The new stretch runs 101 ticks, after which homecoming starts.
        ticks(101);
        assertNotNull(started());
        OvertuneWorldEvents.WorldState memory = OvertuneWorldEvents.load(world);
        assertFalse(memory.wasFarFromHome);
        // On success the far-from-home mark is cleared and the game time that homecoming's
        // cooldown counts from is stored.
        assertEquals(mc.level.getGameTime(), memory.lastHomecomingGameTime);
    }

    /**
     * Each mc.tick runs one end-of-tick callback, so the watcher's clock advances by exactly
     * count.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            mc.tick();
        }
    }

    /**
     * Loads, changes and saves the whole state, so the watcher's per-tick settings load sees the
     * change on the next tick.
     */
    private static void settings(Consumer<MusicPlayerConfig.Settings> change) {
        MusicPlayerConfig.State state = MusicPlayerConfig.load();
        change.accept(state.settings);
        MusicPlayerConfig.save(state);
    }

    /**
     * The id of the song that started since the last look, if any.
     */
    private static String started() {
        // Clearing and saving after the read means the next call reports only songs started since
        // this one.
        MusicPlayerConfig.State state = MusicPlayerConfig.load();
        if (state.recents.isEmpty()) {
            return null;
        }
        String id = state.recents.getFirst();
        state.recents.clear();
        MusicPlayerConfig.save(state);
        return id;
    }

    private static String title(String id) {
        // The title is looked up by config id in a freshly built library list, and an unknown id
        // throws.
        return MusicLibrary.loadAllTracks().stream().filter(t -> t.configId().equals(id)).findFirst().orElseThrow().title();
    }
}
