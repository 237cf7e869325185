package com.valdenix.cavein;

import com.valdenix.ValdeNix;
import com.valdenix.config.ValdeNixConfig;
import com.valdenix.debug.CaveInRadiusDebug;
import com.valdenix.network.CaveInNetworking;
import com.valdenix.network.CaveInPayload;
import com.valdenix.physics.CaveInDebrisManager;
import com.valdenix.physics.DebrisTag;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts and runs the cave-ins of every level. A cave-in takes the roof over the cave around its
 * epicentre, brings it down in connected pieces over its tier's duration, and then leaves the
 * pieces to {@link CaveInDebrisManager} to settle back into the world.
 */
public final class CaveInManager {

    /** How far above and below the epicentre the roof is looked for, in blocks. */
    private static final int VERTICAL_REACH = 12;

    /** Most blocks in one piece, so a wide roof breaks up instead of dropping as one slab. */
    private static final int MAX_PIECE_BLOCKS = 6;

    /** The six face neighbours a piece grows through. */
    private static final int[][] NEIGHBOURS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Running cave-ins of each level, oldest first. */
    private static final Map<ServerLevel, List<CaveIn>> RUNNING = new HashMap<>();

    private static final Random RANDOM = new Random();

    /** The last cave-in id handed out, see {@link #nextId}. */
    private static long lastId;

    private CaveInManager() {
    }

