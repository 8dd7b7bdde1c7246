// Stand-in for Minecraft's LootContextParamSets: which parameters a loot use provides.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    /**
     * Plain sets; Minecraft separates required and optional parameters.
     */
    public static final Set<LootContextParam<?>> COMMAND = Set.of(LootContextParams.ORIGIN);
    public static final Set<LootContextParam<?>> GIFT = Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY);
    public static final Set<LootContextParam<?>> ADVANCEMENT_ENTITY = Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY);

    private LootContextParamSets() {}
}
