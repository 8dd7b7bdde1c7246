// Stand-in for Minecraft's LootParams: the level, parameters and luck of one loot roll.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public record LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }
        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }
        /**
         * Ignores the set; Minecraft checks that required parameters are present and throws if
         * not.
         */
        public LootParams create(Set<LootContextParam<?>> set) { return new LootParams(level, Map.copyOf(params), luck); }
    }
}
