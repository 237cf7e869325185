/*
 * Carries one yaw angle between sides as a custom packet payload tagged block_land_tilt, encoded
 * as a single float.
 */
package com.valdenix.network;

import com.valdenix.ValdeNix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BlockLandTiltPayload(float yaw) implements CustomPacketPayload {
    public static final Type<BlockLandTiltPayload> TYPE = new Type<>(ValdeNix.id("block_land_tilt"));

    /**
     * The decoder reads exactly the one float the encoder writes, so sender and receiver must use
     * the same layout.
     */
    public static final StreamCodec<FriendlyByteBuf, BlockLandTiltPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> buffer.writeFloat(payload.yaw),
        buffer -> new BlockLandTiltPayload(buffer.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
