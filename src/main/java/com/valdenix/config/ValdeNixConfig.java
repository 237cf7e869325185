package com.valdenix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.valdenix.ValdeNix;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod's settings, kept as JSON in the game's config folder. Each public field is one setting;
 * a setting missing from the file keeps its default.
 */
public final class ValdeNixConfig {

    // The file in the game's config folder.
    private static final String FILE_NAME = ValdeNix.MOD_ID + ".json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Defaults until load runs, so readers never see null. */
    private static ValdeNixConfig current = new ValdeNixConfig();

    /** Chance, in percent (0..100), that breaking an underground block starts a cave-in. */
    public int caveInChance = 5;
    /** Draws the radius of each running and settling cave-in as particle rings. */
    public boolean radiusDebug = false;

    /** Ash particle attempts per client tick inside a cave-in; 0 turns ash off. */
    public int caveAshParticles = 6;
    /** Seconds over which the dust fog rises after a cave-in starts. */
    public int caveFogRampSeconds = 3;
    /** Seconds over which the dust fog thins out after a cave-in ends. */
    public int caveFogFadeOutSeconds = 5;
    /** How thick the dust fog gets, 0 (none) to 100 (heaviest). */
    public int caveFogStrength = 50;
    /** Smoke attempts per client tick inside a cave-in; 0 turns smoke off. */
    public int caveSmokeAttempts = 4;
    /** Percent of cave floor blocks that give off smoke. */
    public int caveSmokeFloorPercent = 25;

    /** Most blocks in the physics world at once; further roof groups stay in place. */
    public int maxPhysicsDebris = 512;
    /** Blocks at rest in the physics world past which the oldest go back first; 0 turns this off. */
    public int rollingCleanupLimit = 256;
    /** Seconds the rolling cleanup limit may be exceeded before pieces are sent back. */
    public int rollingCleanupDelaySeconds = 10;
    /** Ticks a piece eases onto the block grid before it is placed; 0 places it at once. */
    public int debrisAlignTicks = 10;
    /** Speed, in blocks per second, pushing each piece outward from the epicentre. */
    public double detachSpeed = 1.5;
    /** Largest random sideways speed added to each piece, in blocks per second. */
    public double scatterSpeed = 1.0;
    /** Largest spin given to each piece, in radians per second. */
    public double spinSpeed = 1.0;
    /** Seconds with no player inside a finished cave-in before its pieces start going back. */
    public int debrisSettleGraceSeconds = 5;

    /** Plays the landing, rumble and cleanup sounds. */
    public boolean soundsEnabled = true;
    /** Blocks beyond a cave-in's radius at which its cleanup sound is still heard. */
    public int cleanupSoundMarginBlocks = 16;
    /** Throws entities that a falling piece strikes. */
    public boolean fallingBlockRagdoll = true;
    /** Damage a falling piece deals; 0 deals none. */
    public double fallingBlockDamage = 4.0;
    /** Shows block dust and gusts where pieces land. */
    public boolean dustParticlesEnabled = true;
    /** One landing in this many also shows a gust; 0 turns gusts off. */
    public int gustParticleChance = 8;

    /** The settings in force. */
    public static ValdeNixConfig get() {
        return current;
    }

    /**
     * Reads the settings from the config file, writing it with the defaults when it is absent. A
     * file that cannot be read leaves the defaults in force.
     */
    public static void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        ValdeNixConfig loaded = new ValdeNixConfig();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                ValdeNixConfig read = GSON.fromJson(reader, ValdeNixConfig.class);
                // An empty file reads as null.
                if (read != null) {
                    loaded = read;
                }
            } catch (IOException | JsonParseException e) {
                ValdeNix.LOGGER.error("The config file {} cannot be read, so the default settings are used.", file, e);
            }
        } else {
            try {
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file)) {
                    GSON.toJson(loaded, writer);
                }
            } catch (IOException e) {
                ValdeNix.LOGGER.error("The config file {} cannot be written.", file, e);
            }
        }
        current = loaded;
    }
}
