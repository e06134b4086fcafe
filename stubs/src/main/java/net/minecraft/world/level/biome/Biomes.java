// Stand-in for the game's biome keys.
package net.minecraft.world.level.biome;

import net.minecraft.resources.ResourceKey;

/**
 * Only two keys here, while the game has one per biome.
 */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create("plains");
    public static final ResourceKey<Biome> DEEP_DARK = ResourceKey.create("deep_dark");

    private Biomes() {
    }
}
