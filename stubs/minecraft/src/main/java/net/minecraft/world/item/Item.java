// Stand-in for Minecraft's Item: an item kind with its default data components and use hooks.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Item implements ItemLike {
    /** Block items by block, for Block.asItem. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final DataComponentMap components;
    private final String descriptionId;

    public Item(Properties properties) {
        components = properties.components.build();
        // Without an id this falls back to a fixed key, whereas Minecraft throws because the item
        // id is not set.
        descriptionId = properties.descriptionId != null ? properties.descriptionId
                : properties.id == null ? "item.unregistered" : properties.id.identifier().toLanguageKey("item");
    }

    @Override public Item asItem() { return this; }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public DataComponentMap components() { return components; }
    public String getDescriptionId() { return descriptionId; }
    public Component getName() { return Component.translatable(descriptionId); }
    public Component getName(ItemStack stack) { return getName(); }
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {}

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        /**
         * Only stack size and rarity are set by default; Minecraft's items start with more
         * components.
         */
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, 64).set(DataComponents.RARITY, Rarity.COMMON);
        private ResourceKey<Item> id;
        private String descriptionId;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
        public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }
        public Properties durability(int damage) {
            return component(DataComponents.MAX_DAMAGE, damage).component(DataComponents.MAX_STACK_SIZE, 1)
                    .component(DataComponents.DAMAGE, 0);
        }
        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }
        /** Names the item after its block, for block items. */
        public Properties useBlockDescriptionPrefix() {
            // Reads the id at once, so setId must come first; Minecraft resolves the block key
            // later, when the item is built.
            descriptionId = id.identifier().toLanguageKey("block");
            return this;
        }
        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }

    /** Where a tooltip is built; gives the registries when a level is there. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        /**
         * Ignores the level; Minecraft's context gives that level's registries.
         */
        static TooltipContext of(Level level) { return EMPTY; }
    }
}
