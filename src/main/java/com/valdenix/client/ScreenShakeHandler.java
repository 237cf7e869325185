package com.valdenix.client;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Shakes the local player's view while a cave-in starts, and tilts it briefly away from a piece
 * landing beside them. Each tick the offset of the tick before is taken back first, so the view is
 * never left turned.
 */
public final class ScreenShakeHandler {

    /** Share of the shake kept each tick, so it eases off over a few seconds. */
    private static final float SHAKE_DECAY = 0.95F;
    /** Below this the shake is over. */
    private static final float SHAKE_END = 0.02F;
    /** Largest view offset at shake intensity 1, in degrees. */
    private static final float SHAKE_DEGREES = 1.5F;
    /** How long a tilt lasts, in ticks. */
    private static final int TILT_TICKS = 10;
    /** Largest tilt of the view, in degrees. */
    private static final float TILT_DEGREES = 4.0F;

    private static final Random RANDOM = new Random();

    private static float intensity;
    /** The game yaw towards the landing piece. */
    private static float tiltYaw;
    /** Ticks into the current tilt; at TILT_TICKS there is none. */
    private static int tiltAge = TILT_TICKS;
    /** The offset put on the view last tick. */
    private static float appliedYaw;
    private static float appliedPitch;

    private ScreenShakeHandler() {
    }

    /** A stronger shake takes over; a weaker one leaves the current shake as it is. */
    public static void start(float strength) {
        intensity = Math.max(intensity, strength);
    }

    public static void tilt(float yaw) {
        tiltYaw = yaw;
        tiltAge = 0;
    }

    public static void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        float yaw = 0.0F;
        float pitch = 0.0F;
        if (intensity > 0.0F) {
            yaw += (RANDOM.nextFloat() * 2.0F - 1.0F) * intensity * SHAKE_DEGREES;
            pitch += (RANDOM.nextFloat() * 2.0F - 1.0F) * intensity * SHAKE_DEGREES;
            intensity = intensity * SHAKE_DECAY < SHAKE_END ? 0.0F : intensity * SHAKE_DECAY;
        }
        if (tiltAge < TILT_TICKS) {
            // Rises and falls once over the tilt. Leaning away from the piece: up when it is ahead,
            // sideways when it is beside the player.
            float amount = TILT_DEGREES * (float) Math.sin(Math.PI * ++tiltAge / TILT_TICKS);
            double relative = Math.toRadians(tiltYaw - (player.getYRot() - appliedYaw));
            yaw -= (float) Math.sin(relative) * amount;
            pitch -= (float) Math.cos(relative) * amount;
        }
        player.setYRot(player.getYRot() - appliedYaw + yaw);
        player.setXRot(player.getXRot() - appliedPitch + pitch);
        appliedYaw = yaw;
        appliedPitch = pitch;
    }

    /** Ends the shake and the tilt, and gives the view back as it was. */
    public static void reset() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.setYRot(player.getYRot() - appliedYaw);
            player.setXRot(player.getXRot() - appliedPitch);
        }
        intensity = 0.0F;
        tiltAge = TILT_TICKS;
        appliedYaw = 0.0F;
        appliedPitch = 0.0F;
    }
}
