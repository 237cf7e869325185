// Stand-in for Minecraft's BlockState: a block as placed, with the physical traits the mod reads.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final boolean air;
    private final boolean fluid;

    public BlockState(Block block, boolean air, boolean fluid) {
        this.block = block;
        this.air = air;
        this.fluid = fluid;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return air;
    }

    /** Only solid blocks collide; air and fluids have no shape. */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return new VoxelShape(air || fluid);
    }

    public boolean canBeReplaced() {
        return air || fluid;
    }

    public FluidState getFluidState() {
        return new FluidState(!fluid);
    }

    /** A solid block's loot is the block itself; air and fluids drop nothing. */
    public List<ItemStack> getDrops(LootParams.Builder params) {
        return air || fluid ? List.of() : List.of(new ItemStack(block));
    }

    @Override
    public String toString() {
        return "Block{" + block.id() + "}";
    }
}
