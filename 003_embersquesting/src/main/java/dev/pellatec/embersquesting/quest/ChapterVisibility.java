/*
 * Lists the four visibility modes a chapter can take; the codec reads and writes each one as its
 * lowercase name, such as "always_hidden".
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum ChapterVisibility implements StringRepresentable {
    VISIBLE,
    HIDDEN,
    AUTO,
    ALWAYS_HIDDEN;

    public static final Codec<ChapterVisibility> CODEC = StringRepresentable.fromEnum(ChapterVisibility::values);

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lowercase names the same whatever the default locale is.
        return name().toLowerCase(Locale.ROOT);
    }
}
