/*
 * Wraps another reward with per-claim settings (grant mode, claim-all, team, a custom title and an
 * icon spec). Granting and type lookup go straight to the wrapped reward. The of factories decide
 * whether wrapping is needed at all: they return the bare reward when Rewards.choosing accepts it,
 * or when the settings are manual, claim-all, no team, and an empty title and icon. Only describe
 * and icon behave differently. A non-empty title replaces the description. An icon spec that names
 * an item replaces the base icon, which comes back whenever the spec is empty, a texture or
 * unresolvable.
 */
package dev.pellatec.embersquesting.reward;

import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.quest.text.Markup;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Per-claim flags wrapping the reward itself. */
public record FlaggedReward(Reward base, Reward.Auto auto, boolean claimAll, boolean team,
                            String title, String iconSpec) implements Reward {
    public static Reward of(Reward base, Reward.Auto auto, boolean claimAll) {
        // Shorthand with no team flag, title or icon, so it returns the base unwrapped whenever
        // auto is MANUAL and claimAll is true.
        return of(base, auto, claimAll, false, "", "");
    }

    public static Reward of(Reward base, Reward.Auto auto, boolean claimAll, boolean team, String title, String icon) {
        // custom rewards ignore the icon flag
        icon = base instanceof CustomReward ? "" : icon;
        // Because && binds tighter than ||, a base accepted by Rewards.choosing comes back
        // unwrapped whatever the flags are; e.g. of(item, CLAIM, true) wraps, while of(item,
        // MANUAL, true) returns item itself.
        if (Rewards.choosing(base) || auto == Reward.Auto.MANUAL && claimAll && !team && title.isEmpty() && icon.isEmpty())
            return base;
        return new FlaggedReward(base, auto, claimAll, team, title, icon);
    }

    @Override
    public RewardType<?> type() {
        return base.type();
    }

    @Override
    public void give(ServerPlayer player) {
        base.give(player);
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        base.give(player, quest);
    }

    @Override
    public Component describe() {
        return title.isEmpty() ? base.describe() : Markup.component(title);
    }

    @Override
    public Component describe(HolderLookup.Provider registries) {
        return title.isEmpty() ? base.describe(registries) : Markup.component(title);
    }

    @Override
    public ItemStack icon() {
        // A texture spec cannot become an item stack, so it falls back like an empty spec; the
        // spec is reduced with ItemRef.id, and an unparsable identifier or one absent from the
        // item registry also yields the base icon.
        if (iconSpec.isEmpty() || IconSpec.isTexture(iconSpec)) return base.icon();
        var id = Identifier.tryParse(ItemRef.id(iconSpec));
        return id == null ? base.icon()
                : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElseGet(base::icon);
    }

    @Override
    public ItemStack icon(HolderLookup.Provider registries) {
        // The registry-aware variant parses the full spec through ItemRef with count 1; an empty
        // parsed stack means the base icon is used instead.
        var parsed = iconSpec.isEmpty() || IconSpec.isTexture(iconSpec)
                ? ItemStack.EMPTY : ItemRef.parse(iconSpec, 1).stack(registries);
        return parsed.isEmpty() ? base.icon(registries) : parsed;
    }
}
