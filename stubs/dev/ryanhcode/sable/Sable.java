// Stand-in for Sable's entry point: the helper that finds the sub-level holding a position.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        /** The sub-level whose plot holds the position, or null for a position in the world itself. */
        public ServerSubLevel getContaining(ServerLevel level, BlockPos pos) {
            return SubLevelContainer.getContainer(level).getContaining(pos);
        }
    }
}
