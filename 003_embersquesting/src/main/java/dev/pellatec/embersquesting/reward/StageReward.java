/*
 * Reward that adds or removes one named stage for a player, optionally for the team, and builds a
 * translated description from its flags.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.server.Stages;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Grants (or revokes, when {@code remove}) a quest stage. */
public record StageReward(String stage, boolean team, boolean remove) implements Reward {

    /**
     * Only stage is required; team and remove default to false, the same values the one-argument
     * constructor passes.
     */
    public static final MapCodec<StageReward> CODEC = RecordCodecBuilder.mapCodec(
        instance -> instance.group(
            Codec.STRING.fieldOf("stage").forGetter(StageReward::stage),
            Codec.BOOL.optionalFieldOf("team", false).forGetter(StageReward::team),
            Codec.BOOL.optionalFieldOf("remove", false).forGetter(StageReward::remove))
            .apply(instance, StageReward::new));

    public StageReward(String stage) {
        this(stage, false, false);
    }

    @Override
    public RewardType<?> type() {
        return Rewards.STAGE;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.NAME_TAG);
    }

    @Override
    public void give(ServerPlayer player) {
        // remove picks Stages.remove over Stages.add, and the team flag goes to whichever call
        // runs.
        if (remove) {
            Stages.remove(player, stage, team);
        } else {
            Stages.add(player, stage, team);
        }
    }

    @Override
    public Component describe() {
        // Suffixes stack in a fixed order, so remove=true and team=true give
        // "embersquesting.reward.stage.remove.team". The stage argument uses the
        // "embersquesting.stage.<stage>" translation, falling back to Names.humanize(stage) when
        // that key has no translation.
        String key = "embersquesting.reward.stage" + (remove ? ".remove" : "") + (team ? ".team" : "");
        return Component.translatable(key,
            Component.translatableWithFallback("embersquesting.stage." + stage, Names.humanize(stage)));
    }
}
