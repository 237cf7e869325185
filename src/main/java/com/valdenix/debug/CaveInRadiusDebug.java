package com.valdenix.debug;

import com.valdenix.cavein.CaveInManager;
import com.valdenix.config.ValdeNixConfig;
import com.valdenix.physics.CaveInDebrisManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;

/**
 * While the radiusDebug setting is on, draws the radius of every cave-in as a ring of particles at
 * its epicentre: flames while it runs, green sparks while its pieces settle back.
 */
public final class CaveInRadiusDebug {

    /** Ticks between two drawings of the rings. */
    private static final int DRAW_INTERVAL_TICKS = 10;

    /** The fewest particles in one ring, so a small radius still reads as a circle. */
    private static final int MIN_RING_POINTS = 8;

    private CaveInRadiusDebug() {
    }

    /** One cave-in's radius around its epicentre, and whether its pieces are settling back. */
    public record Ring(BlockPos centre, int radius, boolean settling) {
    }

    public static void tick(ServerLevel level) {
        if (!ValdeNixConfig.get().radiusDebug || level.getGameTime() % DRAW_INTERVAL_TICKS != 0) {
            return;
        }
        List<Ring> rings = new ArrayList<>();
        CaveInManager.collectRunningRings(level, rings);
        CaveInDebrisManager.get(level).collectSettlingRings(rings);
        for (Ring ring : rings) {
            draw(level, ring);
        }
    }

    private static void draw(ServerLevel level, Ring ring) {
        ParticleOptions particle = ring.settling() ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.FLAME;
        // About one particle per block of the circle.
        int points = Math.max(MIN_RING_POINTS, (int) Math.ceil(2.0 * Math.PI * ring.radius()));
        double centreX = ring.centre().getX() + 0.5;
        double centreZ = ring.centre().getZ() + 0.5;
        for (int i = 0; i < points; i++) {
            double angle = 2.0 * Math.PI * i / points;
            level.sendParticles(particle, centreX + Math.cos(angle) * ring.radius(), ring.centre().getY() + 0.5,
                centreZ + Math.sin(angle) * ring.radius(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
