/*
 * Says how many of a quest's tasks must be done, with min 0 standing for all; ALL and ANY are the
 * two named presets.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

// What counts as finished: every task, or any N of them.
public record Completion(int min) {
    public static final Completion ALL = new Completion(0);
    public static final Completion ANY = new Completion(1);

    /**
     * Reads "all", "any" or {"min": N} with N at least 1, so only ALL can hold 0. Writes min 0 as
     * "all", 1 as "any" and larger values as the object.
     */
    public static final Codec<Completion> CODEC = Codec.either(Codec.STRING, Codec.intRange(1, Integer.MAX_VALUE)
                    .fieldOf("min").codec())
            .comapFlatMap(either -> either.map(name -> switch (name) {
                case "all" -> DataResult.success(ALL);
                case "any" -> DataResult.success(ANY);
                default -> DataResult.error(() -> "Unknown complete " + name + ", use all, any or {\"min\": N}");
            }, min -> DataResult.success(new Completion(min))), completion -> completion.all()
            ? Either.left("all")
            : completion.min == 1 ? Either.left("any") : Either.right(completion.min));

    public boolean all() {
        return min == 0;
    }

    // Tasks needed, capped by how many there are.
    public int required(int tasks) {
        // Example: min 3 over 2 tasks needs 2, ALL over 5 tasks needs 5, and any rule over 0 tasks
        // needs 0.
        return all() ? tasks : Math.min(min, tasks);
    }
}
