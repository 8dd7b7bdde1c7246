/*
 * Credits an amount of a named resource, optionally narrowed by a variant, to the ProgressStore
 * bank that Owners.bank picks for the player and quest, then tells the player in a chat message.
 * The resource and variant are banked and described by their id strings, and an absent variant
 * becomes the empty string. ResourceKinds turns kind, variant and amount into the display text and
 * icon.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.ResourceKinds;
import dev.pellatec.embersquesting.server.Owners;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Credits an amount of a generic resource to the player's bank. */
public record ResourceReward(Identifier resource, Optional<Identifier> variant, long amount) implements Reward {
    public static final MapCodec<ResourceReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("resource").forGetter(ResourceReward::resource),
            Identifier.CODEC.optionalFieldOf("variant").forGetter(ResourceReward::variant),
            Codec.LONG.validate(v -> v > 0 ? DataResult.success(v) : DataResult.error(() -> "Amount must be positive: " + v))
                    .fieldOf("amount").forGetter(ResourceReward::amount)
    ).apply(i, ResourceReward::new));

    public String kind() {
        return resource.toString();
    }

    public String variantId() {
        // The empty string stands for no variant in both the bank key and describe.
        return variant.map(Identifier::toString).orElse("");
    }

    @Override
    public RewardType<?> type() {
        return Rewards.RESOURCE;
    }

    @Override
    public void give(ServerPlayer player) {
        // Called without a quest name, the empty string is passed on to Owners.bank.
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        ProgressStore.get(player.level().getServer())
                .addResource(Owners.bank(player, quest), kind(), variantId(), amount);
        player.sendSystemMessage(Component.translatable("embersquesting.bank.added", describe()));
    }

    @Override
    public Component describe() {
        return ResourceKinds.amount(kind(), variantId(), amount);
    }

    @Override
    public ItemStack icon() {
        return ResourceKinds.icon(kind());
    }
}
