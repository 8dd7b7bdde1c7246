/*
 * An item whose stack carries a string book reference in a data component, read as "main" when the
 * component is absent. That reference decides which book opens on use and supplies the name, gray
 * lore tooltip and glint, through the static titles and books lookups, which return nothing until
 * reassigned. Opening happens only for a server player, through BookOpeners, with an overlay
 * message when it reports failure.
 */
package dev.pellatec.embersquesting.item;

import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.server.BookOpeners;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Quest book item. Content is chosen by its carried book reference. */
public class QuestBookItem extends Item {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("embersquesting", "quest_book");

    /** Optional custom name for a book reference. Empty keeps the localized generic name. */
    public static Function<String, Optional<Component>> titles = book -> Optional.empty();
    /** Book definition for a book reference. Empty falls back to plain defaults. */
    public static Function<String, Optional<Book>> books = book -> Optional.empty();

    /**
     * get() is called on each read and write instead of once in the constructor.
     */
    private final Supplier<DataComponentType<String>> component;

    public QuestBookItem(Properties properties, Supplier<DataComponentType<String>> component) {
        super(properties);
        this.component = component;
    }

    public String book(ItemStack stack) {
        return stack.getOrDefault(component.get(), "main");
    }

    /** A copy of the item bound to the given book reference. */
    public ItemStack stack(String book) {
        ItemStack stack = new ItemStack(this);
        stack.set(component.get(), book);
        return stack;
    }

    /** Decorative presentation (name, glint, lore) for the book this stack references. */
    public Book.BookItem settings(ItemStack stack) {
        // Falls back to Book.BookItem.DEFAULT when books has no entry for the reference.
        return books.apply(book(stack)).map(Book::item).orElse(Book.BookItem.DEFAULT);
    }

    /**
     * SUCCESS is returned in every case, including client-side calls and references BookOpeners
     * could not open.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer
                && !BookOpeners.open(serverPlayer, book(stack), "")) {
            serverPlayer.sendOverlayMessage(Component.translatable("embersquesting.book.unknown", book(stack)));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Name priority: the book's custom name, then the item's normal name for "main", then a
        // titles entry, and finally the normal name again.
        Optional<String> custom = settings(stack).name();
        if (custom.isPresent()) {
            return Markup.component(custom.get());
        }
        String book = book(stack);
        return book.equals("main")
                ? super.getName(stack)
                : titles.apply(book).orElseGet(() -> super.getName(stack));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Each lore string goes through Markup and is shown gray.
        settings(stack).lore().forEach(line ->
                tooltip.accept(Markup.component(line).withStyle(ChatFormatting.GRAY)));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        Book.BookItem settings = settings(stack);
        // The stack glints if the base item already does, if glint is set, or if any glint colour
        // is configured.
        return super.isFoil(stack) || settings.glint() || settings.glintColor().isPresent();
    }
}
