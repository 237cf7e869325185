package com.valdenix.client;

import com.valdenix.config.ValdeNixConfig;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Drifts pale ash particles through the caves covered by an active collapse region. Owns only the
 * client ticking side; the particle is a vanilla {@code white_ash}.
 */
public final class CaveAshHandler {

    // How far from the player ash samples are scattered.
    private static final double SPREAD_HORIZONTAL = 14.0;
    private static final double SPREAD_VERTICAL = 9.0;

    private static final Random RANDOM = new Random();

    private CaveAshHandler() {
    }

    /**
     * Spawns a few ash particles near the player, but only when the player is inside an active
     * collapse volume.
     */
    public static void tick() {
        // This also counts regions that are still fading out, so it only skips work cheaply. The
        // active-region lookup below is the real gate.
        if (CaveInRegions.isEmpty()) {
            return;
        }

        int attempts = ValdeNixConfig.get().caveAshParticles;
        // Zero or a negative setting turns ash off entirely.
        if (attempts <= 0) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) {
            return;
        }

        // Only while the player is standing in the collapse volume.
        CaveInRegions.Region region = CaveInRegions.find(player.getX(), player.getEyeY(), player.getZ());
        if (region == null) {
            return;
        }

        spawn(level, player, region, attempts);
    }

    private static void spawn(ClientLevel level, LocalPlayer player, CaveInRegions.Region region, int attempts) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < attempts; i++) {
            // Each offset falls in [-spread, +spread). With 14 that spans 28 blocks around the
            // player.
            double x = player.getX() + (RANDOM.nextDouble() * 2.0 - 1.0) * SPREAD_HORIZONTAL;
            double y = player.getEyeY() + (RANDOM.nextDouble() * 2.0 - 1.0) * SPREAD_VERTICAL;
            double z = player.getZ() + (RANDOM.nextDouble() * 2.0 - 1.0) * SPREAD_HORIZONTAL;

            // The attempts setting is an upper bound per tick. Samples that land outside the
            // region are spent, not retried.
            if (!region.holds(x, y, z)) {
                continue;
            }

            // Floor rather than cast, so negative coordinates hit the right block (-0.3 gives -1,
            // not 0).
            cursor.set(Math.floor(x), Math.floor(y), Math.floor(z));
            // Keep ash underground: only in air, and never in a column open to the sky.
            if (!level.getBlockState(cursor).isAir() || level.canSeeSky(cursor)) {
                continue;
            }

            level.addParticle(ParticleTypes.WHITE_ASH, x, y, z, 0.0, 0.0, 0.0);
        }
    }
}
