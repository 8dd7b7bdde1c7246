/*
 * Grants a locate result by passing the player, the quest name and the LocateContent to
 * Locator.reward. The codec reads target, radius, label and outputs flat from the reward's own
 * fields and rebuilds the LocateContent record from them. The icon is a compass. The description
 * uses the label when one is set, and otherwise a generic text naming the target's kind and
 * reference.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.server.Locator;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record LocateReward(LocateContent content) implements Reward {
    public static final MapCodec<LocateReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            LocateContent.Target.CODEC.forGetter(r -> r.content.target()),
            Codec.INT.optionalFieldOf("radius", 0).forGetter(r -> r.content.radius()),
            Codec.STRING.optionalFieldOf("label", "").forGetter(r -> r.content.label()),
            LocateContent.Outputs.CODEC.forGetter(r -> r.content.outputs())
    ).apply(i, (target, radius, label, outputs) -> new LocateReward(
            new LocateContent(target, radius, label, outputs))));

    @Override
    public RewardType<?> type() {
        return Rewards.LOCATE;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.COMPASS);
    }

    @Override
    public void give(ServerPlayer player) {
        // Called without a quest name, the empty string is passed to Locator.
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        Locator.reward(player, quest, content);
    }

    @Override
    public Component describe() {
        return content.label().isEmpty()
                ? Component.translatable("embersquesting.reward.locate",
                Names.named(content.target().kind().getSerializedName(), content.target().ref()))
                : Markup.component(content.label());
    }
}
