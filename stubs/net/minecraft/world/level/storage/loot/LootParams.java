// Stand-in for Minecraft's LootParams: the inputs a block's loot is rolled with. The stand-in's
// blocks drop themselves, so nothing reads them.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class LootParams {
    private LootParams() {
    }

    public static class Builder {
        public Builder(ServerLevel level) {
        }

        public <T> Builder withParameter(LootContextParams.Param<T> param, T value) {
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParams.Param<T> param, T value) {
            return this;
        }
    }
}
