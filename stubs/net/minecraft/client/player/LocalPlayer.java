// Stand-in for Minecraft's LocalPlayer: the client's player, standing where its server player stands, with
// its own view angles and the chat lines shown to it.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class LocalPlayer extends Entity {
    public final List<Component> messages = new ArrayList<>();

    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(EntityType.PLAYER, 0.0, 0.0, 0.0);
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    @Override
    public double getX() {
        return serverPlayer.getX();
    }

    @Override
    public double getY() {
        return serverPlayer.getY();
    }

    @Override
    public double getZ() {
        return serverPlayer.getZ();
    }

    public void displayClientMessage(Component message, boolean overlay) {
        messages.add(message);
    }
}
