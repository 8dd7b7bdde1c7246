/*
 * Decides a quest condition from the player's persistent NBT compound, which PlatformHelper
 * supplies, by compiling the configured path and, when a value is set, comparing each tag the path
 * selects with the parsed SNBT value. The codec runs both strings through the same parsers that
 * matches uses. A decoded condition therefore holds a path and value that parse, and matches
 * relies on that when it reparses them on every call.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.platform.PlatformHelper;

import java.util.Optional;

import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;

/**
 * Inspects the player's persistent NBT at a {@code path}. Without a {@code value} the condition is
 * true if the path matches anything; with one, true if some matched tag equals it — numbers compare
 * by value, so a {@code 1d} matches a SNBT {@code 1}.
 */
public record PlayerDataCondition(String path, Optional<String> value) implements Condition {
    /**
     * Validation only checks that each string parses. The raw strings, not the parsed forms, are
     * what the record stores and encodes back.
     */
    public static final MapCodec<PlayerDataCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.STRING.validate(path -> nbtPath(path).map(_ -> path)).fieldOf("path").forGetter(PlayerDataCondition::path),
                    Codec.STRING.validate(value -> snbt(value).map(_ -> value)).optionalFieldOf("value").forGetter(PlayerDataCondition::value)
            ).apply(instance, PlayerDataCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.PLAYER_DATA;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return matches(PlatformHelper.getInstance().persistentData(player));
    }

    public boolean matches(CompoundTag root) {
        // Precondition: path must parse, as the codec ensures for decoded conditions. Otherwise
        // getOrThrow throws here.
        NbtPathArgument.NbtPath compiled = nbtPath(path).getOrThrow();
        if (value.isEmpty()) {
            // Existence check only: any match, whatever its contents, satisfies the condition.
            return compiled.countMatching(root) > 0;
        }

        // Same precondition as the path: a value that fails to parse throws here instead of
        // returning false.
        Tag expected = snbt(value.get()).getOrThrow();
        try {
            for (Tag actual : compiled.get(root)) {
                // Numeric tags of any width compare as doubles, so a stored byte 1b equals an
                // expected 1.0d. Any other pair, such as a number against the string "1", falls
                // back to tag equality and fails.
                boolean equal = actual instanceof NumericTag actualNum && expected instanceof NumericTag expectedNum
                        ? actualNum.doubleValue() == expectedNum.doubleValue()
                        : actual.equals(expected);
                if (equal) {
                    return true;
                }
            }
        } catch (CommandSyntaxException e) {
            // The path matched nothing.
        }
        return false;
    }

    /**
     * Turns the parser's exception into a DataResult error, so the codec reports a bad path as a
     * decode failure.
     */
    private static DataResult<NbtPathArgument.NbtPath> nbtPath(String path) {
        try {
            return DataResult.success(NbtPathArgument.NbtPath.of(path));
        } catch (CommandSyntaxException e) {
            return DataResult.error(() -> "Invalid NBT path " + path + ": " + e.getMessage());
        }
    }

    /**
     * Parses one SNBT value the way a command argument is read.
     */
    private static DataResult<Tag> snbt(String value) {
        try {
            StringReader reader = new StringReader(value);
            Tag tag = TagParser.create(NbtOps.INSTANCE).parseAsArgument(reader);
            // Only whitespace may follow the value. For example, "1 2" parses 1, finds 2 left
            // over, and fails as trailing data.
            reader.skipWhitespace();
            return reader.canRead()
                    ? DataResult.error(() -> "Trailing data in SNBT value " + value)
                    : DataResult.success(tag);
        } catch (CommandSyntaxException e) {
            return DataResult.error(() -> "Invalid SNBT value " + value + ": " + e.getMessage());
        }
    }
}
