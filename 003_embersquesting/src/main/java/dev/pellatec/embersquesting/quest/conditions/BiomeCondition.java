/*
 * Passes when the biome at a position matches one biome id, or any biome in a tag when the string
 * starts with #. With no position given, the player's own block is used.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/** Passes when the position is in a given biome, or a tag of them with a leading {@code #}. */
public record BiomeCondition(String biome) implements Condition {

    public static final MapCodec<BiomeCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.validate(s -> Identifier.read(s.startsWith("#") ? s.substring(1) : s).map(id -> s))
                    .fieldOf("biome").forGetter(BiomeCondition::biome))
            .apply(instance, BiomeCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.BIOME;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return this.test(player, player.level(), player.blockPosition());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos target) {
        Holder<Biome> at = level.getBiome(target);
        // For example, #minecraft:is_forest is tested as the tag minecraft:is_forest, while
        // minecraft:plains is matched as that one biome.
        return this.biome.startsWith("#")
                ? at.is(TagKey.create(Registries.BIOME,
                Identifier.parse(this.biome.substring(1))))
                : at.is(Identifier.parse(this.biome));
    }
}
