// Stand-in for Sable's ServerLevelPlot: the square of the level where a sub-level's blocks are kept.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class ServerLevelPlot {
    /** The plot's coordinates on the plot grid. */
    public final ChunkPos plotPos;
    private final BlockPos centre;

    public ServerLevelPlot(ChunkPos plotPos, int size, int centreY) {
        this.plotPos = plotPos;
        this.centre = new BlockPos(plotPos.x * size + size / 2, centreY, plotPos.z * size + size / 2);
    }

    public BlockPos getCenterBlock() {
        return centre;
    }
}
