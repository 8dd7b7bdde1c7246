// Stand-in for Minecraft's Fox.
package net.minecraft.world.entity.animal.fox;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import java.util.Locale;

public class Fox extends AgeableMob {
    public Fox(EntityType<? extends Fox> type, Level level) { super(type, level); }

    public enum Variant implements StringRepresentable {
        RED, SNOW;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
