/*
 * Packet payload that starts a cleanup at a block position, carrying a range and a sound duration
 * in ticks.
 */
package com.valdenix.network;

import com.valdenix.ValdeNix;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CleanupPayload(BlockPos pos, int range, int soundTicks) implements CustomPacketPayload {
    public static final Type<CleanupPayload> TYPE = new Type<>(ValdeNix.id("cleanup"));

    public static final StreamCodec<FriendlyByteBuf, CleanupPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> {
            // The field order here must match the constructor argument order in the decoder below.
            buffer.writeBlockPos(payload.pos);
            // Both ints are varints, which stay compact for the small non-negative values they are
            // likely to hold.
            buffer.writeVarInt(payload.range);
            buffer.writeVarInt(payload.soundTicks);
        },
        buffer -> new CleanupPayload(buffer.readBlockPos(), buffer.readVarInt(), buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
