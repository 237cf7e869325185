// Stand-in for Minecraft's EntityType: an entity kind with its size.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;

public final class EntityType<T extends Entity> {
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("player", 0.6F, 1.8F, 1.62F);
    public static final EntityType<LivingEntity> ZOMBIE = new EntityType<>("zombie", 0.6F, 1.95F, 1.74F);

    final String name;
    final float width;
    final float height;
    final float eyeHeight;

    private EntityType(String name, float width, float height, float eyeHeight) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** The stand-in loads no data packs, so no entity type is in any tag. */
    public boolean is(TagKey<EntityType<?>> tag) {
        return false;
    }
}
