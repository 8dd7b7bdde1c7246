/*
 * Handles the world commands on the client side. create and edit check the given id against the
 * known worlds, then queue the quest screen to open with a WorldEditor layer on top. list and
 * fallbacks send one chat line per entry. Each handler returns the number of entries reported, or
 * 0 on failure, as the command's result.
 */
package dev.pellatec.embersquesting.client.tools;

import dev.pellatec.embersquesting.client.editor.WorldEditor;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.client.world.WorldFiles;
import dev.pellatec.embersquesting.client.world.WorldMachines;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Handlers for the {@code world} commands: create, edit, list and fallbacks.
 */
public final class WorldTools {
    /**
     * Static handlers only; never instantiated.
     */
    private WorldTools() {}

    /**
     * A new world needs an id that WorldFiles.id accepts and that is not already listed; otherwise
     * it sends a failure and returns 0.
     */
    public static int create(CommandSourceStack source, String id) {
        Identifier made = WorldFiles.id(id);
        if (made == null) {
            source.sendFailure(Component.translatable("embersquesting.world.new.bad_id", id));
            return 0;
        }
        if (WorldDefs.listed().contains(made)) {
            source.sendFailure(Component.translatable("embersquesting.world.new.exists", WorldDefs.key(made)));
            return 0;
        }

        // The screen work is handed to ScreenTools.after rather than done inline. The editor gets
        // a null world plus the raw id string, and a callback that does nothing with the saved
        // JSON.
        ScreenTools.after(() -> {
            QuestScreen.open();
            QuestScreen.layers().push(new WorldEditor(null, id, json -> {}));
        });
        source.sendSuccess(() -> Component.translatable("embersquesting.world.new.opening", WorldDefs.key(made)), false);
        return 1;
    }

    public static int edit(CommandSourceStack source, String id) {
        // Tries the argument first as a name through WorldDefs.name. It falls back to parsing it
        // as an id when that gives null or an unlisted world, so either form opens the same world.
        Identifier named = WorldDefs.name(id);
        Identifier world = named != null && WorldDefs.listed().contains(named) ? named : WorldFiles.id(id);
        if (world == null || !WorldDefs.listed().contains(world)) {
            // The failure lists every known key through ids(), so the player sees valid choices.
            source.sendFailure(Component.translatable("embersquesting.world.edit.unknown", id, String.join(", ", ids())));
            return 0;
        }

        ScreenTools.after(() -> {
            QuestScreen.open();
            QuestScreen.layers().push(new WorldEditor(world, json -> {}));
        });
        return 1;
    }

    /** Every known world with where it came from: its file relative to the game directory, or "built-in". */
    public static int list(CommandSourceStack source) {
        // Returns 0 with a failure when no world is known; otherwise returns the world count.
        List<Identifier> worlds = WorldDefs.sorted();
        if (worlds.isEmpty()) {
            source.sendFailure(Component.translatable("embersquesting.world.list.none"));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("embersquesting.world.list.header", worlds.size()), false);
        Path game = Minecraft.getInstance().gameDirectory.toPath();
        for (Identifier world : worlds) {
            // A null file means the world was not found in any pack, which is reported as
            // built-in.
            Path file = WorldFiles.find(ScreenTools.packs(), world);
            Component from = file == null ? Component.translatable("embersquesting.world.list.built_in")
                    : Component.literal(game.relativize(file).toString().replace('\\', '/'));
            source.sendSuccess(() -> Component.translatable("embersquesting.world.list.line", WorldDefs.key(world), WorldDefs.label(world), from), false);
        }
        return worlds.size();
    }

    /** Worlds whose machine fell back, each with the reason. */
    public static int fallbacks(CommandSourceStack source) {
        // Keyed by world id, with the fallback reason as the value. An empty map still counts as
        // success but returns 0.
        Map<String, String> failed = WorldMachines.fallbacks();
        if (failed.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("embersquesting.world.fallbacks.none"), false);
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("embersquesting.world.fallbacks.header", failed.size()), false);
        failed.forEach((id, reason) -> source.sendSuccess(() -> Component.translatable("embersquesting.world.fallbacks.line", id, reason), false));
        return failed.size();
    }

    /** The keys of every known world, sorted. */
    public static List<String> ids() {
        // Also used by edit's failure message.
        return WorldDefs.sorted().stream().map(WorldDefs::key).toList();
    }
}
