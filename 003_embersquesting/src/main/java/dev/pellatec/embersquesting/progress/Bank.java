/*
 * Keeps an owner's banked fluids by id, one energy total and resources by key, and encodes them
 * with a codec whose missing fields default to empty or zero. The decoding constructor drops
 * non-positive entries and clamps energy at zero. Adds ignore non-positive amounts and extracts
 * remove keys taken to zero, so stored maps hold only positive amounts. Sums saturate at
 * Long.MAX_VALUE. The mutators are package-private, so only code in this package changes a bank.
 */
package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class Bank {
    public static final Codec<Bank> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("fluids", Map.of()).forGetter(b -> b.fluids),
            Codec.LONG.optionalFieldOf("energy", 0L).forGetter(b -> b.energy),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("resources", Map.of()).forGetter(b -> b.resources)
    ).apply(i, (fluids, energy, resources) -> new Bank(fluids, energy, resources)));
    /**
     * TreeMap keeps the keys sorted, so encoded maps come out in key order.
     */
    private final Map<String, Long> fluids = new TreeMap<>();
    private long energy;
    private final Map<String, Long> resources = new TreeMap<>();
    public Bank() {}
    private Bank(Map<String, Long> fluids, long energy, Map<String, Long> resources) {
        fluids.forEach((id, amount) -> {
            if (amount > 0L) this.fluids.put(id, amount);
        });
        this.energy = Math.max(0L, energy);
        resources.forEach((key, amount) -> {
            if (amount > 0L) this.resources.put(key, amount);
        });
    }

    public Map<String, Long> fluids() {
        return Collections.unmodifiableMap(fluids);
    }

    public long fluid(String id) {
        return fluids.getOrDefault(id, 0L);
    }

    public long energy() {
        return energy;
    }

    public Map<String, Long> resources() {
        return Collections.unmodifiableMap(resources);
    }

    public long resource(String key) {
        return resources.getOrDefault(key, 0L);
    }

    /**
     * Goes through the filtering constructor, which copies the entries into new TreeMaps, so the
     * copy shares no map with this bank.
     */
    public Bank copy() {
        return new Bank(fluids, energy, resources);
    }

    public boolean isEmpty() {
        return fluids.isEmpty() && energy == 0L && resources.isEmpty();
    }

    void addFluid(String id, long amount) {
        if (amount > 0L) fluids.merge(id, amount, Bank::add);
    }

    long extractFluid(String id, long amount, boolean simulate) {
        return extract(fluids, id, amount, simulate);
    }

    void addResource(String key, long amount) {
        if (amount > 0L) resources.merge(key, amount, Bank::add);
    }

    long extractResource(String key, long amount, boolean simulate) {
        return extract(resources, key, amount, simulate);
    }

    /**
     * Moves at most what is stored, and a negative request counts as zero. For example, with 30
     * stored, a request of 50 moves 30 and removes the key, while a request of 10 leaves 20. A
     * simulated call returns the same amount and leaves the map unchanged.
     */
    private static long extract(Map<String, Long> map, String key, long amount, boolean simulate) {
        long available = map.getOrDefault(key, 0L);
        long moved = Math.min(available, Math.max(0L, amount));
        if (!simulate && moved > 0L) {
            if (moved == available) map.remove(key);
            else map.put(key, available - moved);
        }
        return moved;
    }

    void addEnergy(long amount) {
        if (amount > 0L) energy = add(energy, amount);
    }

    long extractEnergy(long amount, boolean simulate) {
        long moved = Math.min(energy, Math.max(0L, amount));
        if (!simulate) energy -= moved;
        return moved;
    }

    /**
     * Both operands are non-negative here, so an overflow only shows up as a negative sum, which
     * saturates: Long.MAX_VALUE plus 1 stays Long.MAX_VALUE.
     */
    private static long add(long a, long b) {
        long sum = a + b;
        return sum < 0L ? Long.MAX_VALUE : sum;
    }
}
