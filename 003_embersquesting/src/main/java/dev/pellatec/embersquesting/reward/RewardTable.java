/*
 * Names a reusable weighted reward set: a RandomReward decoded from the same object as its id,
 * title, icon and hide_contents fields. entries lists the option rewards without their weights,
 * and choice offers them as a ChoiceReward. stack picks the table's display item. The
 * four-argument constructor leaves the contents visible.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** A named weighted reward set. */
public record RewardTable(String id, String title, String icon, RandomReward random, boolean hideContents) {
    public static final Codec<RewardTable> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(RewardTable::id),
            Codec.STRING.optionalFieldOf("title", "").forGetter(RewardTable::title),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(RewardTable::icon),
            RandomReward.CODEC.forGetter(RewardTable::random),
            Codec.BOOL.optionalFieldOf("hide_contents", false).forGetter(RewardTable::hideContents)
    ).apply(i, RewardTable::new));

    public RewardTable(String id, String title, String icon, RandomReward random) {
        this(id, title, icon, random, false);
    }

    public List<Reward> entries() {
        return random.options().stream().map(RandomReward.Option::reward).toList();
    }

    public ChoiceReward choice() {
        return new ChoiceReward(entries());
    }

    /** The icon's item when it resolves, the options' icon otherwise. */
    public ItemStack stack(HolderLookup.Provider registries) {
        // An empty icon string, or one that parses to an empty stack, falls back to the first
        // option's icon through RandomReward.
        var parsed = icon.isEmpty() ? ItemStack.EMPTY : ItemRef.parse(icon, 1).stack(registries);
        return parsed.isEmpty() ? random.icon(registries) : parsed;
    }
}
