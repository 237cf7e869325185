// Stand-in for Minecraft's Tag: an NBT value and the ids of its kinds.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_LONG_ARRAY = 12;

    /** The value is wrapped as it is stored, so a tag's kind is told by its Java type. */
    static byte idOf(Object value) {
        if (value instanceof Integer) {
            return TAG_INT;
        }
        if (value instanceof Long) {
            return TAG_LONG;
        }
        if (value instanceof String) {
            return TAG_STRING;
        }
        if (value instanceof long[]) {
            return TAG_LONG_ARRAY;
        }
        return value instanceof ListTag ? TAG_LIST : TAG_COMPOUND;
    }
}
