// Stand-in for Minecraft's HolderLookup: finds a registered value by its id.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface HolderLookup<T> {
    Optional<T> get(ResourceLocation id);
}
