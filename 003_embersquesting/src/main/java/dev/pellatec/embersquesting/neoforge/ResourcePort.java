package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.block.QuestIo;
import dev.pellatec.embersquesting.quest.ResourceKinds;

import java.util.LinkedHashMap;
import java.util.Map;

// Adapts a quest block's io to a single resource kind. insert/extract return how much actually moved.
interface ResourcePort {
    boolean output();

    long insert(String variant, long amount, boolean simulate);

    long extract(String variant, long amount, boolean simulate);

    /** Stored amount keyed by variant for this port's kind, for bridges that enumerate all held variants. */
    Map<String, Long> stored();

    // A simulated insert of an unbounded amount tells how much would be accepted.
    default long need(String variant) {
        // Long.MAX_VALUE as a simulated insert asks for the remaining room; nothing is moved.
        return insert(variant, Long.MAX_VALUE, true);
    }

    default long stored(String variant) {
        return stored().getOrDefault(variant, 0L);
    }

    /**
     * Narrows to int for APIs that count in ints, saturating at Integer.MAX_VALUE instead of
     * wrapping negative.
     */
    static int clamp(long amount) {
        return (int) Math.min(amount, Integer.MAX_VALUE);
    }

    static ResourcePort of(QuestIo io, String kind) {
        return new Linked(io, kind);
    }

    // Insert, extract and per-variant lookups go through the io with this adapter's kind; stored()
    // narrows the multi-kind ledger to this kind and splits each ledger key back into its variant.
    record Linked(QuestIo io, String kind) implements ResourcePort {
        @Override
        public boolean output() {
            return io.output();
        }

        @Override
        public long insert(String variant, long amount, boolean simulate) {
            return io.insertResource(kind, variant, amount, simulate);
        }

        @Override
        public long extract(String variant, long amount, boolean simulate) {
            return io.extractResource(kind, variant, amount, simulate);
        }

        @Override
        public Map<String, Long> stored() {
            // Insertion order of the io's ledger is kept, which decides which variant the chemical
            // tank shows first.
            Map<String, Long> filtered = new LinkedHashMap<>();
            io.resources().forEach((key, amount) -> {
                if (ResourceKinds.kind(key).equals(kind)) {
                    filtered.put(ResourceKinds.variant(key), amount);
                }
            });
            return filtered;
        }

        @Override
        public long stored(String variant) {
            // Asks the io directly instead of filtering the whole ledger.
            return io.stored(kind, variant);
        }
    }
}
