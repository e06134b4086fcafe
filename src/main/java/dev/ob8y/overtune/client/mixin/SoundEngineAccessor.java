/*
 * Mixin accessor returning SoundEngine's private map from each playing SoundInstance to its
 * channel handle, so callers can reach the live channel of a sound.
 */
package dev.ob8y.overtune.client.mixin;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> overtune$getInstanceToChannel();
}
