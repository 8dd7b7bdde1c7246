package dev.pellatec.embersquesting.client.tools;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.ThemeDock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * The theme commands behind {@code /eq theme}: create a theme pack from a built-in palette, open
 * the docked editor on an existing theme, and list the known themes.
 */
public final class ThemeTools {
    private ThemeTools() {
    }

    /**
     * Create a theme: a new pack holding a copy of a built-in palette, enabled and selected, with
     * the docked editor opened on it.
     */
    public static int create(CommandSourceStack source, String name, String base) {
        // The name becomes both a namespace and a path, so it must pass the same id pattern as
        // screens.
        if (!ScreenTools.ID.matcher(name).matches()) {
            source.sendFailure(Component.translatable("embersquesting.theme.new.bad_id", name));
            return 0;
        }
        if (ScreenTools.RESERVED.contains(name)) {
            source.sendFailure(Component.translatable("embersquesting.theme.new.reserved", name));
            return 0;
        }
        Map<String, String> palette = ThemePalettes.palette(base);
        if (palette.isEmpty()) {
            source.sendFailure(Component.translatable("embersquesting.theme.new.bad_base", base, String.join(", ", ThemePalettes.bases())));
            return 0;
        }
        Minecraft mc = Minecraft.getInstance();
        Path pack = mc.getResourcePackDirectory().resolve(name);
        // Captured before anything is written, so a failure deletes only a pack folder this
        // command created.
        boolean started = !Files.exists(pack);
        // The theme id uses the name as both namespace and path, the same as the palette
        // identifier built below.
        String id = name + ":" + name;
        ThemePalettes.Palette theme;
        try {
            java.nio.file.Path packMeta = ScreenTemplates.inside(pack, "pack.mcmeta");
            java.nio.file.Path file = ScreenTemplates.inside(pack, "assets/" + name + "/lss/themes/" + name + ".json");
            // An existing pack is reused; pack.mcmeta is only written when it is missing.
            if (!Files.exists(packMeta)) {
                Files.createDirectories(pack);
                Files.write(packMeta, ScreenTemplates.mcmeta(name + " quest theme"));
            }
            if (Files.exists(file)) {
                // Never overwrite an existing theme file.
                source.sendFailure(Component.translatable("embersquesting.theme.new.exists",
                        pack.relativize(file).toString().replace('\\', '/'), name));
                return 0;
            }
            // A display name with the first letter upper-cased; the id check above runs first, so
            // the name is not empty here.
            String localized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Files.createDirectories(file.getParent());
            theme = new ThemePalettes.Palette(Identifier.fromNamespaceAndPath(name, name), localized, base, palette, List.of(), "", file, null);
            Files.writeString(file, ThemePalettes.json(theme), StandardCharsets.UTF_8);
        } catch (IOException e) {
            if (started) {
                // An existing pack is never deleted, even if this command wrote its pack.mcmeta.
                ScreenTools.delete(pack);
            }
            source.sendFailure(Component.translatable("embersquesting.theme.new.failed", name, String.valueOf(e.getMessage())));
            return 0;
        }
        // Enable the pack and keep it in the saved options.
        PackRepository packs = mc.getResourcePackRepository();
        // The repository is reloaded first so the new folder pack is known before it is added.
        packs.reload();
        String entry = "file/" + name;
        packs.addPack(entry);
        if (!mc.options.resourcePacks.contains(entry)) {
            // Options are saved only when the entry is new, so running the command again does not
            // rewrite them.
            mc.options.resourcePacks.add(entry);
            mc.options.save();
        }
        // Register the new palette right away so the dock can open on it.
        ThemePalettes.add(theme, entry);
        ClientSettings.set(ClientSettings.get().withTheme(id));
        // The screens open after the command has finished.
        ScreenTools.after(() -> {
            QuestScreen.open();
            ThemeDock.open(id);
        });
        source.sendSuccess(() -> Component.translatable("embersquesting.theme.new.done", id, base, name), false);
        return 1;
    }

    /**
     * Open the docked theme editor for an existing theme that has a file, selecting the theme
     * first when it is not the current one.
     */
    public static int edit(CommandSourceStack source, String theme) {
        ThemePalettes.Palette found = ThemePalettes.get(theme);
        if (found == null) {
            source.sendFailure(Component.translatable("embersquesting.theme.edit.unknown", theme, String.join(", ", ThemePalettes.ids())));
            return 0;
        }
        if (found.file() == null) {
            source.sendFailure(Component.translatable("embersquesting.theme.edit.not_editable", theme, "/eq theme new"));
            return 0;
        }
        // Settings are written only on a change, avoiding a needless save.
        if (!ClientSettings.get().theme().equals(theme)) {
            ClientSettings.set(ClientSettings.get().withTheme(theme));
        }
        ScreenTools.after(() -> ThemeDock.open(theme));
        return 1;
    }

    /** List every known theme with its name, base and where it comes from. */
    public static int list(CommandSourceStack source) {
        List<String> ids = ThemePalettes.ids();
        if (ids.isEmpty()) {
            source.sendFailure(Component.translatable("embersquesting.theme.list.none"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("embersquesting.theme.list.header", ids.size()), false);
        for (String id : ids) {
            // Every listed id is looked up again; the line assumes it still resolves.
            ThemePalettes.Palette theme = ThemePalettes.get(id);
            String origin = ThemePalettes.source(id);
            // A theme without a namespace that does not come from a folder pack is built in.
            Component where = id.indexOf(':') < 0 && (origin == null || !origin.startsWith("file/"))
                    ? Component.translatable("embersquesting.theme.list.built_in")
                    : Component.literal(String.valueOf(origin));
            source.sendSuccess(() -> Component.translatable("embersquesting.theme.list.line", id, ThemePalettes.plainName(id), theme.base(), where), false);
        }
        return ids.size();
    }

}
