// Stand-in for LDLib2's StylesheetManager: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jetbrains.annotations.Nullable;

/** Stylesheets by location: registered ones first, else read once from the resource manager. */
public class StylesheetManager {
    public static final StylesheetManager INSTANCE = new StylesheetManager();
    /** LDLib2's vanilla-look sheet. */
    public static final Identifier MC = Identifier.fromNamespaceAndPath("ldlib2", "lss/mc.lss");

    private final Map<Identifier, Stylesheet> builtin = new HashMap<>();
    private final Map<Identifier, Stylesheet> loaded = new HashMap<>();
    @Nullable private ResourceManager resources;

    public void onResourceManagerReload(ResourceManager manager) {
        resources = manager;
        loaded.clear();
    }

    public void registerBuiltinStylesheet(Identifier location, Stylesheet sheet) {
        builtin.put(location, sheet);
    }

    public void unregisterBuiltinStylesheet(Identifier location) {
        builtin.remove(location);
    }

    public boolean hasStylesheet(Identifier location) {
        return getStylesheet(location) != null;
    }

    /** The sheet at the location, or null when there is none or it does not parse. */
    @Nullable
    public Stylesheet getStylesheet(Identifier location) {
        Stylesheet sheet = builtin.get(location);
        if (sheet != null) return sheet;
        if (loaded.containsKey(location)) return loaded.get(location);
        sheet = read(location);
        loaded.put(location, sheet);
        return sheet;
    }

    public Stylesheet getStylesheetSafe(Identifier location) {
        Stylesheet sheet = getStylesheet(location);
        return sheet == null ? Stylesheet.EMPTY : sheet;
    }

    @Nullable
    private Stylesheet read(Identifier location) {
        var manager = resources != null ? resources : Minecraft.getInstance().getResourceManager();
        var resource = manager.getResource(location);
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            var sheet = Stylesheet.parse(new java.io.BufferedReader(reader).lines().collect(Collectors.joining("\n")));
            sheet.setName(location.getPath());
            return sheet;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
