// Stand-in for the game's OpenAL channel: one AL source.
package com.mojang.blaze3d.audio;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.openal.AL10;

public class Channel {
    private final int source;
    private int buffer;

    Channel(int source) {
        this.source = source;
    }

    /**
     * This stub never returns null, unlike the game's Channel.create, which returns null when
     * OpenAL reports an error while allocating the source.
     */
    public static Channel create() {
        return new Channel(AL10.alGenSources());
    }

    /**
     * Queues the whole sound on the source.
     */
    public void attachStaticBuffer(SoundBuffer sound) {
        AudioFormat format = sound.format();
        boolean mono = format.getChannels() == 1;
        int alFormat = format.getSampleSizeInBits() == 8
            ? (mono ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_STEREO8)
            : (mono ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16);
        buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, alFormat, sound.data(), (int) format.getSampleRate());
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
    }

    public void play() {
        AL10.alSourcePlay(source);
    }

    public boolean stopped() {
        return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;
    }

    /**
     * Stops the source and frees it and its buffer.
     */
    public void destroy() {
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
        if (buffer != 0) {
            AL10.alDeleteBuffers(buffer);
        }
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }
}
