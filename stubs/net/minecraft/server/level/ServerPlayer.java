// Stand-in for Minecraft's ServerPlayer: a player in a server level, with the payloads sent to its client.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
    /** Every payload sent to this player, as its client decoded it. */
    public final List<CustomPacketPayload> received = new ArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    private final ServerLevel level;

    public ServerPlayer(ServerLevel level, double x, double y, double z) {
        super(EntityType.PLAYER, x, y, z);
        this.level = level;
    }

    public ServerLevel serverLevel() {
        return level;
    }
}
