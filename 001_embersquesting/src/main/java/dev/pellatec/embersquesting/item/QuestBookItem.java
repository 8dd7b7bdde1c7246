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

/**
 * The quest book itself, a single item that answers for every book, told apart by the book id stored on the stack.
 */
public class QuestBookItem extends Item {
	/** The item's id. */
	public static final Identifier ID = Identifier.fromNamespaceAndPath("embersquesting", "quest_book");

	/** Looks up a book's title by its id; empty until replaced. */
	public static Function<String, Optional<Component>> titles = book -> Optional.empty();

	/** Looks up a book by its id; empty until replaced. */
	public static Function<String, Optional<Book>> books = book -> Optional.empty();

	/**
	 * A supplier so the component type is looked up only when a stack is read or made.
	 */
	private final Supplier<DataComponentType<String>> component;

	public QuestBookItem(Properties properties, Supplier<DataComponentType<String>> component) {
		super(properties);
		this.component = component;
	}

	/** The book that a stack names, defaulting to the main one when it names none. */
	public String book(ItemStack stack) {
		// A stack with no book id set counts as the main book.
		return stack.getOrDefault(component.get(), "main");
	}

	/** A new stack of this item naming the given book. */
	public ItemStack stack(String book) {
		ItemStack stack = new ItemStack(this);
		stack.set(component.get(), book);
		return stack;
	}

	/**
	 * Falls back to the default settings when the book id is unknown or the lookup is still the
	 * empty placeholder.
	 */
	public Book.BookItem settings(ItemStack stack) {
		return books.apply(book(stack)).map(Book::item).orElse(Book.BookItem.DEFAULT);
	}

	/** Opens the book named on the stack, telling the player when no such book is known. */
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The book opens only on the server; the client still gets SUCCESS so the hand swings on
		// both sides.
		if (player instanceof ServerPlayer server)
			if (!BookOpeners.open(server, book(stack), ""))
				server.sendOverlayMessage(Component.translatable("embersquesting.book.unknown", book(stack)));
		// Returned whether or not the book was found, so the use is always consumed.
		return InteractionResult.SUCCESS;
	}

	/** The book's custom name if it has one, otherwise its title, or the item's own name for the main book. */
	@Override
	public Component getName(ItemStack stack) {
		// A custom name from the book settings takes precedence over both the title and the item
		// name.
		Optional<String> name = settings(stack).name();
		if (name.isPresent()) return Markup.component(name.get());
		String book = book(stack);
		// The main book keeps the item's own name even when it has a title; other books fall back
		// to it only when no title is found.
		return book.equals("main") ? super.getName(stack) : titles.apply(book).orElseGet(() -> super.getName(stack));
	}

	/** Shows the book's lore lines in gray. */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// Each lore line goes through Markup first, then is forced to gray.
		settings(stack).lore().forEach(line -> tooltip.accept(Markup.component(line).withStyle(ChatFormatting.GRAY)));
	}

	/** Glints when the book's settings ask for it. */
	@Override
	public boolean isFoil(ItemStack stack) {
		// Either source of glint is enough, so enchantment glint still shows on books whose
		// settings turn it off.
		return super.isFoil(stack) || settings(stack).glint();
	}
}
