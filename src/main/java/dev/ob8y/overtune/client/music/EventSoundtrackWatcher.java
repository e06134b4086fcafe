/*
 * Decides when event music starts. Each tick it updates the per-world memory (night seen, elytra
 * flight ticks, having gone far from spawn) and tests every event's condition in EVENT_ORDER. It
 * tracks how long each condition has held without a break and hands at most one due event to
 * AdvancedMusicPlayerScreen.playAutomaticEvent. An event is due once it has held for its minimum
 * time plus delay, its own cooldown has passed and the shared cooldown since any event started has
 * passed. All state is static, kept across ticks, and reset when the world key changes. The memory
 * is written through OvertuneWorldEvents only when it differs from the last saved copy.
 */
package dev.ob8y.overtune.client.music;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Watches the loaded world and player at the end of every client tick and starts event music when an
 * event's condition has held long enough. Time counts in client ticks, 20 a second. Story moments are
 * remembered per world in OvertuneWorldEvents.
 */
public final class EventSoundtrackWatcher {
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Half of Long.MIN_VALUE, so ticks minus NEVER cannot overflow yet is about 2^62, larger than
     * any cooldown; events that never started therefore count as long past their cooldown.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;
    /**
     * When several events are due in one tick, the first in this order starts.
     */
    private static final List<String> EVENT_ORDER = List.copyOf(MusicPlayerConfig.Settings.defaultEventRules().keySet());
    /**
     * These events are also gated by storyEventsEnabled. Four of them set a played flag on success
     * and so fire once per world, while homecoming instead clears its far-from-home mark.
     */
    private static final Set<String> STORY_EVENTS = Set.of("first_sunrise", "first_nether", "ancient_city", "first_elytra", "homecoming");

    /**
     * The number of watcher calls so far; it is the clock for holdingSince, lastStarted and
     * lastAnyStarted and keeps counting across worlds.
     */
    private static long ticks;
    private static String worldKey;
    private static OvertuneWorldEvents.WorldState worldState;
    /**
     * Copy of worldState as last loaded or saved, compared every tick to decide whether to write.
     */
    private static OvertuneWorldEvents.WorldState savedState;
    /**
     * Tick at which each event's current unbroken stretch began; absent while its condition fails.
     */
    private static final Map<String, Long> holdingSince = new HashMap<>();
    /**
     * Events already tried in their current stretch, whatever playAutomaticEvent returned.
     */
    private static final Set<String> triedThisStretch = new HashSet<>();
    /**
     * Tick of each event's last successful start, used for its own cooldown; homecoming uses the
     * world's game time instead.
     */
    private static final Map<String, Long> lastStarted = new HashMap<>();
    private static long lastAnyStarted = NEVER;

    private EventSoundtrackWatcher() {
    }

