// Stand-in for Minecraft's Axolotl.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import java.util.Locale;

public class Axolotl extends AgeableMob {
    public Axolotl(EntityType<? extends Axolotl> type, Level level) { super(type, level); }

    public enum Variant implements StringRepresentable {
        LUCY, WILD, GOLD, CYAN, BLUE;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
