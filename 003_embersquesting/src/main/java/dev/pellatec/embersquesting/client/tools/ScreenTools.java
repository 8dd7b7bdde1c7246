/*
 * Runs the client side of the quest screen tooling: commands that create a screen pack, toggle
 * auto reload and the inspector, open the screen editor and print style check reports, plus a
 * per-tick driver. create() and edit() only queue work in the static fields opening and editing,
 * and tick() carries it out later once no loading overlay is showing. Auto reload compares the
 * file modification times from scan() against the map held in seen, and refresh() then reloads the
 * style, world, palette, image and texture caches. Because seen starts empty, baseline() has to
 * run first, or the first changes() call reports every watched file as changed. GameAssets gives
 * the style checks access to the live resource manager.
 */
package dev.pellatec.embersquesting.client.tools;

import com.lowdragmc.lowdraglib2.editor.resource.PackResourceManager;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.style.Property;
import com.lowdragmc.lowdraglib2.gui.ui.style.PropertyRegistry;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.gui.ui.style.values.TextureValue;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.client.ui.IconTextures;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.TemplatePart;
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.client.world.WorldView;
import dev.pellatec.embersquesting.mixin.TextureValueAccessor;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.Permissions;

import org.jetbrains.annotations.Nullable;

/**
 * Client side tooling for the quest screen: new pack, reload, auto reload,
 * live inspect and different ways to check/edit style files.
 */
public final class ScreenTools {

    /** Folders scanned by auto reload. */
    private static final Set<String> FOLDERS = Set.of("quest_styles", "ui", "lss", "sidebar_styles",
            "shaders", "textures", "lang", "eq_worlds");

    /** Files that matter for auto reload, other files are left alone. */
    private static final Set<String> TYPES = Set.of("json", "xml", "nbt", "lss", "fsh", "vsh",
            "glsl", "png", "mcmeta");

    /** Ticks to wait for the new book reload before giving up. */
    private static final int OPEN_TICKS = 400;

    /** Ticks between file scans, about two seconds. */
    private static final int SCAN_TICKS = 40;

    /** Book id to open once the reloaded book has arrived. */
    @Nullable
    private static String opening;

    /** Task run on a later tick once no overlay is showing. */
    @Nullable
    private static Runnable editing;

    /** Ticks spent waiting for {@link #opening}. */
    private static int waited;

    /** File times of the last scan. */
    private static Map<Identifier, FileTime> seen = Map.of();

    /** Tick counter for the file scans. */
    private static int clock;

    /**
     * Whether the live inspector is on; while true, notice() also prints fallback messages.
     */
    private static boolean inspecting;

    private ScreenTools() {
    }

    public static boolean inspecting() {
        return inspecting;
    }

    /**
     * Every toggle, whether on or off, also calls ScreenInspector.unpin().
     */
    public static void inspecting(boolean on) {
        inspecting = on;
        ScreenInspector.unpin();
    }

    /** Tells that a quest screen style fell back to the default. */
    public static void notice(String text) {
        var mc = Minecraft.getInstance();
        // Runs on the client thread.
        mc.execute(() -> {
            // No player means no world is loaded, so the notice is dropped rather than queued.
            if (mc.player == null) {
                return;
            }
            // Counts as a developer only when hosting singleplayer with gamemaster permission; on
            // a remote server getSingleplayerServer() is null and this is false.
            boolean dev = mc.getSingleplayerServer() != null
                    && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
            // Any one of auto reload, the inspector or developer status is enough to show the
            // notice.
            if (ClientSettings.screenWatch() || inspecting || dev) {
                mc.player.sendSystemMessage(Component.translatable("embersquesting.screen.fallback", text)
                        .withStyle(ChatFormatting.GOLD));
            }
        });
    }

