// Stand-in for Minecraft's BlockPos: a block position that packs into one long as the game's does.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos {
    // Bits of the packed long: 26 for x, 26 for z, 12 for y, as in the game.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(Vec3 position) {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> (64 - XZ_BITS)), (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)),
            (int) (packed << XZ_BITS >> (64 - XZ_BITS)));
    }

    public long asLong() {
        long mask = (1L << XZ_BITS) - 1;
        return ((x & mask) << (64 - XZ_BITS)) | ((z & mask) << Y_BITS) | (y & ((1L << Y_BITS) - 1));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(BlockPos by) {
        return offset(by.x, by.y, by.z);
    }

    public BlockPos subtract(BlockPos by) {
        return offset(-by.x, -by.y, -by.z);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    /**
     * Always builds a new copy, whereas the game's BlockPos returns itself.
     */
    public BlockPos immutable() {
        return new BlockPos(x, y, z);
    }

    public double distSqr(BlockPos other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long, whereas the game's Vec3i mixes the three coordinates; equal
        // positions still hash alike.
        return Long.hashCode(asLong());
    }

    @Override
    public String toString() {
        // Prints [x, y, z], whereas the game prints BlockPos{x=…, y=…, z=…}.
        return "[" + x + ", " + y + ", " + z + "]";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
    }
}
