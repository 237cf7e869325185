package com.valdenix.client;

import com.valdenix.config.ValdeNixConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Darkens the caves around an active collapse with a light, rising-dust fog, and keeps it present
 * for a short while after the collapse ends before letting it settle. Hooks NeoForge view events
 * for the fog distances and colour rather than drawing anything itself.
 *
 * <p>The fog only appears when all of the following hold:
 * <ul>
 *   <li>an active collapse, or one that only just ended, covers the player's position;</li>
 *   <li>the player is in normal terrain fog (not water, lava or powder snow).</li>
 * </ul>
 * Around a collapse it steps in over the ramp-up, and after the collapse ends it thins back out
 * over the fade-out.
 */
public final class CaveFogHandler {

    /** Smoothed presence of the fog, 0 = clear through 1 = full dust, advanced once per tick. */
    private static float fade;

    /**
     * Fade steps by 1/20 per tick, so going from clear to full dust takes 20 ticks at most.
     */
    private static final float FADE_TICKS = 20.0F;

    // Far fog distance at the lightest and heaviest strength; caveFogStrength scales between them.
    // The near distance is a fraction of the far distance.
    private static final float FOG_FAR_LIGHT = 120.0F;
    private static final float FOG_FAR_HEAVY = 24.0F;
    private static final float FOG_NEAR_PART = 0.08F;

    // Mix the colour towards a dust grey.
    private static final float DUST_R = 0.34F;
    private static final float DUST_G = 0.31F;
    private static final float DUST_B = 0.28F;
    private static final float COLOUR_PART = 0.65F;

    private CaveFogHandler() {
    }

    /** Clears the smoothed value so a fresh world starts clear, not mid-dust. */
    public static void reset() {
        fade = 0.0F;
        previousFade = 0.0F;
    }

    /** Advances the smoothed presence towards the current target; called once per client tick. */
    public static void tick() {
        // Kept before fade moves so that blend() can interpolate between the last two ticks.
        previousFade = fade;
        float target = 0.0F;

        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player != null && client.level != null && !CaveInRegions.isEmpty()) {
            ValdeNixConfig config = ValdeNixConfig.get();
            // The config values are in seconds. At 20 ticks per second, 3 seconds is 60 ticks.
            int rampTicks = config.caveFogRampSeconds * 20;
            int fadeTicks = config.caveFogFadeOutSeconds * 20;

            long now = client.level.getGameTime();
            // Pruned before findEnded so a fully faded region can no longer match. Pruning only
            // runs while a player and level exist.
            CaveInRegions.pruneEnded(now, fadeTicks);

            double x = player.getX();
            double y = player.getEyeY();
            double z = player.getZ();

            // Inside a running collapse first; otherwise inside one still settling after an end.
            CaveInRegions.Region active = CaveInRegions.find(x, y, z);
            if (active != null) {
                target = active.dustPart(now, rampTicks);
            } else {
                CaveInRegions.Ended ended = CaveInRegions.findEnded(x, y, z);
                if (ended != null) {
                    target = ended.dustPart(now, rampTicks, fadeTicks);
                }
            }
        }

        float rate = 1.0F / FADE_TICKS;
        // Steps towards the target by at most the rate and never overshoots. For example, fade
        // 0.50 with target 0.52 lands exactly on 0.52.
        fade = fade < target ? Math.min(target, fade + rate) : Math.max(target, fade - rate);
    }

    /** Pulls the fog distances in, but only inside the collapse and only in normal terrain fog. */
    public static void renderFog(ViewportEvent.RenderFog event) {
        float part = blend(event.getPartialTick());
        if (part <= 0.0F) {
            return;
        }
        // NONE means the camera is not in water, lava or powder snow.
        if (event.getType() != FogType.NONE) {
            return;
        }
        // Only the terrain fog mode; leave the sky fog untouched.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
            return;
        }
        // caveFogStrength is 0 (clearest) to 100 (heaviest).
        int strength = ValdeNixConfig.get().caveFogStrength;
        if (strength <= 0) {
            return;
        }
        // For example, strength 50 gives intensity 0.5. That gives a far plane of 72 (between 120
        // and 24) and a near plane of 5.76.
        float intensity = Math.min(1.0F, Math.max(0.0F, strength / 100.0F));
        float farPlane = Mth.lerp(intensity, FOG_FAR_LIGHT, FOG_FAR_HEAVY);
        float nearPlane = farPlane * FOG_NEAR_PART;
        // Math.min keeps the dust from ever pushing fog farther out than it already is. The part
        // value blends from those distances to the dust distances.
        float far = Mth.lerp(part, event.getFarPlaneDistance(), Math.min(event.getFarPlaneDistance(), farPlane));
        float near = Mth.lerp(part, event.getNearPlaneDistance(), Math.min(event.getNearPlaneDistance(), nearPlane));
        event.setNearPlaneDistance(near);
        event.setFarPlaneDistance(far);
        // Cancelling is what makes the changed distances take effect.
        event.setCanceled(true);
    }

    /** Mixes the fog colour towards the dust grey as the fog strengthens. */
    public static void fogColour(ViewportEvent.ComputeFogColor event) {
        float part = blend(event.getPartialTick());
        if (part <= 0.0F) {
            return;
        }
        // Tint only in normal terrain fog, not in water, lava or powder snow.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        int strength = ValdeNixConfig.get().caveFogStrength;
        if (strength <= 0) {
            return;
        }
        // At full presence and strength 100, the colour moves 65% of the way to dust grey.
        float mix = part * Math.min(1.0F, strength / 100.0F) * COLOUR_PART;
        event.setRed(Mth.lerp(mix, event.getRed(), DUST_R));
        event.setGreen(Mth.lerp(mix, event.getGreen(), DUST_G));
        event.setBlue(Mth.lerp(mix, event.getBlue(), DUST_B));
    }

    /** The smoothed presence between ticks, for the given render partial tick. */
    private static float blend(double partialTick) {
        // The partial tick is clamped to 0..1, so the result always stays between previousFade and
        // fade.
        return Mth.lerp((float) Math.min(1.0, Math.max(0.0, partialTick)), previousFade, fade);
    }

    /**
     * The value of fade before the most recent tick advanced it.
     */
    private static float previousFade;
}
