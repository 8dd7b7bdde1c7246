/*
 * Defines a quest task that completes when a player stands where every configured filter holds: a
 * dimension key, and a biome and a structure each given as an id or a tag. The codec requires at
 * least one filter and keeps biome and structure as raw text, with a leading # marking a tag, so
 * tick and describe re-parse them each time. Progress is polled on the tick hook and jumps
 * straight to the target of 1.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;

/**
 * Stand in a dimension, in a biome, or inside a structure. Any subset may be set; all of them must
 * hold.
 */
public record LocationTask(
        Optional<ResourceKey<Level>> dimension,
        Optional<String> biome,
        Optional<String> structure) implements Task {

    // Validate is lossless, so the text form survives the codec untouched.
    private static final Codec<String> REF = Codec.STRING
                .validate(s -> Identifier.read(strip(s)).map(id -> s));

    /**
     * Each filter is optional on its own, but the validate step rejects a task with none, which
     * would otherwise complete anywhere.
     */
    public static final MapCodec<LocationTask> CODEC = RecordCodecBuilder.<LocationTask>mapCodec(instance -> instance.group(
            ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("dimension").forGetter(LocationTask::dimension),
            REF.optionalFieldOf("biome").forGetter(LocationTask::biome),
            REF.optionalFieldOf("structure").forGetter(LocationTask::structure)
    ).apply(instance, LocationTask::new)).validate(task -> task.dimension.isEmpty()
            && task.biome.isEmpty() && task.structure.isEmpty()
                ? DataResult.error(() -> "Location task needs a dimension, biome or structure")
                : DataResult.success(task));

    /**
     * Removes one leading # so that a tag reference parses as a plain id.
     */
    private static String strip(String ref) {
        return ref.startsWith("#") ? ref.substring(1) : ref;
    }

    @Override
    public TaskType<?> type() {
        return Tasks.LOCATION;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.COMPASS);
    }

    @Override
    public long target() {
        // Binary goal: progress stays at 0 until the location matches, then becomes 1.
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.TICK);
    }

    /**
     * Any set filter that fails returns current unchanged, so once 1 has been reached it stays 1
     * even after the player walks away. The dimension check runs first.
     */
    @Override
    public long tick(ServerPlayer player, long current) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();

        if (dimension.isPresent() && !dimension.get().equals(level.dimension())) return current;
        if (biome.isPresent()) {
            String ref = biome.get();
            // The parse succeeds for data read by the codec, because REF has already validated the
            // stripped text.
            Identifier id = Identifier.parse(strip(ref));
            // A leading # tests whether the biome is in the tag; otherwise the biome must have
            // exactly this id.
            boolean in = ref.startsWith("#")
                    ? level.getBiome(pos).is(TagKey.create(Registries.BIOME, id))
                    : level.getBiome(pos).is(id);
            if (!in) return current;
        }
        if (structure.isPresent() && !inStructure(level, pos, structure.get())) return current;
        return 1;
    }

    /**
     * True when the position is inside a piece of the structure named by a raw id or
     * {@code #namespace:tag}.
     */
    public static boolean inStructure(ServerLevel level, BlockPos pos, String ref) {
        Identifier id = Identifier.parse(strip(ref));
        StructureManager structures = level.structureManager();
        // Checks for structure pieces at the position rather than the structure's overall bounds;
        // a tag ref matches any structure in the tag.
        return ref.startsWith("#")
                ? structures.getStructureWithPieceAt(pos, TagKey.create(Registries.STRUCTURE, id)).isValid()
                : structures.getStructureWithPieceAt(pos, h -> h.is(id)).isValid();
    }

    @Override
    public Component describe() {
        // Only one filter is named, in the order structure, biome, dimension. dimension.get() is
        // reached only when the other two are empty, and the codec then guarantees that a
        // dimension is set.
        Component where = structure.map(ref -> Names.named("structure", ref))
                .or(() -> biome.map(ref -> Names.named("biome", ref)))
                .orElseGet(() -> Names.named("dimension", dimension.get().identifier().toString()));
        return Component.translatable("embersquesting.task.location", where);
    }
}
