// Stand-in for the game's local player: position, health and state, set by the stand-in start.
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;

public class LocalPlayer {
    private BlockPos position = new BlockPos(0, 64, 0);
    private float health = 20.0F;
    private boolean underWater;
    private boolean onFire;
    private boolean inLava;
    private boolean fallFlying;

    public BlockPos blockPosition() {
        return position;
    }

    public void setPosition(BlockPos position) {
        this.position = position;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        // Fixed in this stub; the game reads the max health attribute.
        return 20.0F;
    }

    public void setHealth(float health) {
        // Unclamped in this stub; the game clamps health between 0 and the maximum.
        this.health = health;
    }

    public boolean isUnderWater() {
        return underWater;
    }

    public void setUnderWater(boolean underWater) {
        this.underWater = underWater;
    }

    public boolean isOnFire() {
        return onFire;
    }

    public void setOnFire(boolean onFire) {
        this.onFire = onFire;
    }

    public boolean isInLava() {
        return inLava;
    }

    public void setInLava(boolean inLava) {
        this.inLava = inLava;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }
}
