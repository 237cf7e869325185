// Stand-in for Minecraft's ServerLevel: a map of block states with a game time, entities and players.
// Sounds, particles and dropped items are kept in lists so a run can print them.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    public record Sound(SoundEvent sound, Vec3 at, float volume) {
    }

    public record Drop(BlockPos pos, ItemStack stack) {
    }

    public final List<Sound> sounds = new ArrayList<>();
    public final List<Particles> particles = new ArrayList<>();
    public final List<Drop> drops = new ArrayList<>();
    /** Work that other mods hook into each level tick, such as a physics step. */
    public final List<Runnable> tickHooks = new ArrayList<>();

    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private long gameTime;

    public ServerLevel(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Only advances the game time and runs the hooks; the game's level tick also ticks entities,
     * blocks and weather.
     */
    public void tick() {
        gameTime++;
        tickHooks.forEach(Runnable::run);
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Unset positions read as air, even outside the build height, where the game returns void
        // air.
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    /**
     * Always returns true and updates no neighbours; the game returns false outside the build
     * height.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state == Blocks.AIR.defaultBlockState()) {
            blocks.remove(pos.asLong());
        } else {
            blocks.put(pos.asLong(), state);
        }
        return true;
    }

    /**
     * The registry argument is ignored; every lookup finds blocks by id.
     */
    public HolderLookup<Block> holderLookup(ResourceKey<Block> registry) {
        return Block::byId;
    }

    public DamageSources damageSources() {
        return new DamageSources();
    }

    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, null, player -> true);
    }

    public ServerPlayer getPlayerByUUID(UUID id) {
        return players().stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    /** Entities of the class inside the area (anywhere when it is null) that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && (area == null || area.intersects(entity.getBoundingBox()))
                && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, area, entity -> entity != except && filter.test(entity));
    }

    /** Whether the box is clear of every solid block; entities do not block here. */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        sounds.add(new Sound(sound, new Vec3(x, y, z), volume));
    }

    /**
     * Returns the requested count, where the game returns how many players were sent the
     * particles; spread and speed are ignored.
     */
    public int sendParticles(ParticleOptions options, double x, double y, double z, int count, double spreadX,
                             double spreadY, double spreadZ, double speed) {
        particles.add(new Particles(options, new Vec3(x, y, z), count));
        return count;
    }
}
