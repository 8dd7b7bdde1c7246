// Stand-in for Minecraft's Rabbit.
package net.minecraft.world.entity.animal.rabbit;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import java.util.Locale;

public class Rabbit extends AgeableMob {
    public Rabbit(EntityType<? extends Rabbit> type, Level level) { super(type, level); }

    public enum Variant implements StringRepresentable {
        BROWN, WHITE, BLACK, WHITE_SPLOTCHED, GOLD, SALT, EVIL;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
