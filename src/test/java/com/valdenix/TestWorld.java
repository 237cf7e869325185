package com.valdenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenix.example.CaveInExample;
import com.valdenix.physics.DebrisTag;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * A started game for a test: the example's cave, the mod loaded once per test JVM as the example
 * loads it, and one player logged in on the cave floor.
 */
public final class TestWorld implements AutoCloseable {
    private static boolean modsLoaded;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    public TestWorld() {
        if (!modsLoaded) {
            CaveInExample.loadMods();
            modsLoaded = true;
        }
        server = CaveInExample.startServer();
        level = server.overworld();
        player = CaveInExample.join(level, 0.5, CaveInExample.FLOOR + 1, 0.5);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            CaveInExample.tick(server);
        }
    }

    /** Ticks until the condition holds, and fails when it does not within maxTicks. */
    public void tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            CaveInExample.tick(server);
        }
        assertTrue(done.getAsBoolean(), "not reached within " + maxTicks + " ticks");
    }

    /** A one-block piece at the position, stored with its record as an earlier run of the game left it. */
    public ServerSubLevel storePiece(BlockPos block, long caveInId) {
        ServerSubLevel piece = SubLevelAssemblyHelper.assembleBlocks(level, block, List.of(block),
            new BoundingBox3i(block.getX() - 1, block.getY() - 1, block.getZ() - 1, block.getX() + 1, block.getY() + 1, block.getZ() + 1));
        piece.setUserDataTag(DebrisTag.write(caveInId, block, List.of(BlockPos.of(0L)),
            List.of(Blocks.STONE.defaultBlockState()), new BlockPos(0, CaveInExample.FLOOR, 0), 4, 40));
        return piece;
    }

    public List<ServerSubLevel> pieces() {
        return SubLevelContainer.getContainer(level).getAllSubLevels();
    }

    public <T> List<T> received(Class<T> type) {
        return player.received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public void close() {
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().logout();
        }
        server.stop();
    }
}
