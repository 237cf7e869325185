// Stand-in for Minecraft's LivingEntity: an entity with health that damage takes off.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;

public class LivingEntity extends Entity {
    private float health = 20.0F;

    public LivingEntity(EntityType<?> type, double x, double y, double z) {
        super(type, x, y, z);
    }

    /**
     * Subtracts the full amount, with no armour, invulnerability time or death handling.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) {
            return false;
        }
        health = Math.max(0.0F, health - amount);
        return true;
    }

    public float getHealth() {
        return health;
    }

    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }
}
