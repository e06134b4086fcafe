// Stand-in for the game's sound file loader: reads assets/NAMESPACE/PATH from the game dir or the classpath.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public class SoundBufferLibrary {
    /**
     * Decodes the file anew on each call, where the game keeps finished buffers in a cache by id.
     */
    public CompletableFuture<SoundBuffer> getCompleteBuffer(Identifier id) {
        return CompletableFuture.supplyAsync(() -> {
            try (JOrbisAudioStream stream = new JOrbisAudioStream(open(id))) {
                return new SoundBuffer(stream.readAll(), stream.getFormat());
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.nonCriticalIoPool());
    }

    /**
     * The looping flag is ignored here, while the game wraps a looping stream so that it starts
     * over at its end.
     */
    public CompletableFuture<AudioStream> getStream(Identifier id, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new JOrbisAudioStream(open(id));
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.nonCriticalIoPool());
    }

    private static InputStream open(Identifier id) throws IOException {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        Path file = FabricLoader.getInstance().getGameDir().resolve(name);
        if (Files.isRegularFile(file)) {
            return Files.newInputStream(file);
        }
        InputStream resource = SoundBufferLibrary.class.getClassLoader().getResourceAsStream(name);
        if (resource == null) {
            throw new FileNotFoundException(name);
        }
        return resource;
    }
}
