/*
 * Declares deferred registers for data components, items and ticket types. It fills them with a
 * string component named book, the quest book, the scene wand, a checkmark item and the locate
 * ticket type. The quest book is given the BOOK holder so each stack can carry a string value.
 * register attaches all three registers to the mod event bus and puts only the quest book into the
 * tools and utilities tab.
 */
package dev.pellatec.embersquesting.neoforge;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.item.SceneWandItem;
import dev.pellatec.embersquesting.server.Locator;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the quest interface items and their associated data components, ticket type, and tab entries.
 *
 * @see QuestBookItem
 * @see SceneWandItem
 */
public final class NeoForgeItems {
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "embersquesting");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("embersquesting");
    private static final DeferredRegister<TicketType> TICKET_TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "embersquesting");

    /**
     * The value is saved with Codec.STRING and synced as a UTF-8 string, so disk and network carry
     * the same plain string.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BOOK =
            COMPONENTS.registerComponentType("book", builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * Both the book and the wand stack to 1.
     */
    public static final DeferredItem<QuestBookItem> QUEST_BOOK =
            ITEMS.registerItem("quest_book", properties -> new QuestBookItem(properties, BOOK),
                    properties -> properties.stacksTo(1));
    public static final DeferredItem<SceneWandItem> SCENE_WAND =
            ITEMS.registerItem("scene_wand", SceneWandItem::new,
                    properties -> properties.stacksTo(1));
    /**
     * The checkmark item uses default properties and is not added to any creative tab here.
     */
    public static final DeferredItem<Item> CHECKMARK = ITEMS.registerSimpleItem("checkmark");

    private NeoForgeItems() {}

    /**
     * Registers every item related deferred register, the ticket type, and creative tab entries.
     *
     * @param modEventBus the mod event bus
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
        ITEMS.register(modEventBus);
        TICKET_TYPES.register(modEventBus);
        modEventBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES)
                event.accept(QUEST_BOOK);
        });
    }

    static {
        // The static block runs when the class initialises, before register can be called, so the
        // locate entry is queued in time. Its supplier returns the existing Locator.TICKET
        // instance instead of building a new one.
        TICKET_TYPES.register("locate", () -> Locator.TICKET);
    }
}
