/*
 * Finds which book a click opens by checking the open rules each book declares. A rule names an
 * entity or block id or tag, an optional villager profession, and the sneak state it needs. On the
 * server a match sends an open payload to that player. On the client, clientBook is only used to
 * report whether a match exists, so both sides treat the click alike.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2COpenBookPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.VillagerDataHolder;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Opens quest books from clicks on entities and blocks. */
public final class BookOpeners {
    /** Book used on the client to decide whether a click is handled. */
    public static Supplier<QuestBook> clientBook = () -> QuestBook.EMPTY;

    private BookOpeners() {}

    /** Opens the book `match` finds. Returns true if a book opened, so vanilla interaction stands down. */
    public static boolean click(Player player, Function<QuestBook, @Nullable String> match) {
        if (player instanceof ServerPlayer server) {
            String book = match.apply(ServerQuests.book());
            // Opens with an empty chapter string.
            return book != null && open(server, book, "");
        }

        // The client opens nothing here; true only means its copy of the book would match. Any
        // other player on a server level gets false.
        return player.level().isClientSide() && match.apply(clientBook.get()) != null;
    }

    /** Tells the client to open a known book; false for unknown ids. */
    public static boolean open(ServerPlayer player, String book, String chapter) {
        if (!ServerQuests.book().books().containsKey(book)) {
            return false;
        }

        NetworkHelper.getInstance().sendToPlayer(player, new S2COpenBookPayload(book, chapter));
        return true;
    }

    @Nullable
    public static String entity(QuestBook quests, Player player, Entity target) {
        // A rule with an empty entity never matches. An empty profession accepts any target.
        // Otherwise the target must hold villager data whose profession key equals the parsed id,
        // and an unparsable profession never matches.
        return first(quests, player, rule ->
            !rule.entity().isEmpty()
                && matches(rule.entity(), Registries.ENTITY_TYPE, target.getType().builtInRegistryHolder())
                && (rule.profession().isEmpty() || target instanceof VillagerDataHolder villager
                    && BuiltInRegistries.VILLAGER_PROFESSION.getKey(villager.getVillagerData().profession().value()).equals(Identifier.tryParse(rule.profession()))));
    }

    @Nullable
    public static String block(QuestBook quests, Player player, BlockState state) {
        return first(quests, player, rule ->
            !rule.block().isEmpty() && matches(rule.block(), Registries.BLOCK, state.typeHolder()));
    }

    @Nullable
    private static String first(QuestBook quests, Player player, Predicate<Book.Rule> test) {
        // The first match in the map's iteration order wins, so that order decides between books
        // whose rules overlap.
        for (Book book : quests.books().values()) {
            for (Book.Rule rule : book.opens()) {
                // Sneak state must match exactly, so a rule with sneak false does not fire while
                // sneaking.
                if (rule.sneak() == player.isShiftKeyDown() && test.test(rule)) {
                    return book.id();
                }
            }
        }

        return null;
    }

    /** A "#" prefix matches any member of that tag instead of one id. */
    private static <T> boolean matches(String ref, ResourceKey<? extends Registry<T>> registry, Holder<T> holder) {
        // "#minecraft:logs" checks tag membership, while "minecraft:stone" checks one id. An id
        // that fails to parse gives false.
        boolean tag = ref.startsWith("#");
        Identifier id = Identifier.tryParse(tag ? ref.substring(1) : ref);
        return id != null && (tag ? holder.is(TagKey.create(registry, id)) : holder.is(id));
    }
}
