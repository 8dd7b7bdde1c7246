/*
 * Passes when a mod with the given id is loaded; the player argument plays no part.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.platform.PlatformHelper;

import net.minecraft.server.level.ServerPlayer;

public record ModLoadedCondition(String mod) implements Condition {

    public static final MapCodec<ModLoadedCondition> CODEC = Codec.STRING.fieldOf("mod")
            .xmap(ModLoadedCondition::new, ModLoadedCondition::mod);

    @Override
    public ConditionType<?> type() {
        return Conditions.MOD_LOADED;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Goes through PlatformHelper for the loader lookup. The result depends on neither the
        // player nor a position.
        return PlatformHelper.getInstance().isModLoaded(mod);
    }
}
