// Stand-in for the game's sound engine.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final SoundManager soundManager;
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();

    SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void play(SoundInstance instance) {
        // TODO sound engine
        instance.resolve(soundManager);
    }

    public void stop(SoundInstance instance) {
        instanceToChannel.remove(instance);
    }

    public void tick() {
    }
}
