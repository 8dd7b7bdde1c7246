// Stand-in for Minecraft's NbtPathArgument: paths like a.b[0].c{k:1} into NBT, with their matching rules.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

public final class NbtPathArgument {
    private static final SimpleCommandExceptionType ERROR_INVALID_NODE = new SimpleCommandExceptionType(new LiteralMessage("Invalid NBT path element"));
    private static final DynamicCommandExceptionType ERROR_NOTHING_FOUND = new DynamicCommandExceptionType(path -> new LiteralMessage("Found no elements matching " + path));

    private NbtPathArgument() {
    }

    /** One step of a path: from a tag to the tags it selects. */
    private interface Node {
        void select(Tag tag, List<Tag> out);
    }

    public static final class NbtPath {
        private final String original;
        private final List<Node> nodes;

        private NbtPath(String original, List<Node> nodes) {
            this.original = original;
            this.nodes = nodes;
        }

        public static NbtPath of(String path) throws CommandSyntaxException {
            StringReader reader = new StringReader(path);
            List<Node> nodes = new ArrayList<>();
            boolean root = true;
            while (reader.canRead() && reader.peek() != ' ') {
                nodes.add(parseNode(reader, root));
                root = false;
                if (reader.canRead()) {
                    char c = reader.peek();
                    if (c != ' ' && c != '[' && c != '{') reader.expect('.');
                }
            }
            if (nodes.isEmpty() || reader.canRead()) throw ERROR_INVALID_NODE.createWithContext(reader);
            return new NbtPath(path, nodes);
        }

        private static Node parseNode(StringReader reader, boolean root) throws CommandSyntaxException {
            char c = reader.peek();
            if (c == '{') {
                if (!root) throw ERROR_INVALID_NODE.createWithContext(reader);
                CompoundTag pattern = compound(reader);
                return (tag, out) -> {
                    if (NbtUtils.compareNbt(pattern, tag, true)) out.add(tag);
                };
            }
            if (c == '[') {
                reader.skip();
                char next = reader.canRead() ? reader.peek() : ' ';
                if (next == '{') {
                    CompoundTag pattern = compound(reader);
                    reader.expect(']');
                    return (tag, out) -> {
                        if (tag instanceof ListTag list) list.stream().filter(e -> NbtUtils.compareNbt(pattern, e, true)).forEach(out::add);
                    };
                }
                if (next == ']') {
                    reader.skip();
                    return (tag, out) -> {
                        // Only ListTag is read through here and in the index node below, while
                        // Minecraft's [] and [n] steps also go into byte, int and long array tags.
                        if (tag instanceof ListTag list) out.addAll(list);
                    };
                }
                int index = reader.readInt();
                reader.expect(']');
                return (tag, out) -> {
                    if (tag instanceof ListTag list) {
                        int at = index < 0 ? list.size() + index : index;
                        if (at >= 0 && at < list.size()) out.add(list.get(at));
                    }
                };
            }
            String name = StringReader.isQuotedStringStart(c) ? reader.readString() : readUnquotedName(reader);
            if (reader.canRead() && reader.peek() == '{') {
                CompoundTag pattern = compound(reader);
                return (tag, out) -> {
                    if (tag instanceof CompoundTag compound && NbtUtils.compareNbt(pattern, compound.get(name), true)) out.add(compound.get(name));
                };
            }
            return (tag, out) -> {
                if (tag instanceof CompoundTag compound && compound.get(name) != null) out.add(compound.get(name));
            };
        }

        private static CompoundTag compound(StringReader reader) throws CommandSyntaxException {
            return (CompoundTag) TagParser.create(NbtOps.INSTANCE).parseAsArgument(reader);
        }

        private static String readUnquotedName(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && " \"'[]{}.".indexOf(reader.peek()) < 0) reader.skip();
            if (reader.getCursor() == start) throw ERROR_INVALID_NODE.createWithContext(reader);
            return reader.getString().substring(start, reader.getCursor());
        }

        private List<Tag> walk(Tag root) {
            List<Tag> current = List.of(root);
            for (Node node : nodes) {
                List<Tag> next = new ArrayList<>();
                for (Tag tag : current) node.select(tag, next);
                current = next;
            }
            return current;
        }

        public List<Tag> get(Tag root) throws CommandSyntaxException {
            List<Tag> found = walk(root);
            if (found.isEmpty()) throw ERROR_NOTHING_FOUND.create(original);
            return found;
        }

        public int countMatching(Tag root) {
            return walk(root).size();
        }

        @Override
        public String toString() {
            return original;
        }
    }
}
