package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.tasks.AdvancementTask;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Passes while the player has an advancement done, or a single criterion of it. */
public record AdvancementCondition(Identifier advancement, Optional<String> criterion) implements Condition {

    /**
     * Only a missing criterion field leaves the Optional empty; a present field is kept as
     * written, even when it is empty.
     */
    public static final MapCodec<AdvancementCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("advancement").forGetter(AdvancementCondition::advancement),
            Codec.STRING.optionalFieldOf("criterion").forGetter(AdvancementCondition::criterion))
            .apply(instance, AdvancementCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.ADVANCEMENT;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // The same check the advancement task makes, so an unknown advancement never passes.
        return AdvancementTask.done(player, this.advancement, this.criterion);
    }
}
