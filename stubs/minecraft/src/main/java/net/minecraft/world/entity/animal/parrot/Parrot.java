// Stand-in for Minecraft's Parrot: with the wing-flap animation fields.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

import java.util.Locale;

public class Parrot extends TamableAnimal {
    public float flap, flapSpeed, oFlap, oFlapSpeed;

    public Parrot(EntityType<? extends Parrot> type, Level level) { super(type, level); }

    public enum Variant implements StringRepresentable {
        RED_BLUE, BLUE, GREEN, YELLOW_BLUE, GRAY;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
