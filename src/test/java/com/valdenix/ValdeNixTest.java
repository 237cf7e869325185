/*
 * Checks two server-wide duties of the debris code: a server tick settles finished cave-ins in
 * every loaded level, not just the overworld, and stopping the server turns every physics piece
 * back into blocks. Both tests drop the same two roof blocks through dropRoof and then count the
 * blocks that stand in the room again with blocksInRoom.
 */
package com.valdenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenix.cavein.CaveInTier;
import com.valdenix.config.ValdeNixConfig;
import com.valdenix.example.CaveInExample;
import com.valdenix.physics.CaveInDebrisManager;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ValdeNixTest {
    private static final BlockPos EPICENTRE = new BlockPos(0, 44, 0);

    /** Takes two roof blocks into the physics world, as a cave-in does. */
    private static void dropRoof(ServerLevel level, long caveInId) {
        // The two blocks sit side by side at y 53, above EPICENTRE, and the counts of 2 in the
        // tests rest on exactly these two going back.
        CaveInDebrisManager.get(level).spawn(List.of(new BlockPos(0, 53, 0), new BlockPos(1, 53, 0)), EPICENTRE,
            caveInId, 4, 40);
    }

    @Test
    void aServerTickSettlesTheDebrisOfEveryLevel() {
        try (TestWorld world = new TestWorld()) {
            // Zero grace lets settling begin as soon as nobody is inside a finished cave-in,
            // instead of after a wait.
            ValdeNixConfig.get().debrisSettleGraceSeconds = 0;
            ServerLevel nether = world.server.createLevel(Level.NETHER);
            CaveInExample.buildCave(nether);
            // Moves the player well away from both epicentres, so neither cave-in counts as
            // occupied and both may settle.
            world.player.teleportTo(0.5, 100.0, 40.5);
            for (ServerLevel level : List.of(world.level, nether)) {
                dropRoof(level, 1L);
                CaveInDebrisManager.get(level).onCaveInFinished(1L, EPICENTRE, CaveInTier.SMALL);
            }
            // One tick loop must empty the nether's container as well as the overworld's.
            world.tickUntil(() -> world.pieces().isEmpty()
                && SubLevelContainer.getContainer(nether).getAllSubLevels().isEmpty(), 400);
            // Two blocks were taken from each roof, so two must stand back in each room.
            assertEquals(2, CaveInExample.blocksInRoom(world.level));
            assertEquals(2, CaveInExample.blocksInRoom(nether));
        }
    }

    @Test
    void aServerStopPutsEveryPieceBackAsBlocks() {
        TestWorld world = new TestWorld();
        dropRoof(world.level, 1L);
        // After twelve ticks the pieces are still out of the world: the roof block at (0, 53, 0)
        // is air.
        world.tick(12);
        assertTrue(world.level.getBlockState(new BlockPos(0, 53, 0)).isAir());
        // Stops the server while the pieces are still in the physics world; the checks after it
        // show they went back as blocks.
        world.close();
        assertTrue(world.pieces().isEmpty());
        assertEquals(2, CaveInExample.blocksInRoom(world.level));
    }
}
