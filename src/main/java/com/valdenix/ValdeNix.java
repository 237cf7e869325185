package com.valdenix;

import com.valdenix.cavein.CaveInManager;
import com.valdenix.config.ValdeNixConfig;
import com.valdenix.debug.CaveInRadiusDebug;
import com.valdenix.network.CaveInNetworking;
import com.valdenix.physics.CaveInDebrisManager;
import com.valdenix.sound.CaveInSounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The common side of the mod, loaded on the client and on a dedicated server alike. It joins the
 * cave-ins, their physics pieces and their packets to the game.
 */
@Mod(ValdeNix.MOD_ID)
public class ValdeNix {

    /** The mod id, as the game, the payload ids and the resources know it. */
    public static final String MOD_ID = "sablecollapsingcaves";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The game constructs the mod with its mod bus. The config is read first, since the listeners
     * below read it from their first call.
     */
    public ValdeNix(IEventBus modBus) {
        ValdeNixConfig.load();
        CaveInSounds.register(modBus);
        modBus.addListener(CaveInNetworking::register);

        NeoForge.EVENT_BUS.addListener(ValdeNix::onServerTick);
        NeoForge.EVENT_BUS.addListener(ValdeNix::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(ValdeNix::onServerStarting);
        NeoForge.EVENT_BUS.addListener(ValdeNix::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(ValdeNix::onServerStopping);
    }

    /** An id in the mod's namespace. */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** Post, so every level has ticked its blocks and physics before the cave-ins move on. */
    private static void onServerTick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            CaveInManager.tick(level);
            CaveInDebrisManager.get(level).tick();
            CaveInRadiusDebug.tick(level);
        }
    }

    /** Fired before the block goes, so the broken block is still there to be the epicentre. */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            CaveInManager.onBlockBroken(level, event.getPos());
        }
    }

    /** A new server drops the managers of levels that an earlier one in this game run left behind. */
    private static void onServerStarting(ServerStartingEvent event) {
        CaveInDebrisManager.forgetStaleLevels(event.getServer());
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            CaveInDebrisManager.forgetLevel(level);
        }
    }

    /**
     * Runs before the levels are saved, so no piece is saved in mid-air: every piece goes back into
     * the world as blocks, and running cave-ins are forgotten.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        CaveInManager.clear();
        CaveInDebrisManager.clearAll();
    }
}
