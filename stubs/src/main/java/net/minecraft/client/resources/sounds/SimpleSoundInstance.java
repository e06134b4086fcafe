// Stand-in for the game's simple sound instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y,
                               double z, boolean relative) {
        // Position and delay are dropped in this stub; the game keeps them for playback.
        super(location, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.attenuation = attenuation;
        this.relative = relative;
    }
}
