// Stand-in for Minecraft's ServerAdvancementManager: the loaded advancements by id; none are loaded from data here.
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
    public @Nullable AdvancementHolder get(Identifier id) { return advancements.get(id); }
}
