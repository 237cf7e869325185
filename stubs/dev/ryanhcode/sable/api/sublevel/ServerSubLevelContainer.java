// Stand-in for Sable's ServerSubLevelContainer: a grid of plots far out in the level, one sub-level each, whose
// bodies it steps once every level tick.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector2i;

public class ServerSubLevelContainer extends SubLevelContainer {
    /** Side of one plot, in blocks. */
    private static final int PLOT_SIZE = 64;
    /** Height of each plot's centre block. */
    private static final int PLOT_CENTRE_Y = 64;
    /** The grid is 2^LOG_SIDE_LENGTH plots a side. */
    private static final int LOG_SIDE_LENGTH = 10;
    /** Plot coordinates of the grid's corner, far from where players are. */
    private static final int ORIGIN_PLOT = 1000;

    private final Vector2i origin = new Vector2i(ORIGIN_PLOT, ORIGIN_PLOT);
    /** Sub-levels by their plot's coordinates from the origin. */
    private final Map<Long, ServerSubLevel> byPlot = new LinkedHashMap<>();
    private int nextPlot;

    ServerSubLevelContainer(ServerLevel level) {
        level.tickHooks.add(() -> getAllSubLevels().forEach(ServerSubLevel::step));
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return new ArrayList<>(byPlot.values());
    }

    public int getLogSideLength() {
        return LOG_SIDE_LENGTH;
    }

    public Vector2i getOrigin() {
        return origin;
    }

    public ServerLevelPlot newPlot() {
        int side = 1 << LOG_SIDE_LENGTH;
        int index = nextPlot++;
        return new ServerLevelPlot(new ChunkPos(origin.x + index % side, origin.y + index / side), PLOT_SIZE, PLOT_CENTRE_Y);
    }

    public void add(ServerSubLevel subLevel) {
        ChunkPos plot = subLevel.getPlot().plotPos;
        byPlot.put(key(plot.x - origin.x, plot.z - origin.y), subLevel);
    }

    public ServerSubLevel getContaining(BlockPos pos) {
        return byPlot.get(key(Math.floorDiv(pos.getX(), PLOT_SIZE) - origin.x,
            Math.floorDiv(pos.getZ(), PLOT_SIZE) - origin.y));
    }

    /** Removes the sub-level of the plot at these coordinates from the origin, and its blocks with it. */
    public void removeSubLevel(int x, int z, SubLevelRemovalReason reason) {
        ServerSubLevel subLevel = byPlot.remove(key(x, z));
        if (subLevel != null) {
            subLevel.remove();
        }
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
