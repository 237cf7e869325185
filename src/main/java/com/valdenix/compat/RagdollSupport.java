package com.valdenix.compat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Throws an entity that a falling piece struck. It uses the game's own motion, so it is there
 * whatever other mods are loaded.
 */
public final class RagdollSupport {

    // The push is a piece's velocity in blocks per second; entity motion is in blocks per tick.
    private static final double TICKS_PER_SECOND = 20.0;

    private RagdollSupport() {
    }

    public static boolean isAvailable() {
        return true;
    }

    /** Adds the push to the entity's motion, so it is thrown the way the piece was going. */
    public static void ragdoll(LivingEntity entity, Vec3 push) {
        entity.setDeltaMovement(entity.getDeltaMovement().add(push.scale(1.0 / TICKS_PER_SECOND)));
    }
}
