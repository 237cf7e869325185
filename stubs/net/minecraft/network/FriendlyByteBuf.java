// Stand-in for Minecraft's FriendlyByteBuf: a Netty buffer with the game's VarInt and block position codings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteBuf buffer = Unpooled.buffer();

    public FriendlyByteBuf writeVarInt(int value) {
        // Seven bits a byte, lowest first; the top bit says another byte follows.
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte next;
        do {
            next = buffer.readByte();
            value |= (next & 0x7F) << shift;
            shift += 7;
        } while ((next & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        buffer.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(buffer.readLong());
    }

    public FriendlyByteBuf writeInt(int value) {
        buffer.writeInt(value);
        return this;
    }

    public int readInt() {
        return buffer.readInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        buffer.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return buffer.readFloat();
    }
}
