/*
 * Maps type names to the codec of each FailTrigger kind and dispatches on a type field to read and
 * write them. It also evaluates nested trigger lists. fires treats the top-level list as an Any
 * and records satisfied All children in a set owned by the caller, keyed by position paths, so an
 * All can complete across separate calls as its parts occur one at a time.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public final class FailTriggers {

    private static final Map<String, MapCodec<? extends FailTrigger>> TYPES = Map.of(
            "death", FailTrigger.Death.CODEC,
            "timer", FailTrigger.Timer.CODEC,
            "leave_dimension", FailTrigger.LeaveDimension.CODEC,
            "leave_area", FailTrigger.LeaveArea.CODEC,
            "leave", FailTrigger.Leave.CODEC,
            "damage", FailTrigger.Damage.CODEC,
            "kubejs", FailTrigger.KubeJs.CODEC,
            "any", FailTrigger.Any.CODEC,
            "all", FailTrigger.All.CODEC);

    /**
     * Rejects an unknown type with a named error, so the TYPES::get lookup in CODEC only ever
     * receives existing keys.
     */
    private static final Codec<String> TYPE_CODEC = Codec.STRING.validate(name -> TYPES.containsKey(name)
            ? DataResult.success(name)
            : DataResult.error(() -> "Unknown fail trigger: " + name));

    public static final Codec<FailTrigger> CODEC = TYPE_CODEC.dispatch("type", FailTrigger::type, TYPES::get);

    private FailTriggers() {}

    @Nullable
    public static MapCodec<? extends FailTrigger> type(String name) {
        return TYPES.get(name);
    }

    public static boolean matches(FailTrigger trigger, String id) {
        // A KubeJs trigger matches on its own id and any other trigger on its type name:
        // matches(KubeJs("boss"), "boss") is true, but matches(KubeJs("boss"), "kubejs") is false.
        return trigger instanceof FailTrigger.KubeJs kube ? kube.id().equals(id) : trigger.type().equals(id);
    }

    public static Stream<FailTrigger> leaves(List<FailTrigger> on) {
        // Flattens nested Any and All triggers depth-first into plain triggers.
        return on.stream().flatMap(trigger -> switch (trigger) {
            case FailTrigger.Any any -> leaves(any.on());
            case FailTrigger.All all -> leaves(all.on());
            default -> Stream.of(trigger);
        });
    }

    public static boolean fires(List<FailTrigger> on, Predicate<FailTrigger> match, Set<String> fired) {
        return any(on, "", match, fired);
    }

    private static boolean any(List<FailTrigger> on, String at, Predicate<FailTrigger> match, Set<String> fired) {
        boolean hit = false;
        // |= evaluates every trigger even after a hit, so All children later in the list still
        // record progress; each path is the parent path plus the index, e.g. "0" at top level.
        for (int i = 0; i < on.size(); i++) hit |= fires(on.get(i), at + i, match, fired);
        return hit;
    }

    private static boolean fires(FailTrigger trigger, String at, Predicate<FailTrigger> match, Set<String> fired) {
        return switch (trigger) {
            case FailTrigger.Any any -> any(any.on(), at + ".", match, fired);
            // Example: All[Death, Damage] at top-level index 0 has child paths 0.0 and 0.1; a
            // death adds 0.0 and returns false, then a later damage finds 0.0 already in fired,
            // adds 0.1 and returns true. Entries are never removed here, and the paths depend on
            // list positions.
            case FailTrigger.All all -> {
                boolean every = true;
                for (int i = 0; i < all.on().size(); i++) {
                    String child = at + "." + i;
                    if (fired.contains(child) || fires(all.on().get(i), child, match, fired)) fired.add(child);
                    else every = false;
                }
                yield every;
            }
            default -> match.test(trigger);
        };
    }
}
