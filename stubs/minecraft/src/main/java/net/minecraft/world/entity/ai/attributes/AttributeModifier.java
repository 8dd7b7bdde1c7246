// Stand-in for Minecraft's AttributeModifier: an id'd change to an attribute.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /**
     * Vanilla also gives each operation a numeric id and the record its codecs; neither exists in
     * this stub.
     */
    public enum Operation implements StringRepresentable {
        ADD_VALUE("add_value"), ADD_MULTIPLIED_BASE("add_multiplied_base"), ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        public static final Codec<Operation> CODEC = StringRepresentable.fromEnum(Operation::values);
        private final String name;

        Operation(String name) { this.name = name; }

        @Override public String getSerializedName() { return name; }
    }
}
