// Stand-in for Minecraft's particle types: a named particle that can be spawned as it is.
package net.minecraft.core.particles;

public record ParticleType(String name) implements ParticleOptions {
}
