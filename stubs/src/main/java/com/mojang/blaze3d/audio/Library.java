// Stand-in for the game's OpenAL device: opens the output device, its context and the AL capabilities.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class Library {
    /**
     * Opens the default device. Every AL call needs this done first.
     */
    public void init() {
        long device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            throw new IllegalStateException("Failed to open OpenAL device");
        }
        long context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        System.out.println("sound: OpenAL device started");
    }
}
