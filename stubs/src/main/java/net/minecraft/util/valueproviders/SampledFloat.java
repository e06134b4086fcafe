// Stand-in for the game's sampled float (a sound's volume or pitch).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float sample(RandomSource random);
}
