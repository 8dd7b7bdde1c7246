// Stand-in for Minecraft's horse coat Variant.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;

public enum Variant implements StringRepresentable {
    WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN;

    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
