// Stand-in for the game's OpenAL channel: one AL source.
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;

    Channel(int source) {
        this.source = source;
    }

    public void setVolume(float volume) {
        // TODO sound engine
    }
}
