// Stand-in for Minecraft's ParticleTypes: the particles this mod spawns.
package net.minecraft.core.particles;

/**
 * Only six of the game's many particle types exist here.
 */
public final class ParticleTypes {
    public static final ParticleType BLOCK = new ParticleType("block");
    public static final ParticleType CAMPFIRE_COSY_SMOKE = new ParticleType("campfire_cosy_smoke");
    public static final ParticleType FLAME = new ParticleType("flame");
    public static final ParticleType GUST = new ParticleType("gust");
    public static final ParticleType HAPPY_VILLAGER = new ParticleType("happy_villager");
    public static final ParticleType WHITE_ASH = new ParticleType("white_ash");

    private ParticleTypes() {
    }
}
