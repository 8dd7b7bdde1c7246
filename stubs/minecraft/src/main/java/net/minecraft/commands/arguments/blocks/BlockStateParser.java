// Stand-in for Minecraft's BlockStateParser: "id[prop=value]{nbt}" or "#tag[...]{...}" into a block state or tag.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.datafixers.util.Either;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private static final SimpleCommandExceptionType ERROR_NO_TAGS_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Tags aren't allowed here, only actual blocks"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_TAG = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block tag '" + id + "'"));
    /**
     * Minecraft's message for this error also names the block; this stub gives only the property
     * name.
     */
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_PROPERTY = new DynamicCommandExceptionType(name -> new LiteralMessage("Block does not have property '" + name + "'"));
    private static final DynamicCommandExceptionType ERROR_INVALID_VALUE = new DynamicCommandExceptionType(value -> new LiteralMessage("Invalid value '" + value + "' for property"));
    private static final DynamicCommandExceptionType ERROR_DUPLICATE_PROPERTY = new DynamicCommandExceptionType(name -> new LiteralMessage("Property '" + name + "' can only be set once"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value for property"));
    private static final SimpleCommandExceptionType ERROR_INVALID_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    private BlockStateParser() {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        if (reader.canRead() && reader.peek() == '#') throw ERROR_NO_TAGS_ALLOWED.createWithContext(reader);
        BlockResult result = readBlock(blocks, reader, allowNbt);
        end(reader);
        return result;
    }

    public static Either<BlockResult, TagResult> parseForTesting(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        if (!reader.canRead() || reader.peek() != '#') {
            BlockResult block = readBlock(blocks, reader, allowNbt);
            end(reader);
            return Either.left(block);
        }
        reader.skip();
        int start = reader.getCursor();
        Identifier id = readId(reader);
        Optional<? extends HolderSet<Block>> tag = blocks.get(TagKey.create(Registries.BLOCK, id));
        if (tag.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_TAG.createWithContext(reader, id);
        }
        Map<String, String> vague = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = reader.readString();
                if (vague.containsKey(name)) {
                    reader.setCursor(at);
                    throw ERROR_DUPLICATE_PROPERTY.createWithContext(reader, name);
                }
                expectEquals(reader);
                vague.put(name, reader.readString());
                if (!next(reader)) break;
            }
            reader.expect(']');
        }
        CompoundTag nbt = allowNbt ? readNbt(reader) : null;
        end(reader);
        return Either.right(new TagResult(tag.get(), vague, nbt));
    }

    private static BlockResult readBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = readId(reader);
        Optional<Holder.Reference<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, id);
        }
        BlockState state = block.get().value().defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = reader.readString();
                Property<?> property = block.get().value().getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(at);
                    throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, name);
                }
                if (properties.containsKey(property)) {
                    reader.setCursor(at);
                    throw ERROR_DUPLICATE_PROPERTY.createWithContext(reader, name);
                }
                expectEquals(reader);
                state = with(reader, state, property, properties);
                if (!next(reader)) break;
            }
            reader.expect(']');
        }
        CompoundTag nbt = allowNbt ? readNbt(reader) : null;
        return new BlockResult(state, properties, nbt);
    }

    private static <T extends Comparable<T>> BlockState with(StringReader reader, BlockState state, Property<T> property,
                                                             Map<Property<?>, Comparable<?>> properties) throws CommandSyntaxException {
        int at = reader.getCursor();
        String text = reader.readString();
        Optional<T> value = property.getValue(text);
        if (value.isEmpty()) {
            reader.setCursor(at);
            throw ERROR_INVALID_VALUE.createWithContext(reader, text);
        }
        properties.put(property, value.get());
        return state.setValue(property, value.get());
    }

    private static Identifier readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(reader.peek()) >= 0) reader.skip();
        Identifier id = Identifier.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null || reader.getCursor() == start) {
            reader.setCursor(start);
            throw ERROR_INVALID_ID.createWithContext(reader);
        }
        return id;
    }

    private static void expectEquals(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect('=');
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() == ',' || reader.peek() == ']') throw ERROR_EXPECTED_VALUE.createWithContext(reader);
    }

    private static boolean next(StringReader reader) {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private static CompoundTag readNbt(StringReader reader) throws CommandSyntaxException {
        return reader.canRead() && reader.peek() == '{' ? (CompoundTag) TagParser.create(NbtOps.INSTANCE).parseAsArgument(reader) : null;
    }

    private static void end(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }

    public record TagResult(HolderSet<Block> tag, Map<String, String> vagueProperties, CompoundTag nbt) {
    }
}
