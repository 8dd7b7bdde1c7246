package dev.pellatec.embersquesting.fabric;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

/**
 * Buffers hand-use counts per player, target and tick until they are flushed.
 */
final class HandUses {
    /**
     * LinkedHashMap keeps insertion order, so flush() runs the counters in the order their keys
     * were first recorded.
     */
    private final Map<Key, Use> pending = new LinkedHashMap<>();

    void use(UUID player, Object hand, long gameTime, ItemStack stack, Consumer<ItemStack> count) {
        Key key = new Key(player, hand, gameTime);
        // An empty stack does not overwrite an entry already stored for the same key. A non-empty
        // stack does replace it, so only the last one counts.
        if (pending.containsKey(key) && stack.isEmpty()) {
            // An empty stack never replaces a use already recorded for the same key.
            return;
        }
        // The stack is copied so that later changes to the caller's stack leave the buffered use
        // unchanged.
        pending.put(key, new Use(stack.copy(), count));
    }

    void flush() {
        // Taking a snapshot and clearing before the consumers run means any use() call made during
        // the flush lands in a new batch. It also avoids modifying the map while iterating over
        // it.
        List<Use> uses = List.copyOf(pending.values());
        pending.clear();
        uses.forEach(use -> use.count.accept(use.stack));
    }

    void clear() {
        pending.clear();
    }

    private record Key(UUID player, Object hand, long gameTime) {
    }

    private record Use(ItemStack stack, Consumer<ItemStack> count) {
    }
}
