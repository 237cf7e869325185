package com.valdenix.physics;

import com.valdenix.ValdeNix;
import com.valdenix.cavein.CaveInManager;
import com.valdenix.cavein.CaveInTier;
import com.valdenix.compat.RagdollSupport;
import com.valdenix.config.ValdeNixConfig;
import com.valdenix.debug.CaveInRadiusDebug;
import com.valdenix.network.CaveInNetworking;
import com.valdenix.sound.CaveInSounds;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.index.SableTags;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector2i;
import org.joml.Vector3d;

/**
 * Owns the {@link DebrisSubLevel}s of one level: bringing them into the physics
 * world, ticking them there, alerting nearby players, and putting the blocks
 * back into the real world over time.
 */
public final class CaveInDebrisManager {

    /**
     * Keyed by level object. Entries leave only through forgetLevel, forgetStaleLevels or
     * clearAll.
     */
    private static final Map<ServerLevel, CaveInDebrisManager> MANAGERS = new LinkedHashMap<>();

    /** Speed a body must have been moving at to count as an impact worth a sound. */
    private static final double IMPACT_MIN_SPEED = 3.0;
    /** Speed a piece must lose in one tick to count as an impact rather than settling. */
    private static final double IMPACT_MIN_LOSS = 1.5;
    /** Ticks to wait between impacts from one piece. */
    private static final int IMPACT_COOLDOWN_TICKS = 8;
    /** Speed at or below which a loose piece counts as at rest. */
    private static final double SETTLE_REST_SPEED = 1.0;
    /** Ticks a piece must be loose before it may count as stopped. */
    private static final int SETTLE_MIN_AGE_TICKS = 20;
    /** Speed at or below which a piece counts as stuck. */
    private static final double STUCK_MAX_SPEED = 0.05;
    /** Stuck ticks between two nudges of a stuck piece. */
    private static final int STUCK_RELEASE_TICKS = 20;
    /** Downward speed given to a stuck piece. */
    private static final double STUCK_PUSH_SPEED = 1.5;
    /** Movement in blocks beyond which a piece counts as loose again. */
    private static final double REST_MOVE_DISTANCE = 1.0;
    /** Ticks without moving after which a piece counts as quiet and makes no impact. */
    private static final int REST_SOUND_TICKS = 10;

    /** Quiet ticks a piece needs before it may be returned to the world. */
    private static final int REST_QUIET_TICKS = 30;

    /** Plot slots kept free in the sub-level container. */
    private static final int PLOT_HEADROOM = 512;

    /** One in this many impacts also shows block dust. */
    private static final int DUST_CHANCE = 4;
    /** How far around a player's box an impact still tilts their camera, in blocks. */
    private static final double TILT_RANGE = 1.0;

    /** How far around a settling piece to look for entities on it, in blocks. */
    private static final double ENTITY_RESCUE_MARGIN = 2.0;
    /** Height each step tries to free, in blocks. */
    private static final double ENTITY_LIFT_HEIGHT = 0.25;
    /** Most steps tried before giving up. It lifts the entity a quarter-block at a time. */
    private static final int ENTITY_LIFT_STEPS = 8;
    /** Distance from a piece's centre past which an entity is not moved. */
    private static final double RESCUE_MAX_DISTANCE = 64.0;

    /** Minimum speed a piece must be doing before it can strike an entity. */
    private static final double STRIKE_MIN_SPEED = 6.0;
    /** Game ticks an entity must wait before being struck again. */
    private static final int STRIKE_INTERVAL_TICKS = 20;

    /**
     * Minimum game ticks between two tilts of the same player, so a column of
     * stacked pieces does not rock the camera back and forth as it lands.
     */
    private static final int TILT_INTERVAL_TICKS = 5;

    /** Smallest share of the configured spin speed a piece is given, between zero and one. */
    private static final double MIN_SPIN_PART = 0.35;

    /** Blocks that may start settling back into the world per tick, across all cave-ins. */
    private static final int SETTLE_PER_TICK = 32;

    /** Ticks between searches for debris pieces that are not tracked yet. */
    private static final int ADOPT_INTERVAL_TICKS = 40;

    /** Ticks between refreshes of who hears the cleanup sounds. */
    private static final int CLEANUP_REFRESH_TICKS = 20;

    /**
     * Extra ticks of cleanup sound added beyond a cave-in's remaining settle time,
     * so a long cleanup does not run out of sound.
     */
    private static final int SOUND_EXTRA_TICKS = 1200;

    /** Ticks a placed piece stays before its sub-level is removed. */
    private static final int REMOVAL_DELAY_TICKS = 2;

    private final ServerLevel level;
    /** Every tracked piece, in the order they were tracked. */
    private final List<DebrisSubLevel> debris = new ArrayList<>();
    /** Unique ids of the pieces in {@link #debris}, for finding loose ones fast. */
    private final Set<UUID> tracked = new HashSet<>();
    /** Cave-ins whose pieces are settling back into the world. */
    private final List<FinishedCaveIn> finished = new ArrayList<>();

    /** Countdown to the next {@link #adoptLooseDebris()}. */
    private int adoptCountdown;
    /** Countdown to the next refresh of the cleanup sound listeners. */
    private int cleanupRefreshCountdown;

    /** How many blocks the tracked pieces hold, settling ones included. */
    private int totalBlocks;
    /** How many are on their way back to the static world and not yet removed. */
    private int leavingBlocks;
    /** Whether the rolling-cleanup grace period has started running. */
    private boolean rollingArmed;
    /** When the limit was first seen exceeded; reference point for the grace period. */
    private long rollingArmedSince;
    /** Budgets for finished cave-ins, keyed by cave-in id, rebuilt every tick. */
    private final Long2ObjectOpenHashMap<FinishedCaveIn> settleBudgets = new Long2ObjectOpenHashMap<>();
    /** The 24 right-angle rotations of a cube, see {@link #nearestCubeOrientation}. */
    private static final Quaterniond[] CUBE_ORIENTATIONS = buildCubeOrientations();

    /** Players recently tilted, and when, so stacked pieces do not rock the camera. */
    private final Map<ServerPlayer, Long> lastTilt = new WeakHashMap<>();
    /** Entities recently struck, and when, so they are not hit every tick they sit in range. */
    private final Map<LivingEntity, Long> lastStrike = new WeakHashMap<>();
    /** Used for detach motion, impact sound pitch and particle chances. */
    private final Random random = new Random();

