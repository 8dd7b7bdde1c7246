package dev.pellatec.embersquesting.client.content;

import dev.pellatec.embersquesting.quest.content.GuideKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderSet;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * The materials a set piece is made of: every block-bearing part of it, folded into
 * the items it consists of. Two halves of one door, or two halves of one bed, count
 * as one door, one bed.
 */
public final class SceneMaterials {

    private SceneMaterials() {}

    /**
     * One {@link Need} per distinct material, in scene order, mapped to how much of
     * it the set uses. Tag-rendered placements count as one need for the whole tag:
     * a {@code #minecraft:logs} cube costs one log, not one of each log type.
     */
    public static Map<Need, Integer> needs(Collection<GuideKey> keys) {
        var counts = new LinkedHashMap<Need, Integer>();
        for (var key : keys) {
            // Parts whose block has no item form, such as air or fire, cost nothing and are
            // skipped before any need is built.
            if (key.shown().getBlock().asItem() == Items.AIR) continue;
            // Only the upper door half and the bed head are dropped, so each two-block object is
            // counted once through its lower half or foot.
            if (secondHalf(key.shown())) continue; // upper doors, bed heads: one object
            // Need is a record, so keys sharing an item and tag merge into one entry, and the
            // LinkedHashMap keeps first-seen order.
            counts.merge(Need.of(key), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * A material of a set piece: one {@link GuideKey} family — its placeholder item
     * plus the block tag it was rendered with, if any.
     */
    public record Need(Item item, @Nullable HolderSet<Block> tag) {

        public static Need of(GuideKey key) {
            return new Need(key.shown().getBlock().asItem(), key.tag());
        }

        /**
         * Whether a stack covers this need. A tag need is covered by any block item
         * in the tag, otherwise only the placeholder item counts.
         */
        public boolean accepts(ItemStack stack) {
            // Tag needs match by block holder, so only block items can cover them and a non-block
            // item never does.
            return tag == null
                    ? stack.is(item)
                    : stack.getItem() instanceof BlockItem blockItem
                            && tag.contains(blockItem.getBlock().builtInRegistryHolder());
        }

        /** Members to show for this need: every tag member, else the placeholder. */
        public List<ItemStack> stacks() {
            // Tag members without an item form are dropped, and distinct keeps blocks sharing one
            // item from repeating.
            var members = tag == null
                    ? List.<ItemStack>of()
                    : tag.stream()
                            .map(block -> block.value().asItem())
                            .filter(member -> member != Items.AIR)
                            .distinct()
                            .map(ItemStack::new)
                            .toList();
            // An empty or item-less tag falls back to the placeholder, so the list is never empty.
            return members.isEmpty() ? List.of(new ItemStack(item)) : members;
        }

        /** The icon to draw — cycles through {@link #stacks()} over time. */
        public ItemStack icon() {
            return Cycle.current(stacks());
        }

        /** "Any log" for a tag need, else the placeholder item's own name. */
        public Component name() {
            // A direct holder set has no tag key; it then takes the placeholder's name, and the
            // tooltip does the same.
            var key = tag == null ? Optional.<TagKey<Block>>empty() : tag.unwrapKey();
            return key.map(k -> Component.translatable(
                            "embersquesting.content.any_tag", tagName(k.location())))
                    .orElseGet(() -> new ItemStack(item).getHoverName());
        }

        /** The hover tooltip: name and tag id for a tag need, else the item's own tooltip. */
        public List<Component> tooltip() {
            var key = tag == null ? Optional.<TagKey<Block>>empty() : tag.unwrapKey();
            return key.map(k -> List.<Component>of(
                            name(),
                            Component.literal(
                                            "#" + k.location())
                                    .withStyle(ChatFormatting.DARK_GRAY)))
                    .orElseGet(() -> Screen.getTooltipFromItem(Minecraft.getInstance(), new ItemStack(item)));
        }

        /**
         * A tag's display name — its {@code tag.item.*} or {@code tag.block.*}
         * translation when it has one, otherwise the last path segment humanised
         * ({@code wooden_chests} → "Wooden Chests").
         */
        private static Component tagName(Identifier id) {
            // Slashes in the tag path become dots to fit translation keys: "c:chests/wooden" looks
            // up "tag.item.c.chests.wooden", then the block form.
            var suffix = id.getNamespace() + "." + id.getPath().replace('/', '.');
            for (var kind : List.of("tag.item.", "tag.block."))
                if (Language.getInstance().has(kind + suffix)) return Component.translatable(kind + suffix);
            // With no translation only the last segment is humanised; empty words from doubled or
            // edge underscores are dropped.
            var path = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
            return Component.literal(Arrays.stream(path.split("_"))
                    .filter(word -> !word.isEmpty())
                    .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                    .collect(Collectors.joining(" ")));
        }

        public @Nullable HolderSet<Block> tag() {
            return tag;
        }
    }

    private static boolean secondHalf(BlockState state) {
        return (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
                || (state.hasProperty(BlockStateProperties.BED_PART)
                        && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD);
    }
}
