// Stand-in for Minecraft's NbtPredicate: matches an entity's saved data against a partial tag.
package net.minecraft.advancements.predicates;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueOutput;

public record NbtPredicate(CompoundTag tag) {
    public static final Codec<NbtPredicate> CODEC = CompoundTag.CODEC.xmap(NbtPredicate::new, NbtPredicate::tag);

    /** Whether every key of the tag is in the entity's saved data with the same value. */
    public boolean matches(Entity entity) {
        // The game also adds a player's held item as SelectedItem before comparing. This stub does
        // not.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        entity.saveWithoutId(output);
        return NbtUtils.compareNbt(tag, output.buildResult(), true);
    }
}
