/*
 * Stores per-world progress flags in one pretty-printed JSON file in the Fabric config directory,
 * keyed by a world key string. Both load and save read the whole file first, so save rewrites
 * every world with only one entry replaced. A missing, unreadable or malformed file gives an empty
 * state instead of an error. The sanitize methods on State and WorldState repair null maps, null
 * entries and negative tick counts after reading and before writing. Errors while writing are
 * caught and dropped.
 */
package dev.ob8y.overtune.client.music;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class OvertuneWorldEvents {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "overtune-world-events.json";

    private OvertuneWorldEvents() {}

    /**
     * The WorldState that computeIfAbsent inserts exists only in the State just read, which is
     * never saved here, so an unknown key returns defaults and writes nothing.
     */
    public static WorldState load(String worldKey) {
        State state = loadAll();
        return state.worlds.computeIfAbsent(worldKey, ignored -> new WorldState()).sanitize();
    }

    /**
     * The file is read again right before the put, so entries for other worlds written by earlier
     * saves are kept in the rewritten file.
     */
    public static void save(String worldKey, WorldState worldState) {
        State state = loadAll();
        state.worlds.put(worldKey, worldState.sanitize());
        saveAll(state);
    }

    private static State loadAll() {
        Path p = path();
        if (!Files.exists(p)) {
            return new State();
        }
        try {
            State state = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), State.class);
            // Gson returns null for an empty file, which is why null is mapped to a fresh State.
            return state == null ? new State() : state.sanitize();
        } catch (IOException | JsonSyntaxException ignored) {
            return new State();
        }
    }

    private static void saveAll(State state) {
        Path p = path();
        try {
            // Creates the config directory if it is absent, so the first save does not fail on a
            // missing parent.
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(state.sanitize()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    private static final class State {
        Map<String, WorldState> worlds = new LinkedHashMap<>();

        State sanitize() {
            if (worlds == null) {
                worlds = new LinkedHashMap<>();
            }
            // A world mapped to null in the JSON becomes a default WorldState, so load never
            // returns null for a stored key.
            worlds.replaceAll((key, value) -> value == null ? new WorldState() : value.sanitize());
            return this;
        }
    }

    public static final class WorldState {
        public boolean sawFirstNight;
        public boolean firstSunrisePlayed;
        public boolean firstNetherPlayed;
        public boolean ancientCityPlayed;
        public boolean firstElytraPlayed;
        public int elytraFlightTicks;
        public boolean wasFarFromHome;
        /**
         * The same initial value applies to entries whose JSON lacks this field, because Gson runs
         * the no-argument constructor before filling fields.
         */
        public long lastHomecomingGameTime = -1_000_000L;

        WorldState sanitize() {
            if (elytraFlightTicks < 0) {
                elytraFlightTicks = 0;
            }
            return this;
        }

        /**
         * copy and sameAs list the same eight fields; a new field must be added to both, and to
         * sanitize if it has a valid range.
         */
        public WorldState copy() {
            WorldState copy = new WorldState();
            copy.sawFirstNight = sawFirstNight;
            copy.firstSunrisePlayed = firstSunrisePlayed;
            copy.firstNetherPlayed = firstNetherPlayed;
            copy.ancientCityPlayed = ancientCityPlayed;
            copy.firstElytraPlayed = firstElytraPlayed;
            copy.elytraFlightTicks = elytraFlightTicks;
            copy.wasFarFromHome = wasFarFromHome;
            copy.lastHomecomingGameTime = lastHomecomingGameTime;
            return copy;
        }

        public boolean sameAs(WorldState other) {
            return other != null
                    && sawFirstNight == other.sawFirstNight
                    && firstSunrisePlayed == other.firstSunrisePlayed
                    && firstNetherPlayed == other.firstNetherPlayed
                    && ancientCityPlayed == other.ancientCityPlayed
                    && firstElytraPlayed == other.firstElytraPlayed
                    && elytraFlightTicks == other.elytraFlightTicks
                    && wasFarFromHome == other.wasFarFromHome
                    && lastHomecomingGameTime == other.lastHomecomingGameTime;
        }
    }
}
