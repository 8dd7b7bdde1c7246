/*
 * Hands out and keeps quest books using per-player persistent data. Spawn books are given once per
 * player, and their ids are recorded under GIVEN so later logins skip them. Respawn books are
 * re-given whenever the player carries no copy. Soulbound books are taken out of the death drops,
 * stored as encoded stacks under KEPT, and put back by respawned, which then clears KEPT. For
 * anything to come back, drops must run before respawned.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Book;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Gives quest books to players on login and respawn, and keeps soulbound books across death. */
public final class BookGifts {
    /**
     * Holds a list of ids of books already given. KEPT holds item stacks encoded with the
     * ItemStack codec that wait for the next respawn.
     */
    static final String GIVEN = "eq_books_given";
    static final String KEPT = "eq_books_kept";

    private BookGifts() {}

    /** Gives each spawn book not yet recorded as given, then records it. */
    public static void loggedIn(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        Set<String> given = given(data);
        // Only books not yet recorded are due, so a repeat login with nothing new returns early
        // and writes nothing.
        List<String> due = due(ServerQuests.book().books().values(), given);
        if (due.isEmpty()) {
            return;
        }

        due.forEach(book -> give(player, book));
        // Ids are recorded after giving; the ids come from the book map, so give accepts each one.
        given.addAll(due);
        writeGiven(data, given);
    }

    /** On spawn: restore any kept soulbound copy, then re-add respawn books the player no longer carries. */
    public static void respawned(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        Set<String> held = new HashSet<>();

        if (data.contains(KEPT)) {
            // Parse errors are logged, and a partial result is still restored. Each restored book
            // counts as held, so missing will not give a second copy.
            ItemStack.CODEC.listOf().parse(ops(player), data.get(KEPT)).resultOrPartial(Constants.LOGGER::warn).ifPresent(stacks -> stacks.forEach(stack -> {
                String book = bookOf(stack);
                if (book != null) {
                    held.add(book);
                }

                player.getInventory().placeItemBackInInventory(stack);
            }));

            // Cleared even when parsing failed, so a later respawn never restores the same stacks
            // twice.
            data.remove(KEPT);
        }

        // Books already in the inventory also count as held. With no books anywhere, every respawn
        // book is given.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            String book = bookOf(player.getInventory().getItem(i));
            if (book != null) {
                held.add(book);
            }
        }

        missing(ServerQuests.book().books().values(), held).forEach(book -> give(player, book));
    }

    /** Soulbound guard: set aside matching drops for respawn instead of scattering them. */
    public static void drops(ServerPlayer player, Collection<ItemEntity> drops) {
        Map<String, Book> books = ServerQuests.book().books();

        List<ItemStack> kept = new ArrayList<>();
        // Removing the entity keeps a soulbound book from landing in the world; only a copy of its
        // stack is stored.
        drops.removeIf(entity -> {
            if (!soulbound(books, bookOf(entity.getItem()))) {
                return false;
            }

            kept.add(entity.getItem().copy());
            return true;
        });

        if (kept.isEmpty()) {
            return;
        }

        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        // Stacks still waiting from an earlier death go first. For example, an old [A] plus a new
        // [B] is stored as [A, B].
        if (data.contains(KEPT)) {
            ItemStack.CODEC.listOf().parse(ops(player), data.get(KEPT)).resultOrPartial(Constants.LOGGER::warn).ifPresent(old -> kept.addAll(0, old));
        }

        // If encoding fails, nothing is written and any old KEPT entry stays as it was.
        ItemStack.CODEC.listOf().encodeStart(ops(player), kept).resultOrPartial(Constants.LOGGER::warn).ifPresent(tag -> data.put(KEPT, tag));
    }

    /** Hands `player` a fresh copy of `book`, dropping it if the inventory is full; false for unknown ids. */
    public static boolean give(ServerPlayer player, String book) {
        if (!ServerQuests.book().books().containsKey(book)) {
            return false;
        }

        // The cast relies on the item registered under QuestBookItem.ID being a QuestBookItem.
        QuestBookItem item = (QuestBookItem) BuiltInRegistries.ITEM.getValue(QuestBookItem.ID);
        ItemStack stack = item.stack(book);

        // If the inventory cannot take the whole stack, what is left is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        return true;
    }

    @Nullable
    static String bookOf(ItemStack stack) {
        // Null for any item that is not a quest book.
        return stack.getItem() instanceof QuestBookItem item ? item.book(stack) : null;
    }

    /** Books with spawn.give whose id is not yet recorded, id-sorted for stable give order. */
    static List<String> due(Collection<Book> books, Set<String> given) {
        return books.stream().filter(book -> book.item().spawn().give() && !given.contains(book.id()))
            .map(Book::id).sorted().toList();
    }

    /** Books with spawn.respawn not present in `held`, id-sorted. */
    static List<String> missing(Collection<Book> books, Set<String> held) {
        return books.stream().filter(book -> book.item().spawn().respawn() && !held.contains(book.id()))
            .map(Book::id).sorted().toList();
    }

    /**
     * Null or unknown ids are never soulbound.
     */
    static boolean soulbound(Map<String, Book> books, @Nullable String book) {
        return book != null && books.containsKey(book) && books.get(book).item().soulbound();
    }

    static Set<String> given(CompoundTag data) {
        Set<String> given = new HashSet<>();
        // Entries that are not strings are skipped, and a missing key gives an empty set.
        data.getListOrEmpty(GIVEN).forEach(tag -> tag.asString().ifPresent(given::add));

        return given;
    }

    static void writeGiven(CompoundTag data, Set<String> given) {
        ListTag list = new ListTag();
        // Sorting keeps the stored list in the same order for the same set.
        given.stream().sorted().forEach(book -> list.add(StringTag.valueOf(book)));

        data.put(GIVEN, list);
    }

    /**
     * Uses registry-aware NBT ops, since encoded item stacks refer to registry entries.
     */
    private static RegistryOps<Tag> ops(ServerPlayer player) {
        return player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
    }
}
