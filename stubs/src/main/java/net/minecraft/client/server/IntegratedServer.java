// Stand-in for the game's singleplayer server: only where its save folder is.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.storage.LevelResource;

public class IntegratedServer {
    private final String levelId;

    public IntegratedServer(String levelId) {
        this.levelId = levelId;
    }

    public Path getWorldPath(LevelResource resource) {
        return FabricLoader.getInstance().getGameDir().resolve("saves").resolve(levelId).resolve(resource.id());
    }
}
