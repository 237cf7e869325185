/*
 * Checks that the login greeting shows once per game run: the first player gets one message that
 * begins with the mod's name, and a player logging in again after a logout gets none.
 */
package com.valdenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenix.TestWorld;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class CaveInGreetingTest {

    @Test
    void theGreetingShowsAtTheFirstLoginOfAGameRunOnly() {
        try (TestWorld world = new TestWorld()) {
            assertEquals(1, Minecraft.getInstance().player.messages.size());
            assertTrue(Minecraft.getInstance().player.messages.get(0).getString().startsWith("Sable Collapsing Caves:"));
            Minecraft.getInstance().logout();
            Minecraft.getInstance().login(world.player);
            assertTrue(Minecraft.getInstance().player.messages.isEmpty());
        }
    }
}
