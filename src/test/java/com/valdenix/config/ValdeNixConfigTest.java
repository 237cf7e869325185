/*
 * Checks the JSON settings file: a value written before the world starts reaches gameplay, a
 * missing file is written out with the defaults, and a file that cannot be parsed leaves the
 * defaults in force. Each test deletes the file afterwards.
 */
package com.valdenix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenix.TestWorld;
import com.valdenix.network.CaveInPayload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ValdeNixConfigTest {
    private final Path file = FMLPaths.CONFIGDIR.get().resolve("sablecollapsingcaves.json");

    @AfterEach
    void removeFile() throws Exception {
        Files.deleteIfExists(file);
    }

    @Test
    void aSettingInTheFileReachesItsReader() throws Exception {
        Files.createDirectories(file.getParent());
        // Only caveInChance is given, so every other setting keeps its default.
        Files.writeString(file, "{\"caveInChance\": 100}");
        try (TestWorld world = new TestWorld()) {
            world.player.gameMode.destroyBlock(new BlockPos(2, 44, 0));
            // At 100 percent the single break starts exactly one cave-in.
            assertEquals(1, world.received(CaveInPayload.class).size());
        }
    }

    @Test
    void anAbsentFileIsWrittenAndABrokenOneLeavesTheDefaults() throws Exception {
        Files.deleteIfExists(file);
        ValdeNixConfig.load();
        // Pretty printing puts a space after the colon, and this string match depends on it.
        assertTrue(Files.readString(file).contains("\"caveInChance\": 5"));

        // The trailing comma breaks the JSON, so load keeps a fresh default of 5 rather than the
        // 100 the file names.
        Files.writeString(file, "{\"caveInChance\": 100,");
        ValdeNixConfig.load();
        assertEquals(5, ValdeNixConfig.get().caveInChance);
    }
}
