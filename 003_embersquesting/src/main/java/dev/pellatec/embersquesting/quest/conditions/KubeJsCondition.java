/*
 * Hands the decision to a script-side condition registered under an id, through
 * Hooks.kubeCondition, passing the player and the id.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.server.compat.Hooks;

import net.minecraft.server.level.ServerPlayer;

public record KubeJsCondition(String id) implements Condition {

    public static final MapCodec<KubeJsCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(KubeJsCondition::id)
    ).apply(i, KubeJsCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.KUBEJS;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // The result is whatever the hook returns; this record only stores the id string and
        // serializes it.
        return Hooks.kubeCondition.test(player, id);
    }
}
