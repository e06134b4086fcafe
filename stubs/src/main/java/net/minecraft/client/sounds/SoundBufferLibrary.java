// Stand-in for the game's sound file loader.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

public class SoundBufferLibrary {
    public CompletableFuture<SoundBuffer> getCompleteBuffer(Identifier id) {
        // TODO sound engine
        return CompletableFuture.failedFuture(new java.io.FileNotFoundException(id.toString()));
    }

    public CompletableFuture<AudioStream> getStream(Identifier id, boolean looping) {
        // TODO sound engine
        return CompletableFuture.failedFuture(new java.io.FileNotFoundException(id.toString()));
    }
}
