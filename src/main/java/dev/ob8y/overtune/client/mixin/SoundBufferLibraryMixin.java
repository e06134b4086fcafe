/*
 * Routes sound loading to ImportSongManager for the ids it recognizes. Both hooks run at the head
 * of the vanilla method and are cancellable: a present Optional sets the returned future and skips
 * the vanilla lookup, while an empty Optional lets vanilla load as usual.
 */
package dev.ob8y.overtune.client.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import dev.ob8y.overtune.client.music.ImportSongManager;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryMixin {
    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true)
    private void overtune$getImportedBuffer(Identifier id, CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        ImportSongManager.importedSoundBuffer(id).ifPresent(cir::setReturnValue);
    }

    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void overtune$getImportedStream(Identifier id, boolean looping, CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {
        // The looping flag is not passed on, so imported streams are looked up by id alone.
        ImportSongManager.importedAudioStream(id).ifPresent(cir::setReturnValue);
    }
}
