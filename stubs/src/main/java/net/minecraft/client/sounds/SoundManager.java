// Stand-in for the game's sound manager: the sound events it knows and the engine that plays them.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine(this);
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.get(id);
    }

    public void register(Identifier id, WeighedSoundEvents events) {
        registry.put(id, events);
    }

    public void play(SoundInstance instance) {
        soundEngine.play(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    public void tick() {
        soundEngine.tick();
    }
}
