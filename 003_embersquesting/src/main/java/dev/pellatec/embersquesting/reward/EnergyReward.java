/*
 * Credits a positive amount of energy to a bank in the server's ProgressStore, with the bank
 * chosen by Owners from the player and quest. The player is then told how much was added, using
 * the same text describe produces.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.server.Owners;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Adds energy to the claim's bank. */
public record EnergyReward(long amount) implements Reward {
    /**
     * Zero and negative amounts fail decoding, so give can only ever add energy.
     */
    public static final MapCodec<EnergyReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.validate(v -> v > 0 ? DataResult.success(v) : DataResult.error(() -> "Energy must be positive: " + v))
                    .fieldOf("amount").forGetter(EnergyReward::amount)
    ).apply(i, EnergyReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.ENERGY;
    }

    @Override
    public void give(ServerPlayer player) {
        // Without a quest, the bank is looked up with an empty quest id.
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        ProgressStore.get(player.level().getServer()).addEnergy(Owners.bank(player, quest), amount);
        player.sendSystemMessage(Component.translatable("embersquesting.bank.added", describe()));
    }

    @Override
    public Component describe() {
        // Digits are grouped with commas under the root locale, so 1500000 shows as 1,500,000
        // whatever the server's locale.
        return Component.translatable("embersquesting.unit.fe", String.format(Locale.ROOT, "%,d", amount));
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.REDSTONE);
    }
}
