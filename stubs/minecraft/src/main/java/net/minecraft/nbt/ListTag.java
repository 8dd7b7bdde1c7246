// Stand-in for Minecraft's ListTag: an ordered list of tags (mixed types are wrapped in compounds on disk).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

public final class ListTag extends AbstractList<Tag> implements CollectionTag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    private <T> Optional<T> at(int index, Class<T> type) {
        return index >= 0 && index < list.size() && type.isInstance(list.get(index)) ? Optional.of(type.cast(list.get(index))) : Optional.empty();
    }

    public java.util.stream.Stream<CompoundTag> compoundStream() {
        return list.stream().flatMap(tag -> tag instanceof CompoundTag compound ? java.util.stream.Stream.of(compound) : java.util.stream.Stream.empty());
    }

    public Optional<CompoundTag> getCompound(int index) {
        return at(index, CompoundTag.class);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int index) {
        return at(index, ListTag.class);
    }

    public ListTag getListOrEmpty(int index) {
        return getList(index).orElseGet(ListTag::new);
    }

    public Optional<String> getString(int index) {
        return at(index, StringTag.class).map(StringTag::value);
    }

    public int getIntOr(int index, int fallback) {
        return at(index, NumericTag.class).map(NumericTag::intValue).orElse(fallback);
    }

    public double getDoubleOr(int index, double fallback) {
        return at(index, NumericTag.class).map(NumericTag::doubleValue).orElse(fallback);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        list.forEach(tag -> copy.add(tag.copy()));
        return new ListTag(copy);
    }

    /** The one element type on disk: the shared type, or compound when types are mixed. */
    private byte elementType() {
        byte type = TAG_END;
        for (Tag tag : list) {
            if (type == TAG_END) type = tag.getId();
            else if (type != tag.getId()) return TAG_COMPOUND;
        }
        return type;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = elementType();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            // The game also wraps a compound whose only key is the empty string, so that it reads
            // back unchanged; this stub writes such a compound bare, and the reader then unwraps
            // it to its inner value.
            if (type == TAG_COMPOUND && !(tag instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", tag);
                tag = wrapper;
            }
            tag.write(out);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        list.forEach(tag -> out.add(tag.toString()));
        return out.toString();
    }
}
