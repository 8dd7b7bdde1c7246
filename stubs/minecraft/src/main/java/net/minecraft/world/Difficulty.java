// Stand-in for Minecraft's Difficulty.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum Difficulty implements StringRepresentable {
    PEACEFUL("peaceful"), EASY("easy"), NORMAL("normal"), HARD("hard");

    public static final Codec<Difficulty> CODEC = StringRepresentable.fromEnum(Difficulty::values);
    private final String key;

    Difficulty(String key) { this.key = key; }

    public Component getDisplayName() { return Component.translatable("options.difficulty." + key); }
    @Override public String getSerializedName() { return key; }
}
