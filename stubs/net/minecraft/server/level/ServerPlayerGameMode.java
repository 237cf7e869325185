// Stand-in for Minecraft's ServerPlayerGameMode: a player breaking a block, with the break event first.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Posts the break event and, unless a listener cancels it, removes the block. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return false;
        }
        return level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