    public static boolean isCaveInRunning(ServerLevel level, long caveInId) {
        for (CaveIn caveIn : RUNNING.getOrDefault(level, List.of())) {
            if (caveIn.id == caveInId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A player is breaking the block at pos. Underground and outside every running cave-in, it
     * starts one there at the configured chance.
     */
    public static void onBlockBroken(ServerLevel level, BlockPos pos) {
        // The broken block still stands, so the sky is looked for from the block above it.
        if (level.canSeeSky(pos.above()) || isCovered(level, pos)) {
            return;
        }
        if (RANDOM.nextInt(100) >= ValdeNixConfig.get().caveInChance) {
            return;
        }
        start(level, pos.immutable(), CaveInTier.pick(RANDOM));
    }

    /** Every running cave-in advances one tick: new players are told, pieces come down, and the due ones end. */
    public static void tick(ServerLevel level) {
        List<CaveIn> caveIns = RUNNING.get(level);
        if (caveIns == null) {
            return;
        }
        Iterator<CaveIn> iterator = caveIns.iterator();
        while (iterator.hasNext()) {
            CaveIn caveIn = iterator.next();
            caveIn.age++;
            tellPlayersInRange(level, caveIn);
            bringDown(level, caveIn);
            if (caveIn.age >= caveIn.tier.durationTicks()) {
                iterator.remove();
                finish(level, caveIn);
            }
        }
        if (caveIns.isEmpty()) {
            RUNNING.remove(level);
        }
    }

    /** For the radius debug view, every cave-in still bringing its roof down. */
    public static void collectRunningRings(ServerLevel level, List<CaveInRadiusDebug.Ring> out) {
        for (CaveIn caveIn : RUNNING.getOrDefault(level, List.of())) {
            out.add(new CaveInRadiusDebug.Ring(caveIn.epicentre, caveIn.tier.horizontalRadius(), false));
        }
    }

    /** Forgets every running cave-in; their pieces are left to the debris manager. */
    public static void clear() {
        RUNNING.clear();
    }

    private static boolean isCovered(ServerLevel level, BlockPos pos) {
        for (CaveIn caveIn : RUNNING.getOrDefault(level, List.of())) {
            int radius = caveIn.tier.horizontalRadius();
            if (horizontalDistanceSqr(pos, caveIn.epicentre) <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    private static void start(ServerLevel level, BlockPos epicentre, CaveInTier tier) {
        CaveIn caveIn = new CaveIn(epicentre, tier);
        findRoof(level, caveIn);
        // A cave with no roof in reach has nothing to bring down.
        if (caveIn.groups.isEmpty()) {
            return;
        }
        caveIn.id = nextId(level);
        RUNNING.computeIfAbsent(level, key -> new ArrayList<>()).add(caveIn);
        ValdeNix.LOGGER.info("A {} cave-in of {} pieces starts at {}.", tier, caveIn.groups.size(), epicentre);
        tellPlayersInRange(level, caveIn);
    }

    /**
     * Finds the roof within the tier's radius: solid blocks with air under them. The air below them
     * down to the floor is the band of cave the cave-in spans.
     */
    private static void findRoof(ServerLevel level, CaveIn caveIn) {
        BlockPos epicentre = caveIn.epicentre;
        int radius = caveIn.tier.horizontalRadius();
        int bottom = epicentre.getY() - VERTICAL_REACH;
        List<BlockPos> roof = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                for (int y = epicentre.getY() + VERTICAL_REACH; y > bottom; y--) {
                    BlockPos pos = new BlockPos(epicentre.getX() + dx, y, epicentre.getZ() + dz);
                    if (!isSolid(level, pos) || !level.getBlockState(pos.below()).isAir()) {
                        continue;
                    }
                    roof.add(pos);
                    int floor = y - 1;
                    while (floor > bottom && level.getBlockState(new BlockPos(pos.getX(), floor - 1, pos.getZ())).isAir()) {
                        floor--;
                    }
                    caveIn.lowestY = Math.min(caveIn.lowestY, floor);
                    caveIn.highestY = Math.max(caveIn.highestY, y - 1);
                }
            }
        }
        // Nearest first, so the collapse spreads out from the epicentre.
        roof.sort(Comparator.comparingDouble(pos -> horizontalDistanceSqr(pos, epicentre)));
        caveIn.groups = group(roof);
    }

    private static boolean isSolid(ServerLevel level, BlockPos pos) {
        var state = level.getBlockState(pos);
        return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
    }

    /** Splits the roof into connected pieces of at most {@link #MAX_PIECE_BLOCKS}, seeded in roof order. */
    private static List<List<BlockPos>> group(List<BlockPos> roof) {
        Set<BlockPos> left = new LinkedHashSet<>(roof);
        List<List<BlockPos>> groups = new ArrayList<>();
        for (BlockPos seed : roof) {
            if (!left.remove(seed)) {
                continue;
            }
            List<BlockPos> group = new ArrayList<>();
            group.add(seed);
            // Breadth first, so a piece grows as a compact lump around its seed.
            for (int i = 0; i < group.size(); i++) {
                for (int[] step : NEIGHBOURS) {
                    BlockPos next = group.get(i).offset(step[0], step[1], step[2]);
                    if (group.size() < MAX_PIECE_BLOCKS && left.remove(next)) {
                        group.add(next);
                    }
                }
            }
            groups.add(group);
        }
        return groups;
    }

    /**
     * One more than any id handed out in this game run or stored in a piece from an earlier one, so
     * a new cave-in never claims an old one's pieces.
     */
    private static long nextId(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                DebrisTag.Record record = DebrisTag.read(level, subLevel.getUserDataTag());
                if (record != null) {
                    lastId = Math.max(lastId, record.caveInId());
                }
            }
        }
        return ++lastId;
    }

    /** Sends the start to every player in range not told yet, so one who comes close later still gets it. */
    private static void tellPlayersInRange(ServerLevel level, CaveIn caveIn) {
        BlockPos epicentre = caveIn.epicentre;
        double range = caveIn.tier.effectRange();
        for (ServerPlayer player : level.players()) {
            if (!caveIn.told.contains(player.getUUID())
                && player.distanceToSqr(epicentre.getX() + 0.5, epicentre.getY() + 0.5, epicentre.getZ() + 0.5) <= range * range) {
                caveIn.told.add(player.getUUID());
                CaveInNetworking.sendCaveInStart(player, new CaveInPayload(epicentre, caveIn.tier.effectRange(),
                    caveIn.tier.shakeIntensity(), caveIn.tier.horizontalRadius(), caveIn.lowestY, caveIn.highestY));
            }
        }
    }

    /** Hands the pieces due by now to the debris manager, an even share each tick. */
    private static void bringDown(ServerLevel level, CaveIn caveIn) {
        int duration = caveIn.tier.durationTicks();
        int total = caveIn.groups.size();
        // Rounded up, so the first tick brings something down and the last tick the rest.
        int due = (int) Math.min(total, ((long) total * caveIn.age + duration - 1) / duration);
        CaveInDebrisManager debris = CaveInDebrisManager.get(level);
        while (caveIn.handed < due) {
            debris.spawn(caveIn.groups.get(caveIn.handed++), caveIn.epicentre, caveIn.id,
                caveIn.tier.horizontalRadius(), caveIn.tier.settleTicks());
        }
    }

    private static void finish(ServerLevel level, CaveIn caveIn) {
        for (UUID told : caveIn.told) {
            ServerPlayer player = level.getPlayerByUUID(told);
            // A player who left the level was told nothing more.
            if (player != null) {
                CaveInNetworking.sendCaveInStop(player, caveIn.epicentre);
            }
        }
        CaveInDebrisManager.get(level).onCaveInFinished(caveIn.id, caveIn.epicentre, caveIn.tier);
    }

    private static double horizontalDistanceSqr(BlockPos pos, BlockPos centre) {
        double dx = pos.getX() - centre.getX();
        double dz = pos.getZ() - centre.getZ();
        return dx * dx + dz * dz;
    }

    /** One running cave-in. */
    private static final class CaveIn {
        final BlockPos epicentre;
        final CaveInTier tier;
        /** Players sent the start, who get the stop. */
        final Set<UUID> told = new HashSet<>();
        /** The roof's pieces, nearest the epicentre first. */
        List<List<BlockPos>> groups = List.of();
        long id;
        int lowestY = Integer.MAX_VALUE;
        int highestY = Integer.MIN_VALUE;
        /** Ticks since it started. */
        int age;
        /** How many of the groups are handed to the debris manager. */
        int handed;

        CaveIn(BlockPos epicentre, CaveInTier tier) {
            this.epicentre = epicentre;
            this.tier = tier;
        }
    }
}
