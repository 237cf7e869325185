/*
 * Client-only entry point that connects the mod's networking to its visual and audio effects. The
 * constructor installs a hook object, so payloads decoded by the common networking code are
 * forwarded to the matching CaveInClientNetworking handler. The nested subscriber advances the
 * shake, ash, smoke and fog handlers on every client tick and prunes finished sounds from the
 * shared rumble and cleanup lists. It also clears the static effect state on logout and passes fog
 * events to the fog handler.
 */
package com.valdenix;

import com.valdenix.client.CaveAshHandler;
import com.valdenix.client.CaveFogHandler;
import com.valdenix.client.CaveInClientNetworking;
import com.valdenix.client.CaveInGreeting;
import com.valdenix.client.CaveInRegions;
import com.valdenix.client.CaveSmokeHandler;
import com.valdenix.client.ScreenShakeHandler;
import com.valdenix.network.BlockLandTiltPayload;
import com.valdenix.network.CaveInPayload;
import com.valdenix.network.CaveInStopPayload;
import com.valdenix.network.CleanupPayload;
import com.valdenix.network.CleanupStopPayload;
import com.valdenix.network.ClientPacketHooks;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Loaded only on the physical client, so the client-side classes referenced here are never loaded
 * on a dedicated server.
 */
@Mod(value = "sablecollapsingcaves", dist = Dist.CLIENT)
public class ValdeNixClient {

    public ValdeNixClient() {
        // Wire up packet hooks so common net code dispatches to the client handlers
        // without holding a direct client-class reference.
        ClientPacketHooks.setHooks(new ClientPacketHooks.Hooks() {
            @Override
            public void caveInStart(CaveInPayload payload) {
                CaveInClientNetworking.handleCaveInStart(payload);
            }

            @Override
            public void caveInStop(CaveInStopPayload payload) {
                CaveInClientNetworking.handleCaveInStop(payload);
            }

            @Override
            public void cleanupStart(CleanupPayload payload) {
                CaveInClientNetworking.handleCleanupStart(payload);
            }

            @Override
            public void cleanupStop(CleanupStopPayload payload) {
                CaveInClientNetworking.handleCleanupStop(payload);
            }

            @Override
            public void blockLandTilt(BlockLandTiltPayload payload) {
                CaveInClientNetworking.handleBlockLandTilt(payload);
            }
        });
    }

    @EventBusSubscriber(modid = "sablecollapsingcaves", value = Dist.CLIENT)
    public static class ClientEvents {

        @SubscribeEvent
        static void onClientTick(ClientTickEvent.Post event) {
            // Post runs after the tick's game logic, so each effect advances once per client tick.
            ScreenShakeHandler.tick();
            CaveAshHandler.tick();
            CaveSmokeHandler.tick();
            CaveFogHandler.tick();
            // Drop rumble/cleanup sound references once the sounds have stopped.
            CaveInClientNetworking.ACTIVE_RUMBLES.removeIf(AbstractTickableSoundInstance::isStopped);
            CaveInClientNetworking.ACTIVE_CLEANUPS.removeIf(AbstractTickableSoundInstance::isStopped);
        }

        @SubscribeEvent
        static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            CaveInGreeting.showOnce();
        }

        @SubscribeEvent
        static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Resetting on logout keeps shake, regions, fog and queued sounds from one server from
            // carrying into the next connection.
            ScreenShakeHandler.reset();
            CaveInRegions.reset();
            CaveFogHandler.reset();
            CaveInClientNetworking.clearAll();
        }

        @SubscribeEvent
        static void onRenderFog(ViewportEvent.RenderFog event) {
            // Fog distance and colour come from separate viewport events, so both are routed to
            // the same handler.
            CaveFogHandler.renderFog(event);
        }

        @SubscribeEvent
        static void onFogColour(ViewportEvent.ComputeFogColor event) {
            CaveFogHandler.fogColour(event);
        }
    }
}
