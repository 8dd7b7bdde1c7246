// Stand-in for Minecraft's LootContext: a loot roll's parameters and the elements visited, to stop recursion.
package net.minecraft.world.level.storage.loot;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class LootContext {
    private final LootParams params;
    private final Set<VisitedEntry<?>> visited = new HashSet<>();

    private LootContext(LootParams params) { this.params = params; }

    public LootParams params() { return params; }
    public static <T> VisitedEntry<T> createVisitedEntry(T value) { return new VisitedEntry<>(value); }
    public boolean pushVisitedElement(VisitedEntry<?> entry) { return visited.add(entry); }

    public record VisitedEntry<T>(T value) {}

    public static class Builder {
        private final LootParams params;

        public Builder(LootParams params) { this.params = params; }

        /**
         * Ignores randomSequence; Minecraft draws the context's random source from it.
         */
        public LootContext create(Optional<net.minecraft.resources.Identifier> randomSequence) { return new LootContext(params); }
    }
}
