// Stand-in for Sable's ServerSubLevel: blocks kept in a plot, posed in the world as one rigid body. Its physics
// step is plain: gravity, velocity and spin, stopped against the level's solid blocks, with friction while it
// rests on something. Blocks are metres and velocities are per second, as in the physics world.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ServerSubLevel {
    /** Downward acceleration, in blocks per second squared. */
    private static final double GRAVITY = 9.81;
    /** One physics step per server tick. */
    private static final double STEP_SECONDS = 1.0 / 20.0;
    /** Share of sliding speed and spin kept each step the body rests on something. */
    private static final double FRICTION = 0.8;
    /** How far a block's collision points sit from its centre; under half a block, so touching faces pass. */
    private static final double REACH = 0.49;

    /** Live motion of the body, in blocks and radians per second. */
    public final Vector3d linearVelocity = new Vector3d();
    public final Vector3d angularVelocity = new Vector3d();
    /** Set by the first physics step after assembly. */
    public boolean inPhysicsWorld;

    private final UUID uniqueId = UUID.randomUUID();
    private final ServerLevel level;
    private final ServerLevelPlot plot;
    private final List<BlockPos> blocks;
    private final Pose3d pose;
    private CompoundTag userData = new CompoundTag();
    private boolean removed;

    public ServerSubLevel(ServerLevel level, ServerLevelPlot plot, List<BlockPos> blocks, Pose3d pose) {
        this.level = level;
        this.plot = plot;
        this.blocks = blocks;
        this.pose = pose;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public ServerLevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    public CompoundTag getUserDataTag() {
        return userData;
    }

    public void setUserDataTag(CompoundTag tag) {
        this.userData = tag;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Takes the sub-level out and clears its blocks from the plot. */
    public void remove() {
        removed = true;
        blocks.forEach(block -> level.setBlockAndUpdate(block, Blocks.AIR.defaultBlockState()));
    }

    /** The world box around the corners of every block still in the plot. */
    public BoundingBox3dc boundingBox() {
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        Vector3d corner = new Vector3d();
        for (BlockPos block : blocks) {
            if (level.getBlockState(block).isAir()) {
                continue;
            }
            for (int i = 0; i < 8; i++) {
                pose.transformPosition(corner.set(block.getX() + (i & 1), block.getY() + (i >> 1 & 1),
                    block.getZ() + (i >> 2 & 1)));
                min.min(corner);
                max.max(corner);
            }
        }
        return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    /** One physics step: the body joins the world on its first, and moves on every later one. */
    public void step() {
        if (!inPhysicsWorld) {
            inPhysicsWorld = true;
            return;
        }
        linearVelocity.y -= GRAVITY * STEP_SECONDS;
        Quaterniond turned = new Quaterniond(pose.orientation())
            .integrate(STEP_SECONDS, angularVelocity.x, angularVelocity.y, angularVelocity.z);
        if (collides(pose.position(), turned)) {
            angularVelocity.zero();
        } else {
            pose.orientation().set(turned);
        }
        // One axis at a time, so a body that hits the floor can still slide along it.
        boolean grounded = false;
        for (int axis = 0; axis < 3; axis++) {
            Vector3d moved = new Vector3d(pose.position());
            moved.setComponent(axis, moved.get(axis) + linearVelocity.get(axis) * STEP_SECONDS);
            if (collides(moved, pose.orientation())) {
                grounded |= axis == 1 && linearVelocity.y < 0.0;
                linearVelocity.setComponent(axis, 0.0);
            } else {
                pose.position().set(moved);
            }
        }
        if (grounded) {
            linearVelocity.mul(FRICTION, 1.0, FRICTION);
            angularVelocity.mul(FRICTION);
        }
    }

    /** Whether the centre or a corner of any block, posed there, lies in a solid world block. */
    private boolean collides(Vector3dc position, Quaterniondc orientation) {
        Vector3d point = new Vector3d();
        for (BlockPos block : blocks) {
            if (level.getBlockState(block).isAir()) {
                continue;
            }
            for (int i = 0; i < 9; i++) {
                double reach = i == 8 ? 0.0 : REACH;
                point.set(block.getX() + 0.5 + ((i & 1) * 2 - 1) * reach, block.getY() + 0.5 + ((i >> 1 & 1) * 2 - 1) * reach,
                    block.getZ() + 0.5 + ((i >> 2 & 1) * 2 - 1) * reach).sub(pose.rotationPoint());
                orientation.transform(point).add(position);
                BlockPos cell = new BlockPos((int) Math.floor(point.x), (int) Math.floor(point.y), (int) Math.floor(point.z));
                if (!level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
