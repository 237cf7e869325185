// Stand-in for Minecraft's SoundManager: plays tickable sounds, ticks them each client tick, drops stopped ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;

public class SoundManager {
    public final List<AbstractTickableSoundInstance> playing = new ArrayList<>();

    public void play(AbstractTickableSoundInstance sound) {
        playing.add(sound);
    }

    public void tick() {
        playing.removeIf(sound -> {
            if (!sound.isStopped()) {
                sound.tick();
            }
            return sound.isStopped();
        });
    }
}
