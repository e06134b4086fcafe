// Stand-in for the game's sound engine: plays each sound instance on an OpenAL source of its own.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletionException;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundEngine {
    private final SoundManager soundManager;
    private final Library library = new Library();
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();

    SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
        library.init();
    }

    /**
     * Resolves the instance to its sound, loads the sound's file (whole, or as a stream read to its end)
     * and starts it on a new source.
     */
    public void play(SoundInstance instance) {
        if (instance.resolve(soundManager) == null || instance.getSound() == null) {
            return;
        }
        Sound sound = instance.getSound();
        Identifier path = sound.getPath();
        SoundBuffer buffer;
        try {
            // A streamed sound is read whole into one static buffer here, whereas the game feeds
            // the stream to the source in parts while it plays.
            buffer = sound.shouldStream()
                ? readWhole(soundBuffers.getStream(path, instance.isLooping()).join())
                : soundBuffers.getCompleteBuffer(path).join();
        } catch (CompletionException | IOException e) {
            System.out.println("sound: failed to load " + path + ": " + (e.getCause() != null ? e.getCause() : e));
            return;
        }
        // Each sound gets a new source with no limit, while the game takes sources from fixed-size
        // pools and drops the sound when none is free.
        Channel channel = Channel.create();
        channel.attachStaticBuffer(buffer);
        channel.setVolume(instance.getVolume());
        channel.play();
        instanceToChannel.put(instance, new ChannelAccess.ChannelHandle(channel));
        System.out.println("sound: play " + path + (sound.shouldStream() ? " (stream)" : " (buffer)"));
    }

    private static SoundBuffer readWhole(AudioStream stream) throws IOException {
        try (stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (ByteBuffer part; (part = stream.read(1 << 16)).hasRemaining(); ) {
                byte[] bytes = new byte[part.remaining()];
                part.get(bytes);
                out.write(bytes);
            }
            byte[] data = out.toByteArray();
            return new SoundBuffer(ByteBuffer.allocateDirect(data.length).put(data).flip(), stream.getFormat());
        }
    }

    public void stop(SoundInstance instance) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(instance);
        if (handle != null) {
            handle.release();
            System.out.println("sound: stop " + instance.getSound().getPath());
        }
    }

    /**
     * Frees the channels whose source has played to its end.
     */
    public void tick() {
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> it = instanceToChannel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry = it.next();
            boolean[] done = {false};
            entry.getValue().execute(channel -> done[0] = channel.stopped());
            if (done[0]) {
                entry.getValue().release();
                it.remove();
                System.out.println("sound: finished " + entry.getKey().getSound().getPath());
            }
        }
    }
}
