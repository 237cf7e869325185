// Stand-in for Minecraft's DamageSources: the level's damage kinds.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSources {
    public DamageSource fallingBlock(Entity block) {
        return new DamageSource("falling_block", block);
    }
}
