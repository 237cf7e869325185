/*
 * Saves and restores a debris piece's identity in a CompoundTag: its cave-in id, origin, block
 * offsets and states, epicentre, radius and settle ticks. write nests every field under one
 * namespaced key, isDebris recognises a tag by that key or an older one, and read unpacks either
 * form into a Record. Positions are stored as packed longs. Offsets and states are stored as two
 * separate sequences that are paired by index, so element i of one belongs with element i of the
 * other.
 */
package com.valdenix.physics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * CompoundTag serialization for the identity of a debris sub-level.
 */
public final class DebrisTag {
    private static final String ROOT = "sablecollapsingcaves";
    // Older saves stored the data under this key; it is still read but never written.
    private static final String LEGACY_ROOT = "valdenix";

    private static final String CAVE_IN = "cave_in";
    private static final String EPICENTRE = "epicentre";
    private static final String RADIUS = "radius";
    private static final String SETTLE_TICKS = "settle_ticks";
    private static final String ORIGIN = "origin";
    private static final String OFFSETS = "offsets";
    private static final String STATES = "states";

    private DebrisTag() {
    }

    public record Record(
        long caveInId,
        BlockPos origin,
        List<BlockPos> offsets,
        List<BlockState> states,
        BlockPos epicentre,
        int radius,
        int settleTicks
    ) {
    }

    public static CompoundTag write(
        long caveInId,
        BlockPos origin,
        List<BlockPos> offsets,
        List<BlockState> states,
        BlockPos epicentre,
        int radius,
        int settleTicks
    ) {
        CompoundTag inner = new CompoundTag();
        inner.putLong(CAVE_IN, caveInId);
        // Each BlockPos is packed into a single long with asLong, and read unpacks it with
        // BlockPos.of.
        inner.putLong(EPICENTRE, epicentre.asLong());
        inner.putInt(RADIUS, radius);
        inner.putInt(SETTLE_TICKS, settleTicks);
        inner.putLong(ORIGIN, origin.asLong());

        // Offsets become one long array rather than a list of tags, which keeps the stored form
        // compact.
        long[] packedOffsets = new long[offsets.size()];
        for (int i = 0; i < offsets.size(); i++) {
            packedOffsets[i] = offsets.get(i).asLong();
        }
        inner.putLongArray(OFFSETS, packedOffsets);

        // Each state is written as its own compound, in the same order as the offsets, so read can
        // pair them by index.
        ListTag stateList = new ListTag();
        for (BlockState state : states) {
            stateList.add(NbtUtils.writeBlockState(state));
        }
        inner.put(STATES, stateList);

        // Wrap our mod data in a single namespaced key.
        CompoundTag root = new CompoundTag();
        root.put(ROOT, inner);
        return root;
    }

    public static boolean isDebris(CompoundTag tag) {
        // A null tag counts as not debris, and a tag with either root key counts as debris, so the
        // older saves are still recognised.
        return tag != null && (tag.contains(ROOT, Tag.TAG_COMPOUND) || tag.contains(LEGACY_ROOT, Tag.TAG_COMPOUND));
    }

    public static Record read(ServerLevel level, CompoundTag tag) {
        if (!isDebris(tag)) {
            return null;
        }
        // When both keys are present, the current root wins and the legacy one is ignored.
        CompoundTag inner = tag.contains(ROOT, Tag.TAG_COMPOUND)
            ? tag.getCompound(ROOT) : tag.getCompound(LEGACY_ROOT);
        long[] packedOffsets = inner.getLongArray(OFFSETS);
        ListTag stateList = inner.getList(STATES, Tag.TAG_COMPOUND);
        // If the two sequences differ in length, the extra entries of the longer one are dropped.
        // For example, 5 offsets and 3 states give 3 blocks.
        int size = Math.min(packedOffsets.length, stateList.size());
        // A tag with no blocks yields null, which is the same result as a tag that is not debris
        // at all.
        if (size <= 0) {
            return null;
        }

        // Block states are resolved through this level's block registry, so the state compounds
        // are decoded against the blocks registered there.
        HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);
        List<BlockPos> offsets = new ArrayList<>(size);
        List<BlockState> states = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            offsets.add(BlockPos.of(packedOffsets[i]));
            states.add(NbtUtils.readBlockState(blocks, stateList.getCompound(i)));
        }

        // Scalar keys that are absent read back as zero, so a missing origin or epicentre becomes
        // the position 0,0,0 rather than an error.
        return new Record(
            inner.getLong(CAVE_IN),
            BlockPos.of(inner.getLong(ORIGIN)),
            offsets,
            states,
            BlockPos.of(inner.getLong(EPICENTRE)),
            inner.getInt(RADIUS),
            inner.getInt(SETTLE_TICKS)
        );
    }
}
