package com.valdenix.client;

import com.valdenix.config.ValdeNixConfig;
import com.valdenix.network.BlockLandTiltPayload;
import com.valdenix.network.CaveInPayload;
import com.valdenix.network.CaveInStopPayload;
import com.valdenix.network.CleanupPayload;
import com.valdenix.network.CleanupStopPayload;
import com.valdenix.sound.CaveInSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

/**
 * Turns the server's cave-in packets into the client's effects: the region the fog, ash and smoke
 * read, the screen shake and tilt, and the rumble and cleanup sounds.
 */
public final class CaveInClientNetworking {

    /** Blocks over which a sound of volume 1 fades out with linear attenuation; a louder one carries further. */
    private static final float BLOCKS_PER_VOLUME = 16.0F;

    /** Rumbles of running cave-ins, one per epicentre. Stopped ones are dropped each client tick. */
    public static final List<CaveInSoundInstance> ACTIVE_RUMBLES = new ArrayList<>();
    /** Cleanup sounds of settling cave-ins, one per epicentre. Stopped ones are dropped each client tick. */
    public static final List<CaveInSoundInstance> ACTIVE_CLEANUPS = new ArrayList<>();

    private CaveInClientNetworking() {
    }

    public static void handleCaveInStart(CaveInPayload payload) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) {
            return;
        }
        BlockPos pos = payload.pos();
        CaveInRegions.start(pos, payload.radius(), payload.lowestY(), payload.highestY(), level.getGameTime());
        // Full shake at the epicentre, none at the edge of the effect range.
        double distance = Math.sqrt(player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        double falloff = Math.max(0.0, 1.0 - distance / Math.max(1, payload.effectRange()));
        ScreenShakeHandler.start((float) (payload.shakeIntensity() * falloff));
        if (ValdeNixConfig.get().soundsEnabled && !isPlaying(ACTIVE_RUMBLES, pos)) {
            play(ACTIVE_RUMBLES, new CaveInSoundInstance(CaveInSounds.rumble(), pos, volumeFor(payload.effectRange()), true, 0));
        }
    }

    public static void handleCaveInStop(CaveInStopPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            CaveInRegions.end(payload.pos(), level.getGameTime());
        }
        stopAt(ACTIVE_RUMBLES, payload.pos());
    }

    /** A new cleanup sound replaces one already playing at the same epicentre. */
    public static void handleCleanupStart(CleanupPayload payload) {
        stopAt(ACTIVE_CLEANUPS, payload.pos());
        play(ACTIVE_CLEANUPS, new CaveInSoundInstance(CaveInSounds.cleanup(), payload.pos(), volumeFor(payload.range()),
            true, payload.soundTicks()));
    }

    public static void handleCleanupStop(CleanupStopPayload payload) {
        stopAt(ACTIVE_CLEANUPS, payload.pos());
    }

    public static void handleBlockLandTilt(BlockLandTiltPayload payload) {
        ScreenShakeHandler.tilt(payload.yaw());
    }

    /** Stops and forgets every rumble and cleanup sound. */
    public static void clearAll() {
        ACTIVE_RUMBLES.forEach(CaveInSoundInstance::stopSound);
        ACTIVE_CLEANUPS.forEach(CaveInSoundInstance::stopSound);
        ACTIVE_RUMBLES.clear();
        ACTIVE_CLEANUPS.clear();
    }

    /** The volume that makes a sound heard out to range blocks; never under 1, the full loudness. */
    private static float volumeFor(int range) {
        return Math.max(1.0F, range / BLOCKS_PER_VOLUME);
    }

    private static void play(List<CaveInSoundInstance> sounds, CaveInSoundInstance sound) {
        sounds.add(sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    private static boolean isPlaying(List<CaveInSoundInstance> sounds, BlockPos pos) {
        for (CaveInSoundInstance sound : sounds) {
            if (!sound.isStopped() && sound.getCentre().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    private static void stopAt(List<CaveInSoundInstance> sounds, BlockPos pos) {
        for (CaveInSoundInstance sound : sounds) {
            if (sound.getCentre().equals(pos)) {
                sound.stopSound();
            }
        }
    }
}
