// Stand-in for Minecraft's ServerAdvancementManager: the advancements of the data packs by id, with their criteria names.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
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

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    public @Nullable AdvancementHolder get(Identifier id) { return advancements.get(id); }

    /** Reads data/<ns>/advancement/<path>.json as a data-pack load does; the display is left out. */
    public void reload(ResourceManager resources) {
        advancements.clear();
        resources.listResources("advancement", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = file.withPath(path -> path.substring("advancement/".length(), path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                advancements.put(id, new AdvancementHolder(id, new Advancement(Optional.empty(), json.getAsJsonObject("criteria").keySet())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
