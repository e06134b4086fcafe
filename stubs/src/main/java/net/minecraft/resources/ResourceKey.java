// Stand-in for the game's typed registry key, such as a dimension's key.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
    public static <T> ResourceKey<T> create(String path) {
        return new ResourceKey<>(Identifier.withDefaultNamespace(path));
    }
}
