/*
 * Runs the client half of the mod against a logged-in player. A cave-in start must bring a region,
 * a rumble sound, dust fog, ash and smoke, and a camera tilt, and its stop must take them away
 * again. Other tests cover the cleanup sound's timeout and stop packet, the tilt from a landing
 * piece, and clearing every effect at logout. State is read through CaveInRegions, the
 * ACTIVE_RUMBLES and ACTIVE_CLEANUPS lists, the sound manager and fogFarPlane.
 */
package com.valdenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenix.TestWorld;
import com.valdenix.config.ValdeNixConfig;
import com.valdenix.example.CaveInExample;
import com.valdenix.network.CaveInNetworking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CaveInClientNetworkingTest {
    // The far fog distance when the mod adds no dust.
    private static final float CLEAR_FOG = 192.0F;
    /**
     * Two blocks west of the room's centre; breaking it makes it the epicentre.
     */
    private static final BlockPos FLOOR_BLOCK = new BlockPos(-2, CaveInExample.FLOOR, 0);

    private TestWorld world;
    private LocalPlayer player;

    @BeforeEach
    void startWorld() {
        world = new TestWorld();
        player = Minecraft.getInstance().player;
        ValdeNixConfig.get().caveInChance = 100;
    }

    @AfterEach
    void stopWorld() {
        world.close();
    }

    @Test
    void aCaveInStartBeginsTheEffectsAndItsStopEndsThem() {
        // A skylight inside even the smallest radius, which ash and smoke must keep out of.
        for (int x = -4; x <= -3; x++) {
            for (int z = 1; z <= CaveInExample.ROOM_HALF; z++) {
                for (int y = CaveInExample.ROOF; y <= CaveInExample.SURFACE; y++) {
                    // Clearing every block from the roof to the surface opens a shaft to the sky
                    // over x -4 to -3, z 1 to ROOM_HALF.
                    world.level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Enough samples a tick that a small cave-in surely gets ash and smoke.
        ValdeNixConfig.get().caveAshParticles = 40;
        ValdeNixConfig.get().caveSmokeAttempts = 40;
        world.player.gameMode.destroyBlock(FLOOR_BLOCK);
        world.tick(1);
        // One tick after the break, the player's eye is already inside the cave-in's region.
        assertNotNull(CaveInRegions.find(player.getX(), player.getEyeY(), player.getZ()));
        assertEquals(1, CaveInClientNetworking.ACTIVE_RUMBLES.size());
        assertTrue(Minecraft.getInstance().getSoundManager().playing.contains(CaveInClientNetworking.ACTIVE_RUMBLES.get(0)));
        // A nonzero pitch shows the start has tilted the camera.
        assertNotEquals(0.0F, player.getXRot());

        // Halfway up the ramp, while even the shortest cave-in still runs.
        world.tick(30);
        // With the default three-second ramp of 60 ticks, 31 ticks is about halfway, so the fog
        // must have closed in by more than 50 blocks from 192.
        assertTrue(CaveInExample.fogFarPlane() < CLEAR_FOG - 50.0F);
        ClientLevel level = Minecraft.getInstance().level;
        assertTrue(level.particles.stream().anyMatch(p -> p.options() == ParticleTypes.WHITE_ASH));
        assertTrue(level.particles.stream().anyMatch(p -> p.options() == ParticleTypes.CAMPFIRE_COSY_SMOKE));
        // No particle may sit where the sky is visible, which the shaft above puts to the test.
        assertTrue(level.particles.stream().noneMatch(p -> level.canSeeSky(BlockPos.containing(p.at()))));

        // The rumble list empties once the stop arrives, and the region is gone with it.
        world.tickUntil(CaveInClientNetworking.ACTIVE_RUMBLES::isEmpty, 100);
        assertNull(CaveInRegions.find(player.getX(), player.getEyeY(), player.getZ()));
        // The fog then fades back to exactly the clear distance.
        world.tickUntil(() -> CaveInExample.fogFarPlane() == CLEAR_FOG, 200);
        world.tick(100);
        // After another 100 ticks the camera has eased back to zero in both pitch and yaw.
        assertEquals(0.0F, player.getXRot(), 1.0E-3F);
        assertEquals(0.0F, player.getYRot(), 1.0E-3F);
    }

    @Test
    void aCleanupSoundStopsAfterItsTicksOrWhenTold() {
        BlockPos pos = new BlockPos(0, CaveInExample.FLOOR, 0);
        // Range 20 and five ticks of sound.
        CaveInNetworking.sendCleanupStart(world.player, pos, 20, 5);
        CaveInSoundInstance first = CaveInClientNetworking.ACTIVE_CLEANUPS.get(0);
        // Heard out to 20 blocks, 16 blocks a unit of volume.
        assertEquals(1.25F, first.getVolume());
        // After its five ticks the sound stops and leaves the list with no stop packet sent.
        world.tick(5);
        assertTrue(first.isStopped());
        assertTrue(CaveInClientNetworking.ACTIVE_CLEANUPS.isEmpty());

        CaveInNetworking.sendCleanupStart(world.player, pos, 20, 1000);
        // Two starts at one position must leave only one active cleanup sound.
        CaveInNetworking.sendCleanupStart(world.player, pos, 20, 1000);
        world.tick(1);
        assertEquals(1, CaveInClientNetworking.ACTIVE_CLEANUPS.size());
        // The stop goes to every player in the level and ends the sound long before its 1000
        // ticks.
        CaveInNetworking.sendCleanupStop(world.level, pos);
        world.tick(1);
        assertTrue(CaveInClientNetworking.ACTIVE_CLEANUPS.isEmpty());
        assertTrue(Minecraft.getInstance().getSoundManager().playing.isEmpty());
    }

    @Test
    void aLandingPieceTiltsTheCameraAwayAndBack() {
        // Due south, straight ahead of the player: the view leans back, upward.
        CaveInNetworking.sendBlockLandTilt(world.player, 0.5, 5.5);
        // sendBlockLandTilt takes atan2(5, 0), which is 90 degrees, less 90, giving yaw 0, the +z
        // way the player faces. Negative pitch is upward, so below -1 degree after five ticks is a
        // clear lean back.
        world.tick(5);
        assertTrue(player.getXRot() < -1.0F);
        world.tick(10);
        // Ten ticks later the tilt is fully gone.
        assertEquals(0.0F, player.getXRot(), 1.0E-4F);
    }

    @Test
    void loggingOutClearsEveryEffect() {
        world.player.gameMode.destroyBlock(FLOOR_BLOCK);
        CaveInNetworking.sendCleanupStart(world.player, FLOOR_BLOCK, 20, 1000);
        // A running cave-in and a long cleanup sound, 40 ticks in, so there is something to clear.
        world.tick(40);
        // Logout alone, with the server still running, must clear the regions, both sound lists,
        // the fog and the tilt.
        Minecraft.getInstance().logout();
        assertTrue(CaveInRegions.isEmpty());
        assertTrue(CaveInClientNetworking.ACTIVE_RUMBLES.isEmpty());
        assertTrue(CaveInClientNetworking.ACTIVE_CLEANUPS.isEmpty());
        assertEquals(CLEAR_FOG, CaveInExample.fogFarPlane());
        assertEquals(0.0F, player.getXRot(), 1.0E-4F);
    }
}
