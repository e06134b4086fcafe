// Stand-in for the game's sampled float (a sound's volume or pitch).
package net.minecraft.util.valueproviders;

public interface SampledFloat {
}
