package com.valdenix.sound;

import com.valdenix.ValdeNix;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's sound events. assets/sablecollapsingcaves/sounds.json points each at sounds the game
 * already has.
 */
public final class CaveInSounds {

    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, ValdeNix.MOD_ID);

    private static final DeferredHolder<SoundEvent, SoundEvent> BLOCK_LAND = register("block_land");
    private static final DeferredHolder<SoundEvent, SoundEvent> RUMBLE = register("rumble");
    private static final DeferredHolder<SoundEvent, SoundEvent> CLEANUP = register("cleanup");

    private CaveInSounds() {
    }

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /** A physics piece hitting something. */
    public static SoundEvent blockLand() {
        return BLOCK_LAND.get();
    }

    /** The loop heard while a cave-in runs. */
    public static SoundEvent rumble() {
        return RUMBLE.get();
    }

    /** The loop heard while a cave-in's pieces go back into the world. */
    public static SoundEvent cleanup() {
        return CLEANUP.get();
    }

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(ValdeNix.id(name)));
    }
}
