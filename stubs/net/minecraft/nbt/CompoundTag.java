// Stand-in for Minecraft's CompoundTag: named NBT values; a missing or mistyped key reads as zero or empty.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    public boolean contains(String key, int type) {
        return values.containsKey(key) && Tag.idOf(values.get(key)) == type;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value.clone());
    }

    public void put(String key, Tag value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return contains(key, TAG_INT) ? (Integer) values.get(key) : 0;
    }

    public long getLong(String key) {
        return contains(key, TAG_LONG) ? (Long) values.get(key) : 0L;
    }

    public String getString(String key) {
        return contains(key, TAG_STRING) ? (String) values.get(key) : "";
    }

    public long[] getLongArray(String key) {
        return contains(key, TAG_LONG_ARRAY) ? ((long[]) values.get(key)).clone() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return contains(key, TAG_COMPOUND) ? (CompoundTag) values.get(key) : new CompoundTag();
    }

    /** The list under the key, or an empty one when it is missing or holds another kind of entry. */
    public ListTag getList(String key, int elementType) {
        if (contains(key, TAG_LIST)) {
            ListTag list = (ListTag) values.get(key);
            if (list.isEmpty() || Tag.idOf(list.get(0)) == elementType) {
                return list;
            }
        }
        return new ListTag();
    }
}
