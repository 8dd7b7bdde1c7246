// Stand-in for Minecraft's MushroomCow (mooshroom).
package net.minecraft.world.entity.animal.cow;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import java.util.Locale;

public class MushroomCow extends Cow {
    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) { super(type, level); }

    public enum Variant implements StringRepresentable {
        RED, BROWN;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
