package com.valdenix.cavein;

import java.util.Random;

/**
 * How big a cave-in is. Which tier a cave-in gets is drawn when it triggers, small ones being the
 * most common.
 */
public enum CaveInTier {
    SMALL(4, 24, 0.6F, 40, 200, 6),
    MEDIUM(6, 32, 1.0F, 60, 400, 3),
    LARGE(9, 48, 1.6F, 80, 600, 1);

    private final int horizontalRadius;
    private final int effectRange;
    private final float shakeIntensity;
    private final int durationTicks;
    private final int settleTicks;
    private final int weight;

    CaveInTier(int horizontalRadius, int effectRange, float shakeIntensity, int durationTicks, int settleTicks,
               int weight) {
        this.horizontalRadius = horizontalRadius;
        this.effectRange = effectRange;
        this.shakeIntensity = shakeIntensity;
        this.durationTicks = durationTicks;
        this.settleTicks = settleTicks;
        this.weight = weight;
    }

    /** Blocks from the epicentre, measured flat, within which the roof comes down. */
    public int horizontalRadius() {
        return horizontalRadius;
    }

    /** Blocks from the epicentre within which players feel and hear the cave-in. */
    public int effectRange() {
        return effectRange;
    }

    /** Screen shake at the epicentre; it weakens towards the edge of the effect range. */
    public float shakeIntensity() {
        return shakeIntensity;
    }

    /** Ticks over which the roof comes down. */
    public int durationTicks() {
        return durationTicks;
    }

    /** Ticks over which the pieces go back into the world once the cave-in has ended. */
    public int settleTicks() {
        return settleTicks;
    }

    /** Draws a tier, each as likely as its weight. */
    public static CaveInTier pick(Random random) {
        int total = 0;
        for (CaveInTier tier : values()) {
            total += tier.weight;
        }
        int roll = random.nextInt(total);
        for (CaveInTier tier : values()) {
            roll -= tier.weight;
            if (roll < 0) {
                return tier;
            }
        }
        return SMALL;
    }
}
