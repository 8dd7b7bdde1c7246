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
    private static final String DIRECTORY = "advancement/";
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    public @Nullable AdvancementHolder get(Identifier id) { return advancements.get(id); }

    /** Reads {@code data/<ns>/advancement/<path>.json} as the game does at start and on /reload; no display is kept. */
    void reload(ResourceManager resources) {
        advancements.clear();
        resources.listResources(DIRECTORY.substring(0, DIRECTORY.length() - 1), file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = file.withPath(path -> path.substring(DIRECTORY.length(), path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                JsonObject criteria = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("criteria");
                advancements.put(id, new AdvancementHolder(id, new Advancement(Optional.empty(), criteria.keySet())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
