// Stand-in for Minecraft's GameType (game mode).
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    public static final Codec<GameType> CODEC = StringRepresentable.fromEnum(GameType::values);
    private final String name;

    GameType(String name) { this.name = name; }

    public Component getShortDisplayName() { return Component.translatable("selectWorld.gameMode." + name); }
    @Override public String getSerializedName() { return name; }
}
