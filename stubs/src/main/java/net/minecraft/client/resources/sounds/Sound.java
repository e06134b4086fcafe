// Stand-in for the game's sound entry: one file of a sound event, and how to load it.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound {
    private final Identifier location;
    private final int weight;
    private final boolean stream;

    public Sound(Identifier location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
                 boolean preload, int attenuationDistance) {
        this.location = location;
        this.weight = weight;
        this.stream = stream;
    }

    /**
     * The file behind the sound: NAMESPACE:sounds/PATH.ogg.
     */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public int getWeight() {
        return weight;
    }

    public boolean shouldStream() {
        return stream;
    }

    public enum Type {
        FILE
    }
}