    public static void tick(Minecraft client) {
        ticks++;
        Level level = client.level;
        LocalPlayer player = client.player;
        // With no world or player nothing can hold, so every stretch ends. The world key, memory
        // and cooldowns are kept, so a return to the same key carries on from them.
        if (level == null || player == null) {
            holdingSince.clear();
            triedThisStretch.clear();
            return;
        }
        String key = worldKey(client);
        if (!key.equals(worldKey)) {
            // A different world: its own memory, and timing starts over.
            worldKey = key;
            worldState = OvertuneWorldEvents.load(key);
            // Copying at load means a freshly loaded world is written back only once something in
            // it changes.
            savedState = worldState.copy();
            holdingSince.clear();
            triedThisStretch.clear();
            lastStarted.clear();
            lastAnyStarted = NEVER;
        }

        OvertuneWorldEvents.WorldState world = worldState;
        // floorMod keeps the time of day in 0 to 23999 even for negative clock values. Night
        // covers 13000 to 22999, and the sunrise window below covers 23000 to 999, wrapping past
        // the day's end.
        long timeOfDay = Math.floorMod(level.getOverworldClockTime(), 24000L);
        boolean overworld = Level.OVERWORLD.equals(level.dimension());
        boolean night = overworld && timeOfDay >= 13000 && timeOfDay < 23000;
        if (night) {
            world.sawFirstNight = true;
        }
        // The count stops at 100, exactly first_elytra's threshold of 5 seconds; the ticks add up
        // over separate flights rather than needing one unbroken flight.
        if (player.isFallFlying() && world.elytraFlightTicks < 100) {
            world.elytraFlightTicks++;
        }
        // A straight-line distance that includes height. More than 1000 blocks marks the player as
        // far from home, and homecoming holds once they are back within 64 blocks.
        double fromSpawn = distance(player.blockPosition(), level.getSharedSpawnPos());
        if (fromSpawn > 1000) {
            world.wasFarFromHome = true;
        }

        // Settings are read again every tick, so changes saved between ticks apply on the next
        // one.
        MusicPlayerConfig.Settings settings = MusicPlayerConfig.load().settings;
        String due = null;
        for (String event : EVENT_ORDER) {
            // Any event name not matched here falls to default and never holds.
            boolean holds = switch (event) {
                case "rain" -> overworld && level.isRaining() && !level.isThundering();
                case "thunder" -> overworld && level.isThundering();
                case "end_dragon" -> Level.END.equals(level.dimension()) && client.gui.getBossOverlay().shouldPlayMusic();
                case "wither" -> client.gui.getBossOverlay().shouldDarkenScreen();
                case "credits" -> client.screen instanceof WinScreen;
                case "underwater" -> player.isUnderWater();
                case "deep_cave" -> overworld && player.blockPosition().getY() < 32;
                // Holds at or below 30% of maximum health (6 of 20, for example), or while burning
                // or in lava.
                case "danger" -> player.getHealth() <= player.getMaxHealth() * 0.3F || player.isOnFire() || player.isInLava();
                case "night" -> night;
                case "first_sunrise" -> !world.firstSunrisePlayed && world.sawFirstNight && overworld && (timeOfDay >= 23000 || timeOfDay < 1000);
                case "first_nether" -> !world.firstNetherPlayed && Level.NETHER.equals(level.dimension());
                case "ancient_city" -> !world.ancientCityPlayed && level.getBiome(player.blockPosition()).is(Biomes.DEEP_DARK);
                case "first_elytra" -> !world.firstElytraPlayed && world.elytraFlightTicks >= 100;
                case "homecoming" -> world.wasFarFromHome && fromSpawn <= 64;
                default -> false;
            };
            // A failing condition ends the stretch, dropping both its start tick and its tried
            // mark, so the next stretch is timed and tried afresh.
            if (!holds) {
                holdingSince.remove(event);
                triedThisStretch.remove(event);
                continue;
            }
            // The start tick is recorded for every holding event, even one skipped just below, so
            // a blocked or disabled event still has its stretch measured from its first holding
            // tick.
            long since = holdingSince.computeIfAbsent(event, ignored -> ticks);
            MusicPlayerConfig.EventRuleSettings rule = settings.eventSettings.get(event);
            // Once one event is chosen, later ones only keep their timing. A tried event waits for
            // a break in its condition, and a disabled rule, master switch or story switch keeps
            // it from being chosen.
            if (due != null || triedThisStretch.contains(event) || rule == null || !rule.enabled || !settings.eventRulesEnabled
                    || STORY_EVENTS.contains(event) && !settings.storyEventsEnabled) {
                continue;
            }
            // Homecoming's cooldown runs on the world's game time, kept with the world's memory.
            long sinceLast = event.equals("homecoming")
                    ? level.getGameTime() - world.lastHomecomingGameTime
                    : ticks - lastStarted.getOrDefault(event, NEVER);
            // The first holding tick counts as 0. With 20 seconds minimum and 6 of delay the event
            // needs ticks - since >= 520, so it becomes due on the stretch's 521st tick. All three
            // limits are seconds multiplied by 20.
            if (ticks - since >= (long) (rule.minActiveSeconds + rule.delaySeconds) * TICKS_PER_SECOND
                    && sinceLast >= (long) rule.cooldownSeconds * TICKS_PER_SECOND
                    && ticks - lastAnyStarted >= (long) settings.eventCooldownSeconds * TICKS_PER_SECOND) {
                due = event;
            }
        }

        if (due != null) {
            // The event is marked tried before playing, so a refusal is not retried on every tick
            // of the same stretch; cooldowns and flags change only on success.
            triedThisStretch.add(due);
            if (AdvancedMusicPlayerScreen.playAutomaticEvent(client, due)) {
                lastStarted.put(due, ticks);
                lastAnyStarted = ticks;
                // Story flags are set only after the music has actually started, so a refused
                // story event can still fire in a later stretch.
                switch (due) {
                    case "first_sunrise" -> world.firstSunrisePlayed = true;
                    case "first_nether" -> world.firstNetherPlayed = true;
                    case "ancient_city" -> world.ancientCityPlayed = true;
                    case "first_elytra" -> world.firstElytraPlayed = true;
                    case "homecoming" -> {
                        world.wasFarFromHome = false;
                        world.lastHomecomingGameTime = level.getGameTime();
                    }
                    default -> {
                    }
                }
            }
        }
        // Comparing with a separate copy lets in-place changes to world be noticed, and the write
        // happens only on ticks where something changed.
        if (!world.sameAs(savedState)) {
            OvertuneWorldEvents.save(worldKey, world);
            savedState = world.copy();
        }
    }

    /**
     * The singleplayer save's folder name, or the server's address.
     */
    private static String worldKey(Minecraft client) {
        IntegratedServer server = client.getSingleplayerServer();
        if (server != null) {
            // The last element of the normalized save path, the folder's own name.
            return server.getWorldPath(LevelResource.ROOT).normalize().getFileName().toString();
        }
        // When there is neither an integrated server nor a current server, every such session
        // shares one key.
        return client.getCurrentServer() != null ? client.getCurrentServer().ip : "";
    }

    /**
     * Euclidean distance between the two block positions, as doubles so the squares cannot
     * overflow an int.
     */
    private static double distance(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
