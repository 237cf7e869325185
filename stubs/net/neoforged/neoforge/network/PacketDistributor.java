// Stand-in for NeoForge's PacketDistributor: encodes a payload with the codec registered for its type, decodes
// the bytes as the player's client would, and hands the copy to the registered handler when that player is the
// one the client plays as.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.toClient(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("The payload " + payload.type().id() + " is not registered.");
        }
        deliver(player, registration, payload);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) {
        level.players().forEach(player -> sendToPlayer(player, payload));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(ServerPlayer player,
            PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        T copy = registration.codec().decode(buffer);
        player.received.add(copy);
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && local.serverPlayer() == player) {
            registration.handler().handle(copy, new IPayloadContext() { });
        }
    }
}
