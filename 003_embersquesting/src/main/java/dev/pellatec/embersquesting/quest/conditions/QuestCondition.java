/*
 * Checks another quest's state for the player in the server's current quest book. The wanted
 * status defaults to COMPLETED when omitted.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.server.QuestApi;
import dev.pellatec.embersquesting.server.ServerQuests;

import net.minecraft.server.level.ServerPlayer;

/** Current state of another quest. {@code COMPLETED} also matches a claimed quest. */
public record QuestCondition(String quest, QuestState status) implements Condition {
    public static final MapCodec<QuestCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.STRING.fieldOf("quest").forGetter(QuestCondition::quest),
                    QuestState.CODEC.optionalFieldOf("status", QuestState.COMPLETED).forGetter(QuestCondition::status)
            ).apply(instance, QuestCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.QUEST;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // When QuestApi returns null, the condition fails without calling matches.
        QuestState current = QuestApi.state(player, ServerQuests.book(), quest);
        return current != null && matches(current);
    }

    public boolean matches(QuestState current) {
        // Exact match plus one widening: wanting COMPLETED accepts CLAIMED, but wanting CLAIMED
        // does not accept COMPLETED.
        return current == status || status == QuestState.COMPLETED && current == QuestState.CLAIMED;
    }
}
