// Stand-in for Iron's Spells 'n Spellbooks' IMagicSummon: a summoned mob that knows its summoner.
package io.redspace.ironsspellbooks.entity.mobs;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public interface IMagicSummon {
    @Nullable
    Entity getSummoner();
}
