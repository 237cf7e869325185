package com.valdenix.network;

import com.valdenix.ValdeNix;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Names the cave-in that ended by its epicentre, the key the client keeps its regions and rumbles
 * under.
 */
public record CaveInStopPayload(BlockPos pos) implements CustomPacketPayload {
    /**
     * The id must differ from the other payload ids, since the type selects this codec.
     */
    public static final Type<CaveInStopPayload> TYPE = new Type<>(ValdeNix.id("cave_in_stop"));

    public static final StreamCodec<FriendlyByteBuf, CaveInStopPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> buffer.writeBlockPos(payload.pos),
        buffer -> new CaveInStopPayload(buffer.readBlockPos()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
