// Stand-in for the game's weighted set of sounds behind one sound event.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(Identifier location, String subtitle) {
    }

    public void addSound(Sound sound) {
        sounds.add(sound);
    }

    public Sound getSound(RandomSource random) {
        int total = sounds.stream().mapToInt(Sound::getWeight).sum();
        // With no weight this gives null, where the game gives its empty sound.
        if (total <= 0) {
            return null;
        }
        int pick = random.nextInt(total);
        for (Sound sound : sounds) {
            pick -= sound.getWeight();
            if (pick < 0) {
                return sound;
            }
        }
        return null;
    }
}
