// Stand-in for Minecraft's PackResources: the files of one pack.
package net.minecraft.server.packs;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

public interface PackResources extends AutoCloseable {
    @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier id);
    /** Every file under {@code <type>/<namespace>/<path>/}, as its id. */
    void listResources(PackType type, String namespace, String path, BiConsumer<Identifier, IoSupplier<InputStream>> output);
    Set<String> getNamespaces(PackType type);
    String packId();
    @Override default void close() {}
}
