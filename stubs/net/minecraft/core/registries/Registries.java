// Stand-in for Minecraft's Registries: the keys of the registries the mod reads or fills.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;

public final class Registries {
    public static final ResourceKey<Block> BLOCK = ResourceKey.create("block");
    public static final ResourceKey<SoundEvent> SOUND_EVENT = ResourceKey.create("sound_event");

    private Registries() {
    }
}
