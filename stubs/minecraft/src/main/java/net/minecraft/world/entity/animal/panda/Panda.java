// Stand-in for Minecraft's Panda: its two genes.
package net.minecraft.world.entity.animal.panda;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import java.util.Locale;

public class Panda extends AgeableMob {
    private Gene mainGene = Gene.NORMAL, hiddenGene = Gene.NORMAL;

    public Panda(EntityType<? extends Panda> type, Level level) { super(type, level); }

    public void setMainGene(Gene gene) { mainGene = gene; }
    public void setHiddenGene(Gene gene) { hiddenGene = gene; }

    public enum Gene implements StringRepresentable {
        NORMAL, LAZY, WORRIED, PLAYFUL, BROWN, WEAK, AGGRESSIVE;

        /**
         * Picks each of the seven genes with equal odds, 1 in 7, whereas vanilla weights the draw
         * so NORMAL comes up most often.
         */
        public static Gene getRandom(RandomSource random) { return values()[random.nextInt(values().length)]; }
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
