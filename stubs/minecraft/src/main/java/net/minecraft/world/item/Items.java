// Stand-in for Minecraft's Items: the vanilla items this mod names, registered by id, plus a block item for every other block.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import java.util.function.Function;

public final class Items {
    public static final Item AIR = block(Blocks.AIR);
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item APPLE = item("apple", p -> p.component(DataComponents.FOOD, new FoodProperties(4, 2.4F, false)));
    public static final Item ARMOR_STAND = item("armor_stand", p -> p.stacksTo(16));
    public static final DyedSet<Item> BANNER = DyedSet.of(color ->
            block(Blocks.BANNER.get(DyeColor.byName(color, DyeColor.WHITE)), p -> p.stacksTo(16)));
    public static final Item BARREL = block(Blocks.BARREL);
    /**
     * Registered as a plain item, like glowstone, bricks, jukebox, ladder, the command blocks and
     * the skulls here, though each is a block item in Minecraft; because it takes the block's id,
     * the static pass below also gives that block no item.
     */
    public static final Item BARRIER = item("barrier");
    public static final Item BONE_MEAL = item("bone_meal");
    public static final Item BOOK = item("book");
    public static final Item BOOKSHELF = block(Blocks.BOOKSHELF);
    public static final Item BOW = item("bow", p -> p.durability(384));
    public static final Item BRICKS = item("bricks");
    public static final Item BUCKET = item("bucket", p -> p.stacksTo(16));
    public static final Item BUNDLE = item("bundle", p -> p.stacksTo(1));
    public static final Item CAKE = block(Blocks.CAKE, p -> p.stacksTo(1));
    public static final Item CHAIN_COMMAND_BLOCK = item("chain_command_block", p -> p.rarity(Rarity.EPIC));
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item CLOCK = item("clock");
    public static final Item COMMAND_BLOCK = item("command_block", p -> p.rarity(Rarity.EPIC));
    public static final Item COMPARATOR = block(Blocks.COMPARATOR);
    public static final Item COMPASS = item("compass");
    public static final Item COOKED_BEEF = item("cooked_beef", p -> p.component(DataComponents.FOOD, new FoodProperties(8, 12.8F, false)));
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item EMERALD = item("emerald");
    public static final Item ENCHANTED_BOOK = item("enchanted_book", p -> p.stacksTo(1).rarity(Rarity.UNCOMMON)
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));
    public static final Item ENDER_CHEST = block(Blocks.ENDER_CHEST);
    public static final Item ENDER_EYE = item("ender_eye");
    public static final Item END_PORTAL_FRAME = block(Blocks.END_PORTAL_FRAME);
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", p -> p.rarity(Rarity.UNCOMMON)
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));
    public static final Item FEATHER = item("feather");
    public static final Item FERMENTED_SPIDER_EYE = item("fermented_spider_eye");
    public static final Item FILLED_MAP = item("filled_map");
    public static final Item FIREWORK_STAR = item("firework_star");
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item GLISTERING_MELON_SLICE = item("glistering_melon_slice");
    public static final Item GLOWSTONE = item("glowstone");
    public static final Item GLOWSTONE_DUST = item("glowstone_dust");
    public static final Item GLOW_ITEM_FRAME = item("glow_item_frame");
    public static final Item GOLDEN_APPLE = item("golden_apple", p -> p.rarity(Rarity.RARE)
            .component(DataComponents.FOOD, new FoodProperties(4, 9.6F, true)));
    public static final Item GOLDEN_SWORD = item("golden_sword", p -> p.durability(32));
    public static final Item GOLD_NUGGET = item("gold_nugget");
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item IRON_BARS = item("iron_bars");
    public static final Item IRON_CHAIN = item("iron_chain");
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", p -> p.durability(240));
    public static final Item IRON_INGOT = item("iron_ingot");
    /**
     * Only durability is set; Minecraft's tools also carry tool, attribute and enchantability
     * components.
     */
    public static final Item IRON_PICKAXE = item("iron_pickaxe", p -> p.durability(250));
    public static final Item IRON_SWORD = item("iron_sword", p -> p.durability(250));
    public static final Item ITEM_FRAME = item("item_frame");
    public static final Item JUKEBOX = item("jukebox");
    public static final Item KNOWLEDGE_BOOK = item("knowledge_book", p -> p.stacksTo(1).rarity(Rarity.EPIC));
    public static final Item LADDER = item("ladder");
    public static final Item LEAD = item("lead");
    public static final Item LEATHER_BOOTS = item("leather_boots", p -> p.durability(65));
    public static final WeatheringCopperItems LIGHTNING_ROD =
            new WeatheringCopperItems(new WeatheringCopperItems.Stages(item("lightning_rod")));
    public static final Item MAP = item("map");
    public static final Item NAME_TAG = item("name_tag", p -> p.rarity(Rarity.UNCOMMON));
    public static final Item NETHERITE_INGOT = item("netherite_ingot");
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item NOTE_BLOCK = block(Blocks.NOTE_BLOCK);
    public static final Item OAK_SAPLING = item("oak_sapling");
    public static final Item OAK_SIGN = item("oak_sign", p -> p.stacksTo(16));
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item PAINTING = item("painting");
    public static final Item PAPER = item("paper");
    public static final Item POTION = item("potion", p -> p.stacksTo(1));
    public static final Item REDSTONE = item("redstone");
    public static final Item REDSTONE_BLOCK = item("redstone_block");
    public static final Item REPEATER = block(Blocks.REPEATER);
    public static final Item SADDLE = item("saddle", p -> p.stacksTo(1));
    public static final Item SCAFFOLDING = item("scaffolding");
    public static final Item SHEARS = item("shears", p -> p.durability(238));
    public static final Item SKELETON_SKULL = item("skeleton_skull", p -> p.rarity(Rarity.UNCOMMON));
    public static final Item SPYGLASS = item("spyglass", p -> p.stacksTo(1));
    public static final Item STICK = item("stick");
    public static final Item STONE = block(Blocks.STONE);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item STONE_BUTTON = block(Blocks.STONE_BUTTON);
    public static final Item STONE_SWORD = item("stone_sword", p -> p.durability(131));
    public static final Item STRING = item("string");
    public static final Item STRUCTURE_BLOCK = item("structure_block", p -> p.rarity(Rarity.EPIC));
    public static final Item SUNFLOWER = item("sunflower");
    public static final Item TARGET = item("target");
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item TRIPWIRE_HOOK = item("tripwire_hook");
    public static final Item WATER_BUCKET = item("water_bucket", p -> p.stacksTo(1));
    public static final Item WHEAT = item("wheat");
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", p -> p.durability(59));
    public static final Item WRITABLE_BOOK = item("writable_book", p -> p.stacksTo(1));
    public static final Item ZOMBIE_HEAD = item("zombie_head", p -> p.rarity(Rarity.UNCOMMON));

    static {
        // Every other block gets its block item under the block's own id, unless an item took that id.
        for (Block block : BuiltInRegistries.BLOCK) {
            // Minecraft has no such blanket rule: blocks such as fire or wall torches have no item
            // there.
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (!Item.BY_BLOCK.containsKey(block) && !BuiltInRegistries.ITEM.containsKey(id)
                    && block != Blocks.WATER && block != Blocks.LAVA) {
                block(block);
            }
        }
    }

    private Items() {}

    private static Item item(String name) { return item(name, p -> p); }

    private static Item item(String name, Function<Item.Properties, Item.Properties> props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(props.apply(new Item.Properties().setId(key))));
    }

    private static Item block(Block block) { return block(block, p -> p); }

    private static Item block(Block block, Function<Item.Properties, Item.Properties> props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new BlockItem(block, props.apply(new Item.Properties().setId(key).useBlockDescriptionPrefix())));
    }
}
