/*
 * Mixin accessor that returns the SoundEngine held in SoundManager's private soundEngine field.
 */
package dev.ob8y.overtune.client.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine overtune$getSoundEngine();
}
