// Stand-in for Minecraft's SoundInstance: a sound being played, and how it fades with distance.
package net.minecraft.client.resources.sounds;

import java.util.Random;

public interface SoundInstance {
    static Random createUnseededRandom() {
        return new Random();
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
