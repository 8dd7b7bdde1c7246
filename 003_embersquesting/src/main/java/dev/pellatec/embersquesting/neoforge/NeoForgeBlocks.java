/*
 * Declares deferred registers for blocks, items and block entity types under the embersquesting
 * namespace and fills them with the quest screen and the quest port. The blocks and block entity
 * types refer to each other only through holders that are read inside suppliers, so neither value
 * has to exist when the class loads. register attaches the registers to the mod event bus, adds a
 * creative tab listener and adds a capability listener. That capability listener gives both block
 * entities the shared item, fluid and energy adapters, plus optional bridges for other mods when
 * those mods are present.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.block.QuestPortBlock;
import dev.pellatec.embersquesting.block.QuestPortEntity;
import dev.pellatec.embersquesting.block.QuestScreenBlock;
import dev.pellatec.embersquesting.block.QuestScreenEntity;
import dev.pellatec.embersquesting.item.QuestPortItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the block, block entity, and item forms of the quest interface.
 *
 * @see QuestScreenBlock
 * @see QuestScreenEntity
 * @see QuestPortBlock
 * @see QuestPortEntity
 * @see QuestPortItem
 */
public final class NeoForgeBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("embersquesting");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("embersquesting");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "embersquesting");

    /**
     * The factory reads SCREEN_ENTITY only when a block entity is built, and SCREEN.get() is
     * called only when this supplier runs during registration, so the block holder must already be
     * filled by then.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuestScreenEntity>> SCREEN_ENTITY =
            ENTITIES.register("quest_screen", () -> new BlockEntityType<>(
                    (pos, state) -> new QuestScreenEntity(NeoForgeBlocks.SCREEN_ENTITY.get(), pos, state),
                    true,
                    NeoForgeBlocks.SCREEN.get()));
    /**
     * The port type repeats the screen pattern: its factory resolves PORT_ENTITY lazily, and its
     * only valid block is the PORT holder's value.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuestPortEntity>> PORT_ENTITY =
            ENTITIES.register("quest_port", () -> new BlockEntityType<>(
                    (pos, state) -> new QuestPortEntity(NeoForgeBlocks.PORT_ENTITY.get(), pos, state),
                    true,
                    NeoForgeBlocks.PORT.get()));

    /**
     * The block receives the SCREEN_ENTITY holder rather than its value, because block entity
     * types do not exist yet when blocks are built; QuestScreenBlock::defaults supplies the base
     * properties.
     */
    public static final DeferredBlock<QuestScreenBlock> SCREEN = BLOCKS.registerBlock("quest_screen",
            properties -> new QuestScreenBlock(properties, SCREEN_ENTITY),
            QuestScreenBlock::defaults);
    public static final DeferredBlock<QuestPortBlock> PORT = BLOCKS.registerBlock("quest_port",
            properties -> new QuestPortBlock(properties, PORT_ENTITY),
            QuestPortBlock::defaults);

    /**
     * registerSimpleBlockItem gives the item the same id as its block, quest_screen.
     */
    public static final DeferredItem<BlockItem> SCREEN_ITEM = ITEMS.registerSimpleBlockItem(SCREEN);
    /**
     * The port item shares the quest_port id with its block but is built as a QuestPortItem, and
     * useBlockDescriptionPrefix makes it use the block's description key.
     */
    public static final DeferredItem<BlockItem> PORT_ITEM = ITEMS.registerItem("quest_port",
            properties -> new QuestPortItem(PORT.get(), properties.useBlockDescriptionPrefix()));

    private NeoForgeBlocks() {}

    /**
     * Registers every block related deferred register, its creative tab entries and its capabilities.
     *
     * @param modEventBus the mod event bus
     */
    public static void register(IEventBus modEventBus) {
        // Each of the three registers must be attached to the bus, or its holders are never filled
        // and their get() calls fail.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        ENTITIES.register(modEventBus);
        modEventBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Both items go only into the tools and utilities tab, and every other tab is left
            // unchanged.
            if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
                event.accept(SCREEN_ITEM);
                event.accept(PORT_ITEM);
            }
        });
        modEventBus.addListener(NeoForgeBlocks::capabilities);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so each block entity exposes the same adapter on every
        // face.
        event.registerBlockEntity(Capabilities.Item.BLOCK, SCREEN_ENTITY.get(),
                (entity, side) -> NeoForgeQuestIo.items(entity));
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, SCREEN_ENTITY.get(),
                (entity, side) -> NeoForgeQuestIo.fluids(entity));
        event.registerBlockEntity(Capabilities.Energy.BLOCK, SCREEN_ENTITY.get(),
                (entity, side) -> NeoForgeQuestIo.energy(entity));
        event.registerBlockEntity(Capabilities.Item.BLOCK, PORT_ENTITY.get(),
                (entity, side) -> NeoForgeQuestIo.items(entity));
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, PORT_ENTITY.get(),
                (entity, side) -> NeoForgeQuestIo.fluids(entity));
        event.registerBlockEntity(Capabilities.Energy.BLOCK, PORT_ENTITY.get(),
                (entity, side) -> NeoForgeQuestIo.energy(entity));
        // The resource bridges load their mod's API classes, so each waits for its mod.
        if (ModList.get().isLoaded("mekanism")) {
            NeoForgeChemicals.register(event);
        }
        if (ModList.get().isLoaded("botania")) {
            NeoForgeMana.register(event);
        }
        if (ModList.get().isLoaded("ars_nouveau")) {
            NeoForgeSource.register(event);
        }
    }
}
