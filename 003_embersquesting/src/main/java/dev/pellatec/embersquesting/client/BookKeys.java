package dev.pellatec.embersquesting.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Problem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

/**
 * A keybind per quest book, so a book opens on a key. Each book other than {@code main} may name a key
 * in its {@code book.json}; each becomes a vanilla key mapping under the quest key category.
 */
public final class BookKeys {
    /**
     * Insertion-ordered so tick() walks books in the sorted directory order they were loaded in;
     * keyed by book id, so a repeated load replaces a book's mapping rather than adding a second.
     */
    private static final Map<String, KeyMapping> keys = new LinkedHashMap<>();

    private BookKeys() {
    }

    /** Read each book's keybind and register the valid ones as key mappings. */
    public static Collection<KeyMapping> load(Path configDir) {
        Path books = configDir.resolve("embersquesting/books");
        if (!Files.isDirectory(books)) {
            return keys.values();
        }
        try (Stream<Path> dirs = Files.list(books)) {
            // Only folders holding a book.json count, sorted by path so mappings register in a
            // stable order across runs.
            for (Path dir : dirs.filter(path -> Files.isRegularFile(path.resolve("book.json"))).sorted().toList()) {
                String id = dir.getFileName().toString();
                // The main book never gets its own key, even if its book.json names one.
                if (id.equals("main")) {
                    continue;
                }
                List<Problem> problems = new ArrayList<>();
                try {
                    Book book = QuestLoader.decodeBook(
                            Files.readString(dir.resolve("book.json")), "books/" + id + "/book.json", id, problems);
                    // A book that fails to decode, or names no key, gets no mapping; its problems
                    // are still logged below.
                    if (book != null && !book.key().isEmpty()) {
                        keys.put(id, mapping(id, book.key()));
                    }
                } catch (IOException e) {
                    // A read failure is logged like a decode problem and the scan moves on to the
                    // next book.
                    problems.add(new Problem(id, e.getMessage()));
                }
                problems.forEach(problem -> Constants.LOGGER.warn("Book key: {}", problem));
            }
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not list quest books: {}", e.getMessage());
        }
        return keys.values();
    }

    private static KeyMapping mapping(String id, String name) {
        InputConstants.Key key;
        try {
            // Names use the vanilla key-name form read by InputConstants.getKey, which throws on a
            // name it doesn't know.
            key = InputConstants.getKey(name);
        } catch (IllegalArgumentException e) {
            // An invalid key binds nothing rather than failing the whole scan.
            Constants.LOGGER.warn("Book {} has an unknown key {}, leaving it unbound", id, name);
            key = InputConstants.UNKNOWN;
        }
        // The translation key is built from the book id, so each book's bind has its own label.
        return new KeyMapping("key.embersquesting.book." + id, key.getType(), key.getValue(),
                EqKeys.CATEGORY);
    }

    /** Open a book's screen when its key is pressed, if no screen is open and the book is loaded. */
    public static void tick() {
        keys.forEach((book, key) -> {
            // Drain every queued click so presses don't pile up while a screen is open; clicks
            // made then are dropped, not replayed later.
            while (key.consumeClick()) {
                // The key may exist for a book the server hasn't sent, so only books present in
                // the client's synced data open.
                if (Minecraft.getInstance().gui.screen() == null && ClientQuests.book().books().containsKey(book)) {
                    QuestScreen.open(book, "");
                }
            }
        });
    }

    /** Whether {@code event} is this book's bind. */
    public static boolean matches(String book, KeyEvent event) {
        KeyMapping key = keys.get(book);
        return key != null && key.matches(event);
    }
}
