// Stand-in for Minecraft's ResourceKey: the typed name of a registry or of a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {

    public static <T> ResourceKey<T> create(String path) {
        return new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }
}
