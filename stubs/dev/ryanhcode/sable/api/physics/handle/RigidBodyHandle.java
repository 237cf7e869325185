// Stand-in for Sable's RigidBodyHandle: reads and changes the motion and pose of a sub-level's body.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    /** The handle of a sub-level's body, or null once the sub-level is removed. */
    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return subLevel.isRemoved() ? null : new RigidBodyHandle(subLevel);
    }

    /** Whether the body is in the physics world; it joins on the first physics step after assembly. */
    public boolean isValid() {
        return !body.isRemoved() && body.inPhysicsWorld;
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(body.linearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(body.angularVelocity);
    }

    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        body.linearVelocity.add(linear);
        body.angularVelocity.add(angular);
    }

    public void teleport(Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation);
    }
}
