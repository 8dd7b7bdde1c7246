package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** Who a quest is tracked against: one player, a team, or the whole server. */
public enum Scope implements StringRepresentable {
    SOLO,
    TEAM,
    SERVER;

    public static final Codec<Scope> CODEC = StringRepresentable.fromEnum(Scope::values);

    @Override
    public String getSerializedName() {
        // Serialized as "solo", "team" or "server", lowercased with the default locale.
        return name().toLowerCase();
    }
}
