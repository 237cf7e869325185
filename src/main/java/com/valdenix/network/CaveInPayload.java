/*
 * Describes a cave-in event as a packet payload: a centre position, an effect range, a shake
 * strength, a radius and a vertical band from lowestY to highestY. The codec writes these fields
 * in a fixed order and reads them back in the same order.
 */
package com.valdenix.network;

import com.valdenix.ValdeNix;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CaveInPayload(BlockPos pos, int effectRange, float shakeIntensity, int radius, int lowestY, int highestY)
    implements CustomPacketPayload {
    public static final Type<CaveInPayload> TYPE = new Type<>(ValdeNix.id("cave_in"));

    public static final StreamCodec<FriendlyByteBuf, CaveInPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> {
            buffer.writeBlockPos(payload.pos);
            buffer.writeVarInt(payload.effectRange);
            buffer.writeFloat(payload.shakeIntensity);
            // effectRange and radius are sent as varints, which take fewer bytes for small
            // non-negative values but five bytes for any negative one.
            buffer.writeVarInt(payload.radius);
            // The Y bounds use fixed four-byte ints, since heights can be negative and would then
            // always cost five bytes as varints.
            buffer.writeInt(payload.lowestY);
            buffer.writeInt(payload.highestY);
        },
        buffer -> new CaveInPayload(buffer.readBlockPos(), buffer.readVarInt(), buffer.readFloat(),
            buffer.readVarInt(), buffer.readInt(), buffer.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
