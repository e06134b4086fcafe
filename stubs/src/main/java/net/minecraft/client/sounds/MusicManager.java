// Stand-in for the game's music manager: plays one piece of game music at a time, chosen by the stand-in start.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;

public class MusicManager {
    private final SoundManager soundManager;
    private SoundInstance currentMusic;

    public MusicManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /**
     * Plays a game music file, such as music/menu/menu1, in place of what was playing.
     */
    public void startPlaying(Identifier file) {
        stopPlaying();
        WeighedSoundEvents events = new WeighedSoundEvents(file, null);
        events.addSound(new Sound(file, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, true, false, 16));
        soundManager.register(file, events);
        currentMusic = new SimpleSoundInstance(file, SoundSource.MUSIC, 1.0F, 1.0F, RandomSource.create(), false, 0,
            SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        soundManager.play(currentMusic);
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            soundManager.stop(currentMusic);
            currentMusic = null;
        }
    }
}
