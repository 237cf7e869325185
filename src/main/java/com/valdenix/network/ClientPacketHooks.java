/*
 * Keeps one process-wide Hooks instance that packet handlers can call for each payload type;
 * getHooks returns null until setHooks runs.
 */
package com.valdenix.network;

public final class ClientPacketHooks {
    /**
     * Static and unsynchronized, so a later setHooks call replaces the earlier instance for every
     * caller.
     */
    private static Hooks hooks;

    private ClientPacketHooks() {
    }

    public static void setHooks(Hooks value) {
        hooks = value;
    }

    public static Hooks getHooks() {
        return hooks;
    }

    public interface Hooks {
        void caveInStart(CaveInPayload payload);

        void caveInStop(CaveInStopPayload payload);

        void cleanupStart(CleanupPayload payload);

        void cleanupStop(CleanupStopPayload payload);

        void blockLandTilt(BlockLandTiltPayload payload);
    }
}
