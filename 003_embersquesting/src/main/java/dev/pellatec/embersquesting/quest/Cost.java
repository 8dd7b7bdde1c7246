package dev.pellatec.embersquesting.quest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.content.ItemContent;
import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;

/**
 * A price in items, XP levels and XP points.
 *
 * Items are strings: an item id, a tag prefixed with "#", or an item id with data
 * in braces, matched fuzzily against the stack's data.
 */
public record Cost(List<ItemContent.Stack> items, int levels, int points) {
    /**
     * Decoding checks every item spec parses, so later matches on a decoded cost do not fail on a
     * bad spec.
     */
    public static final Cost NONE = new Cost(List.of(), 0, 0);

    public static final Codec<Cost> CODEC = RecordCodecBuilder.<Cost>mapCodec(instance -> instance.group(
            ItemContent.Stack.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(Cost::items),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("xp_levels", 0).forGetter(Cost::levels),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("xp_points", 0).forGetter(Cost::points)
    ).apply(instance, Cost::new)).validate(Cost::valid).codec();

    public boolean free() {
        return items.isEmpty() && levels == 0 && points == 0;
    }

    // Checked against copies of the stacks, so nothing is taken.
    public boolean affords(List<ItemStack> inventory, int level, float progress, HolderLookup.Provider registries) {
        // Levels are spent first, and the points check uses the XP left after them. Items are
        // tried on copies, since take shrinks the stacks it is given.
        return level >= levels && points(level - levels, progress) >= points
                && take(inventory.stream().map(ItemStack::copy).toList(), registries);
    }

    // Deducts the items from the inventory in slot order. False when short;
    // whatever was taken stays taken.
    public boolean take(List<ItemStack> inventory, HolderLookup.Provider registries) {
        boolean affordable = true;
        for (ItemContent.Stack cost : items) {
            // A spec that fails to parse matches nothing, so any count for it leaves the cost
            // unaffordable.
            ItemMatch match = match(cost.item()).result().orElse(null);
            int need = cost.count();
            for (int i = 0; i < inventory.size() && match != null && need > 0; i++) {
                ItemStack stack = inventory.get(i);
                if (match.matches(stack, registries)) {
                    // Takes what it can from each matching slot until the count is met, so one
                    // cost can be split over several stacks.
                    int took = Math.min(need, stack.getCount());
                    stack.shrink(took);
                    need -= took;
                }
            }
            // Keeps looping after a shortfall, so the other items are still taken before false is
            // returned.
            affordable &= need == 0;
        }
        return affordable;
    }

    // Lifetime XP to hold [levels] and [progress], Minecraft's own curves.
    public static long points(int levels, float progress) {
        // Uses long maths so high levels do not overflow. For example, level 10 is 100 + 60 = 160
        // points; level 20 is (2000 - 1620 + 720) / 2 = 550.
        long held = levels <= 16 ? (long) levels * levels + 6L * levels
                : levels <= 31 ? (5L * levels * levels - 81L * levels + 720L) / 2
                : (9L * levels * levels - 325L * levels + 4440L) / 2;
        return held + Math.round(progress * needed(levels));
    }

    // Points to the next level.
    static int needed(int levels) {
        // For example, level 0 needs 7, level 15 needs 37 and level 30 needs 112.
        return levels >= 30 ? 112 + (levels - 30) * 9 : levels >= 15 ? 37 + (levels - 15) * 5 : 7 + levels * 2;
    }

    // Parses an item id, a #tag or an id with data into a matcher.
    static DataResult<ItemMatch> match(String spec) {
        if (spec.startsWith("#")) {
            // A "#" spec is read as an item tag id, with no data check.
            Identifier id = Identifier.tryParse(spec.substring(1));
            return id == null ? DataResult.error(() -> "Bad item tag " + spec)
                    : DataResult.success(new ItemMatch(Optional.empty(), Optional.of(TagKey.create(Registries.ITEM, id))));
        }
        ItemRef ref = ItemRef.parse(spec, 1);
        Identifier id = Identifier.tryParse(ref.item());
        if (id == null) {
            return DataResult.error(() -> "Bad item id " + spec);
        } else if (ref.nbt().isBlank()) {
            return DataResult.success(new ItemMatch(Optional.of(id), Optional.empty()));
        }
        try {
            return DataResult.success(new ItemMatch(Optional.of(id), Optional.empty(),
                    Optional.of(TagParser.parseCompoundFully(ref.nbt())), ItemMatch.Compare.FUZZY, false));
        } catch (CommandSyntaxException ex) {
            return DataResult.error(() -> "Bad item data in " + spec + ": " + ex.getMessage());
        }
    }

    private static DataResult<Cost> valid(Cost cost) {
        for (ItemContent.Stack stack : cost.items) {
            DataResult<ItemMatch> match = match(stack.item());
            if (match.isError()) {
                // Reports the first bad spec's error as the cost's error.
                return match.map(ignored -> cost);
            }
        }
        return DataResult.success(cost);
    }
}
