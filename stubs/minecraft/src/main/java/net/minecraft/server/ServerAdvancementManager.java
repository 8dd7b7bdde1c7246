// Stand-in for Minecraft's ServerAdvancementManager: the advancements the data packs define, by id (criteria names only).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ServerAdvancementManager {
    private static final FileToIdConverter FILES = FileToIdConverter.json("advancement");
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    public @Nullable AdvancementHolder get(Identifier id) { return advancements.get(id); }

    /** Reads data/<namespace>/advancement/<path>.json of every pack; the top pack's copy wins. */
    public void reload(ResourceManager manager) {
        advancements.clear();
        FILES.listMatchingResources(manager).forEach((file, resource) -> {
            Identifier id = FILES.fileToId(file);
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Set<String> criteria = json.has("criteria") ? Set.copyOf(json.getAsJsonObject("criteria").keySet()) : Set.of();
                // Parent is always empty and display, rewards and requirements are dropped, so no
                // advancement tree forms.
                advancements.put(id, new AdvancementHolder(id, new Advancement(Optional.empty(), criteria)));
            } catch (IOException e) {
                // An unreadable file aborts the reload; the game logs and skips it.
                throw new UncheckedIOException(e);
            }
        });
    }
}
