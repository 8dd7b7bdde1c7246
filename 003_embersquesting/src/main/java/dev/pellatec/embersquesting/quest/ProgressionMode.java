package dev.pellatec.embersquesting.quest;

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
        // Uses the default locale, unlike Notify.Mode which lower-cases with Locale.ROOT; under
        // some locales the produced name can differ.
        return this.name().toLowerCase();
    }
}
