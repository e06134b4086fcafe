// Stand-in for the game's sound instance base: resolves its event to one of the event's sounds.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final Identifier location;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected boolean looping;
    protected boolean relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() {
        return location;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        WeighedSoundEvents events = soundManager.getSoundEvent(location);
        // An unknown event leaves the sound null in this stub; the game uses an empty placeholder
        // sound.
        sound = events == null ? null : events.getSound(random);
        return events;
    }

    @Override
    public Sound getSound() {
        return sound;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public float getVolume() {
        // The game scales volume and pitch by values sampled from the resolved sound.
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }
}
