/*
 * Registers two blocks, their block entity types and their items through static field
 * initialisers, which run in declaration order when the class loads: blocks first, then entity
 * types, then items. Each block takes a supplier for its entity type, because that field is still
 * unset while the block is built. Each entity factory reads its own field only when an entity is
 * created. `register()` reads the item and entity fields, so calling it also loads the class. It
 * then adds the creative tab entries, the item and fluid storage lookups and, when present, the
 * energy hookups.
 */
package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.block.QuestPortBlock;
import dev.pellatec.embersquesting.block.QuestPortEntity;
import dev.pellatec.embersquesting.item.QuestPortItem;
import dev.pellatec.embersquesting.block.QuestScreenBlock;
import dev.pellatec.embersquesting.block.QuestScreenEntity;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The quest screen and quest port blocks, their block entities and their items on Fabric.
 *
 * <p>Everything below is {@code static final}, so loading the class does the registration:
 * blocks, then their entities, then the items over both.
 */
public final class FabricBlocks {

    private FabricBlocks() {}

    /** The quest screen block. */
    public static final QuestScreenBlock SCREEN = register("quest_screen", key ->
            new QuestScreenBlock(QuestScreenBlock.defaults().setId(key), () -> FabricBlocks.SCREEN_ENTITY));

    /** The quest port block. */
    public static final QuestPortBlock PORT = register("quest_port", key ->
            new QuestPortBlock(QuestPortBlock.defaults().setId(key), () -> FabricBlocks.PORT_ENTITY));

    /**
     * Bound to the SCREEN block. The factory reads SCREEN_ENTITY only when an entity is created,
     * which happens after this assignment has finished.
     */
    public static final BlockEntityType<QuestScreenEntity> SCREEN_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("quest_screen"),
                    FabricBlockEntityTypeBuilder.create((pos, state) ->
                                    new QuestScreenEntity(FabricBlocks.SCREEN_ENTITY, pos, state), SCREEN)
                            .canPotentiallyExecuteCommands(true).build());

    public static final BlockEntityType<QuestPortEntity> PORT_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("quest_port"),
                    FabricBlockEntityTypeBuilder.create((pos, state) ->
                                    new QuestPortEntity(FabricBlocks.PORT_ENTITY, pos, state), PORT)
                            .canPotentiallyExecuteCommands(true).build());

    /**
     * The screen uses a plain BlockItem, while the port item below is a QuestPortItem.
     */
    public static final BlockItem SCREEN_ITEM =
            item("quest_screen", properties -> new BlockItem(SCREEN, properties));

    public static final BlockItem PORT_ITEM =
            item("quest_port", properties -> new QuestPortItem(PORT, properties));

    /**
     * Puts the items after the quest book in the tools tab and exposes item and fluid storage
     * on both block entities.
     */
    public static void register() {
        // Both items are inserted directly after the quest book, screen first and port second.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(output -> output.insertAfter(FabricItems.QUEST_BOOK, SCREEN_ITEM, PORT_ITEM));

        // The side argument is ignored, so every face exposes the same item and fluid storage from
        // FabricQuestIo.
        ItemStorage.SIDED.registerForBlockEntity((entity, side) -> FabricQuestIo.items(entity), SCREEN_ENTITY);
        FluidStorage.SIDED.registerForBlockEntity((entity, side) -> FabricQuestIo.fluids(entity), SCREEN_ENTITY);
        ItemStorage.SIDED.registerForBlockEntity((entity, side) -> FabricQuestIo.items(entity), PORT_ENTITY);
        FluidStorage.SIDED.registerForBlockEntity((entity, side) -> FabricQuestIo.fluids(entity), PORT_ENTITY);

        // the energy hookups register only when Team Reborn Energy is loaded
        if (FabricLoader.getInstance().isModLoaded("team_reborn_energy"))
            FabricEnergy.register();
    }

    private static BlockItem item(String path, Function<Item.Properties, BlockItem> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
        // The properties carry the item's registry key, and useBlockDescriptionPrefix makes the
        // item use its block's translation key.
        return Registry.register(BuiltInRegistries.ITEM, key,
                factory.apply(new Item.Properties().setId(key).useBlockDescriptionPrefix()));
    }

    /** Registers a block under the same key that its properties get. */
    private static <T extends Block> T register(String path, Function<ResourceKey<Block>, T> factory) {
        // The key is created once and given to the factory, so the id set on the properties
        // matches the registry key.
        ResourceKey<Block> key = block(path);
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(key));
    }

    private static ResourceKey<Block> block(String path) {
        return ResourceKey.create(Registries.BLOCK, id(path));
    }

    private static Identifier id(String path) {
        // Every block, item and entity id here uses the embersquesting namespace.
        return Identifier.fromNamespaceAndPath("embersquesting", path);
    }
}
