// Stand-in for Minecraft's CollectionTag: the tags that hold a sequence (lists and arrays).
package net.minecraft.nbt;

public sealed interface CollectionTag extends Tag permits ListTag, ByteArrayTag, IntArrayTag, LongArrayTag {
    int size();

    default boolean isEmpty() {
        return size() == 0;
    }
}
