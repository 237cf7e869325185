package com.valdenix.example;

import com.valdenix.ValdeNix;
import com.valdenix.ValdeNixClient;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays the host's part in a world of stand-ins: loads the mod as the game does, builds a cave,
 * logs a player in, breaks a block in the cave and ticks server and client until the cave-in has
 * settled back, printing what the mod did.
 */
public final class CaveInExample {

    // The cave: rock from x, z = -12 to 12 and y = 30 to 58 (the surface), with a room of air
    // from -6 to 6 across between the floor and the roof layers.
    public static final int ROCK_HALF = 12;
    public static final int ROCK_BOTTOM = 30;
    public static final int SURFACE = 58;
    public static final int ROOM_HALF = 6;
    public static final int FLOOR = 44;
    public static final int ROOF = 53;

    // Ticks the example runs at most.
    private static final int MAX_TICKS = 3000;
    // The far fog distance of the renderer with no fog of the mod's.
    private static final float RENDER_FAR = 192.0F;

    private CaveInExample() {
    }

    public static void main(String[] args) throws IOException {
        // As a user would, before starting the game: every broken block underground starts a cave-in.
        Path config = FMLPaths.CONFIGDIR.get().resolve(ValdeNix.MOD_ID + ".json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"caveInChance\": 100}");
        loadMods();
        MinecraftServer server = startServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = join(level, 0.5, FLOOR + 1, 0.5);
        System.out.println("Chat: " + Minecraft.getInstance().player.messages);

        BlockPos broken = new BlockPos(2, FLOOR, 0);
        System.out.println("The player breaks the floor block at " + broken + ".");
        player.gameMode.destroyBlock(broken);
        int told = 0;
        int settled = -1;
        for (int tick = 1; tick <= MAX_TICKS && (settled < 0 || tick <= settled + 5); tick++) {
            tick(server);
            for (; told < player.received.size(); told++) {
                System.out.printf("tick %d: the client handled %s%n", tick, player.received.get(told));
            }
            int pieces = SubLevelContainer.getContainer(level).getAllSubLevels().size();
            if (tick % 40 == 0) {
                System.out.printf("tick %d: %d pieces in the physics world, %d blocks back in the cave,"
                    + " fog far plane %.0f, player view yaw %.2f%n", tick, pieces, blocksInRoom(level),
                    fogFarPlane(), Minecraft.getInstance().player.getYRot());
            }
            if (tick == 200) {
                System.out.println("The player walks out onto the surface, so the pieces may settle back.");
                player.teleportTo(ROCK_HALF + 0.5, SURFACE + 1, 0.5);
            }
            if (tick > 200 && pieces == 0 && settled < 0) {
                System.out.printf("tick %d: every piece is back in the world as blocks.%n", tick);
                settled = tick;
            }
        }
        printTotals(level);
        server.stop();
    }

    /** Constructs the two @Mod classes with a mod bus and posts the registration events, as the loader does. */
    public static void loadMods() {
        IEventBus modBus = BusBuilder.builder().build();
        new ValdeNix(modBus);
        new ValdeNixClient();
        // As FML's scan of @EventBusSubscriber classes registers them.
        NeoForge.EVENT_BUS.register(ValdeNixClient.ClientEvents.class);
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** A started server whose overworld holds the cave. */
    public static MinecraftServer startServer() {
        MinecraftServer server = new MinecraftServer();
        buildCave(server.overworld());
        server.start();
        return server;
    }

    public static void buildCave(ServerLevel level) {
        for (int x = -ROCK_HALF; x <= ROCK_HALF; x++) {
            for (int z = -ROCK_HALF; z <= ROCK_HALF; z++) {
                for (int y = ROCK_BOTTOM; y <= SURFACE; y++) {
                    boolean room = Math.abs(x) <= ROOM_HALF && Math.abs(z) <= ROOM_HALF && y > FLOOR && y < ROOF;
                    level.setBlockAndUpdate(new BlockPos(x, y, z),
                        (room ? Blocks.CAVE_AIR : Blocks.STONE).defaultBlockState());
                }
            }
        }
    }

    /** A player joins the level there, and the client logs in as that player. */
    public static ServerPlayer join(ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level, x, y, z);
        level.addFreshEntity(player);
        Minecraft.getInstance().login(player);
        return player;
    }

    /** One game tick of the server, then of the client. */
    public static void tick(MinecraftServer server) {
        server.tick();
        Minecraft.getInstance().tick();
    }

    /** The far fog distance the renderer would draw this frame with. */
    public static float fogFarPlane() {
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN,
            new Camera(FogType.NONE), 0.0, 0.0F, RENDER_FAR);
        return NeoForge.EVENT_BUS.post(fog).getFarPlaneDistance();
    }

    /** Solid blocks in the room's air, that is, pieces put back as blocks. */
    public static int blocksInRoom(ServerLevel level) {
        return solidOverRoom(level, FLOOR + 1, ROOF - 1);
    }

    /** Solid blocks over the room's floor area, from one height to another. */
    private static int solidOverRoom(ServerLevel level, int fromY, int toY) {
        int count = 0;
        for (int x = -ROOM_HALF; x <= ROOM_HALF; x++) {
            for (int z = -ROOM_HALF; z <= ROOM_HALF; z++) {
                for (int y = fromY; y <= toY; y++) {
                    count += level.getBlockState(new BlockPos(x, y, z)).isAir() ? 0 : 1;
                }
            }
        }
        return count;
    }

    private static void printTotals(ServerLevel level) {
        Map<String, Integer> counts = new TreeMap<>();
        level.sounds.forEach(sound -> counts.merge("sound " + sound.sound().location(), 1, Integer::sum));
        level.particles.forEach(particle -> counts.merge("server particles " + particle.options(), particle.count(), Integer::sum));
        Minecraft.getInstance().level.particles.forEach(particle -> counts.merge("client particle " + particle.options(), 1, Integer::sum));
        level.drops.forEach(drop -> counts.merge("dropped " + drop.stack(), 1, Integer::sum));
        counts.forEach((what, count) -> System.out.println(what + ": " + count));
        System.out.println("Roof blocks still standing: " + solidOverRoom(level, ROOF, ROOF));
    }
}
