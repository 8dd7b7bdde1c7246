/*
 * Registers the mod's item content on Fabric: a string data component, three items, a chunk ticket
 * type and a creative-tab entry. The static fields register themselves when the class is first
 * initialized, and calling register() triggers that initialization before adding the ticket type
 * and tab entry.
 */
package dev.pellatec.embersquesting.fabric;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.item.SceneWandItem;
import dev.pellatec.embersquesting.server.Locator;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

public final class FabricItems {
    /**
     * The component is saved with Codec.STRING and sent to clients as a UTF-8 string.
     */
    public static final DataComponentType<String> BOOK = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            id("book"),
            DataComponentType.<String>builder().persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

    /**
     * BOOK is declared above, so it is already registered when this initializer runs; the item
     * gets a supplier for it.
     */
    public static final QuestBookItem QUEST_BOOK = item("quest_book", properties -> new QuestBookItem(properties, () -> BOOK), new Item.Properties().stacksTo(1));
    public static final SceneWandItem SCENE_WAND = item("scene_wand", SceneWandItem::new, new Item.Properties().stacksTo(1));
    public static final Item CHECKMARK = item("checkmark", Item::new, new Item.Properties());

    private FabricItems() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.TICKET_TYPE, id("locate"), Locator.TICKET);
        // Only the quest book goes into the tools tab; the wand and checkmark are not added to any
        // tab here.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(output -> output.accept(QUEST_BOOK));
    }

    /**
     * The registry key is set on the properties before the factory runs, since the Item
     * constructor reads it from there.
     */
    private static <T extends Item> T item(String name, Function<Item.Properties, T> factory, Item.Properties properties) {
        var key = ResourceKey.create(Registries.ITEM, id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("embersquesting", path);
    }
}
