/*
 * Loads and saves the music player's persisted state as pretty-printed JSON in overtune.json under
 * the Fabric config directory. load returns a sanitized State, or the default State with four
 * built-in playlists when the file is missing, unreadable, malformed or JSON null; save sanitizes
 * before writing and drops write errors. State carries liked ids, playlists, recents, volume,
 * metadata overrides and a Settings block whose sanitize clamps numbers into fixed ranges and
 * reshapes the event maps to a fixed key list.
 */
package dev.ob8y.overtune.client.music;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class MusicPlayerConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "overtune.json";

	private MusicPlayerConfig() {
	}

	public static State load() {
		Path p = path();
		if (!Files.exists(p)) return State.empty();
		try {
			String json = Files.readString(p, StandardCharsets.UTF_8);
			State loaded = GSON.fromJson(json, State.class);
			// Built-in playlists come only from State.empty, so a file without a playlists entry
			// loads with none; fields set to null in the JSON are repaired by sanitize.
			return loaded == null ? State.empty() : loaded.sanitize();
		} catch (IOException | JsonSyntaxException e) {
			return State.empty();
		}
	}

	/**
	 * sanitize changes the passed state in place before serializing, so the caller's object ends
	 * up clamped too.
	 */
	public static void save(State state) {
		Path p = path();
		try {
			Files.createDirectories(p.getParent());
			Files.writeString(p, GSON.toJson(state.sanitize()), StandardCharsets.UTF_8);
		} catch (IOException ignored) {
		}
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
	}

	public static final class State {
		/**
		 * Insertion-ordered set, so duplicate ids collapse and order of addition is kept.
		 */
		public Set<String> liked = new LinkedHashSet<>();
		public LinkedHashMap<String, Playlist> playlists = new LinkedHashMap<>();
		public List<String> recents = new ArrayList<>();
		/**
		 * Clamped to 0..1 by sanitize, e.g. 1.3 becomes 1.
		 */
		public float playerVolume = 0.8f;
		public Settings settings = Settings.defaults();
		public Map<String, MetadataOverride> metadataOverrides = new LinkedHashMap<>();

		/**
		 * Default state seeded with four built-in playlists in this insertion order.
		 */
		public static State empty() {
			State s = new State();
			s.playlists.put("Nether Ambience", Playlist.builtIn("Nether Ambience"));
			s.playlists.put("The End", Playlist.builtIn("The End"));
			s.playlists.put("Peaceful Mode", Playlist.builtIn("Peaceful Mode"));
			s.playlists.put("Disc Collection", Playlist.builtIn("Disc Collection"));
			return s;
		}

		/**
		 * Replaces collections and settings nulled by the JSON, then clamps volume; returns this
		 * so load and save can chain it.
		 */
		public State sanitize() {
			if (liked == null) liked = new LinkedHashSet<>();
			if (playlists == null) playlists = new LinkedHashMap<>();
			if (recents == null) recents = new ArrayList<>();
			if (settings == null) settings = Settings.defaults();
			settings.sanitize();
			if (metadataOverrides == null) metadataOverrides = new LinkedHashMap<>();
			if (playerVolume < 0f) playerVolume = 0f;
			if (playerVolume > 1f) playerVolume = 1f;
			return this;
		}
	}

	public static final class Settings {
		public boolean showToast = true;
		public int toastDurationMs = 3600;
		public String toastSide = "left";
		public boolean reducedAnimations = false;
		public boolean suppressVanillaMusic = true;
		public boolean showKeybindHints = true;
		public boolean audioFades = true;
		public int fadeDurationMs = 450;
		public boolean eventRulesEnabled = true;
		public boolean storyEventsEnabled = true;
		public int eventCooldownSeconds = 180;
        public Map<String, List<String>> eventRules = defaultEventRules();
        public Map<String, EventRuleSettings> eventSettings = defaultEventSettings();

		public static Settings defaults() {
			return new Settings();
		}

		public void sanitize() {
			// Toast duration is kept within 1500..9000 ms, e.g. 500 becomes 1500.
			if (toastDurationMs < 1500) toastDurationMs = 1500;
			if (toastDurationMs > 9000) toastDurationMs = 9000;
			// Any value other than exactly "right", including null or "Right", becomes "left".
			if (!"right".equals(toastSide)) toastSide = "left";
			if (fadeDurationMs < 0) fadeDurationMs = 0;
			if (fadeDurationMs > 3000) fadeDurationMs = 3000;
			// Event cooldown is kept within 15..1200 seconds.
			if (eventCooldownSeconds < 15) eventCooldownSeconds = 15;
			if (eventCooldownSeconds > 1200) eventCooldownSeconds = 1200;
			if (eventRules == null) eventRules = defaultEventRules();
			// Drops unknown rule keys, then adds an empty list for each missing known key, so the
			// map ends up with exactly the fourteen keys of defaultEventRules.
			eventRules.keySet().retainAll(defaultEventRules().keySet());
			for (String key : defaultEventRules().keySet()) {
				eventRules.computeIfAbsent(key, _ -> new ArrayList<>());
			}
            if (eventSettings == null) eventSettings = defaultEventSettings();
            // Same reshaping for per-event settings: unknown keys are dropped, missing or null
            // entries take the default, and present ones are sanitized with the default as
            // fallback.
            eventSettings.keySet().retainAll(defaultEventSettings().keySet());
            for (var entry : defaultEventSettings().entrySet()) {
                EventRuleSettings current = eventSettings.get(entry.getKey());
                eventSettings.put(entry.getKey(), current == null ? entry.getValue() : current.sanitize(entry.getValue()));
            }
		}

        /**
         * Builds a fresh map on each call, so sanitize can compare against it; this key list
         * decides which events are kept.
         */
        public static Map<String, List<String>> defaultEventRules() {
            Map<String, List<String>> rules = new LinkedHashMap<>();
            for (String key : new String[]{"rain", "thunder", "end_dragon", "wither", "credits", "underwater", "deep_cave", "danger", "night", "first_sunrise", "first_nether", "ancient_city", "first_elytra", "homecoming"}) {
                rules.put(key, new ArrayList<>());
            }
            return rules;
        }

        public static Map<String, EventRuleSettings> defaultEventSettings() {
            Map<String, EventRuleSettings> settings = new LinkedHashMap<>();
            // Arguments are minActiveSeconds, delaySeconds, cooldownSeconds, replaceCurrent; e.g.
            // rain is 20, 6, 240, false, and 24 * 60 * 60 is 86400 seconds.
            settings.put("rain", EventRuleSettings.standard(20, 6, 240, false));
            settings.put("thunder", EventRuleSettings.standard(8, 4, 180, true));
            settings.put("end_dragon", EventRuleSettings.standard(0, 2, 30, true));
            settings.put("wither", EventRuleSettings.standard(0, 2, 30, true));
            settings.put("credits", EventRuleSettings.standard(0, 0, 24 * 60 * 60, true));
            settings.put("underwater", EventRuleSettings.standard(12, 0, 180, false));
            settings.put("deep_cave", EventRuleSettings.standard(45, 10, 300, false));
            settings.put("danger", EventRuleSettings.standard(3, 0, 120, true));
            settings.put("night", EventRuleSettings.standard(60, 20, 300, false));
            settings.put("first_sunrise", EventRuleSettings.story(0, 5, 24 * 60 * 60, true));
            settings.put("first_nether", EventRuleSettings.story(0, 2, 24 * 60 * 60, true));
            settings.put("ancient_city", EventRuleSettings.story(12, 8, 24 * 60 * 60, true));
            settings.put("first_elytra", EventRuleSettings.story(0, 0, 24 * 60 * 60, true));
            settings.put("homecoming", EventRuleSettings.story(0, 5, 60 * 60, false));
            return settings;
        }
	}

    public static final class EventRuleSettings {
        public boolean enabled = true;
        public int delaySeconds;
        public int minActiveSeconds;
        public int cooldownSeconds;
        public boolean replaceCurrent;

        /**
         * Parameters come in a different order from the fields: minActiveSeconds before
         * delaySeconds.
         */
        public static EventRuleSettings standard(int minActiveSeconds, int delaySeconds, int cooldownSeconds, boolean replaceCurrent) {
            EventRuleSettings settings = new EventRuleSettings();
            settings.minActiveSeconds = minActiveSeconds;
            settings.delaySeconds = delaySeconds;
            settings.cooldownSeconds = cooldownSeconds;
            settings.replaceCurrent = replaceCurrent;
            return settings;
        }

        /**
         * Produces the same values as standard; nothing in the object records which factory built
         * it.
         */
        public static EventRuleSettings story(int minActiveSeconds, int delaySeconds, int cooldownSeconds, boolean replaceCurrent) {
            return standard(minActiveSeconds, delaySeconds, cooldownSeconds, replaceCurrent);
        }

        /**
         * Negative values take the fallback's value and large ones are capped at 300, 600 and
         * 86400 seconds; e.g. delay -5 with fallback 6 becomes 6, delay 400 becomes 300. enabled
         * and replaceCurrent are left as loaded.
         */
        EventRuleSettings sanitize(EventRuleSettings fallback) {
            if (delaySeconds < 0) delaySeconds = fallback.delaySeconds;
            if (delaySeconds > 300) delaySeconds = 300;
            if (minActiveSeconds < 0) minActiveSeconds = fallback.minActiveSeconds;
            if (minActiveSeconds > 600) minActiveSeconds = 600;
            if (cooldownSeconds < 0) cooldownSeconds = fallback.cooldownSeconds;
            if (cooldownSeconds > 24 * 60 * 60) cooldownSeconds = 24 * 60 * 60;
            return this;
        }
    }

	public static final class MetadataOverride {
		public String title;
		public String artist;
		public String album;
		public int durationSeconds;
		public String coverKey;

		/**
		 * Empty when every text field is null or blank and durationSeconds is zero or less, e.g. a
		 * blank title with duration 0.
		 */
		public boolean isEmpty() {
			return blank(title) && blank(artist) && blank(album) && durationSeconds <= 0 && blank(coverKey);
		}

		private static boolean blank(String value) {
			return value == null || value.isBlank();
		}
	}

	public static final class Playlist {
		public String name;
		public List<String> trackIds = new ArrayList<>();
		public boolean builtIn;

		/**
		 * builtIn and user differ only in the builtIn flag; both start with an empty track list.
		 */
		public static Playlist builtIn(String name) {
			Playlist p = new Playlist();
			p.name = name;
			p.builtIn = true;
			return p;
		}

		public static Playlist user(String name) {
			Playlist p = new Playlist();
			p.name = name;
			p.builtIn = false;
			return p;
		}
	}
}
