// Stand-in for Fabric Loader: the game and config folders, and the mod's fabric.mod.json, read to find
// its mixin configs and to call its client entrypoints. The game folder is the system property game.dir.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("game.dir", "run")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public List<String> mixinConfigs() {
        return strings(modJson().getAsJsonArray("mixins"));
    }

    public void invokeClientEntrypoints() {
        for (String name : strings(modJson().getAsJsonObject("entrypoints").getAsJsonArray("client"))) {
            try {
                ((ClientModInitializer) Class.forName(name).getConstructor().newInstance()).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not start entrypoint " + name, e);
            }
        }
    }

    /**
     * Every element must be a JSON string here, while fabric.mod.json also allows object entries
     * in mixins and entrypoints, which Fabric Loader reads but this stub fails on.
     */
    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (JsonElement element : array) {
            out.add(element.getAsString());
        }
        return out;
    }

    private static JsonObject modJson() {
        try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json is missing");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
