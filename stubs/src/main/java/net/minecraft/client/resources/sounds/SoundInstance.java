// Stand-in for the game's playing-sound description.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();

    WeighedSoundEvents resolve(SoundManager soundManager);

    Sound getSound();

    SoundSource getSource();

    boolean isLooping();

    float getVolume();

    float getPitch();

    /**
     * The game's interface also has getters for position, delay and attenuation.
     */
    enum Attenuation {
        NONE,
        LINEAR
    }
}
