package com.valdenix.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The cave-in regions the local client knows about. The client-side effects that look "inside a
 * collapse" (the dust fog, ash and smoke) read this one list, so they stay consistent with each
 * other.
 *
 * <p>Each region records the block that triggered it, its radius and the lowest/highest Y it spans.
 * The containment is a horizontal-distance circle to <tt>radius</tt> blocks, for any Y from
 * <tt>lowestY</tt> to <tt>highestY + 1</tt>.
 *
 * <p>A region is never duplicated: it is keyed by its triggering block, so the same region reported
 * again replaces the existing record rather than adding a second.
 */
public final class CaveInRegions {

    /** The largest radius a region can have; larger reports are clamped to it. */
    private static final int MAX_RADIUS = 512;

    /** The tallest cave a region can cover, to reject a corrupt synced height. */
    private static final int MAX_CAVE_HEIGHT = 512;

    /**
     * Lookups are linear scans. Where regions overlap, the first one in list order wins, and a
     * re-reported region moves to the end.
     */
    private static final List<Region> REGIONS = new ArrayList<>();

    /**
     * Regions reported as ended, waiting to fade out, so the dust fog can settle back down after an
     * end instead of cutting off the instant the region is removed. Drained by {@link #pruneEnded}
     * once the fade-out has run.
     */
    private static final List<Ended> ENDED = new ArrayList<>();

    private CaveInRegions() {
    }

    /**
     * Registers a region, replacing any existing region that was triggered at the same block so a
     * resent report does not turn into a duplicate. Rejects a corrupt report (a non-positive radius,
     * or a span taller than a real cave).
     *
     * <p>A region that is already active keeps the start tick it had, so its dust continues its
     * ramp-up where it was rather than jumping back to clear; only a new region starts from
     * {@code startTick}.
     */
    public static void start(BlockPos pos, int radius, int lowestY, int highestY, long startTick) {
        // The radius is clamped to 0..512, so a report of 1000 becomes 512. A radius of zero or
        // below becomes 0 and is rejected next.
        int r = Math.min(MAX_RADIUS, Math.max(0, radius));
        // The subtraction is done in long so that extreme synced Y values cannot overflow into a
        // small or negative height.
        long height = (long) highestY - lowestY;
        if (r <= 0 || height < 0 || height > MAX_CAVE_HEIGHT) {
            return;
        }
        Region existing = findAt(pos);
        // Only active regions are searched. A region restarted after it ended therefore takes the
        // new startTick and ramps up from clear again.
        long tick = existing != null ? existing.startTick() : startTick;
        remove(pos);
        // This drops any fading copy, so a position is never in both lists. It follows that ENDED
        // holds at most one entry per position.
        ENDED.removeIf(e -> e.region().pos().equals(pos));
        REGIONS.add(new Region(pos, r, lowestY, highestY, tick));
    }

    /** Ends the region triggered at pos, if the client has it. */
    public static void end(BlockPos pos, long endTick) {
        Region region = findAt(pos);
        if (region == null) {
            return;
        }
        remove(pos);
        // Reached only for an active region. Ending an unknown or already-ended position does
        // nothing, so no duplicate Ended entries appear.
        ENDED.add(new Ended(region, endTick));
    }

    /** Forgets every region. */
    public static void reset() {
        REGIONS.clear();
        ENDED.clear();
    }

    /**
     * True when no region is active and none is still fading out. Lets the per-tick consumers (the
     * dust fog, ash and smoke) skip their work when there is nothing to show.
     */
    public static boolean isEmpty() {
        return REGIONS.isEmpty() && ENDED.isEmpty();
    }

    /** The region containing the point, or null when the point is outside every region. */
    public static Region find(double x, double y, double z) {
        for (Region region : REGIONS) {
            if (region.holds(x, y, z)) {
                return region;
            }
        }
        return null;
    }

    /** An ended region still fading out that contains the point, or null. */
    public static Ended findEnded(double x, double y, double z) {
        for (Ended ended : ENDED) {
            if (ended.region().holds(x, y, z)) {
                return ended;
            }
        }
        return null;
    }

