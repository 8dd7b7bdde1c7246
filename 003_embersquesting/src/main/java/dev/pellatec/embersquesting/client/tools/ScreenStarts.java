package dev.pellatec.embersquesting.client.tools;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.resource.BuiltinResourceProvider;
import com.lowdragmc.lowdraglib2.editor.resource.ResourceInstance;
import com.lowdragmc.lowdraglib2.editor.resource.UIResource;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UITemplate;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.utils.XmlUtils;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.ui.TemplatePart;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueOutput;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds LDLib2 UITemplates from XML screens and LSS stylesheets, bakes a quest style into a
 * template for the mode designer and takes it back out on save (see {@link #styled} and
 * {@link #unstyled}), and registers the built-in editor templates.
 */
public final class ScreenStarts {
    /** The designs shipped as built-in editor templates. */
    private static final List<String> DESIGNS = List.of("ledger", "board", "starchart", "tracker");

    /** An LSS {@code shader(...)} call, with an optional following {@code scale(...)}. */
    private static final String SHADER = "shader\\([^)]*\\)(\\s*scale\\([^)]*\\))?";

    /** A {@code group(...)} wrapping a single property. */
    private static final Pattern LONE_GROUP = Pattern.compile("group\\(\\s*(\\w+\\([^()]*\\))\\s*\\)");

    /** The class that marks a preview stand-in. */
    private static final String STAND_IN = "eq_stand_in";

    /** Where the mode designer shows stand-in copies of each part, keyed by the part. */
    private static final Map<TemplatePart, String> PREVIEW = Map.of(
            TemplatePart.NODE, "eq_graph",
            TemplatePart.LIST_ROW, "eq_list_items",
            TemplatePart.TASK, "eq_panel_tasks");

    /** The built-in-resource provider of the editor templates, or {@code null} when not registered. */
    @Nullable
    private static BuiltinResourceProvider<UITemplate> provider;

    private ScreenStarts() {
    }

    /** Build a placeable UITemplate from an LDLib2 XML screen and its LSS stylesheet. */
    public static UITemplate fromXml(String xml, String lss) throws IOException {
        var xmlDocument = XmlUtils.loadXml(xml);
        if (xmlDocument == null) {
            throw new IOException("the XML does not parse");
        }
        StringBuilder style = new StringBuilder(lss);
        List<Identifier> stylesheets = new ArrayList<>();
        // Only direct children of the document element are scanned, so a style or stylesheet tag
        // nested deeper is left to the UI parser and not collected here.
        for (Node node = xmlDocument.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getTagName().equals("style")) {
                // Inline style blocks are appended after the passed stylesheet, each on a new
                // line, so their rules come later than the passed ones.
                style.append('\n').append(element.getTextContent());
            } else if (node instanceof Element element && element.getTagName().equals("stylesheet")) {
                // A location that does not parse as an identifier is skipped rather than failing
                // the whole template.
                Identifier location = Identifier.tryParse(element.getAttribute("location"));
                if (location != null) {
                    stylesheets.add(location);
                }
            }
        }
        UI ui = UI.of(xmlDocument);
        // The joined style is stripped, so an empty stylesheet with no style blocks gives an empty
        // string, not a lone newline.
        return UITemplate.of(nbt(ui.rootElement), style.toString().strip(), stylesheets.toArray(Identifier[]::new));
    }

    /**
     * The stylesheets a quest-screen component loads, in order: the base stylesheet and
     * {@link QuestStyles#LAYOUT}, then the style's palette sheet, then any sheets the style's screen
     * adds that are not already there. {@link #unstyled} reverses this.
     */
    public static List<Identifier> front(QuestStyles.Style style) {
        List<Identifier> front = new ArrayList<>(List.of(
                StylesheetManager.MC,
                QuestStyles.LAYOUT,
                QuestStyles.sheet(style)));
        // The style's own sheets are added only when absent, so front never holds a duplicate and
        // keeps base, layout and palette as its first three.
        if (style.screen() != null) {
            style.screen().sheets().stream().filter(sheet -> !front.contains(sheet)).forEach(front::add);
        }
        return front;
    }

    /**
     * A copy of {@code template} with its style baked in: the {@code front} stylesheets ahead of the
     * template's own, the root carrying the style's class, and two stand-in copies of each preview
     * part placed where the mode designer shows them.
     */
    public static UITemplate styled(UITemplate template, Identifier mode, List<Identifier> front) {
        UITemplate styled = template.copy();
        // The template's own sheets stay after the front ones, in their order.
        List<Identifier> own = QuestStyles.remaining(front, styled.getStylesheets());
        styled.getStylesheets().clear();
        styled.getStylesheets().addAll(front);
        styled.getStylesheets().addAll(own);
        UIElement root = root(styled);
        root.addClass(QuestStyles.rootClass(mode));
        // Two stand-ins of each part go into its preview container, marked so unstyled() can
        // find them again.
        PREVIEW.forEach((part, into) -> root.selectId(part.id).findFirst().ifPresent(made -> root.selectId(into)
                .findFirst().ifPresent(target -> {
                    for (int i = 0; i < 2; i++) {
                        UIElement copy = made.copy().setId("").addClass(part.cls).addClass(STAND_IN);
                        // Give the stand-in's required labels placeholder text.
                        part.hooks.stream().filter(hook -> hook.required() && "label".equals(hook.tag())).forEach(hook ->
                                copy.select("." + hook.cls(), Label.class).forEach(label -> label.setText("embersquesting.screen.stand_in", true)));
                        target.addChild(copy);
                    }
                })));
        // Without writing the tree back the copy would keep the original data and none of the
        // changes would persist.
        styled.setData(nbt(root));
        return styled;
    }

    /**
     * Undo {@link #styled} before the designer's layout is saved: take the stand-ins and the root
     * class back out, and drop the stylesheets that came only from {@code front}. Anything the
     * template had before is kept.
     */
    public static UITemplate unstyled(UITemplate saved, UITemplate before, Identifier mode, List<Identifier> front) {
        // The stylesheet list is computed before the saved list is cleared, because kept() reads
        // saved's list as the edited input.
        List<Identifier> kept = kept(saved.getStylesheets(), front, before.getStylesheets());
        saved.getStylesheets().clear();
        saved.getStylesheets().addAll(kept);
        String rootClass = QuestStyles.rootClass(mode);
        UIElement root = root(saved);
        // The matches are collected into a list first, so elements are not removed from the tree
        // while it is being walked.
        root.select("." + STAND_IN).toList().forEach(copy -> copy.getParent().removeChild(copy));
        // Keep the root class if the template already had it.
        if (!root(before).hasClass(rootClass)) {
            root.removeClass(rootClass);
        }
        saved.setData(nbt(root));
        return saved;
    }

    /**
     * The template without the base stylesheet, {@link QuestStyles#LAYOUT} and the theme sheet
     * baked in front of its own; the template itself when there is nothing to remove.
     */
    public static UITemplate unbaked(UITemplate template) {
        List<Identifier> sheets = unbaked(template.getStylesheets());
        // An unchanged size means nothing was stripped, so the original template is returned
        // without copying.
        if (sheets.size() == template.getStylesheets().size()) {
            return template;
        }
        UITemplate clean = template.copy();
        clean.getStylesheets().clear();
        clean.getStylesheets().addAll(sheets);
        return clean;
    }

    /**
     * The stylesheet list without a leading base and layout sheet and, right after them, a theme
     * sheet of the mod; the list itself when it does not start with base and layout.
     */
    static List<Identifier> unbaked(List<Identifier> sheets) {
        if (sheets.size() < 2 || !sheets.get(0).equals(StylesheetManager.MC) || !sheets.get(1).equals(QuestStyles.LAYOUT)) {
            return sheets;
        }
        // A third sheet is dropped only when it is a mod theme; for example [MC, LAYOUT,
        // embersquesting:lss/themes/dark.lss, x] gives [x], while [MC, LAYOUT, x] gives [x] too.
        int from = sheets.size() > 2 && sheets.get(2).getNamespace().equals("embersquesting")
                && sheets.get(2).getPath().startsWith("lss/themes/") ? 3 : 2;
        // The sublist is copied so the result does not change along with the source list.
        return List.copyOf(sheets.subList(from, sheets.size()));
    }

    /**
     * What a save should write: the edited stylesheets without duplicates, minus those in
     * {@code front} that were not there {@code before}.
     */
    static List<Identifier> kept(List<Identifier> edited, List<Identifier> front, List<Identifier> before) {
        // A front sheet survives only if the template already had it before styling; sheets
        // outside front are always kept, first occurrence only.
        return edited.stream()
                .distinct()
                .filter(sheet -> before.contains(sheet) || !front.contains(sheet))
                .toList();
    }

    private static UIElement root(UITemplate template) {
        UIElement root = new UIElement();
        // initUI fills a fresh element, so the caller always gets a new tree and editing it does
        // not touch the template until setData.
        template.initUI(root);
        return root;
    }

    /**
     * Reduce a design's stylesheet to what an editor component would load: point its textures at
     * the mod's copy of the design, style {@code #eq_root} instead of the style class, and replace
     * the {@code shader(...)} backgrounds.
     */
    public static String sheet(String lss, String dockArt) {
        // Order matters: textures and the style class are rewritten before the final {ns}
        // replacement, which would otherwise consume the {ns} markers they match on.
        String out = lss
                .replace("{ns}:textures/", "embersquesting:screen_templates/" + dockArt + "/textures/")
                .replace(".eq_style_{ns}_" + dockArt, "#eq_root")
                .replaceAll(",\\s*" + SHADER, "")
                .replaceAll(SHADER + "\\s*,\\s*", "")
                .replaceAll(SHADER, "empty");
        // Unwrap group(prop(value)) to prop(value).
        Matcher group = LONE_GROUP.matcher(out);
        // quoteReplacement keeps a dollar sign or backslash in the property from being read as a
        // group reference.
        return group.replaceAll(match -> Matcher.quoteReplacement(match.group(1)))
                .replace("{ns}", "embersquesting");
    }

    /**
     * Build and register the editor's UITemplates: the default screen, one per bundled design,
     * one per screen feature and one per template part.
     */
    public static void register(ResourceManager resources) {
        ResourceInstance<UITemplate> instance = UIResource.INSTANCE.getResourceInstance();
        // Re-register cleanly: remove the previously-added provider first.
        if (provider != null) {
            // Removing the old provider first keeps a reload from leaving two providers of the
            // same templates.
            instance.removeBuiltinProvider(provider);
        }
        provider = new BuiltinResourceProvider<>("embersquesting", instance);
        try {
            UITemplate screen = start(read(resources, QuestStyles.SCREEN), "");
            provider.addResource("default_screen", screen);
            for (String design : DESIGNS) {
                // Drop the design's own {ns} stylesheet references; its sheet is passed in instead.
                String xml = ScreenTemplates.text(design, "ui/" + design + ".xml")
                        .replaceAll("\\s*<stylesheet location=\"\\{ns\\}:[^\"]*\"/>", "")
                        .replace("{ns}", "embersquesting");
                provider.addResource(design, start(xml, sheet(ScreenTemplates.text(design, "lss/" + design + ".lss"), design)));
            }
            // The feature panels are cut from the default screen.
            UIElement shown = root(screen);
            // Each feature panel is cut from a single expanded copy of the default screen.
            ScreenCheck.features().forEach((name, ids) -> provider.addResource("part_" + name, part(shown, ids)));
            // One template per part, holding an element for each required hook.
            for (TemplatePart part : TemplatePart.values()) {
                StringBuilder xml = new StringBuilder("<ldlib2-ui><root><element id=\"" + part.id + "\">");
                part.hooks.stream().filter(TemplatePart.Hook::required).forEach(hook -> {
                    String tag = hook.tag() == null ? "element" : hook.tag();
                    xml.append('<').append(tag).append(" class=\"").append(hook.cls()).append("\"/>");
                });
                provider.addResource(part.id.replace("eq_template_", "template_"),
                        start(xml.append("</element></root></ldlib2-ui>").toString(), ""));
            }
        } catch (IOException | RuntimeException e) {
            // A failure stops the remaining templates but the provider is still added, so
            // templates built before the failure stay available.
            Constants.LOGGER.warn("Could not build the Ember's Questing editor templates: {}", e.toString());
        }
        instance.addBuiltinProvider(provider);
    }

    /**
     * A panel cut from the screen: a copy of each listed element that is not inside another listed
     * one, with the elements of other features taken out.
     */
    private static UITemplate part(UIElement screen, List<String> ids) {
        UIElement root = new UIElement();
        for (String id : ids) {
            UIElement found = screen.selectId(id).findFirst().orElse(null);
            if (found == null) {
                // Not on this screen: keep an empty element with the id.
                root.addChild(new UIElement().setId(id));
                continue;
            }
            // An element nested in another listed one comes along with it.
            if (!inside(found, ids)) {
                root.addChild(trimmed(found.copy(), ids));
            }
        }
        return UITemplate.of(nbt(root), "", new Identifier[]{QuestStyles.LAYOUT});
    }

    /** Whether any of {@code element}'s ancestors is itself one of {@code ids}. */
    private static boolean inside(UIElement element, List<String> ids) {
        for (UIElement parent = element.getParent(); parent != null; parent = parent.getParent()) {
            if (ids.contains(parent.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The element with every descendant removed that belongs to another feature rather than to
     * {@code ids}.
     */
    private static UIElement trimmed(UIElement element, List<String> ids) {
        // The children are copied first because removing a child while iterating the live list
        // would disturb the loop.
        for (UIElement child : List.copyOf(element.getChildren())) {
            // A child is removed only if it is unlisted here yet listed by some feature; an
            // element of no feature stays and is trimmed further.
            if (!ids.contains(child.getId())
                    && ScreenCheck.features().values().stream().anyMatch(other -> other.contains(child.getId()))) {
                element.removeChild(child);
            } else {
                trimmed(child, ids);
            }
        }
        return element;
    }

    /** An editor template from the XML and stylesheet, with the layout stylesheet first. */
    private static UITemplate start(String xml, String lss) throws IOException {
        UITemplate template = fromXml(xml, lss);
        // The layout sheet goes ahead of any the XML declared.
        template.getStylesheets().addFirst(QuestStyles.LAYOUT);
        return template;
    }

    /** A resource read as text. */
    private static String read(ResourceManager resources, Identifier location) throws IOException {
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) {
            throw new IOException(location + " not found");
        }
        try (BufferedReader reader = resource.get().openAsReader()) {
            // Lines are joined with a newline, so line endings become newlines and any trailing
            // newline is dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    /** Serialise an element tree to the same representation a {@code .ui.nbt} file holds. */
    static CompoundTag nbt(UIElement root) {
        // The collector is closed when done, so any problems reported during serialisation are
        // written to the mod's log.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(Constants.LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(reporter, Platform.getFrozenRegistry());
            root.serialize(output);
            return output.buildResult();
        }
    }

}
