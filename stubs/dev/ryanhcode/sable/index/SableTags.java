// Stand-in for Sable's SableTags: the entity tag of entities removed together with their sub-level.
package dev.ryanhcode.sable.index;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class SableTags {
    public static final TagKey<EntityType<?>> DESTROY_WITH_SUB_LEVEL =
        new TagKey<>(ResourceLocation.fromNamespaceAndPath("sable", "destroy_with_sub_level"));

    private SableTags() {
    }
}
