// Stand-in for the game's decoded sound: PCM data and its format.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class SoundBuffer {
    private final ByteBuffer data;
    private final AudioFormat format;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    public ByteBuffer data() {
        return data;
    }

    public AudioFormat format() {
        return format;
    }
}
