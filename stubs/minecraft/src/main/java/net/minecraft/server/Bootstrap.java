// Stand-in for Minecraft's Bootstrap: registers the vanilla content before anything looks it up by id.
package net.minecraft.server;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private Bootstrap() {}

    /** Loading each holder class runs its registrations; blocks come in with the items. */
    public static void bootStrap() {
        java.util.List.of(Items.AIR, Fluids.EMPTY, MobEffects.SPEED, CriteriaTriggers.RECIPE_UNLOCKED, Stats.JUMP,
                EntityTypes.PIG, Attributes.MAX_HEALTH, BlockEntityType.BELL, VillagerProfession.NONE);
    }
}
