// Stand-in for the game's biome type.
package net.minecraft.world.level.biome;

public final class Biome {
    private Biome() {
    }
}
