// Stand-in for Sable's SubLevelAssemblyHelper: moves a group of world blocks into a new sub-level's plot in the
// same level, posed so that they stand where they stood.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * The anchor lands on the plot's centre block and the others keep their offsets from it. The body
     * turns about the blocks' centre of mass. The bounds only size a real plot; the stand-in's plots
     * are large enough for any cave-in.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks,
                                                BoundingBox3i bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerLevelPlot plot = container.newPlot();
        BlockPos centre = plot.getCenterBlock();
        List<BlockPos> plotBlocks = new ArrayList<>();
        Vector3d massCentre = new Vector3d();
        for (BlockPos pos : blocks) {
            BlockPos inPlot = centre.offset(pos.subtract(anchor));
            level.setBlockAndUpdate(inPlot, level.getBlockState(pos));
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            plotBlocks.add(inPlot);
            massCentre.add(inPlot.getX() + 0.5, inPlot.getY() + 0.5, inPlot.getZ() + 0.5);
        }
        massCentre.div(plotBlocks.size());
        Pose3d pose = new Pose3d();
        pose.rotationPoint().set(massCentre);
        pose.position().set(massCentre).sub(centre.getX() - anchor.getX(), centre.getY() - anchor.getY(),
            centre.getZ() - anchor.getZ());
        ServerSubLevel subLevel = new ServerSubLevel(level, plot, plotBlocks, pose);
        container.add(subLevel);
        return subLevel;
    }
}
