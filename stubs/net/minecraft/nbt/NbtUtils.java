// Stand-in for Minecraft's NbtUtils: block states written and read by block id.
package net.minecraft.nbt;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private static final String NAME = "Name";

    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString(NAME, state.getBlock().id().toString());
        return tag;
    }

    /** An id the lookup does not know reads as air, as in the game. */
    public static BlockState readBlockState(HolderLookup<Block> blocks, CompoundTag tag) {
        return blocks.get(ResourceLocation.parse(tag.getString(NAME))).orElse(Blocks.AIR).defaultBlockState();
    }
}
