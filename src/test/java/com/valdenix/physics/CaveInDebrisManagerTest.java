/*
 * Tests CaveInDebrisManager on a fresh TestWorld built before each test and closed after it. The
 * tests cover spawning roof blocks as falling pieces and the rolling cleanup of resting pieces
 * past a limit. They also cover picking up a piece stored by an earlier run, and what happens to
 * riders and blocks when the world closes and pieces are put back. Two tests close the world early
 * to trigger that stop, then inspect the level.
 */
package com.valdenix.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenix.TestWorld;
import com.valdenix.config.ValdeNixConfig;
import com.valdenix.example.CaveInExample;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CaveInDebrisManagerTest {
    private static final BlockPos EPICENTRE = new BlockPos(0, CaveInExample.FLOOR, 0);
    private static final BlockPos ROOF_BLOCK = new BlockPos(0, CaveInExample.ROOF, 0);

    private TestWorld world;
    private CaveInDebrisManager debris;

    @BeforeEach
    void startWorld() {
        world = new TestWorld();
        // The manager is per level, so it is fetched only after the new world exists.
        debris = CaveInDebrisManager.get(world.level);
    }

    @AfterEach
    void stopWorld() {
        world.close();
    }

    @Test
    void pastTheRollingLimitTheOldestRestingPiecesGoBackFirst() {
        ValdeNixConfig config = ValdeNixConfig.get();
        config.rollingCleanupLimit = 4;
        // Zero delay and zero alignment time let the cleanup act within the few ticks the test
        // waits.
        config.rollingCleanupDelaySeconds = 0;
        config.debrisAlignTicks = 0;
        List<ServerSubLevel> spawned = new ArrayList<>();
        // x runs -4, -2, 0, 2: four spawns, each of a two-block piece at z -3 and -2.
        for (int x = -4; x <= 2; x += 2) {
            debris.spawn(List.of(new BlockPos(x, CaveInExample.ROOF, -3), new BlockPos(x, CaveInExample.ROOF, -2)),
                EPICENTRE, 1L, 6, 200);
            // The newest sub-level is last in world.pieces(), so this picks the piece just
            // spawned.
            spawned.add(world.pieces().get(world.pieces().size() - 1));
            // The first three come to rest; the fourth, still falling, takes the count past the limit.
            if (x < 2) {
                // Eighty ticks let each of the first three land before the next spawn, so they
                // come to rest in spawn order.
                world.tick(80);
            }
        }
        world.tick(3);
        // Only the third and fourth pieces remain, in order: the two oldest went back first.
        assertEquals(spawned.subList(2, 4), world.pieces());
    }

    @Test
    void aPieceStoredByAnEarlierRunIsPickedUpAndSettledBack() {
        // Zero grace lets the stored piece settle back without a waiting period.
        ValdeNixConfig.get().debrisSettleGraceSeconds = 0;
        ServerSubLevel stored = world.storePiece(ROOF_BLOCK, 7L);
        world.player.teleportTo(CaveInExample.ROCK_HALF + 0.5, CaveInExample.SURFACE + 1, 0.5);
        // Waits up to 300 ticks for the stored piece to be removed, which is how settling back
        // shows here.
        world.tickUntil(stored::isRemoved, 300);
        // The roof stone is back in the world, on the block above the floor epicentre.
        assertEquals(Blocks.STONE.defaultBlockState(), world.level.getBlockState(EPICENTRE.above()));
    }

    @Test
    void anEntityOnAPieceIsMovedBackIntoTheWorldWhenThePieceGoes() {
        debris.spawn(List.of(ROOF_BLOCK), EPICENTRE, 1L, 4, 40);
        // Stands the zombie on top of the piece's block, which sits at the plot's centre block.
        BlockPos onTop = world.pieces().get(0).getPlot().getCenterBlock().above();
        LivingEntity rider = new LivingEntity(EntityType.ZOMBIE, onTop.getX() + 0.5, onTop.getY(), onTop.getZ() + 0.5);
        world.level.addFreshEntity(rider);
        world.tick(60);
        // Closing the world ends the cave-in, puts the piece back and must move the rider into the
        // world.
        world.close();
        // The rider must end inside the room, between floor and roof, and not overlap any block.
        assertTrue(Math.abs(rider.getX()) < CaveInExample.ROOM_HALF + 1 && Math.abs(rider.getZ()) < CaveInExample.ROOM_HALF + 1);
        assertTrue(rider.getY() > CaveInExample.FLOOR && rider.getY() < CaveInExample.ROOF);
        assertTrue(world.level.noCollision(rider, rider.getBoundingBox()));
    }

    @Test
    void aBlockThatCannotGoBackDropsAsItems() {
        debris.spawn(List.of(ROOF_BLOCK), EPICENTRE, 1L, 4, 40);
        // The spot the piece still stands over is filled before the stop puts it back.
        world.level.setBlockAndUpdate(ROOF_BLOCK, Blocks.DEEPSLATE.defaultBlockState());
        // On close the stone cannot return to ROOF_BLOCK, now deepslate, so it must drop instead.
        world.close();
        assertEquals(List.of(new ServerLevel.Drop(ROOF_BLOCK, new ItemStack(Blocks.STONE))), world.level.drops);
    }
}
