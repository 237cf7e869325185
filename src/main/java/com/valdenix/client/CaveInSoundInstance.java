package com.valdenix.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * A positional block sound played at the centre of a cave-in, optionally looping, with linear
 * attenuation. When {@code maxTicks} is positive it stops itself after that many ticks.
 */
public class CaveInSoundInstance extends AbstractTickableSoundInstance {

	private final BlockPos centre;
	private final int maxTicks;
	private int age;

	public CaveInSoundInstance(SoundEvent sound, BlockPos centre, float volume, boolean looping, int maxTicks) {
		super(sound, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
		this.centre = centre;
		this.maxTicks = maxTicks;
		// The +0.5 puts the sound at the block's centre, not its corner.
		this.x = centre.getX() + 0.5;
		this.y = centre.getY() + 0.5;
		this.z = centre.getZ() + 0.5;
		this.looping = looping;
		this.volume = volume;
		this.attenuation = Attenuation.LINEAR;
	}

	/** The cave-in centre this instance was started for. */
	public BlockPos getCentre() {
		return this.centre;
	}

	/** Stops this sound. */
	public void stopSound() {
		this.stop();
	}

	@Override
	public void tick() {
		// A maxTicks of 0 or less never self-stops, so the sound runs until stopped from outside
		// or it finishes.
		if (this.maxTicks <= 0) {
			return;
		}
		// The pre-increment means the sound stops on the maxTicks-th tick call. For example, 40
		// stops on the 40th.
		if (++this.age >= this.maxTicks) {
			this.stop();
		}
	}
}
