package dev.pellatec.embersquesting.quest;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** How unlocking progresses, serialized by its lower-case name. */
public enum ProgressionMode implements StringRepresentable
{
    LINEAR,
    FLEXIBLE,
    FREE;

    /**
     * Decoding matches the lower-case names from getSerializedName, so renaming a constant breaks
     * existing files.
     */
    public static final Codec<ProgressionMode> CODEC = StringRepresentable.fromEnum(ProgressionMode::values);

    @Override
    public String getSerializedName()
    {
        // Lower-cases with Locale.ROOT, like Notify.Mode, so the produced name is the same under
        // every locale.
        return this.name().toLowerCase(Locale.ROOT);
    }
}
