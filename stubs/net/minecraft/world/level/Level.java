// Stand-in for Minecraft's Level: what the server and client worlds share.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("overworld");
    public static final ResourceKey<Level> NETHER = ResourceKey.create("the_nether");

    // The overworld's build limits; the top one is exclusive.
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    /** Particles spawned, kept so a run can print them. */
    public record Particles(ParticleOptions options, Vec3 at, int count) {
    }

    public abstract BlockState getBlockState(BlockPos pos);

    public abstract long getGameTime();

    public boolean isOutsideBuildHeight(int y) {
        return y < MIN_Y || y >= MAX_Y;
    }

    /** True when no block but air stands at or above the position, as the game's heightmap tells it. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY(); y < MAX_Y; y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) {
                return false;
            }
        }
        return true;
    }
}
