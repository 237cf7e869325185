// Stand-in for Minecraft's ListTag: an ordered list of NBT values.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {

    public CompoundTag getCompound(int index) {
        return get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }
}
