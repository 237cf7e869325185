// Stand-in for Minecraft's VoxelShape: a block's collision shape, here either the full cube or nothing.
package net.minecraft.world.phys.shapes;

public record VoxelShape(boolean isEmpty) {
}