    /** Writes a fresh little screen pack and forces it into this world. */
    public static int create(CommandSourceStack source, String id, String template) {
        // The id becomes both a folder name and a namespace, so only lowercase letters, digits and
        // underscores pass; "my_pack" is accepted, "My-Pack" is refused.
        if (!ScreenTools.ID.matcher(id).matches()) {
            source.sendFailure(Component.translatable("embersquesting.screen.new.bad_id", id));
            return 0;
        }
        if (RESERVED.contains(id)) {
            source.sendFailure(Component.translatable("embersquesting.screen.new.reserved", id));
            return 0;
        }
        // The failure message lists every valid template name.
        if (!ScreenTemplates.NAMES.contains(template)) {
            source.sendFailure(Component.translatable("embersquesting.screen.new.bad_template",
                    template, String.join(", ", ScreenTemplates.NAMES)));
            return 0;
        }
        var mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // The pack goes into the resource pack folder and the book into the config folder, both
        // named after the id.
        Path pack = mc.getResourcePackDirectory().resolve(id);
        Path book = PlatformHelper.getInstance().getConfigDir().resolve("embersquesting/books/" + id);
        // && binds tighter than ||, so the book folder only blocks creation when a server exists,
        // because only then is a book written.
        if (Files.exists(pack) || server != null && Files.exists(book)) {
            source.sendFailure(Component.translatable("embersquesting.screen.new.exists", id));
            return 0;
        }
        // A book or chapter with this id is already loaded on the server.
        if (server != null && (ServerQuests.book().books().containsKey(id)
                || ServerQuests.book().chapters().containsKey(id))) {
            source.sendFailure(Component.translatable("embersquesting.screen.new.taken", id));
            return 0;
        }

        try {
            // Copied into a LinkedHashMap so book files can be added while writes keep the
            // template's order.
            Map<Path, byte[]> files = new LinkedHashMap<>(ScreenTemplates.pack(template, id, pack));
            if (server != null) {
                // The book is written here, the server will not load it until the reload below.
                files.putAll(ScreenTemplates.book(template, id, book));
            }
            // Each file's parent folders are created first, so templates can nest files at any
            // depth.
            for (Map.Entry<Path, byte[]> entry : files.entrySet()) {
                Files.createDirectories(entry.getKey().getParent());
                Files.write(entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            // Removes half written files.
            delete(pack);
            if (server != null) {
                delete(book);
            }
            source.sendFailure(Component.translatable("embersquesting.screen.new.failed", id,
                    String.valueOf(e.getMessage())));
            return 0;
        }

        // The repository is rescanned first so the new folder is known before addPack selects it
        // under its "file/" id.
        var packs = mc.getResourcePackRepository();
        packs.reload();
        packs.addPack("file/" + id);
        // Pushes the new selection into the game options so the pack is applied.
        mc.options.updateResourcePacks(packs);
        if (server == null) {
            // No server to load a book, only the pack is made.
            source.sendSuccess(() -> Component.translatable("embersquesting.screen.new.pack_only", id, template), false);
            next(source, id + ":" + template);
            return 1;
        }
        // The quest reload runs on the server thread, and the client then receives the new book on
        // its own schedule, so the screen is opened later from tick().
        server.execute(() -> ServerQuests.reload(server, server.getResourceManager()));
        opening = id;
        // Resets the wait counter so the OPEN_TICKS limit starts fresh for this book.
        waited = 0;
        source.sendSuccess(() -> Component.translatable("embersquesting.screen.new.done", id, template), false);
        next(source, id + ":" + template);
        return 1;
    }

    /**
     * Sends clickable follow-up commands that use the "id:template" style reference, for example
     * "mypack:basic", then turns on auto reload.
     */
    private static void next(CommandSourceStack source, String style) {
        source.sendSuccess(() -> Component.translatable("embersquesting.screen.new.next")
                .append(" ").append(action("edit", "/eq screen edit " + style))
                .append(" ").append(action("check", "/eq screen check " + style))
                .append(" ").append(action("inspect", "/eq screen inspect")), false);
        startWatching(source);
    }

    /** Turns on auto reload for the file editing commands. */
    private static void startWatching(CommandSourceStack source) {
        // Prints the notice only when this call actually turns watching on; if it is already on,
        // nothing is sent.
        if (!ClientSettings.screenWatch()) {
            ClientSettings.screenWatch(true);
            source.sendSuccess(() -> Component.translatable("embersquesting.screen.watch.auto")
                    .append(" ").append(action("watch_off", "/eq screen watch")), false);
        }
    }

    /**
     * Builds green text that runs the command when clicked and shows the raw command on hover.
     */
    private static Component action(String name, String command) {
        return Component.translatable("embersquesting.screen.action." + name)
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.RunCommand(command))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
    }

    /** Reloads resource packs and the open screen, then checks the current style. */
    public static int reload(CommandSourceStack source) {
        // Only files changed since the last scan are counted.
        Set<Identifier> changed = changes();
        // Every cache is reloaded whatever changed; the changed set only decides the language
        // reload, texture releases and the reported count.
        int files = refresh(changed);
        // The screen is rebuilt only if one is open, so this command also works from plain chat.
        if (QuestScreen.current() != null) {
            QuestScreen.reload();
        }
        // The shader check is turned on only when a file under shaders/ changed; status() is null
        // when no style of the open screen qualifies.
        Component status = status(current(), shaders(changed));
        source.sendSuccess(() -> Component.translatable("embersquesting.screen.reload.done", files), false);
        if (status != null) {
            source.sendSuccess(() -> status, false);
        }
        return 1;
    }

    /** Turns auto reload on or off. */
    public static int watch(CommandSourceStack source) {
        boolean on = !ClientSettings.screenWatch();
        ClientSettings.screenWatch(on);
        if (on) {
            // The count is the number of pack assets folders that the scan will walk.
            source.sendSuccess(() -> Component.translatable("embersquesting.screen.watch.on", folders().size()), false);
        } else {
            source.sendSuccess(() -> Component.translatable("embersquesting.screen.watch.off"), false);
        }
        return 1;
    }

    /** Turns the live inspector on or off. */
    public static int inspect(CommandSourceStack source) {
        inspecting(!inspecting);
        source.sendSuccess(() -> Component.translatable(inspecting
                ? "embersquesting.screen.inspect.on" : "embersquesting.screen.inspect.off"), false);
        return 1;
    }

    /** Opens the screen editor for the current or a named style. */
    public static int edit(CommandSourceStack source, @Nullable String ref) {
        // Without a reference the style comes from the open quest screen; no open screen gives
        // null and the no_current failure.
        Identifier id = ref == null ? current() : QuestStyles.id(ref);
        if (id == null) {
            source.sendFailure(Component.translatable("embersquesting.screen.no_current", "edit"));
            return 0;
        }
        QuestStyles.Style style = QuestStyles.get(id);
        if (style == null) {
            source.sendFailure(Component.translatable("embersquesting.screen.check.unknown_style", QuestStyles.shortName(id)));
            return 0;
        }
        // A style without a screen uses the built-in default, which has no file to edit.
        if (style.screen() == null) {
            source.sendFailure(Component.translatable("embersquesting.screen.edit.default", QuestStyles.shortName(id)));
            return 0;
        }
        Identifier template = style.screen().file();
        // Looks only in editable folder packs, so a template that exists only inside a jar or zip
        // gives null here.
        Path xml = ScreenFiles.find(packs(), template);
        if (xml == null) {
            source.sendFailure(Component.translatable("embersquesting.screen.edit.not_folder", template.toString()));
            return 0;
        }
        if (!QuestStyles.template(template)) {
            // Not a template file yet: a compiled .ui.nbt copy is written beside it
            // and the style is pointed at the copy.
            Identifier styleJson = id.withPath(path -> "quest_styles/" + path + ".json");
            Path json = ScreenFiles.find(packs(), styleJson);
            if (json == null) {
                source.sendFailure(Component.translatable("embersquesting.screen.edit.not_folder", styleJson.toString()));
                return 0;
            }
            String name = template.getPath();
            // Strips ".xml", so "mypack:ui/blue.xml" becomes "mypack:ui/blue.ui.nbt" on the next
            // line.
            if (name.endsWith(".xml")) {
                name = name.substring(0, name.length() - 4);
            }
            Identifier copy = template.withPath(name + ".ui.nbt");
            // Only the last path segment is taken, so the .ui.nbt file lands in the same folder as
            // the XML.
            Path nbt = xml.resolveSibling(copy.getPath().substring(copy.getPath().lastIndexOf('/') + 1));
            // An existing compiled copy is never overwritten, and the style is left as it is.
            if (Files.exists(nbt)) {
                source.sendFailure(Component.translatable("embersquesting.screen.edit.nbt_exists", copy.toString(), template.toString()));
                return 0;
            }
            try {
                String text = Files.readString(json);
                var matcher = ScreenTools.SCREEN_FIELD.matcher(text);
                // Thrown so that the catch below reports the failure in the same way as an I/O
                // error.
                if (!matcher.find()) {
                    throw new IOException("no screen field in " + styleJson);
                }
                // The compiled copy is written first, the style only points to it once it exists.
                Files.write(nbt, ScreenFiles.bytes(ScreenStarts.fromXml(Files.readString(xml), "")));
                // Only capture group 1, the text between the quotes, is swapped for the copy id,
                // so the rest of the JSON keeps its formatting.
                Files.writeString(json, text.substring(0, matcher.start(1)) + copy + text.substring(matcher.end(1)));
            } catch (IOException | RuntimeException e) {
                delete(nbt);
                source.sendFailure(Component.translatable("embersquesting.screen.edit.convert_failed", template.toString(),
                        String.valueOf(e.getMessage())));
                return 0;
            }
            // Loads the new copy before the editor opens.
            refresh(changes());
            Component done = Component.translatable("embersquesting.screen.edit.converted",
                    template.toString(), copy.toString(), QuestStyles.shortName(id));
            source.sendSuccess(() -> done, false);
            // From here on the editor works on the compiled copy, not the XML.
            template = copy;
            xml = nbt;
        }
        // Effectively final copies are needed because the lambda below captures them.
        Path file = xml.toAbsolutePath().normalize();
        Identifier name = template;
        // The editor opens from the client tick, same as the new book.
        editing = () -> ScreenEditor.open(file, name, id);
        // Editor saves should reload automatically, so watching is turned on as well.
        startWatching(source);
        return 1;
    }

    /** Styles that have a screen, those the file editing commands can point at. */
    public static List<String> editable() {
        // The pack list is built once and reused for every style tested below.
        List<Path> packs = packs();
        // Keeps styles that have a screen and whose JSON lies in an editable folder, then returns
        // their short names sorted for command suggestions.
        return QuestStyles.ids().stream()
                .filter(id -> QuestStyles.get(id).screen() != null
                        && ScreenFiles.find(packs, id.withPath(path -> "quest_styles/" + path + ".json")) != null)
                .map(QuestStyles::shortName).sorted().toList();
    }

    /** Checks the current or a named style, or every custom style when nothing is open. */
    public static int check(CommandSourceStack source, @Nullable String ref) {
        // The number of report lines doubles as the command result.
        List<Component> lines = check(ref);
        lines.forEach(line -> source.sendSuccess(() -> line, false));
        return lines.size();
    }

    /** The check report lines. */
    public static List<Component> check(@Nullable String ref) {
        List<Component> lines = new ArrayList<>();
        Identifier id = ref == null ? current() : QuestStyles.id(ref);
        if (id != null) {
            // A single style gets the full report, including the section on missing features.
            report(id, true, lines);
            return lines;
        }
        // No current style: checks every style with a screen outside the mod's own namespace.
        List<Identifier> all = QuestStyles.ids().stream()
                .filter(it -> !it.getNamespace().equals("embersquesting")
                        && QuestStyles.get(it).screen() != null)
                .sorted().toList();
        // With no custom styles, one explanatory line is still returned, so the command result is
        // never zero.
        if (all.isEmpty()) {
            lines.add(Component.translatable("embersquesting.screen.check.no_styles"));
        }
        // The bulk listing leaves out missing features to keep the output short.
        all.forEach(it -> report(it, false, lines));
        return lines;
    }

    /**
     * Adds a header line, the notes and the problems for one style; missing controls whether the
     * unused-feature section is appended.
     */
    private static void report(Identifier id, boolean missing, List<Component> lines) {
        QuestStyles.Style style = QuestStyles.get(id);
        String name = QuestStyles.shortName(id);
        if (style == null || style.screen() == null) {
            // Unknown and default styles still list their notes.
            lines.add(style == null
                    ? Component.translatable("embersquesting.screen.check.unknown_style", name).withStyle(ChatFormatting.RED)
                    : Component.translatable("embersquesting.screen.check.default", name));
            lines.addAll(notes(id));
            return;
        }
        // Passes true so shader() uses are reported too.
        ScreenCheck.Report result = ScreenCheck.check(style.screen(), style.layout(), new GameAssets(true));
        List<Component> found = problems(id, result);
        lines.add(found.isEmpty()
                ? Component.translatable("embersquesting.screen.check.none", name).withStyle(ChatFormatting.GREEN)
                : Component.translatable("embersquesting.screen.check.count", name, found.size()).withStyle(ChatFormatting.RED));
        lines.addAll(found);
        // The gray section is added only when asked for and when the check actually found missing
        // features.
        if (!missing || result.missing().isEmpty()) {
            return;
        }
        lines.add(Component.translatable("embersquesting.screen.missing").withStyle(ChatFormatting.GRAY));
        lines.addAll(features(result.missing()));
    }

    /** Problems noted while reading the style. */
    private static List<Component> notes(Identifier id) {
        // Each note is indented two spaces under the style's header line.
        return QuestStyles.notes(id).stream()
                .map(note -> (Component) Component.literal("  ")
                        .append(Component.translatable("embersquesting.screen.check.style_note", note)))
                .toList();
    }

    /**
     * Notes come first, then one line per check problem, and its translation key is built from the
     * problem key.
     */
    private static List<Component> problems(Identifier id, ScreenCheck.Report result) {
        List<Component> lines = new ArrayList<>(notes(id));
        for (ScreenCheck.Problem problem : result.problems()) {
            lines.add(Component.literal("  ")
                    .append(Component.translatable("embersquesting.screen.check." + problem.key(), problem.args().toArray())));
        }
        return lines;
    }

    /** The one line check status of a style. */
    @Nullable
    private static Component status(@Nullable Identifier id, boolean compile) {
        if (id == null) {
            return null;
        }
        QuestStyles.Style style = QuestStyles.get(id);
        String name = QuestStyles.shortName(id);
        // An unknown style counts as one problem plus its notes; an unknown style with two notes
        // gives 3, while a known style counts its notes plus its check problems.
        int count = style == null ? 1 + QuestStyles.notes(id).size()
                : problems(id, ScreenCheck.check(style.screen(), style.layout(), new GameAssets(compile))).size();
        // Zero problems gives the green line, any other count the red one.
        return count == 0
                ? Component.translatable("embersquesting.screen.status.ok", name).withStyle(ChatFormatting.GREEN)
                : Component.translatable("embersquesting.screen.status.problems", name, count).withStyle(ChatFormatting.RED);
    }

    /** The first style of the open quest screen that is unknown or has a custom screen. */
    @Nullable
    static Identifier current() {
        // Walks the screen's style references in order and skips styles that use the default
        // screen; an unknown style is returned so it can be reported.
        for (String ref : QuestScreen.styleRefs()) {
            Identifier id = QuestStyles.id(ref);
            QuestStyles.Style style = QuestStyles.get(id);
            if (style == null || style.screen() != null) {
                return id;
            }
        }
        return null;
    }

    /** Readable lines of the missing features, each id followed by its tag when it has one. */
    public static List<Component> features(Map<String, List<String>> missing) {
        // Each entry becomes one gray line, such as "  <feature name> (a, b <div>)", with the ids
        // passed through tagged().
        return missing.entrySet().stream()
                .map(entry -> (Component) Component.literal("  ")
                        .append(Component.translatable("embersquesting.screen.feature." + entry.getKey()))
                        .append(" (" + entry.getValue().stream().map(ScreenTools::tagged)
                                .collect(Collectors.joining(", ")) + ")")
                        .withStyle(ChatFormatting.GRAY))
                .toList();
    }

    /**
     * Adds the tag in angle brackets when ScreenCheck knows one; for example "list" with tag "div"
     * becomes "list <div>".
     */
    private static String tagged(String id) {
        String tag = ScreenCheck.tag(id);
        return tag == null ? id : id + " <" + tag + ">";
    }

    /** Prints the template parts, optionally only one. */
    public static int parts(CommandSourceStack source, @Nullable String name) {
        // Without a name, every feature block and every template part is printed.
        Map<String, List<String>> features = ScreenCheck.features();
        List<TemplatePart> templates = List.of(TemplatePart.values());
        if (name != null) {
            // Narrows both lists to the one name; a template part matches when its id is
            // "eq_template_" plus the name.
            features = features.containsKey(name) ? Map.of(name, features.get(name)) : Map.of();
            templates = templates.stream()
                    .filter(part -> part.id.equals("eq_template_" + name)).toList();
            // The name is unknown only when it matches neither a feature block nor a template
            // part.
            if (features.isEmpty() && templates.isEmpty()) {
                source.sendFailure(Component.translatable("embersquesting.screen.parts.unknown", name, String.join(", ", partNames())));
                return 0;
            }
        }
        List<Component> lines = new ArrayList<>();
        if (!features.isEmpty()) {
            lines.add(Component.translatable("embersquesting.screen.parts.blocks").withStyle(ChatFormatting.GOLD));
        }
        features.forEach((key, ids) -> {
            lines.add(Component.literal(key + ": ")
                    .append(Component.translatable("embersquesting.screen.part." + key))
                    .withStyle(ChatFormatting.YELLOW));
            lines.add(Component.literal("  " + ids.stream().map(ScreenTools::tagged)
                    .collect(Collectors.joining(", "))).withStyle(ChatFormatting.GRAY));
        });
        if (!templates.isEmpty()) {
            lines.add(Component.translatable("embersquesting.screen.parts.templates").withStyle(ChatFormatting.GOLD));
        }
        for (TemplatePart part : templates) {
            // Strips the prefix for the translation key, so "eq_template_quest" gives "quest".
            String key = part.id.substring("eq_template_".length());
            lines.add(Component.literal(part.id + ": ")
                    .append(Component.translatable("embersquesting.screen.part.template_" + key, part.cls))
                    .withStyle(ChatFormatting.YELLOW));
            // Each hook line shows its class, its optional tag, whether it is required or
            // optional, and whether it is direct.
            for (TemplatePart.Hook hook : part.hooks) {
                var line = Component.literal("  ." + hook.cls() + (hook.tag() == null ? "" : " <" + hook.tag() + ">") + " ")
                        .append(Component.translatable(hook.required() ? "embersquesting.screen.parts.required" : "embersquesting.screen.parts.optional"));
                if (hook.direct()) {
                    line.append(", ").append(Component.translatable("embersquesting.screen.parts.direct"));
                }
                lines.add(line.withStyle(ChatFormatting.GRAY));
            }
        }
        lines.forEach(line -> source.sendSuccess(() -> line, false));
        return lines.size();
    }

    /**
     * Feature block keys come first, then template part names without their prefix, in the same
     * forms that parts() accepts.
     */
    public static List<String> partNames() {
        List<String> names = new ArrayList<>(ScreenCheck.features().keySet());
        for (TemplatePart part : TemplatePart.values()) {
            names.add(part.id.substring("eq_template_".length()));
        }
        return names;
    }

    /** Called every client tick, handles editor open, the new book and auto reload. */
    public static void tick() {
        var mc = Minecraft.getInstance();
        // Nothing runs while an overlay such as a resource reload is showing; the slot is cleared
        // before running, so a task that queues another with after() is kept for a later tick.
        if (editing != null && mc.gui.overlay() == null) {
            Runnable open = editing;
            editing = null;
            open.run();
        }
        // waited only grows on ticks without an overlay, so time spent reloading does not count
        // toward the limit.
        if (opening != null && mc.gui.overlay() == null) {
            if (ClientQuests.book().books().containsKey(opening)) {
                QuestScreen.open(opening, "");
                opening = null;
            } else if (++waited > OPEN_TICKS) {
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.translatable("embersquesting.screen.new.timeout", opening));
                }
                opening = null;
            }
        }
        // clock is incremented before the other tests, so scans happen only on every SCAN_TICKS-th
        // tick, and a tick skipped for an overlay or a closed screen waits for the next multiple.
        if (++clock % SCAN_TICKS != 0 || mc.gui.overlay() != null
                || QuestScreen.current() == null && !ScreenEditor.showing() || !ClientSettings.screenWatch()) {
            return;
        }
        // changes() also updates seen, so each change is reported by one scan only.
        Set<Identifier> changed = changes();
        if (changed.isEmpty()) {
            return;
        }
        // The count reflects what changed on disk, even when the reload fails and the message is
        // replaced.
        MutableComponent message = Component.translatable("embersquesting.screen.watch.reloaded", changed.size());
        try {
            refresh(changed);
            if (QuestScreen.current() != null) {
                QuestScreen.reload();
            }
            Component status = status(current(), shaders(changed));
            if (status != null) {
                message.append(". ").append(status);
            }
        } catch (RuntimeException e) {
            // Keeps the stack trace in the log and only warns the player.
            Constants.LOGGER.error("Could not reload quest screen files", e);
            message = Component.translatable("embersquesting.screen.watch.failed", String.valueOf(e.getMessage()))
                    .withStyle(ChatFormatting.RED);
        }
        // The result goes to the action bar rather than chat, so repeated reloads do not flood the
        // chat history.
        if (mc.player != null) {
            mc.player.sendOverlayMessage(message);
        }
    }

    /** Whether a shader file changed, which turns on the shader check. */
    private static boolean shaders(Set<Identifier> changed) {
        // Matched on the path alone, so shader files in any namespace count.
        return changed.stream().anyMatch(id -> id.getPath().startsWith("shaders/"));
    }

    /** Takes the first file scan, so later scans only report real changes. */
    public static void baseline() {
        // Replaces seen without reporting anything, so files that already exist are not treated as
        // changes.
        seen = scan();
    }

    /** Drops per session state when leaving the world. */
    public static void forget() {
        // The file scan state in seen and clock is kept; only inspector and pending screen work is
        // dropped.
        inspecting(false);
        opening = null;
        editing = null;
    }

    /** Runs the task on a later tick once no overlay is showing. */
    static void after(Runnable open) {
        // There is a single slot, so a task still waiting is replaced by a newer one.
        editing = open;
    }

    /** Reloads the files changed by an editor save. */
    static void saved() {
        // Rescans so the files just written count as changed and the next auto scan does not
        // report them again.
        refresh(changes());
    }

    /**
     * Compares the two scans: seen {a:t1, b:t1} and now {b:t2, c:t1} give {a, b, c}, where a was
     * deleted, b has a new time and c is new because seen.get returns null.
     */
    private static Set<Identifier> changes() {
        Map<Identifier, FileTime> now = scan();
        Set<Identifier> changed = new HashSet<>(seen.keySet());
        changed.removeAll(now.keySet());
        now.forEach((id, time) -> {
            if (!time.equals(seen.get(id))) {
                changed.add(id);
            }
        });
        seen = now;
        return changed;
    }

    private static int refresh(Set<Identifier> changed) {
        var mc = Minecraft.getInstance();
        ResourceManager resources = mc.getResourceManager();
        // Stylesheets, styles, world definitions, palettes, texture caches, pack resources, images
        // and icons are all reloaded on every call, whatever changed.
        StylesheetManager.INSTANCE.onResourceManagerReload(resources);
        QuestStyles.reload(resources);
        WorldDefs.reload(resources);
        WorldView.forget();
        ThemePalettes.reload(resources);
        TextureValueAccessor.eq$cache().invalidateAll();
        PackResourceManager.INSTANCE.onResourceManagerReload(resources);
        Images.invalidate();
        IconTextures.invalidate();
        // The language manager is reloaded only when a file under lang/ changed.
        if (changed.stream().anyMatch(id -> id.getPath().startsWith("lang/"))) {
            mc.getLanguageManager().onResourceManagerReload(resources);
        }
        // Releases changed textures so the new images show.
        changed.stream()
                .map(id -> id.getPath().endsWith(".png.mcmeta")
                        ? id.withPath(path -> path.substring(0, path.length() - ".mcmeta".length())) : id)
                .filter(id -> id.getPath().endsWith(".png"))
                .forEach(mc.getTextureManager()::release);
        Constants.LOGGER.info("Reloaded quest screen files, changed: {}",
                changed.stream().map(Identifier::toString).sorted().toList());
        // Returns the number of changed files, not the number of caches reloaded.
        return changed.size();
    }

    /**
     * Deletes a file or a whole folder tree; errors are logged and may leave part of the tree
     * behind.
     */
    static void delete(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse path order puts children before their parents, so a/b/c.txt is deleted
            // before a/b and a/b before a, and each folder is empty when it is removed.
            for (Path path : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        } catch (IOException | UncheckedIOException e) {
            Constants.LOGGER.warn("Could not remove {}: {}", root, e.getMessage());
        }
    }

    /** Resource pack folders for editing: the game folder pack, kubejs and active file packs. */
    public static List<Path> packs() {
        var mc = Minecraft.getInstance();
        // The game folder pack and kubejs count only when they have an assets folder; they come
        // before the selected packs.
        List<Path> packs = new ArrayList<>(Stream.of(PackFolder.root(), mc.gameDirectory.toPath().resolve("kubejs"))
                .filter(root -> Files.isDirectory(root.resolve("assets"))).toList());
        // Selected "file/" packs are mapped back to paths in the resource pack folder; other pack
        // sources are skipped.
        mc.getResourcePackRepository().getSelectedIds().stream()
                .filter(id -> id.startsWith("file/"))
                .map(id -> mc.getResourcePackDirectory().resolve(id.substring("file/".length())))
                .forEach(packs::add);
        return packs;
    }

    /** Folder packs in the resource pack folder that a new shader can go into, by name. */
    public static List<String> folderPacks() {
        // A missing resource pack folder gives an empty list rather than an error.
        Path root = Minecraft.getInstance().getResourcePackDirectory();
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> packs = Files.list(root)) {
            // Only real packs whose name can also be their namespace, since the shader goes under
            // assets/<name>.
            return packs.filter(pack -> Files.isRegularFile(pack.resolve("pack.mcmeta")))
                    .map(pack -> pack.getFileName().toString())
                    .filter(name -> ID.matcher(name).matches())
                    .sorted().toList();
        } catch (IOException | UncheckedIOException e) {
            Constants.LOGGER.warn("Could not list resource packs in {}: {}", root, e.getMessage());
            return List.of();
        }
    }

    /** The fragment file of core shader {@code id} in folder pack {@code pack}. */
    public static Path shaderFile(String pack, String id) {
        // Pack "mypack" and id "glow" give
        // resourcepacks/mypack/assets/mypack/shaders/core/glow.fsh.
        return Minecraft.getInstance().getResourcePackDirectory().resolve(pack)
                .resolve("assets/" + pack + "/shaders/core/" + id + ".fsh");
    }

    /** Writes core shader {@code id} into the pack from a shipped preset; the failure, or null. */
    @Nullable
    public static Component writeShader(String pack, String id, String preset) {
        // The shader id must match the same lowercase pattern as pack ids.
        if (!ID.matcher(id).matches()) {
            return Component.translatable("embersquesting.screen.shader.bad_id", id);
        }
        Path file = shaderFile(pack, id);
        // An existing shader is never overwritten.
        if (Files.exists(file)) {
            return Component.translatable("embersquesting.screen.shader.exists", shown(file));
        }
        try {
            // The preset named by the caller is read from the shipped shader templates, then
            // filled with the pack and id.
            String name = preset + ".fsh";
            byte[] text = ScreenTemplates.fill(name, ScreenTemplates.text("shaders", name)
                    .getBytes(StandardCharsets.UTF_8), pack, id);
            Files.createDirectories(file.getParent());
            Files.write(file, text);
        } catch (IOException e) {
            return Component.translatable("embersquesting.screen.shader.failed", id, String.valueOf(e.getMessage()));
        }
        // Null means success; callers treat any component as the failure message.
        return null;
    }

    /** A file as the player reads it: from the game folder when it lies inside it. */
    public static String shown(Path file) {
        // Both paths are made absolute and normalized so startsWith compares like with like.
        Path game = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize();
        Path path = file.toAbsolutePath().normalize();
        // Backslashes become slashes, so Windows paths read the same as elsewhere; a file in the
        // game folder shows as, say, "resourcepacks/a/b.fsh".
        return (path.startsWith(game) ? game.relativize(path) : path).toString().replace('\\', '/');
    }

    /**
     * Only packs whose assets path is a real directory are kept, so zipped packs drop out of
     * watching here.
     */
    private static List<Path> folders() {
        return packs().stream()
                .map(pack -> pack.resolve("assets"))
                .filter(Files::isDirectory)
                .toList();
    }

    private static Map<Identifier, FileTime> scan() {
        Map<Identifier, FileTime> found = new HashMap<>();
        // A failure in one pack's assets folder is logged and skips the rest of that folder; other
        // packs are still scanned.
        for (Path assets : folders()) {
            try (Stream<Path> spaces = Files.list(assets)) {
                for (Path space : spaces.filter(Files::isDirectory).toList()) {
                    // Only the folders in FOLDERS are walked, so other asset folders never trigger
                    // a reload.
                    for (String folder : FOLDERS) {
                        if (!Files.isDirectory(space.resolve(folder))) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(space.resolve(folder))) {
                            for (Path file : files.filter(ScreenTools::watched).toList()) {
                                // The id is the namespace folder plus the path below it:
                                // assets/mypack/ui/blue.xml becomes mypack:ui/blue.xml.
                                Identifier id = Identifier.tryBuild(space.getFileName().toString(),
                                        space.relativize(file).toString().replace('\\', '/'));
                                // tryBuild gives null for paths that are not valid identifiers,
                                // such as ones with uppercase letters, and those files are
                                // skipped.
                                if (id != null) {
                                    // When two packs hold the same id, the later pack's time
                                    // replaces the earlier one.
                                    found.put(id, Files.getLastModifiedTime(file));
                                }
                            }
                        }
                    }
                }
            } catch (IOException | UncheckedIOException e) {
                Constants.LOGGER.warn("Could not scan resource pack folder {}: {}", assets, e.getMessage());
            }
        }
        return found;
    }

    private static boolean watched(Path file) {
        String name = file.getFileName().toString();
        // The extension is the text after the last dot, so "bg.png.mcmeta" gives "mcmeta"; a name
        // without a dot is tested whole.
        return Files.isRegularFile(file)
                && TYPES.contains(name.substring(name.lastIndexOf('.') + 1));
    }

    /** Asset lookup backed by the game resource manager, used by the checks. */
    static final class GameAssets implements ScreenCheck.Assets {

        /**
         * The resource manager is taken once when the instance is created, so each check sees one
         * set of resources.
         */
        private final ResourceManager manager = Minecraft.getInstance().getResourceManager();

        /**
         * The set of registered property names is collected once per instance and then reused by
         * properties().
         */
        private final Set<String> properties = PropertyRegistry.all().stream()
                .map(property -> property.name).collect(Collectors.toSet());

        private final boolean compile;

        /**
         * @param compile also report shader() uses
         */
        GameAssets(boolean compile) {
            this.compile = compile;
        }

        @Override
        public Optional<String> read(Identifier id) {
            // A missing resource gives empty, and so does a read failure.
            Optional<Resource> resource = manager.getResource(id);
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            try (BufferedReader reader = resource.get().openAsReader()) {
                // Lines are joined with "\n", so Windows line endings are normalized and a final
                // newline is dropped.
                return Optional.of(reader.lines().collect(Collectors.joining("\n")));
            } catch (IOException e) {
                return Optional.empty();
            }
        }

        @Override
        public Optional<ScreenCheck.Loaded> template(Identifier id) throws IOException {
            // Loads the template through ScreenFiles and converts it to the form the check uses.
            return ScreenFiles.template(manager, id).map(ScreenFiles::loaded);
        }

        @Override
        public boolean exists(Identifier id) {
            return manager.getResource(id).isPresent();
        }

        @Override
        public boolean texture(String property) {
            // A property counts as a texture when its value type is an IGuiTexture; unknown names
            // give false.
            Property<?> found = PropertyRegistry.byName(property);
            return found != null && IGuiTexture.class.isAssignableFrom(found.type);
        }

        @Override
        public Set<String> properties() {
            return properties;
        }

        @Override
        public @Nullable String parse(String value) {
            try {
                // shader() is parsed as sprite() here, shader() itself is reported by shader().
                return TextureValue.parseTexture(value.replace("shader(", "sprite(")) == null ? "not a texture" : null;
            } catch (Exception e) {
                return String.valueOf(e.getMessage());
            }
        }

        @Override
        public @Nullable String shader(Identifier id) {
            // Shader uses are reported only when compile is true.
            if (!compile) {
                return null;
            }
            return "LDLib2 26.1 has no shader textures, shader() draws nothing";
        }
    }

    /**
     * Shared by create(), folderPacks() and writeShader() for names that must also work as
     * namespaces.
     */
    static final Pattern ID = Pattern.compile("[a-z0-9_]+");

    /** Matches the screen field of a style file, so only its value is replaced. */
    private static final Pattern SCREEN_FIELD = Pattern.compile("\"screen\"\\s*:\\s*\"([^\"]*)\"");

    /** Ids that cannot be used for new screen packs. */
    static final Set<String> RESERVED = Set.of("embersquesting", "minecraft");
}
