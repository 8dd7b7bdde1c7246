// Stand-in for Fabric API's AttachmentRegistry: builds attachment types.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private AttachmentRegistry() {}

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> consumer) {
        Builder<A> builder = new Builder<>();
        consumer.accept(builder);
        return new AttachmentType<>(id, builder.codec, builder.copyOnDeath, builder.initializer);
    }

    public static final class Builder<A> {
        private Codec<A> codec;
        private boolean copyOnDeath;
        private Supplier<A> initializer;

        private Builder() {}

        /** Saved with its holder through this codec. */
        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        /** Carried over to the new player entity after death. */
        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        /** Makes the value the first time it is asked for. */
        public Builder<A> initializer(Supplier<A> initializer) {
            this.initializer = initializer;
            return this;
        }
    }
}
