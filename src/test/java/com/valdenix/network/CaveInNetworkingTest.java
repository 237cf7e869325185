/*
 * Checks that each CaveInNetworking sender hands its payload to the client hooks with the fields
 * intact. The first test installs a Recorder through ClientPacketHooks.setHooks and calls all five
 * senders in a row. It then compares the recorded list, in order, with freshly built payloads. The
 * second test clears the hooks, sends once, and expects the payload still in the server player's
 * received list.
 */
package com.valdenix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdenix.TestWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class CaveInNetworkingTest {

    /** Stands in for the client's hooks and keeps what reaches them. */
    private static final class Recorder implements ClientPacketHooks.Hooks {
        /**
         * Payloads in arrival order, so the final assertion also checks the order in which the
         * senders delivered them.
         */
        final List<Object> got = new ArrayList<>();

        public void caveInStart(CaveInPayload payload) {
            got.add(payload);
        }

        public void caveInStop(CaveInStopPayload payload) {
            got.add(payload);
        }

        public void cleanupStart(CleanupPayload payload) {
            got.add(payload);
        }

        public void cleanupStop(CleanupStopPayload payload) {
            got.add(payload);
        }

        public void blockLandTilt(BlockLandTiltPayload payload) {
            got.add(payload);
        }
    }

    @Test
    void eachPayloadCrossesToTheClientHookWithItsFields() {
        try (TestWorld world = new TestWorld()) {
            Recorder recorder = new Recorder();
            // The hooks sit in a static slot, so each test sets its own; the other test sets null.
            ClientPacketHooks.setHooks(recorder);
            // A negative y and an x of 70000 check that positions come through unchanged away from
            // small positive values.
            BlockPos pos = new BlockPos(-3, -60, 70000);
            CaveInPayload start = new CaveInPayload(pos, 300, 1.25F, 9, -63, 200);
            CaveInNetworking.sendCaveInStart(world.player, start);
            CaveInNetworking.sendCaveInStop(world.player, pos);
            CaveInNetworking.sendCleanupStart(world.player, pos, 25, 1800);
            // The cleanup stop goes by level rather than to one player, yet the lone test player
            // must still receive it.
            CaveInNetworking.sendCleanupStop(world.level, pos);
            // The player stands at x 0.5, z 0.5; an impact due south (+z) is yaw 0.
            CaveInNetworking.sendBlockLandTilt(world.player, 0.5, 5.5);
            // List equality relies on each payload's equals, so fresh payloads with the same
            // fields must match the ones sent.
            assertEquals(List.of(start, new CaveInStopPayload(pos), new CleanupPayload(pos, 25, 1800),
                new CleanupStopPayload(pos), new BlockLandTiltPayload(0.0F)), recorder.got);
        }
    }

    @Test
    void withoutClientHooksAPayloadIsDroppedQuietly() {
        try (TestWorld world = new TestWorld()) {
            // With no hooks the send must not throw, and the packet still shows up in the player's
            // received list.
            ClientPacketHooks.setHooks(null);
            CaveInNetworking.sendCaveInStop(world.player, BlockPos.of(0L));
            assertEquals(List.of(new CaveInStopPayload(BlockPos.of(0L))), world.player.received);
        }
    }
}
