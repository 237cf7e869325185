// Stand-in for Sable's SubLevelContainer: finds the container of a level's sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public abstract class SubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    /** Made on a level's first use, when it also starts stepping the level's bodies each tick. */
    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.computeIfAbsent(level, ServerSubLevelContainer::new);
    }
}