    /** True when the point is inside any active region. */
    public static boolean holds(double x, double y, double z) {
        return find(x, y, z) != null;
    }

    /** True when the point is inside an active region or one that just ended and is still fading. */
    public static boolean holdsAny(double x, double y, double z) {
        return find(x, y, z) != null || findEnded(x, y, z) != null;
    }

    private static Region findAt(BlockPos pos) {
        for (Region region : REGIONS) {
            if (region.pos().equals(pos)) {
                return region;
            }
        }
        return null;
    }

    /** Removes the region triggered at pos, if present. */
    private static void remove(BlockPos pos) {
        Iterator<Region> it = REGIONS.iterator();
        while (it.hasNext()) {
            if (it.next().pos().equals(pos)) {
                it.remove();
                // At most one region exists per position, so the first match is the only one.
                return;
            }
        }
    }

    /**
     * Drops ended regions whose fade-out has finished. Called once per tick by
     * {@code CaveFogHandler}; a region fades out over {@code fadeTicks} measured from its end tick.
     */
    public static void pruneEnded(long now, int fadeTicks) {
        // For example, ended at tick 1000 with fadeTicks 60, the entry is dropped once now reaches
        // 1060. A fadeTicks of 0 or less drops it on the first prune.
        ENDED.removeIf(e -> now - e.endTick() >= fadeTicks);
    }

    /**
     * One collapse: where it was triggered, how far it reaches, the vertical band of caves it
     * spans, and when it began (for the dust fog's ramp-up).
     */
    public record Region(BlockPos pos, int radius, int lowestY, int highestY, long startTick) {

        /**
         * How much of its full look the dust fog reaches at the given tick. It rises from nothing to
         * full over {@code rampTicks} since the collapse began. A non-positive {@code rampTicks}
         * means it is full from the start.
         */
        public float dustPart(long now, int rampTicks) {
            if (rampTicks <= 0) {
                return 1.0F;
            }
            long age = now - startTick;
            // A start tick at or after now counts as not yet begun.
            if (age <= 0) {
                return 0.0F;
            }
            if (age >= rampTicks) {
                return 1.0F;
            }
            float t = (float) age / rampTicks;
            // Smoothstep eases both ends. t = 0.25 gives 0.156 and t = 0.5 gives 0.5.
            return t * t * (3.0F - 2.0F * t);
        }

        /** True when the point is inside this collapse's containment volume. */
        public boolean holds(double x, double y, double z) {
            // The +1 covers the full top block, so a point anywhere inside the highest block's
            // space still counts.
            if (y < lowestY || y > highestY + 1) {
                return false;
            }
            // Distance is measured from the centre of the triggering block.
            double dx = x - (pos.getX() + 0.5);
            double dz = z - (pos.getZ() + 0.5);
            // Radius is at most 512, so radius * radius (262144) cannot overflow int.
            return (dx * dx) + (dz * dz) <= radius * radius;
        }
    }

    /**
     * A collapse reported as finished, kept on the client until its fog has faded out. The region's
     * own start tick carries the ramp-up up to the moment it ended.
     */
    public record Ended(Region region, long endTick) {

        /**
         * The dust the collapse had built before it ended, eased out over {@code fadeTicks} since
         * then. Zero once the fade-out has run.
         */
        public float dustPart(long now, int rampTicks, int fadeTicks) {
            // Evaluated at the end tick, so the ramp freezes at what it had reached. For example,
            // ending halfway through the ramp gives a peak of 0.5.
            float peak = region.dustPart(endTick, rampTicks);
            // With no fade-out, the dust vanishes at once.
            if (fadeTicks <= 0) {
                return 0.0F;
            }
            long age = now - endTick;
            if (age <= 0) {
                return peak;
            }
            if (age >= fadeTicks) {
                return 0.0F;
            }
            float t = (float) age / fadeTicks;
            // Smoothstep inverted. Halfway through the fade leaves half the peak.
            return peak * (1.0F - (t * t * (3.0F - 2.0F * t)));
        }

        /** True when the point is inside the containment volume of the collapse that ended. */
        public boolean holds(double x, double y, double z) {
            return region.holds(x, y, z);
        }
    }
}
