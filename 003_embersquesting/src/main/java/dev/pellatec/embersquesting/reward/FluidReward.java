/*
 * Grants a fixed amount of one fluid by adding it to the ProgressStore bank that Owners.bank picks
 * for the player and quest, then sends the player a chat line built from describe. The codec
 * requires a positive amount but does not check the fluid id against the registry, so describe and
 * icon each have a fallback for unknown fluids.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.server.Owners;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;

/** Credits an amount of fluid to the player's bank. */
public record FluidReward(Identifier fluid, int amount) implements Reward {
    public static final MapCodec<FluidReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("fluid").forGetter(FluidReward::fluid),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(FluidReward::amount)
    ).apply(i, FluidReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.FLUID;
    }

    @Override
    public void give(ServerPlayer player) {
        // Called without a quest name, the empty string is passed on to Owners.bank.
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        // The fluid is banked under its identifier's string form, e.g. namespace:path.
        ProgressStore.get(player.level().getServer()).addFluid(Owners.bank(player, quest), fluid.toString(), amount);
        player.sendSystemMessage(Component.translatable("embersquesting.bank.added", describe()));
    }

    @Override
    public Component describe() {
        // An unregistered fluid is still named, by humanizing its raw id string.
        var name = BuiltInRegistries.FLUID.getOptional(fluid)
                .map(Names::fluid)
                .orElseGet(() -> Component.literal(Names.humanize(fluid.toString())));
        // The amount is grouped with the root locale, e.g. 1500 becomes 1,500, inside the mB unit
        // text.
        return Component.translatable("embersquesting.reward.fluid",
                Component.translatable("embersquesting.unit.mb", String.format(Locale.ROOT, "%,d", amount)), name);
    }

    @Override
    public ItemStack icon() {
        // Shows the fluid's bucket item; a fluid whose bucket is air, or an unknown id, shows a
        // plain empty bucket.
        return BuiltInRegistries.FLUID.getOptional(fluid)
                .map(Fluid::getBucket)
                .filter(item -> item != Items.AIR)
                .map(ItemStack::new)
                .orElseGet(() -> new ItemStack(Items.BUCKET));
    }
}
