/*
 * Holds the mutable per-tick state of one debris piece attached to a server sub-level. Its fields
 * are package-private, so other code in this package reads and updates them directly. Only
 * blockCount, subLevel and origin are public.
 */
package com.valdenix.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class DebrisSubLevel {
    final ServerSubLevel subLevel;
    final BlockPos origin;
    final List<BlockPos> offsets;
    final List<BlockState> states;
    final long caveInId;
    final Vector3d pushVelocity = new Vector3d();
    final Vector3d spinVelocity = new Vector3d();
    /**
     * Starts at -1 rather than the default 0.
     */
    int motionDelay = -1;
    double lastSpeed;
    int impactCooldown;
    int age;
    int stuckTicks;
    final Vector3d restAnchor = new Vector3d();
    boolean hasRestAnchor;
    int quietTicks;
    boolean aligning;
    int alignTicks;
    /**
     * The start and end poses are final, preallocated objects that are meant to be overwritten in
     * place rather than replaced.
     */
    final Vector3d alignFromPosition = new Vector3d();
    final Quaterniond alignFromOrientation = new Quaterniond();
    final Vector3d alignToPosition = new Vector3d();
    final Quaterniond alignToOrientation = new Quaterniond();
    final Vector3d alignRotationPoint = new Vector3d();
    boolean hasAlignTarget;
    boolean placed;
    int removalDelay;

    DebrisSubLevel(ServerSubLevel subLevel, BlockPos origin, List<BlockPos> offsets, List<BlockState> states,
                   long caveInId) {
        this.subLevel = subLevel;
        this.origin = origin;
        // The offset and state lists are stored by reference, not copied, so later changes the
        // caller makes to them are visible here.
        this.offsets = offsets;
        this.states = states;
        this.caveInId = caveInId;
    }

    /**
     * Counts only the offsets list; the states list is not consulted.
     */
    public int blockCount() {
        return this.offsets.size();
    }

    public ServerSubLevel subLevel() {
        return this.subLevel;
    }

    public BlockPos origin() {
        return this.origin;
    }
}
