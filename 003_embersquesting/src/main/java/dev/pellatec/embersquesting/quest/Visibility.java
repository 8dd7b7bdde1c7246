/*
 * Names four visibility levels, written in data as their lower-case names, such as always_hidden.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum Visibility implements StringRepresentable {
    FULL,
    UNKNOWN,
    HIDDEN,
    ALWAYS_HIDDEN;

    public static final Codec<Visibility> CODEC = StringRepresentable.fromEnum(Visibility::values);

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lower-casing the same under every system locale.
        return this.name().toLowerCase(Locale.ROOT);
    }
}
