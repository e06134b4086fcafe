// Stand-in for the game's constant float provider.
package net.minecraft.util.valueproviders;

public record ConstantFloat(float value) implements SampledFloat {
    public static ConstantFloat of(float value) {
        return new ConstantFloat(value);
    }
}
