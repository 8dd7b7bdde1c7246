// Stand-in for Minecraft's StringRepresentable: values with a serialized name, and the enum codec over those names.
package net.minecraft.util;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public interface StringRepresentable {
    String getSerializedName();

    /** Names are looked up on first use, as the enum's own static fields may still be unset when the codec is made. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        Supplier<Map<String, E>> byName = Suppliers.memoize(() ->
                Arrays.stream(values.get()).collect(Collectors.toMap(StringRepresentable::getSerializedName, Function.identity())));
        return Codec.STRING.comapFlatMap(name -> {
            E value = byName.get().get(name);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown element name:" + name);
        }, StringRepresentable::getSerializedName);
    }
}
