// Stand-in for Minecraft's Blocks: the few block kinds the stand-in world is built of.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", true, false);
    public static final Block CAVE_AIR = new Block("minecraft:cave_air", true, false);
    public static final Block STONE = new Block("minecraft:stone", false, false);
    public static final Block DEEPSLATE = new Block("minecraft:deepslate", false, false);
    public static final Block WATER = new Block("minecraft:water", false, true);

    private Blocks() {
    }
}
