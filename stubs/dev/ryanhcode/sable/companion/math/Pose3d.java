// Stand-in for Sable's Pose3d: where a sub-level stands. A plot point p maps to the world as
// orientation * (p - rotationPoint) + position.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Vector3d position() {
        return position;
    }

    public Quaterniond orientation() {
        return orientation;
    }

    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    /** Moves the plot point into the world, in place. */
    public Vector3d transformPosition(Vector3d point) {
        return orientation.transform(point.sub(rotationPoint)).add(position);
    }

    public Vec3 transformPosition(Vec3 point) {
        Vector3d world = transformPosition(new Vector3d(point.x, point.y, point.z));
        return new Vec3(world.x, world.y, world.z);
    }

    public Vec3 transformNormal(Vec3 normal) {
        Vector3d world = orientation.transform(new Vector3d(normal.x, normal.y, normal.z));
        return new Vec3(world.x, world.y, world.z);
    }
}
