// Stand-in for the game's world: its dimension, weather, clocks, spawn point and biome, set by the
// stand-in start.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("overworld");
    public static final ResourceKey<Level> NETHER = ResourceKey.create("the_nether");
    public static final ResourceKey<Level> END = ResourceKey.create("the_end");

    private ResourceKey<Level> dimension = OVERWORLD;
    private boolean raining;
    private boolean thundering;
    private long clockTime = 1000L;
    private long gameTime;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private ResourceKey<Biome> biome = Biomes.PLAINS;

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /**
     * Thunder comes with rain, as in the game.
     */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    public void setOverworldClockTime(long clockTime) {
        this.clockTime = clockTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * One game tick: the game time and the clock move on by one.
     */
    public void tick() {
        gameTime++;
        clockTime++;
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return new Holder<>(biome);
    }

    public void setBiome(ResourceKey<Biome> biome) {
        this.biome = biome;
    }
}
