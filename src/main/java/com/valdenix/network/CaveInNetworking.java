package com.valdenix.network;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The mod's packets: all go from the server to the client. The handlers reach the client code only
 * through {@link ClientPacketHooks}, so this class loads on a dedicated server too.
 */
public final class CaveInNetworking {

    // Both sides must carry the same version to connect.
    private static final String PROTOCOL_VERSION = "1";

    private CaveInNetworking() {
    }

    /** Listens on the mod bus. */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        registrar.playToClient(CaveInPayload.TYPE, CaveInPayload.STREAM_CODEC,
            (payload, context) -> dispatch(hooks -> hooks.caveInStart(payload)));
        registrar.playToClient(CaveInStopPayload.TYPE, CaveInStopPayload.STREAM_CODEC,
            (payload, context) -> dispatch(hooks -> hooks.caveInStop(payload)));
        registrar.playToClient(CleanupPayload.TYPE, CleanupPayload.STREAM_CODEC,
            (payload, context) -> dispatch(hooks -> hooks.cleanupStart(payload)));
        registrar.playToClient(CleanupStopPayload.TYPE, CleanupStopPayload.STREAM_CODEC,
            (payload, context) -> dispatch(hooks -> hooks.cleanupStop(payload)));
        registrar.playToClient(BlockLandTiltPayload.TYPE, BlockLandTiltPayload.STREAM_CODEC,
            (payload, context) -> dispatch(hooks -> hooks.blockLandTilt(payload)));
    }

    /** The hooks are null where no client mod class was loaded. */
    private static void dispatch(Consumer<ClientPacketHooks.Hooks> call) {
        ClientPacketHooks.Hooks hooks = ClientPacketHooks.getHooks();
        if (hooks != null) {
            call.accept(hooks);
        }
    }

    public static void sendCaveInStart(ServerPlayer player, CaveInPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendCaveInStop(ServerPlayer player, BlockPos pos) {
        PacketDistributor.sendToPlayer(player, new CaveInStopPayload(pos));
    }

    public static void sendCleanupStart(ServerPlayer player, BlockPos pos, int range, int soundTicks) {
        PacketDistributor.sendToPlayer(player, new CleanupPayload(pos, range, soundTicks));
    }

    /** To everyone in the level, since any of them may have been told of the sound. */
    public static void sendCleanupStop(ServerLevel level, BlockPos pos) {
        PacketDistributor.sendToPlayersInDimension(level, new CleanupStopPayload(pos));
    }

    /** Sends the yaw, in the game's degrees, that turns the player towards the impact. */
    public static void sendBlockLandTilt(ServerPlayer player, double x, double z) {
        double dx = x - player.getX();
        double dz = z - player.getZ();
        // The game's yaw 0 faces +z and grows towards -x, so it is atan2 less a quarter turn.
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        PacketDistributor.sendToPlayer(player, new BlockLandTiltPayload(yaw));
    }
}
