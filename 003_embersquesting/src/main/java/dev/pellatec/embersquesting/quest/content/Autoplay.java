/*
 * Autoplay setting that is decoded from either a JSON boolean or a name. "on" and "true" map to
 * ON, and "off" and "false" map to OFF. Encoding writes FIRST as the string "first" and the other
 * two values as booleans, so a clip decoded from "on" is written back as true.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Read from a boolean or from one of the names {@code on}, {@code off}, {@code true}, {@code false}, {@code first}. */
public enum Autoplay implements StringRepresentable {
    OFF,
    ON,
    FIRST;

    public static final Codec<Autoplay> CODEC = Codec.either(Codec.BOOL, Codec.STRING).comapFlatMap(
            value -> value.map(on -> DataResult.success(on ? Autoplay.ON : Autoplay.OFF), Autoplay::parse),
            autoplay -> autoplay == Autoplay.FIRST ? Either.right("first") : Either.left(autoplay == Autoplay.ON)
    );

    private static DataResult<Autoplay> parse(String name) {
        return switch (name) {
            case "on", "true" -> DataResult.success(Autoplay.ON);
            case "off", "false" -> DataResult.success(Autoplay.OFF);
            case "first" -> DataResult.success(Autoplay.FIRST);
            // Any other string, including different letter case such as "On", fails the decode
            // with this message.
            default -> DataResult.error(() -> "Unknown autoplay " + name + ", expected true, false or \"first\"");
        };
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
