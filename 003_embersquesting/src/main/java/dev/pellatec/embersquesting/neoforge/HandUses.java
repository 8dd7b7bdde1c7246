package dev.pellatec.embersquesting.neoforge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

/**
 * Hand uses staged per player, target and tick, handed to their counters when flushed.
 * Uses with the same key collapse into one; an empty stack never replaces one already staged.
 */
final class HandUses {

    private final Map<Key, Use> pending = new LinkedHashMap<>();

    private record Key(UUID player, Object target, long tick) {}

    private record Use(ItemStack stack, Consumer<ItemStack> count) {}

    /** Stages a use with a copy of its stack until the next flush. */
    void use(UUID player, Object target, long tick, ItemStack stack, Consumer<ItemStack> count) {
        // Uses by the same player on the same target in the same tick share a key. For example,
        // two calls in tick 100 count once.
        Key key = new Key(player, target, tick);
        // A later non-empty stack replaces the staged one, but an empty stack only fills a key
        // that is still free.
        if (!pending.containsKey(key) || !stack.isEmpty()) {
            // The stack is copied, so later changes to the caller's stack do not alter what gets
            // counted.
            pending.put(key, new Use(stack.copy(), count));
        }
    }

    /** Hands every staged use to its counter exactly once and empties the queue. */
    void flush() {
        // The map is emptied before any counter runs, so counters can stage new uses for the next
        // flush without touching this batch.
        var uses = List.copyOf(pending.values());
        pending.clear();
        uses.forEach(use -> use.count().accept(use.stack()));
    }

    /** Drops every staged use without counting it. */
    void clear() {
        pending.clear();
    }
}
