// Stand-in for Minecraft's AbstractTickableSoundInstance: a sound the sound manager ticks until it stops.
package net.minecraft.client.resources.sounds;

import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractTickableSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected double x;
    protected double y;
    protected double z;
    protected float volume = 1.0F;
    protected boolean looping;
    protected Attenuation attenuation = Attenuation.LINEAR;

    private boolean stopped;

    /**
     * The random is ignored here, while Minecraft keeps it as the sound's random source.
     */
    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, Random random) {
        this.sound = sound;
        this.source = source;
    }

    public abstract void tick();

    public boolean isStopped() {
        return stopped;
    }

    protected final void stop() {
        stopped = true;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return sound.location() + String.format(" at (%.1f, %.1f, %.1f)", x, y, z);
    }
}
