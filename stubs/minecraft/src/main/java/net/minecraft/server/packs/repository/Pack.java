// Stand-in for Minecraft's Pack: a pack on offer, with its metadata and selection settings.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

public record Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
    /** The pack.mcmeta description at the pack root, or null when there is no readable one. */
    public static @Nullable Metadata readPackMetadata(PackLocationInfo info, ResourcesSupplier resources, PackFormat version, PackType type) {
        if (!(resources.openPrimary(info) instanceof net.minecraft.server.packs.PathPackResources pack)) return null;
        try (InputStream in = pack.getRootResource("pack.mcmeta")) {
            if (in == null) return null;
            JsonObject meta = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            // A description given as a JSON text component fails getAsString, so the pack is
            // dropped; the game accepts it.
            String description = meta.has("description") ? meta.get("description").getAsString() : "";
            // The pack format is not read, so every pack counts as compatible; the game compares
            // it with the current version.
            return new Metadata(Component.literal(description), PackCompatibility.COMPATIBLE, new FeatureFlagSet(Set.of()), List.of());
        } catch (Exception e) {
            return null;
        }
    }

    public enum Position { TOP, BOTTOM }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo info);
    }

    /** isHidden is NeoForge's addition. */
    public record Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures,
                           List<String> overlays, boolean isHidden) {
        public Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures, List<String> overlays) {
            this(description, compatibility, requestedFeatures, overlays, false);
        }
    }
}
