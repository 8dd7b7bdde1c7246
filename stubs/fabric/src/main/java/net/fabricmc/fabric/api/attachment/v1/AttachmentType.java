// Stand-in for Fabric API's AttachmentType: a kind of data attached to game objects, with how it is saved and copied.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

// A Supplier of its first value and a BooleanSupplier of copyOnDeath, so the Minecraft stand-in (which cannot
// name this type) can key, fill and carry over attachments by it.
public record AttachmentType<A>(Identifier identifier, @Nullable Codec<A> persistenceCodec, boolean copyOnDeath,
        @Nullable Supplier<A> initializer) implements Supplier<A>, BooleanSupplier {
    @Override
    public A get() {
        return initializer == null ? null : initializer.get();
    }

    @Override
    public boolean getAsBoolean() {
        return copyOnDeath;
    }
}
