/*
 * Checks the player's command tags, as managed by /tag, for an exact string.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** Whether the player carries an entity tag. */
public record TagCondition(String tag) implements Condition {
    public static final MapCodec<TagCondition> CODEC = Codec.STRING.fieldOf("tag")
            .xmap(TagCondition::new, TagCondition::tag);

    @Override
    public ConditionType<?> type() {
        return Conditions.TAG;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Case-sensitive set lookup; the tag is neither trimmed nor validated.
        return player.entityTags().contains(tag);
    }
}
