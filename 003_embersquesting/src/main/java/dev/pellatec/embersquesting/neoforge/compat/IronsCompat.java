package dev.pellatec.embersquesting.neoforge.compat;

import dev.pellatec.embersquesting.server.compat.Hooks;

import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import net.minecraft.world.entity.Entity;

/**
 * Summon ownership for Iron's Spells 'n Spellbooks: an {@code IMagicSummon} reports its owner through
 * {@code getSummoner()}.
 */
public final class IronsCompat {
    private IronsCompat() {}

    public static void install() {
        // Replaces any previously installed owner hook; entities that are not Iron's summons, or
        // summons without a summoner, report no owner.
        Hooks.summonOwner = entity -> {
            if (entity instanceof IMagicSummon summon) {
                Entity summoner = summon.getSummoner();
                return summoner == null ? null : summoner.getUUID();
            }
            return null;
        };
    }
}
