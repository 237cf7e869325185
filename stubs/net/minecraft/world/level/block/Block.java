// Stand-in for Minecraft's Block: a block kind with one state, registered by id.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private static final Map<ResourceLocation, Block> BY_ID = new HashMap<>();

    private final ResourceLocation id;
    private final BlockState defaultState;

    /** Air has no collision and is replaceable; a fluid is replaceable and holds its fluid. */
    public Block(String name, boolean air, boolean fluid) {
        this.id = ResourceLocation.parse(name);
        this.defaultState = new BlockState(this, air, fluid);
        BY_ID.put(id, this);
    }

    public static Optional<Block> byId(ResourceLocation id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    public ResourceLocation id() {
        return id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Drops the stack as an item at the position; the stand-in level keeps it in its drop list. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!stack.isEmpty() && level instanceof ServerLevel server) {
            server.drops.add(new ServerLevel.Drop(pos, stack));
        }
    }
}
