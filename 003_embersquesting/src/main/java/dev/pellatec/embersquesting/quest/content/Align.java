/*
 * Alignment choice that its codec reads and writes as the lower-case constant name, so data spells
 * it left, center or right.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum Align implements StringRepresentable {
    LEFT,
    CENTER,
    RIGHT;

    public static final Codec<Align> CODEC = StringRepresentable.fromEnum(Align::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
