/*
 * Checks the player's experience level against Bounds whose limits are restricted to zero and
 * above.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** The player's XP level is within the bounds. */
public record XpLevelCondition(Bounds level) implements Condition {
    /**
     * Bounds is a map codec, so its fields sit directly in this condition's map rather than under
     * a level key.
     */
    public static final MapCodec<XpLevelCondition> CODEC = Bounds.codec(0, Integer.MAX_VALUE, true)
            .xmap(XpLevelCondition::new, XpLevelCondition::level);

    @Override
    public ConditionType<?> type() {
        return Conditions.XP_LEVEL;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return level.test(player.experienceLevel);
    }
}
