/*
 * Packet payload that names a single block position for a cleanup stop, encoded as that one packed
 * position.
 */
package com.valdenix.network;

import com.valdenix.ValdeNix;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Only the position is sent, so the receiver must identify the cleanup to stop by position alone.
 */
public record CleanupStopPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<CleanupStopPayload> TYPE = new Type<>(ValdeNix.id("cleanup_stop"));

    public static final StreamCodec<FriendlyByteBuf, CleanupStopPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> buffer.writeBlockPos(payload.pos),
        buffer -> new CleanupStopPayload(buffer.readBlockPos()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
