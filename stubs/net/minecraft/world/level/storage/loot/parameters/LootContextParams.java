// Stand-in for Minecraft's LootContextParams: the named inputs of a loot roll.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    public static final Param<Vec3> ORIGIN = new Param<>("origin");
    public static final Param<ItemStack> TOOL = new Param<>("tool");
    /**
     * Takes any Object, whereas Minecraft types this parameter as BlockEntity.
     */
    public static final Param<Object> BLOCK_ENTITY = new Param<>("block_entity");
    public static final Param<Entity> THIS_ENTITY = new Param<>("this_entity");

    private LootContextParams() {
    }

    public record Param<T>(String name) {
    }
}
