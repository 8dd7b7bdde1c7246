/*
 * Leaves the reward's effect to scripts. give passes the reward to QuestEvents and logs a warning
 * when that call reports no handler. An optional label and an optional item icon id only change
 * how the reward is shown. The codec reuses CustomTask's id codec for the id.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.tasks.CustomTask;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.server.QuestEvents;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A reward handled by a script; see {@link CustomTask} for the id format. */
public record CustomReward(String id, Optional<String> label, Optional<Identifier> iconId) implements Reward {
    public static final MapCodec<CustomReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            CustomTask.ID.fieldOf("id").forGetter(CustomReward::id),
            Codec.STRING.optionalFieldOf("label").forGetter(CustomReward::label),
            Identifier.CODEC.optionalFieldOf("icon").forGetter(CustomReward::iconId)
    ).apply(i, CustomReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.CUSTOM;
    }

    @Override
    public void give(ServerPlayer player) {
        // A false result means no script took the reward; give then does nothing beyond logging.
        if (!QuestEvents.customReward(player, this)) {
            Constants.LOGGER.warn("No script handled custom reward {}", id);
        }
    }

    @Override
    public ItemStack icon() {
        // A missing or unregistered icon id yields an empty stack rather than a fallback item.
        return iconId.flatMap(BuiltInRegistries.ITEM::getOptional)
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }

    @Override
    public Component describe() {
        // The label is parsed as markup. Without one, the id is shown through the generic custom
        // reward text.
        return label.map(Markup::component)
                .orElseGet(() -> Component.translatable("embersquesting.reward.custom", id));
    }
}
