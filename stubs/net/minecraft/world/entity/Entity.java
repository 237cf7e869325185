// Stand-in for Minecraft's Entity: a position, a box from its type's size, motion, a view and a fall distance.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    public float fallDistance;

    private final EntityType<?> type;
    private final UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;

    /**
     * Takes no level, unlike the game's entity, so this entity does not know which level holds it.
     */
    public Entity(EntityType<?> type, double x, double y, double z) {
        this.type = type;
        teleportTo(x, y, z);
    }

    public EntityType<?> getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.translatable("entity.minecraft." + type.name);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getEyeY() {
        return getY() + type.eyeHeight;
    }

    public Vec3 position() {
        return new Vec3(getX(), getY(), getZ());
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position());
    }

    public AABB getBoundingBox() {
        double half = type.width / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + type.height, getZ() + half);
    }

    public double distanceToSqr(double px, double py, double pz) {
        return position().distanceToSqr(new Vec3(px, py, pz));
    }

    public void teleportTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Nothing in the stand-in world removes an entity. */
    public boolean isRemoved() {
        return false;
    }

    /**
     * Always false, players included; in the game a player in spectator mode returns true.
     */
    public boolean isSpectator() {
        return false;
    }
}
