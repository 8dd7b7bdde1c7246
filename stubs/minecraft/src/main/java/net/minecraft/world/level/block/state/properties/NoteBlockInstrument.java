// Stand-in for Minecraft's NoteBlockInstrument: each instrument's sound and how it plays.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.StringRepresentable;

public enum NoteBlockInstrument implements StringRepresentable {
    /**
     * There are four instruments only, unlike Minecraft, which also has the other block-based and
     * mob-head instruments.
     */
    HARP("harp", SoundEvents.NOTE_BLOCK_HARP, true), BASS("bass", SoundEvents.NOTE_BLOCK_BASS, true),
    CHIME("chime", SoundEvents.NOTE_BLOCK_CHIME, true), CUSTOM_HEAD("custom_head", null, false);

    private final String name;
    private final Holder<SoundEvent> sound;
    private final boolean tunable;

    NoteBlockInstrument(String name, Holder<SoundEvent> sound, boolean tunable) {
        this.name = name; this.sound = sound; this.tunable = tunable;
    }

    public Holder<SoundEvent> getSoundEvent() { return sound; }
    public boolean isTunable() { return tunable; }
    public boolean hasCustomSound() { return this == CUSTOM_HEAD; }
    /** Mob-head instruments sound whatever is above; the others need air. */
    public boolean worksAboveNoteBlock() { return this == CUSTOM_HEAD; }
    @Override public String getSerializedName() { return name; }
}