    /** Reused as the read-out for the body's live motion. */
    private final Vector3d velocity = new Vector3d();
    /** Reused as the read-out for the body's live spin. */
    private final Vector3d angularVelocity = new Vector3d();
    /** Reused as the position put into the body each tick of aligning. */
    private final Vector3d alignPosition = new Vector3d();
    /** Reused as the orientation put into the body each tick of aligning. */
    private final Quaterniond alignOrientation = new Quaterniond();
    /** Reused as the pose the blocks are placed at. */
    private final Vector3d settlePosition = new Vector3d();
    /**
     * The turn the blocks are placed at.
     */
    private final Quaterniond settleOrientation = new Quaterniond();
    /**
     * The rotation point used with settlePosition and settleOrientation.
     */
    private final Vector3d settleRotationPoint = new Vector3d();
    /** Scratch vector. */
    private final Vector3d workVector = new Vector3d();
    /** Reused as the body's live speed vector in {@link #freeStuckPiece}. */
    private final Vector3d stuckVector = new Vector3d();
    /** Scratch orientation used while working out where a piece should sit. */
    private final Quaterniond workOrientation = new Quaterniond();

    private CaveInDebrisManager(ServerLevel level) {
        this.level = level;
    }

    public static CaveInDebrisManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, CaveInDebrisManager::new);
    }

    public static void forgetStaleLevels(MinecraftServer server) {
        // Drops managers whose level object is no longer the one the server holds for that
        // dimension.
        MANAGERS.keySet().removeIf(level -> server.getLevel(level.dimension()) != level);
    }

    public static void forgetLevel(ServerLevel level) {
        MANAGERS.remove(level);
    }

    /** Puts every tracked piece of every level back into the world and forgets all managers. */
    public static void clearAll() {
        for (CaveInDebrisManager manager : MANAGERS.values()) {
            try {
                // One level that fails does not stop the others.
                manager.settleAll();
            } catch (Exception e) {
                ValdeNix.LOGGER.error("The physics blocks of {} cannot go back into the world.",
                        manager.level.dimension().location(), e);
            }
        }
        MANAGERS.clear();
    }

    // ---- State the API reports on ----

    public int debrisCount() {
        return debris.size();
    }

    public int remainingCapacity() {
        // Clamped at 0, since totalBlocks can exceed the maximum.
        return Math.max(0, ValdeNixConfig.get().maxPhysicsDebris - totalBlocks);
    }

    // ---- Finished cave-ins ----

    /** Starts returning one cave-in's pieces to the world, at its own pace. */
    public void onCaveInFinished(long caveInId, BlockPos epicentre, CaveInTier tier) {
        // A second finish for the same cave-in is ignored.
        if (findFinished(caveInId) == null) {
            finished.add(new FinishedCaveIn(caveInId, epicentre, tier.horizontalRadius(), tier.settleTicks()));
        }
    }

    // ---- Spawning ----

    /**
     * Brings a connected group of blocks off the roof and into the physics world.
     *
     * @param group     the blocks, connected to one another
     * @param epicentre the cave-in's epicentre, for pushing the group outward
     * @param caveInId  the cave-in the group came from, written into the piece
     * @param radius    the cave-in's radius, kept in the piece's record
     * @return whether the piece was created
     */
    public boolean spawn(List<BlockPos> group, BlockPos epicentre, long caveInId, int radius, int settleTicks) {
        // Returns without touching the world when there is nothing to move or no room.
        if (group.isEmpty() || !hasRoom()) {
            return false;
        }

        // Skip blocks that are air, have no collision shape, or already belong
        // to a physics block. The first usable one is the anchor.
        List<BlockState> states = new ArrayList<>(group.size());
        List<BlockPos> kept = new ArrayList<>(group.size());
        for (BlockPos position : group) {
            BlockState state = level.getBlockState(position);
            if (state.isAir() || state.getCollisionShape(level, position).isEmpty()) {
                continue;
            }
            // A block already inside a sub-level is left to that sub-level.
            if (Sable.HELPER.getContaining(level, position) != null) {
                continue; // already physics elsewhere, leave it alone
            }
            // immutable, since the group may hold mutable positions.
            kept.add(position.immutable());
            states.add(state);
        }
        if (kept.isEmpty()) {
            return false;
        }

        // Offsets are taken from the anchor, so the anchor's own offset is zero. placeBlocks and
        // rescueEntities apply them to the plot's centre block.
        BlockPos anchor = kept.get(0);
        List<BlockPos> offsets = new ArrayList<>(kept.size());
        int minX = anchor.getX();
        int minY = anchor.getY();
        int minZ = anchor.getZ();
        int maxX = minX;
        int maxY = minY;
        int maxZ = minZ;
        for (BlockPos position : kept) {
            offsets.add(position.subtract(anchor));
            minX = Math.min(minX, position.getX());
            minY = Math.min(minY, position.getY());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxY = Math.max(maxY, position.getY());
            maxZ = Math.max(maxZ, position.getZ());
        }

        // One block of margin around the group.
        BoundingBox3i bounds = new BoundingBox3i(minX - 1, minY - 1, minZ - 1, maxX + 1, maxY + 1, maxZ + 1);

        ServerSubLevel subLevel;
        try {
            subLevel = SubLevelAssemblyHelper.assembleBlocks(level, anchor, kept, bounds);
        } catch (Exception e) {
            ValdeNix.LOGGER.error("Sable cannot make a physics block at {}.", anchor, e);
            return false;
        }
        if (subLevel == null) {
            return false;
        }

        // Written before tracking, so adoptLooseDebris can rebuild this piece's record if it is
        // ever untracked.
        subLevel.setUserDataTag(DebrisTag.write(caveInId, anchor.immutable(), offsets, states, epicentre, radius, settleTicks));
        var entry = new DebrisSubLevel(subLevel, anchor.immutable(), offsets, states, caveInId);
        // The push is only given once the body is in the physics world, see prepareDetachMotion.
        prepareDetachMotion(entry, anchor, epicentre);
        track(entry);
        // Checked after tracking, so this piece's blocks count toward the limit.
        enforceRollingLimit();
        return true;
    }

    // ---- Rolling cleanup ----

    /**
     * Once the tracked blocks not yet leaving exceed the rolling cleanup limit for
     * longer than the configured delay, sends the oldest stopped pieces back into
     * the world until the count is under the limit again.
     */
    private void enforceRollingLimit() {
        ValdeNixConfig config = ValdeNixConfig.get();
        int limit = config.rollingCleanupLimit;
        // A limit of 0 or less turns rolling cleanup off. Dropping back under the limit resets the
        // grace period.
        if (limit <= 0 || totalBlocks - leavingBlocks <= limit) {
            rollingArmed = false;
            return;
        }
        long now = level.getGameTime();
        // The first time the limit is exceeded only starts the clock. Nothing is sent back until
        // the delay has passed.
        if (!rollingArmed) {
            rollingArmed = true;
            rollingArmedSince = now;
            return;
        }
        // The configured delay is in seconds, at 20 ticks each.
        if (now - rollingArmedSince < config.rollingCleanupDelaySeconds * 20L) {
            return;
        }
        // Each success adds the piece's blocks to leavingBlocks, so the loop ends. It also stops
        // once no stopped piece is left.
        while (totalBlocks - leavingBlocks > limit) {
            if (!sendOldestPieceBack(config)) {
                return;
            }
        }
    }

    /** Sends the oldest stopped piece back, aligning it first when alignment is on. */
    private boolean sendOldestPieceBack(ValdeNixConfig config) {
        // Only stopped pieces qualify; the list is in tracking order, so the
        // first one found is the oldest.
        DebrisSubLevel oldest = oldestSettleCandidate();
        if (oldest == null) {
            return false;
        }
        if (beginAlign(oldest)) {
            return true;
        }
        // With aligning on, a piece that cannot align yet is not placed raw. Returning false ends
        // this pass, and it is tried on a later spawn.
        if (config.debrisAlignTicks > 0) {
            return false; // cannot be aligned right now
        }
        settle(oldest);
        return true;
    }

    private DebrisSubLevel oldestSettleCandidate() {
        for (DebrisSubLevel entry : debris) {
            if (!entry.aligning && !entry.placed && !entry.subLevel.isRemoved() && hasStopped(entry)) {
                return entry;
            }
        }
        return null;
    }

    /** Whether a piece has been loose long enough and has come to rest. */
    private boolean hasStopped(DebrisSubLevel entry) {
        if (entry.age < SETTLE_MIN_AGE_TICKS) {
            return false; // still flying out
        }
        // Either slow enough, or held within REST_MOVE_DISTANCE for REST_QUIET_TICKS ticks even if
        // it is still jittering.
        return entry.lastSpeed <= SETTLE_REST_SPEED || entry.quietTicks >= REST_QUIET_TICKS;
    }

    // ---- Tracking ----

    private void track(DebrisSubLevel entry) {
        debris.add(entry);
        tracked.add(entry.subLevel.getUniqueId());
        totalBlocks += entry.blockCount();
    }

    /**
     * Leaves removal from debris to the caller.
     */
    private void untrack(DebrisSubLevel entry) {
        tracked.remove(entry.subLevel.getUniqueId());
        totalBlocks -= entry.blockCount();
        if (entry.aligning || entry.placed) {
            // Its blocks no longer count as leaving.
            entry.aligning = false;
            entry.placed = false;
            leavingBlocks -= entry.blockCount();
        }
    }

    /**
     * Picks up any physics block that reads as one of this mod's pieces but is
     * not being tracked, such as one left in the air by a server stop. Its
     * record is rebuilt from the piece's stored data.
     */
    private void adoptLooseDebris() {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            // Removed and already tracked sub-levels are skipped.
            if (subLevel.isRemoved() || tracked.contains(subLevel.getUniqueId())) {
                continue;
            }
            DebrisTag.Record record;
            try {
                record = DebrisTag.read(level, subLevel.getUserDataTag());
            } catch (Exception e) {
                // One unreadable piece is not worth losing the pass over the rest.
                ValdeNix.LOGGER.error("The record of a physics block at {} cannot be read.",
                        subLevel.getPlot().getCenterBlock(), e);
                continue;
            }
            if (record == null) {
                continue; // not one of ours
            }
            var entry = new DebrisSubLevel(subLevel, record.origin(), record.offsets(), record.states(), record.caveInId());
            track(entry);
            // If its cave-in is no longer running, it settles as a finished one.
            if (!CaveInManager.isCaveInRunning(level, record.caveInId()) && findFinished(record.caveInId()) == null) {
                finished.add(new FinishedCaveIn(record.caveInId(), record.epicentre(), record.radius(), record.settleTicks()));
            }
        }
    }

    /** For the radius debug view, every cave-in still being returned to the world. */
    public void collectSettlingRings(List<CaveInRadiusDebug.Ring> out) {
        for (FinishedCaveIn record : finished) {
            out.add(new CaveInRadiusDebug.Ring(record.epicentre, record.radius, true));
        }
    }

    private FinishedCaveIn findFinished(long caveInId) {
        for (FinishedCaveIn record : finished) {
            if (record.caveInId == caveInId) {
                return record;
            }
        }
        return null;
    }

    // ---- Giving pieces their motion from their detach position ----

    /**
     * Shapes a piece's detach motion from where it sits: outward from the
     * epicentre, with a bounded amount of scatter and spin on top.
     */
    private void prepareDetachMotion(DebrisSubLevel entry, BlockPos position, BlockPos epicentre) {
        ValdeNixConfig config = ValdeNixConfig.get();
        addOutwardPush(entry, position, epicentre, config.detachSpeed);
        addScatterPush(entry, config.scatterSpeed);
        addSpin(entry, config.spinSpeed);
        // The delay is only set when there is motion to give.
        if (entry.pushVelocity.lengthSquared() > 0 || entry.spinVelocity.lengthSquared() > 0) {
            // Wait one tick so the push is given while the body is in the world.
            entry.motionDelay = 1;
        }
    }

    private void addOutwardPush(DebrisSubLevel entry, BlockPos position, BlockPos epicentre, double speed) {
        if (speed <= 0) {
            return;
        }
        double dx = position.getX() - epicentre.getX();
        double dz = position.getZ() - epicentre.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        // A piece straight above the epicentre has no outward direction, so it gets a random one.
        if (length < 1.0E-4) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
        } else {
            dx /= length;
            dz /= length;
        }
        // The outward push is horizontal only.
        entry.pushVelocity.add(dx * speed, 0.0, dz * speed);
    }

    private void addScatterPush(DebrisSubLevel entry, double scatter) {
        if (scatter <= 0) {
            return;
        }
        double angle = random.nextDouble() * Math.PI * 2.0;
        double magnitude = random.nextDouble() * scatter;
        entry.pushVelocity.add(Math.cos(angle) * magnitude, 0.0, Math.sin(angle) * magnitude);
    }

    private void addSpin(DebrisSubLevel entry, double spin) {
        if (spin <= 0) {
            return;
        }
        // A uniformly random axis, so the tumble is not always the same way.
        double y = random.nextDouble() * 2.0 - 1.0;
        double turn = random.nextDouble() * Math.PI * 2.0;
        double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        // At least MIN_SPIN_PART of the top speed, at most all of it.
        double magnitude = spin * (MIN_SPIN_PART + random.nextDouble() * (1.0 - MIN_SPIN_PART));
        entry.spinVelocity.add(
                horizontal * Math.cos(turn) * magnitude,
                y * magnitude,
                horizontal * Math.sin(turn) * magnitude);
    }

    // ---- Per-tick work ----

    public void tick() {
        // adoptCountdown starts at 0, so the first tick searches at once.
        if (--adoptCountdown <= 0) {
            adoptCountdown = ADOPT_INTERVAL_TICKS;
            adoptLooseDebris();
        }
        // With no pieces left, every finished record is dropped and its sound stopped, whatever
        // its live count says.
        if (debris.isEmpty()) {
            // Nothing left to settle for any of them, so their cleanup sounds end too.
            if (!finished.isEmpty()) {
                stopAllCleanupSounds();
                finished.clear();
            }
            return;
        }

        long now = level.getGameTime();
        prepareSettleBudgets(now);
        // Limits how many blocks start settling this tick across all cave-ins.
        int totalBudget = SETTLE_PER_TICK;
        Iterator<DebrisSubLevel> iterator = debris.iterator();
        while (iterator.hasNext()) {
            DebrisSubLevel entry = iterator.next();
            // A sub-level removed from outside is dropped here. recordLoss takes its blocks off
            // this tick's live count so the record can finish.
            if (entry.subLevel.isRemoved()) {
                iterator.remove();
                untrack(entry);
                recordLoss(entry);
                continue;
            }
            if (entry.placed) {
                // Its blocks are placed; the sub-level goes once the delay runs out.
                if (--entry.removalDelay <= 0) {
                    removeSubLevel(entry);
                    iterator.remove();
                    untrack(entry);
                }
                continue;
            }
            if (entry.aligning) {
                tickAlign(entry);
                continue;
            }
            // A stopped piece, or any piece of a cave-in past its settle time,
            // starts settling while its cave-in still has budget this tick.
            FinishedCaveIn record = (totalBudget > 0) ? settleBudgets.get(entry.caveInId) : null;
            // A piece settles whole even when it is bigger than what is left. The budgets can go
            // negative, for example budget 3 with a 10-block piece leaves -7. Nothing more of that
            // cave-in settles this tick.
            if (record != null && record.budget > 0 && (hasStopped(entry) || record.mustFinish())) {
                int blocks = entry.blockCount();
                record.budget -= blocks;
                record.settled += blocks;
                totalBudget -= blocks;
                // When aligning cannot start (it is off, or the body is not in the physics world),
                // the blocks are placed at once from the current pose.
                if (!beginAlign(entry)) {
                    settle(entry);
                }
                continue;
            }
            tickEntry(entry);
        }
        settleBudgets.clear();

        // A cave-in whose pieces are all settling or gone has nothing left to settle.
        Iterator<FinishedCaveIn> records = finished.iterator();
        while (records.hasNext()) {
            FinishedCaveIn record = records.next();
            // liveBlocks was counted at the start of this tick. Pieces removed during the tick are
            // only seen as gone on the next tick.
            if (record.liveBlocks <= 0) {
                stopCleanupSound(record);
                records.remove();
            }
        }
    }

    /** Works out how many blocks each finished cave-in may settle this tick. */
    private void prepareSettleBudgets(long now) {
        if (finished.isEmpty()) {
            return;
        }
        for (FinishedCaveIn record : finished) {
            record.liveBlocks = 0;
            record.budget = 0;
            settleBudgets.put(record.caveInId, record);
        }
        // Count each finished cave-in's blocks still in the physics world. Pieces aligning or
        // placed are already counted in settled, so they are left out here.
        for (DebrisSubLevel entry : debris) {
            FinishedCaveIn record = settleBudgets.get(entry.caveInId);
            if (record != null && !entry.aligning && !entry.placed) {
                record.liveBlocks += entry.blockCount();
            }
        }
        long graceTicks = ValdeNixConfig.get().debrisSettleGraceSeconds * 20L;
        // Sound listeners are only refreshed every CLEANUP_REFRESH_TICKS ticks.
        boolean refreshNow = --cleanupRefreshCountdown <= 0;
        if (refreshNow) {
            cleanupRefreshCountdown = CLEANUP_REFRESH_TICKS;
        }
        for (FinishedCaveIn record : finished) {
            // Runs after liveBlocks is counted, since update reads it.
            record.update(graceTicks, playerInRadius(record), now);
            updateCleanupSound(record, refreshNow);
        }
    }

    /** Starts or stops the cleanup sound to match whether it should currently play. */
    private void updateCleanupSound(FinishedCaveIn record, boolean refreshNow) {
        // Listeners are cleared when a sound starts, so every player in range gets a fresh start
        // message.
        if (record.active && !record.soundPlaying) {
            record.soundPlaying = true;
            record.listeners.clear();
            refreshCleanupListeners(record);
        } else if (!record.active && record.soundPlaying) {
            stopCleanupSound(record);
        } else if (record.soundPlaying && refreshNow) {
            refreshCleanupListeners(record);
        }
    }

    /**
     * Starts the cleanup sound for players who came into range, and forgets
     * listeners who have left the level or whose sound has run out.
     */
    private void refreshCleanupListeners(FinishedCaveIn record) {
        // Nothing to send when sounds are off.
        if (!ValdeNixConfig.get().soundsEnabled) {
            return;
        }
        // A long square, so a large radius plus margin cannot overflow an int.
        int range = record.radius + ValdeNixConfig.get().cleanupSoundMarginBlocks;
        long rangeSquared = (long) range * range;
        // For example, 600 remaining ticks gives a sound of 1800 ticks.
        int soundTicks = record.remainingTicks() + SOUND_EXTRA_TICKS;
        long now = level.getGameTime();
        // Players whose sound has run out are dropped here and sent a new start below if they are
        // still in range.
        record.listeners.entrySet().removeIf(entry ->
                level.getPlayerByUUID(entry.getKey()) == null || now >= entry.getValue());
        for (ServerPlayer player : level.players()) {
            if (record.listeners.containsKey(player.getUUID())) {
                continue;
            }
            // distSqr measures in three dimensions between block positions. playerInRadius only
            // measures horizontally from the block centre.
            if (player.blockPosition().distSqr(record.epicentre) <= rangeSquared) {
                record.listeners.put(player.getUUID(), now + soundTicks);
                CaveInNetworking.sendCleanupStart(player, record.epicentre, range, soundTicks);
            }
        }
    }

    private void stopCleanupSound(FinishedCaveIn record) {
        if (!record.soundPlaying) {
            return;
        }
        record.soundPlaying = false;
        record.listeners.clear();
        CaveInNetworking.sendCleanupStop(level, record.epicentre);
    }

    private boolean playerInRadius(FinishedCaveIn record) {
        double centreX = record.epicentre.getX() + 0.5;
        double centreZ = record.epicentre.getZ() + 0.5;
        int radiusSquared = record.radiusSquared();
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - centreX;
            double dz = player.getZ() - centreZ;
            // Horizontal distance only, so height does not matter for pausing.
            if (dx * dx + dz * dz <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    private void recordLoss(DebrisSubLevel entry) {
        FinishedCaveIn record = settleBudgets.get(entry.caveInId);
        if (record != null && !entry.aligning && !entry.placed) {
            record.liveBlocks -= entry.blockCount();
        }
    }

    private void tickEntry(DebrisSubLevel entry) {
        RigidBodyHandle handle = RigidBodyHandle.of(entry.subLevel);
        if (handle == null || !handle.isValid()) {
            // The body is not in the physics world yet.
            return;
        }
        // motionDelay only counts down on ticks when the body is valid. The push is therefore
        // given on its first tick in the physics world.
        if (entry.motionDelay > 0) {
            entry.motionDelay--;
            if (entry.motionDelay == 0) {
                handle.addLinearAndAngularVelocity(entry.pushVelocity, entry.spinVelocity);
            }
        }
        entry.age++;

        // velocity must hold this tick's motion for strikeEntities. freeStuckPiece reads into
        // stuckVector so that it does not overwrite it.
        double speed = handle.getLinearVelocity(velocity).length();
        trackRest(entry);
        freeStuckPiece(entry, handle, speed);
        // lastSpeed still holds the previous tick's speed here. It is only updated at the end.
        double lost = entry.lastSpeed - speed;

        if (entry.impactCooldown > 0) {
            entry.impactCooldown--;
        } else if (entry.lastSpeed >= IMPACT_MIN_SPEED && lost >= IMPACT_MIN_LOSS && !isQuiet(entry)) {
            // Quiet pieces make no impacts.
            onImpact(entry, entry.lastSpeed);
            entry.impactCooldown = IMPACT_COOLDOWN_TICKS;
        }
        strikeEntities(entry, speed);
        entry.lastSpeed = speed;
    }

    /**
     * Hurts and ragdolls living entities inside the bounds of a fast-moving piece.
     */
    private void strikeEntities(DebrisSubLevel entry, double speed) {
        ValdeNixConfig config = ValdeNixConfig.get();
        boolean wantRagdoll = config.fallingBlockRagdoll && RagdollSupport.isAvailable();
        // Checked before the entity search, so slow pieces cost nothing.
        if (speed < STRIKE_MIN_SPEED) {
            return;
        }
        if (config.fallingBlockDamage <= 0 && !wantRagdoll) {
            return;
        }
        BoundingBox3dc box = entry.subLevel.boundingBox();
        AABB area = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
        List<LivingEntity> victims = level.getEntitiesOfClass(LivingEntity.class, area,
                victim -> !victim.isRemoved() && !victim.isSpectator());
        if (victims.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // The ragdoll push follows the piece's velocity.
        Vec3 push = new Vec3(velocity.x, velocity.y, velocity.z);
        for (LivingEntity victim : victims) {
            Long last = lastStrike.get(victim);
            // STRIKE_INTERVAL_TICKS is per entity. The WeakHashMap lets gone entities drop out.
            if (last != null && now - last < STRIKE_INTERVAL_TICKS) {
                continue;
            }
            lastStrike.put(victim, now);

            if (config.fallingBlockDamage > 0) {
                // There is no falling block entity behind the damage.
                victim.hurt(level.damageSources().fallingBlock(null), (float) config.fallingBlockDamage);
            }
            // Only survivors of the blow are ragdolled.
            if (wantRagdoll && victim.isAlive()) {
                RagdollSupport.ragdoll(victim, push);
            }
        }
    }

    // ---- A piece that has come to rest ----

    /** Notes where a piece sits and how long it has held there. */
    private void trackRest(DebrisSubLevel entry) {
        var pose = entry.subLevel.logicalPose();
        if (!entry.hasRestAnchor) {
            entry.restAnchor.set(pose.position());
            entry.hasRestAnchor = true;
            entry.quietTicks = 0;
            return;
        }
        // The anchor only moves after a jump of over one block, so a slow creep still counts as
        // quiet.
        if (entry.restAnchor.distance(pose.position()) > REST_MOVE_DISTANCE) {
            entry.restAnchor.set(pose.position());
            entry.quietTicks = 0;
        } else {
            entry.quietTicks++;
        }
    }

    /** Whether a piece has barely moved for {@link #REST_SOUND_TICKS} ticks. */
    private boolean isQuiet(DebrisSubLevel entry) {
        return entry.quietTicks >= REST_SOUND_TICKS;
    }

    // ---- Stuck pieces ----

    /**
     * Gives motion back to a piece that is stuck, slow or quiet, by cancelling
     * its motion and spin and pushing it downwards every
     * {@link #STUCK_RELEASE_TICKS} stuck ticks.
     */
    private void freeStuckPiece(DebrisSubLevel entry, RigidBodyHandle handle, double speed) {
        // && binds tighter than ||. A piece counts as stuck while its push is pending, or while it
        // is slow or quiet. A quiet piece counts even when it is moving faster than
        // STUCK_MAX_SPEED, for example sliding in place.
        if (entry.motionDelay > 0 || speed > STUCK_MAX_SPEED && !isQuiet(entry)) {
            // Still moving or not yet pushed off; nothing to build up.
            entry.stuckTicks = 0;
            return;
        }
        entry.stuckTicks++;
        // Fires on every 20th stuck tick, not just once, so a piece that stays stuck is nudged
        // again.
        if (entry.stuckTicks % STUCK_RELEASE_TICKS != 0) {
            return;
        }
        handle.getAngularVelocity(angularVelocity);
        handle.getLinearVelocity(stuckVector);
        // Cancels the current motion and adds STUCK_PUSH_SPEED downward, so the net motion is
        // straight down at 1.5. The spin is cancelled the same way. negate changes angularVelocity
        // in place.
        workVector.set(-stuckVector.x, -stuckVector.y - STUCK_PUSH_SPEED, -stuckVector.z);
        handle.addLinearAndAngularVelocity(workVector, angularVelocity.negate());
    }

    // ---- Impacts ----

    private void onImpact(DebrisSubLevel entry, double speed) {
        ValdeNixConfig config = ValdeNixConfig.get();
        Vec3 at = centreOf(entry);
        if (config.soundsEnabled) {
            // Faster means louder, up to full volume.
            float volume = (float) Math.min(1.0,  0.4 + speed / 20.0);
            level.playSound(null, at.x, at.y, at.z, CaveInSounds.blockLand(), SoundSource.BLOCKS,
                    volume, 0.8F + random.nextFloat() * 0.4F);
        }
        // Now and then block dust, and now and then a gust.
        if (config.dustParticlesEnabled) {
            if (random.nextInt(DUST_CHANCE) == 0) {
                BlockState state = readState(entry);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        at.x, at.y, at.z, 8, 0.3, 0.1, 0.3, 0.05);
            }
            // A chance of 0 turns gusts off.
            int gustChance = config.gustParticleChance;
            if (gustChance > 0 && random.nextInt(gustChance) == 0) {
                level.sendParticles(ParticleTypes.GUST, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        tiltNearbyPlayers(at);
    }

    /**
     * Tilts the camera of every player whose box, grown by {@link #TILT_RANGE},
     * holds the impact point.
     */
    private void tiltNearbyPlayers(Vec3 at) {
        long now = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            if (!player.getBoundingBox().inflate(TILT_RANGE).contains(at)) {
                continue;
            }
            Long last = lastTilt.get(player);
            // TILT_INTERVAL_TICKS is per player.
            if (last != null && now - last < TILT_INTERVAL_TICKS) {
                continue;
            }
            lastTilt.put(player, now);
            CaveInNetworking.sendBlockLandTilt(player, at.x, at.z);
        }
    }

    // ---- Settling back into the static world ----

    /** Whether there is physics headroom left for another piece. */
    private boolean hasRoom() {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        // Slot count of the container, for example a log side length of 10 gives 1024 * 1024
        // slots. A new piece is refused once fewer than PLOT_HEADROOM slots would be left.
        int side = 1 << container.getLogSideLength();
        if (container.getAllSubLevels().size() + PLOT_HEADROOM >= side * side) {
            return false;
        }
        // Checked before a piece is added, so one group can take totalBlocks past maxPhysicsDebris
        // by its own size.
        return totalBlocks < ValdeNixConfig.get().maxPhysicsDebris;
    }

    /** Stops every cleanup sound of this level at once. */
    private void stopAllCleanupSounds() {
        for (FinishedCaveIn record : finished) {
            try {
                stopCleanupSound(record);
            } catch (Exception e) {
                record.soundPlaying = false;
                ValdeNix.LOGGER.error("The settle sound at {} cannot stop.", record.epicentre, e);
            }
        }
    }

    /** Returns every piece to the static world at once. */
    public int settleAll() {
        try {
            adoptLooseDebris();
        } catch (Exception e) {
            ValdeNix.LOGGER.error("The search for physics blocks of {} failed.",
                    level.dimension().location(), e);
        }
        int count = debris.size();
        // A piece whose blocks are already placed is only removed, not placed again.
        for (DebrisSubLevel entry : debris) {
            if (entry.subLevel.isRemoved()) {
                continue;
            }
            try {
                if (!entry.placed) {
                    placeBlocks(entry);
                }
                removeSubLevel(entry);
            } catch (Exception e) {
                ValdeNix.LOGGER.error("The physics block from {} cannot go back into the world.",
                        entry.origin, e);
            }
        }
        // Everything is cleared even if some pieces failed above, so none are settled twice.
        debris.clear();
        tracked.clear();
        totalBlocks = 0;
        leavingBlocks = 0;
        rollingArmed = false;
        stopAllCleanupSounds();
        finished.clear();
        return count;
    }

    // ---- Returning a piece to its grid position ----

    /**
     * Starts easing a piece onto its grid pose over the configured align ticks.
     *
     * @return whether aligning started
     */
    private boolean beginAlign(DebrisSubLevel entry) {
        int duration = ValdeNixConfig.get().debrisAlignTicks;
        if (duration <= 0) {
            return false;
        }
        RigidBodyHandle handle = RigidBodyHandle.of(entry.subLevel);
        if (handle == null || !handle.isValid()) {
            // Not in the physics world, so it cannot be moved.
            return false;
        }
        var pose = entry.subLevel.logicalPose();
        entry.alignFromPosition.set(pose.position());
        entry.alignFromOrientation.set(pose.orientation());
        computeGridPose(entry, entry.alignToPosition, entry.alignToOrientation, entry.alignRotationPoint);
        entry.hasAlignTarget = true;
        entry.aligning = true;
        entry.alignTicks = 0;
        // Counted as leaving from here on. settle sees aligning still set and does not count it
        // again, and untrack takes it off once.
        leavingBlocks += entry.blockCount();
        return true;
    }

    /**
     * The pose near the current one that puts the piece's blocks on the world
     * grid: the nearest right-angle orientation, shifted so the plot's centre
     * block lands on a block centre.
     */
    private void computeGridPose(DebrisSubLevel entry, Vector3d outPosition, Quaterniond outOrientation,
            Vector3d outRotationPoint) {
        var pose = entry.subLevel.logicalPose();
        outRotationPoint.set(pose.rotationPoint());
        workOrientation.set(pose.orientation());
        // Only the turn is snapped here. The shift below moves the piece just far enough that the
        // plot's centre block lands on a block centre.
        outOrientation.set(nearestCubeOrientation(workOrientation));
        BlockPos anchor = entry.subLevel.getPlot().getCenterBlock();
        // workVector becomes the anchor centre's world position under the snapped turn. placeBlocks
        // writes over it afterwards, so this call must finish first.
        workVector.set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5)
                .sub(pose.rotationPoint());
        outOrientation.transform(workVector).add(pose.position());
        // Moves the piece so the anchor's world centre sits on the nearest block centre. For
        // example, x = 10.3 gives floor 10 + 0.5 - 10.3 = +0.2, so the anchor lands at 10.5. With
        // a right-angle turn, every other block, at a whole offset from the anchor, lands on a
        // block centre too.
        outPosition.set(
                Math.floor(workVector.x) + 0.5 - workVector.x,
                Math.floor(workVector.y) + 0.5 - workVector.y,
                Math.floor(workVector.z) + 0.5 - workVector.z
        ).add(pose.position());
    }

    private void tickAlign(DebrisSubLevel entry) {
        // At least 1, so a setting changed to 0 mid-align places the piece on its next tick
        // instead of dividing by zero.
        int duration = Math.max(1, ValdeNixConfig.get().debrisAlignTicks);
        RigidBodyHandle handle = RigidBodyHandle.of(entry.subLevel);
        if (handle == null || !handle.isValid()) {
            settle(entry); // cannot be moved any more; do not leak an in-flight slot
            return;
        }
        // With 10 align ticks, ticks 1 to 9 ease the piece and tick 10 places it.
        if (++entry.alignTicks >= duration) {
            settle(entry);
            return;
        }
        double part = (double) entry.alignTicks / duration;
        // Smoothstep: the motion starts and ends slowly. part 0.25 gives 0.15625, and 0.5 gives
        // 0.5.
        double smooth = part * part * (3.0 - 2.0 * part);
        entry.alignFromPosition.lerp(entry.alignToPosition, smooth, alignPosition);
        entry.alignFromOrientation.slerp(entry.alignToOrientation, smooth, alignOrientation);
        // Cancel the spin and drift so physics does not fight the correction.
        handle.getLinearVelocity(velocity);
        handle.getAngularVelocity(angularVelocity);
        // negate changes the read vectors in place before they are added, so the body's own motion
        // is cancelled.
        handle.addLinearAndAngularVelocity(velocity.negate(), angularVelocity.negate());
        handle.teleport(alignPosition, alignOrientation);
    }

    // ---- Making a piece's final turn and offset whole ----

    /** The closest of the 24 right-angle rotations of a cube. */
    private static Quaterniond nearestCubeOrientation(Quaterniond from) {
        Quaterniond best = CUBE_ORIENTATIONS[0];
        double bestDot = -1.0;
        for (Quaterniond candidate : CUBE_ORIENTATIONS) {
            // q and -q are the same rotation, so the absolute dot picks the closest turn whatever
            // the sign.
            double dot = Math.abs(from.dot(candidate));
            if (dot > bestDot) {
                bestDot = dot;
                best = candidate;
            }
        }
        return best;
    }

    private static Quaterniond[] buildCubeOrientations() {
        int[][] permutations = {
                {0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}
        };
        List<Quaterniond> result = new ArrayList<>();
        for (int[] permutation : permutations) {
            for (int signs = 0; signs < 8; signs++) {
                double[] sign = {
                        (signs & 1) == 0 ? 1.0 : -1.0,
                        (signs & 2) == 0 ? 1.0 : -1.0,
                        (signs & 4) == 0 ? 1.0 : -1.0
                };
                Matrix3d matrix = new Matrix3d().zero();
                for (int column = 0; column < 3; column++) {
                    // Column c gets sign[c] in row permutation[c]. The 6 permutations and 8 sign
                    // patterns give 48 signed permutation matrices.
                    matrix.set(column, permutation[column], sign[column]);
                }
                // Half of the 48 have determinant -1. The 24 left are the cube's proper rotations.
                if (matrix.determinant() <= 0) {
                    continue; // a mirror view, not a turn a body can reach
                }
                // The matrix is already orthonormal, so setFromNormalized applies. normalize
                // removes rounding drift.
                result.add(new Quaterniond().setFromNormalized(matrix).normalize());
            }
        }
        return result.toArray(new Quaterniond[0]);
    }

    /**
     * Puts one piece's blocks back into the real world; its sub-level is removed
     * {@link #REMOVAL_DELAY_TICKS} ticks later.
     */
    private void settle(DebrisSubLevel entry) {
        if (entry.placed) {
            return; // already placed
        }
        placeBlocks(entry);
        entry.placed = true;
        entry.removalDelay = REMOVAL_DELAY_TICKS;
        // Only a piece that skipped aligning has not been counted as leaving yet.
        if (!entry.aligning) {
            leavingBlocks += entry.blockCount();
        }
    }

    /**
     * Sets the blocks back at the settled pose: at the align target when one was
     * set, otherwise computed fresh here from the body's current pose.
     */
    private void placeBlocks(DebrisSubLevel entry) {
        // Reusing the align target places the blocks exactly where the easing left the piece, even
        // if physics moved it since.
        if (entry.hasAlignTarget) {
            settlePosition.set(entry.alignToPosition);
            settleOrientation.set(entry.alignToOrientation);
            settleRotationPoint.set(entry.alignRotationPoint);
        } else {
            computeGridPose(entry, settlePosition, settleOrientation, settleRotationPoint);
        }

        BlockPos anchor = entry.subLevel.getPlot().getCenterBlock();
        for (int i = 0; i < entry.offsets.size(); i++) {
            BlockPos plotPos = anchor.offset(entry.offsets.get(i));
            BlockState state = level.getBlockState(plotPos);
            // A plot block that is now air is no longer part of the piece.
            if (state.isAir()) {
                continue; // no longer in the piece
            }
            // Same plot-to-world mapping as computeGridPose, so each block centre lands on a .5
            // coordinate. BlockPos.containing then picks exactly that block.
            workVector.set(plotPos.getX() + 0.5, plotPos.getY() + 0.5, plotPos.getZ() + 0.5)
                    .sub(settleRotationPoint);
            settleOrientation.transform(workVector).add(settlePosition);
            placeOneBlock(state, new Vec3(workVector.x, workVector.y, workVector.z));
        }
    }

    private void placeOneBlock(BlockState state, Vec3 position) {
        BlockPos target = BlockPos.containing(position);
        if (level.isOutsideBuildHeight(target.getY())) {
            dropItems(state, position);
            return;
        }
        BlockState existing = level.getBlockState(target);
        // Only replaceable, fluid-free spots take the block. Otherwise it drops as items, as it
        // does outside build height.
        if (!existing.canBeReplaced() || !existing.getFluidState().isEmpty()) {
            dropItems(state, position);
            return;
        }
        level.setBlockAndUpdate(target, state);
    }

    private void dropItems(BlockState state, Vec3 position) {
        try {
            LootParams.Builder params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, position)
                    .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, null)
                    .withOptionalParameter(LootContextParams.THIS_ENTITY, null);
            for (ItemStack drop : state.getDrops(params)) {
                Block.popResource(level, BlockPos.containing(position), drop);
            }
        } catch (Exception e) {
            // A block whose drops fail should not take the rest of the piece with it.
            ValdeNix.LOGGER.error("The block {} gives no items at {}.", state, position, e);
        }
    }

    // ---- Taking a piece out, and moving the entities on it ----

    /**
     * Clears the piece's record, moves the entities on it into the world, and
     * removes its sub-level.
     *
     * @return whether the piece was taken out
     */
    private boolean removeSubLevel(DebrisSubLevel entry) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        // Clear the record so the piece is not adopted again.
        entry.subLevel.setUserDataTag(new CompoundTag());
        rescueEntities(entry);
        try {
            ServerLevelPlot plot = entry.subLevel.getPlot();
            Vector2i origin = container.getOrigin();
            // Plot coordinates are given relative to the container origin. The Vector2i's y holds
            // the z axis.
            container.removeSubLevel(plot.plotPos.x - origin.x, plot.plotPos.z - origin.y,
                    SubLevelRemovalReason.REMOVED);
            return true;
        } catch (Exception e) {
            ValdeNix.LOGGER.error("The physics block from {} cannot go back into the world.", entry.origin, e);
            return false;
        }
    }

    /**
     * Moves entities standing in the piece's plot to the matching spot in the
     * world, lifted clear of blocks where needed.
     */
    private void rescueEntities(DebrisSubLevel entry) {
        try {
            BlockPos anchor = entry.subLevel.getPlot().getCenterBlock();
            int minX = anchor.getX();
            int minY = anchor.getY();
            int minZ = anchor.getZ();
            int maxX = minX;
            int maxY = minY;
            int maxZ = minZ;
            for (BlockPos offset : entry.offsets) {
                minX = Math.min(minX, anchor.getX() + offset.getX());
                minY = Math.min(minY, anchor.getY() + offset.getY());
                minZ = Math.min(minZ, anchor.getZ() + offset.getZ());
                maxX = Math.max(maxX, anchor.getX() + offset.getX());
                maxY = Math.max(maxY, anchor.getY() + offset.getY());
                maxZ = Math.max(maxZ, anchor.getZ() + offset.getZ());
            }
            AABB area = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0)
                    .inflate(ENTITY_RESCUE_MARGIN);
            List<Entity> riders = level.getEntities((Entity) null, area, entity -> !entity.isRemoved());
            if (riders.isEmpty()) {
                return;
            }
            var pose = entry.subLevel.logicalPose();
            BoundingBox3dc worldBox = entry.subLevel.boundingBox();
            Vec3 pieceCentre = new Vec3(
                    (worldBox.minX() + worldBox.maxX()) * 0.5,
                    (worldBox.minY() + worldBox.maxY()) * 0.5,
                    (worldBox.minZ() + worldBox.maxZ()) * 0.5);
            double limitSquared = RESCUE_MAX_DISTANCE * RESCUE_MAX_DISTANCE;
            for (Entity rider : riders) {
                // Sable removes these together with the sub-level.
                if (rider.getType().is(SableTags.DESTROY_WITH_SUB_LEVEL)) {
                    continue;
                }
                // Already in the world near the piece, not in its plot.
                if (rider.position().distanceToSqr(pieceCentre) <= limitSquared) {
                    continue;
                }
                // Plot position to world position.
                Vec3 world = pose.transformPosition(rider.position());
                // Left alone when the result is broken or far from the piece.
                if (!isFinite(world) || world.distanceToSqr(pieceCentre) > limitSquared) {
                    ValdeNix.LOGGER.warn("The position of {} on the physics block from {} is not beside that block, so this mod does not move it.",
                            rider.getName().getString(), entry.origin);
                    continue;
                }
                Vec3 target = freeSpaceFor(rider, world);
                // Its motion is turned into world space as well.
                rider.setDeltaMovement(pose.transformNormal(rider.getDeltaMovement()));
                rider.teleportTo(target.x, target.y, target.z);
                // Reset so the teleport does not count as a fall.
                rider.fallDistance = 0.0F;
            }
        } catch (Exception e) {
            ValdeNix.LOGGER.error("The entities on the physics block from {} cannot go back into the world.",
                    entry.origin, e);
        }
    }

    private static boolean isFinite(Vec3 position) {
        return Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z);
    }

    /**
     * Steps an entity up until its own box is clear at this spot, at most
     * {@link #ENTITY_LIFT_STEPS} steps of {@link #ENTITY_LIFT_HEIGHT}.
     */
    private Vec3 freeSpaceFor(Entity entity, Vec3 target) {
        // The entity's box, moved to the target spot, for the collision tests.
        AABB box = entity.getBoundingBox().move(target.subtract(entity.position()));
        // Nine tries, lifting 0 to 2.0 blocks in quarter steps.
        for (int step = 0; step <= ENTITY_LIFT_STEPS; step++) {
            double lift = step * ENTITY_LIFT_HEIGHT;
            if (level.noCollision(entity, box.move(0.0, lift, 0.0))) {
                return target.add(0.0, lift, 0.0);
            }
        }
        // No free spot found; use the highest step.
        return target.add(0.0, ENTITY_LIFT_STEPS * ENTITY_LIFT_HEIGHT, 0.0);
    }

    private BlockState readState(DebrisSubLevel entry) {
        // Falls back to the first recorded state when the plot's centre block is gone.
        BlockState state = level.getBlockState(entry.subLevel.getPlot().getCenterBlock());
        return state.isAir() ? entry.states.get(0) : state;
    }

    private Vec3 centreOf(DebrisSubLevel entry) {
        BoundingBox3dc box = entry.subLevel.boundingBox();
        return new Vec3(
                (box.minX() + box.maxX()) * 0.5,
                (box.minY() + box.maxY()) * 0.5,
                (box.minZ() + box.maxZ()) * 0.5);
    }

    /** A cave-in whose pieces are coming back into the world over its settle time. */
    private static final class FinishedCaveIn {
        final long caveInId;
        final BlockPos epicentre;
        /** Clamped to 1..256. */
        final int radius;
        /** Clamped to 1..72000. */
        final int settleTicks;
        /** When it was last first seen with nobody inside its radius. */
        long clearSince;
        /** Whether nobody was inside its radius at the last update. */
        boolean clear;
        /** Whether settling has started. */
        boolean settling;
        /** Ticks spent actually returning pieces, to set the pace against settleTicks. */
        long settleElapsed;
        /** How many blocks this cave-in owes the world; grows if more turn up. */
        int settleTotal;
        /** How many it has brought back so far. */
        int settled;
        /** Whether it may settle pieces this tick. */
        boolean active;
        /** Whether its cleanup sound is currently playing, so it can be stopped. */
        boolean soundPlaying;
        /** Who has been told about the sound, and when it stops for them. */
        final Map<UUID, Long> listeners = new HashMap<>();
        /** Reset and recounted every tick. */
        int liveBlocks;
        /**
         * Blocks this cave-in may still start settling this tick. It can go negative after a large
         * piece.
         */
        int budget;

        FinishedCaveIn(long caveInId, BlockPos epicentre, int radius, int settleTicks) {
            this.caveInId = caveInId;
            this.epicentre = epicentre;
            // Radius clamped to 1..256, and settle ticks to 1..72000, which also keeps the ceiling
            // division in update from dividing by zero.
            this.radius = Math.min(256, Math.max(1, radius));
            this.settleTicks = Math.min(72000, Math.max(1, settleTicks));
        }

        int radiusSquared() {
            return radius * radius;
        }

        /** Whether this cave-in has taken as long as it is allowed, and must be returned whole. */
        boolean mustFinish() {
            return settleElapsed >= settleTicks;
        }

        int remainingTicks() {
            return (int) Math.max(0, settleTicks - settleElapsed);
        }

        /**
         * Updates the pace once per tick. Settling pauses while a player is
         * inside the radius and starts only after the grace period has passed.
         */
        void update(long graceTicks, boolean playerInside, long now) {
            // Cleared on every update, so a cave-in settles only on ticks when this method reaches
            // the end.
            active = false;
            if (playerInside) {
                clear = false;
                return;
            }
            if (!clear) {
                clear = true;
                clearSince = now;
            }
            // The grace period restarts each time a player leaves the radius, because clearSince
            // is only set when clear flips from false.
            if (now - clearSince < graceTicks) {
                return;
            }
            active = true;
            // On the first active tick only the total is recorded. The budget stays at the zero
            // set by prepareSettleBudgets, so nothing settles until the next tick.
            if (!settling) {
                settling = true;
                settleTotal = liveBlocks;
                settled = 0;
                settleElapsed = 0;
                return;
            }
            settleElapsed++;
            // Blocks adopted or spawned after settling began would push settled plus live above
            // the first total. Raising the total spreads them over the remaining ticks.
            if (settled + liveBlocks > settleTotal) {
                // More than there was. Rather than dump the difference at once,
                // the target is moved up to include it and the pace absorbs it.
                settleTotal = settled + liveBlocks;
            }
            // Aims at a count rather than a per-tick rate, so nothing is left over
            // to round down once the pace eases off near the end.
            int target = settleElapsed >= settleTicks
                    ? settleTotal
                    : (int) ((settleTotal * settleElapsed + settleTicks - 1) / settleTicks);
            budget = Math.max(0, target - settled);
        }
    }
}
