package com.valdenix.client;

import com.valdenix.ValdeNix;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Tells the player once per game run, at their first login, that cave roofs can now come down.
 */
public final class CaveInGreeting {

    // The greeting's key in the lang file.
    private static final String GREETING_KEY = "chat." + ValdeNix.MOD_ID + ".greeting";

    private static boolean shown;

    private CaveInGreeting() {
    }

    public static void showOnce() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (shown || player == null) {
            return;
        }
        shown = true;
        player.displayClientMessage(Component.translatable(GREETING_KEY), false);
    }
}
