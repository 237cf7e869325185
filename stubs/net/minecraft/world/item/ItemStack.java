// Stand-in for Minecraft's ItemStack: one block's item, or nothing.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public record ItemStack(Block item) {
    public static final ItemStack EMPTY = new ItemStack(null);

    public boolean isEmpty() {
        return item == null;
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : "1 " + item.id();
    }
}
