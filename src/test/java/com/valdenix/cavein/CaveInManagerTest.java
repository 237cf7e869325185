/*
 * Drives the server side of cave-ins through real block breaks, with caveInChance at 100 so every
 * underground break starts one. The tests cover where a cave-in may start and who is told of it,
 * how a new id clears the ids stored in earlier pieces, when a cave-in ends and settles back, and
 * what a falling piece does to a mob. Each test gets a fresh TestWorld and closes it afterwards.
 */
package com.valdenix.cavein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenix.TestWorld;
import com.valdenix.config.ValdeNixConfig;
import com.valdenix.example.CaveInExample;
import com.valdenix.network.CaveInPayload;
import com.valdenix.network.CaveInStopPayload;
import com.valdenix.physics.DebrisTag;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CaveInManagerTest {
    private static final BlockPos FLOOR_BLOCK = new BlockPos(2, CaveInExample.FLOOR, 0);

    private TestWorld world;

    @BeforeEach
    void startWorldWhereEveryBreakStartsACaveIn() {
        world = new TestWorld();
        // Set after the world starts, so 100 is the value in force for the whole test.
        ValdeNixConfig.get().caveInChance = 100;
    }

    @AfterEach
    void stopWorld() {
        world.close();
    }

    @Test
    void breakingUndergroundStartsACaveInButNotUnderOpenSky() {
        // A second player 200 blocks away, to show the start packet reaches only players near the
        // cave-in.
        ServerPlayer farAway = new ServerPlayer(world.level, 0.5, 45.0, 200.5);
        world.level.addFreshEntity(farAway);

        // The surface block is under open sky, so breaking it must send no start packet and make
        // no pieces.
        world.player.gameMode.destroyBlock(new BlockPos(0, CaveInExample.SURFACE, 0));
        world.tick(5);
        assertTrue(world.received(CaveInPayload.class).isEmpty());
        assertTrue(world.pieces().isEmpty());

        // The floor block at x 2 starts the cave-in and becomes its epicentre.
        world.player.gameMode.destroyBlock(FLOOR_BLOCK);
        // A second break inside the running cave-in starts no other.
        world.player.gameMode.destroyBlock(new BlockPos(-2, CaveInExample.FLOOR, 0));
        world.tick(5);
        CaveInPayload start = world.received(CaveInPayload.class).get(0);
        assertEquals(1, world.received(CaveInPayload.class).size());
        assertEquals(FLOOR_BLOCK, start.pos());
        // The packet carries the room's height: from one block above the floor to one below the
        // roof.
        assertEquals(CaveInExample.FLOOR + 1, start.lowestY());
        assertEquals(CaveInExample.ROOF - 1, start.highestY());
        assertTrue(farAway.received.isEmpty());
        assertFalse(world.pieces().isEmpty());
        // The roof straight above the epicentre has already gone into the physics world.
        assertTrue(world.level.getBlockState(new BlockPos(2, CaveInExample.ROOF, 0)).isAir());
    }

    @Test
    void aNewCaveInTakesAnIdAboveAnyStoredInAPiece() {
        // A piece left by an earlier run under id 1000; the new cave-in must take 1001, one past
        // the largest stored id.
        world.storePiece(new BlockPos(0, CaveInExample.ROOF, 0), 1000L);
        world.player.gameMode.destroyBlock(FLOOR_BLOCK);
        world.tick(1);
        assertTrue(world.pieces().size() > 1);
        // The first entry is taken as the stored piece; every later one belongs to the new
        // cave-in.
        for (ServerSubLevel piece : world.pieces().subList(1, world.pieces().size())) {
            assertEquals(1001L, DebrisTag.read(world.level, piece.getUserDataTag()).caveInId());
        }
    }

    @Test
    void theCaveInEndsAndSettlesBackOnlyOnceNobodyIsInside() {
        ValdeNixConfig.get().debrisSettleGraceSeconds = 0;
        // With radiusDebug on, rings are drawn every ten ticks: flames while the cave-in runs,
        // green sparks while it settles.
        ValdeNixConfig.get().radiusDebug = true;
        world.player.gameMode.destroyBlock(FLOOR_BLOCK);
        world.tick(10);
        assertTrue(world.level.particles.stream().anyMatch(p -> p.options() == ParticleTypes.FLAME));
        world.tickUntil(() -> !world.received(CaveInStopPayload.class).isEmpty(), 100);
        assertEquals(FLOOR_BLOCK, world.received(CaveInStopPayload.class).get(0).pos());
        // With the player still inside, 300 more ticks must leave the room empty even though the
        // grace time is zero.
        world.tick(300);
        assertEquals(0, CaveInExample.blocksInRoom(world.level));

        // Moves the player up to the surface past the rock's edge, so nobody is inside and
        // settling can begin.
        world.player.teleportTo(CaveInExample.ROCK_HALF + 0.5, CaveInExample.SURFACE + 1, 0.5);
        world.tickUntil(() -> world.pieces().isEmpty(), 1000);
        assertTrue(CaveInExample.blocksInRoom(world.level) > 0);
        assertTrue(world.level.particles.stream().anyMatch(p -> p.options() == ParticleTypes.HAPPY_VILLAGER));
    }

    @Test
    void aFastPieceHurtsAndThrowsAMobUnderIt() {
        // Straight down, so the piece over the mob falls onto it.
        ValdeNixConfig.get().detachSpeed = 0.0;
        // No sideways scatter or spin either, so the piece keeps to its column.
        ValdeNixConfig.get().scatterSpeed = 0.0;
        ValdeNixConfig.get().spinSpeed = 0.0;
        // A zombie in the room, starting at its full 20 health.
        LivingEntity mob = new LivingEntity(EntityType.ZOMBIE, -3.5, CaveInExample.FLOOR + 1, 0.5);
        world.level.addFreshEntity(mob);
        world.player.gameMode.destroyBlock(new BlockPos(-3, CaveInExample.FLOOR, 1));
        // Health below 20 shows a piece struck it.
        world.tickUntil(() -> mob.getHealth() < 20.0F, 100);
        // RagdollSupport adds the piece's velocity scaled from blocks per second to blocks per
        // tick, so a falling piece leaves the mob moving down.
        assertTrue(mob.getDeltaMovement().y < 0.0);
    }
}
