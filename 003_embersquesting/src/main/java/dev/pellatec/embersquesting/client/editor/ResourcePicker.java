package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.client.ui.IconTextures;
import dev.pellatec.embersquesting.mixin.client.TextureManagerAccessor;
import dev.pellatec.embersquesting.quest.content.AudioContent;
import dev.pellatec.embersquesting.quest.content.Cue;
import dev.pellatec.embersquesting.quest.content.VideoContent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * A modal for picking a resource id: textures become an icon grid with a preview, other kinds a plain list.
 */
public class ResourcePicker extends Layer {

    /**
     * What to pick, which extensions it takes, and the roots they live under.
     */
    public enum Kind {
        TEXTURE(List.of(".png", ".gif", ".webp"), "textures"),
        NBT(List.of(".nbt"), "structure", "structures"),
        XML(List.of(".xml"), "ui"),
        VIDEO(VideoContent.EXTENSIONS, "media", "videos"),
        AUDIO(AudioContent.EXTENSIONS, "media", "sounds");

        private final List<String> exts, roots;

        Kind(List<String> exts, String... roots) {
            this.exts = exts;
            this.roots = List.of(roots);
        }

        boolean accepts(String path) {
            // A path must end in one of the extensions and sit under a root followed by a slash,
            // so "textures/a.png" passes and a file named "textures.png" at the top does not.
            return exts.stream().anyMatch(path::endsWith) && roots.stream().anyMatch(r -> path.startsWith(r + "/"));
        }

        /**
         * Keeps ids whose path part fits this kind and whose namespace matches; an empty namespace
         * lets every namespace through. Search terms are split on whitespace and all of them must
         * match, so "gui arrow" keeps only ids that hold both words.
         */
        List<String> filter(Collection<String> ids, String namespace, String search) {
            // Matching is on lower-cased terms while ids are compared as they are, so only ids
            // that are already lower case can match an upper-case search.
            String[] terms = search.trim().toLowerCase(Locale.ROOT).split("\\s+");
            return ids.stream().filter(id -> {
                // An id with no colon gives -1, so the namespace is empty and the whole id is
                // tested as the path.
                int colon = id.indexOf(':');
                String ns = id.substring(0, Math.max(colon, 0));
                if (!accepts(id.substring(colon + 1)) || !namespace.isEmpty() && !ns.equals(namespace)) {
                    return false;
                }
                for (String term : terms) {
                    // `@` is the namespace shorthand.
                    if (!term.isEmpty() && (term.startsWith("@") ? !ns.startsWith(term.substring(1)) : !id.contains(term))) {
                        return false;
                    }
                }
                return true;
            }).toList();
        }
    }

    // File dialog filter patterns for the media imports.
    private static final List<String> VIDEO_FILES = List.of("*.mpg", "*.mpeg", "*.mp4", "*.webm", "*.mov", "*.mkv", "*.avi");
    private static final List<String> AUDIO_FILES = List.of("*.ogg", "*.wav", "*.mp3", "*.flac", "*.m4a", "*.aac", "*.opus");

    public static final String ICONS = "embersquesting:textures/gui/icons/";
    /** One grid slot: the item slot's own box plus the flex gap. */
    private static final int SLOT = 18, GAP = 2;
    /** Resource listings per kind, kept until invalidated. */
    private static final Map<Kind, List<String>> CACHE = new EnumMap<>(Kind.class);

    private final Kind kind;
    private final Consumer<String> onPick;
    private List<String> ids;

    private final TextField search = new TextField();
    private final Selector<String> namespaces = new Selector<>();
    private final VirtualScrollerView<List<String>> grid = new VirtualScrollerView<>();
    private final UIElement image = ItemPicker.cover(2);
    private final Label name = new Label(), path = new Label(), total = new Label(), empty = new Label();
    private final Button use;

    private String namespace = "";
    @Nullable
    private String selected;
    @Nullable
    private UIElement selectedSlot;
    /** Textures first loaded by the previews, released when the layer closes. */
    private final Set<Identifier> loaded = new HashSet<>();
    private int columns;
    private boolean dirty;

    public ResourcePicker(Kind kind, String current, Consumer<String> onPick) {
        super("eq_layer_centered", Component.translatable("embersquesting.editor.select_resource." + kind.name().toLowerCase(Locale.ROOT)));
        this.kind = kind;
        this.onPick = onPick;
        // Listings are shared by every picker of the same kind and are only rebuilt after
        // invalidate or forgetTexture clears the cache.
        this.ids = CACHE.computeIfAbsent(kind, ResourcePicker::list);
        // Non-texture kinds show one entry per row; for textures the 14 is only a first guess
        // until the viewport reports its width.
        this.columns = kind == Kind.TEXTURE ? 14 : 1;

        UIElement bar = RefPicker.bar(search, () -> dirty = true);
        search.textFieldStyle(s -> s.placeholder(Component.translatable("embersquesting.editor.search_resources").withStyle(ChatFormatting.GRAY)));
        namespaces.setCandidates(namespaceList());
        namespaces.setCandidateUIProvider(UIElementProvider.text(ns -> ns == null || ns.isEmpty() ? Component.translatable("embersquesting.editor.namespace.all") : Component.literal(ns)));
        namespaces.setSelected("", false);
        namespaces.setOnValueChanged(ns -> {
            namespace = ns == null ? "" : ns;
            dirty = true;
        });
        namespaces.layout(l -> l.width(100).flexShrink(0));
        // Jumps to the built-in icon library.
        if (kind == Kind.TEXTURE) {
            bar.addChild(JsonForm.button("embersquesting.editor.icon_library", () -> {
                namespaces.setSelected("", true);
                search(ICONS);
            }));
        }
        bar.addChildren(namespaces, RefPicker.counter(total));

        RefPicker.list(grid, this::row);
        float width = size(520);
        grid.layout(l -> l.width(Math.min(292, width - 228)).height(room(172, 100)));
        if (kind == Kind.TEXTURE) {
            // Fit as many slot columns as the viewport is wide; a slot row does not wrap.
            grid.viewPort.addEventListener("layoutChanged", e -> {
                // Every slot but the last needs a gap, so the width gets one extra gap before
                // dividing: a 292 wide viewport gives (292 + 2) / 20 = 14 columns. At least one
                // column is kept so the row loop in rebuild always moves forward.
                int fit = Math.max(1, (int) ((grid.viewPort.getContentWidth() + GAP) / (SLOT + GAP)));
                // Only a real change in the column count sets the flag, so layout passes that keep
                // the same width do not rebuild the grid again and again.
                if (fit != columns) {
                    columns = fit;
                    dirty = true;
                }
            });
        }
        UIElement results = RefPicker.results(grid, empty, "embersquesting.editor.empty.refs");

        UIElement side = new UIElement().addClass("eq_picker_side");
        if (kind == Kind.TEXTURE) {
            ItemSlot preview = new ItemSlot();
            preview.layout(l -> l.width(52).height(52));
            preview.addChild(image);
            side.addChild(preview);
        }
        name.setText(Component.empty());
        path.setText(Component.empty());
        path.addClass("eq_hint");
        side.addChildren(name, path);
        use = primary("embersquesting.editor.use", () -> {
            if (selected != null) {
                use(selected);
            }
        });
        use.setActive(false);
        // Texture, video and audio import into the open pack folder and come back selected.
        if (kind == Kind.TEXTURE || kind == Kind.VIDEO || kind == Kind.AUDIO) {
            side.addChild(JsonForm.button("embersquesting.editor.import", this::importFile));
        }
        if (kind == Kind.VIDEO || kind == Kind.AUDIO) {
            Label formats = new Label();
            formats.setText(Component.translatable("embersquesting.editor.import.formats." + kind.name().toLowerCase(Locale.ROOT)));
            formats.addClass("eq_hint");
            formats.setId("eq_media_formats");
            side.addChild(formats);
        }
        side.addChild(use);
        noFooter();

        UIElement split = new UIElement().addClass("eq_columns");
        split.addChildren(results, side);
        body.addChildren(bar, split);

        // Preselect the current value when it is listed.
        if (ids.contains(current)) {
            choose(current);
        }
        rebuild();
        // Filter changes only set dirty, so many edits within one tick lead to a single rebuild.
        addEventListener("tick", e -> {
            if (dirty) {
                rebuild();
            }
        });
    }

    @Override
    public Dialog show(ModularUI ui) {
        Dialog dialog = super.show(ui);
        search.focus();
        return dialog;
    }

    @Override
    public void back() {
        pop();
    }

    @Override
    public void close() {
        super.close();
        // Releases only the textures that sprite found missing from the texture manager, so
        // textures that were already loaded before the picker opened stay loaded.
        loaded.forEach(Minecraft.getInstance().getTextureManager()::release);
        loaded.clear();
    }

    /** Drop the cached listing, so a freshly imported file shows up. */
    public static void invalidate() {
        CACHE.clear();
    }

    /**
     * Drop every cache that may still hold the old texture, so the next pick sees the new file.
     */
    public static void forgetTexture(Identifier id) {
        CACHE.clear();
        Images.forget(id);
        IconTextures.invalidate();
    }

    private List<String> namespaceList() {
        // The empty string comes first and stands for every namespace. The colon lookup assumes
        // each listed id has one, which holds for ids built from Identifier.toString.
        return Stream.concat(Stream.of(""), ids.stream().map(id -> id.substring(0, id.indexOf(':'))).distinct()).toList();
    }

    /**
     * Copy an external file into the open pack folder and open on it.
     */
    private void importFile() {
        if (kind == Kind.TEXTURE) {
            importTexture(this::imported, path::setText);
        } else {
            importMedia(kind == Kind.VIDEO, this::imported, path::setText);
        }
    }

    /**
     * The one native file dialog every importer shares. Blocks; call it off the render thread.
     */
    @Nullable
    static String chooseFile(String title, List<String> patterns, String label) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The pointer buffer lives on the stack frame, so the native dialog must return before
            // the try block ends; flip sets the limit to the number of patterns put.
            PointerBuffer filters = stack.mallocPointer(patterns.size());
            patterns.forEach(ext -> filters.put(stack.UTF8(ext)));
            return TinyFileDialogs.tinyfd_openFileDialog(title, null, filters.flip(), label, false);
        }
    }

    /**
     * Pick an image, copy it into the open pack folder, report its new id. The dialog blocks until it is answered, so it
     * runs on the IO pool, and the copy and decode are small enough that the result can be applied on the render thread.
     */
    static void importTexture(Consumer<String> onImported, Consumer<Component> failed) {
        String title = Component.translatable("embersquesting.editor.import.title").getString();
        // The dialog blocks until answered, so it runs on the IO pool. The copy and the cache
        // resets then run on the client thread, where the UI callbacks may be called.
        CompletableFuture.supplyAsync(() -> chooseFile(title, List.of("*.png", "*.gif", "*.webp"), "PNG / GIF / WebP"), Util.ioPool()).thenAcceptAsync(file -> {
            if (file == null) {
                return;
            }
            String id;
            try {
                id = PackFolder.copy(PackFolder.root(), Path.of(file));
            } catch (IOException e) {
                // A failed copy is reported here and the method returns normally, so the
                // whenComplete stage below only reports errors that were not caught, such as a bad
                // id from parse.
                failed.accept(Component.translatable("embersquesting.editor.import.failed", String.valueOf(e.getMessage())));
                return;
            }
            // The cache is cleared before the callback, so the picker relists and finds the new
            // file.
            forgetTexture(Identifier.parse(id));
            onImported.accept(id);
        }, Minecraft.getInstance()).whenCompleteAsync((done, e) -> {
            if (e != null) {
                Constants.LOGGER.warn("Could not import a texture", e);
                failed.accept(Component.translatable("embersquesting.editor.import.failed", String.valueOf(e.getMessage())));
            }
        }, Minecraft.getInstance());
    }

    /**
     * Pick a video or audio file and copy it, converted when needed, into the open pack folder. {@code status} carries
     * the progress and the result.
     */
    static void importMedia(boolean video, Consumer<String> onImported, Consumer<Component> status) {
        Minecraft mc = Minecraft.getInstance();
        String type = video ? "video" : "audio";
        List<String> patterns = video ? VIDEO_FILES : AUDIO_FILES;
        String title = Component.translatable("embersquesting.editor.import." + type).getString();
        CompletableFuture.supplyAsync(() -> chooseFile(title, patterns, String.join(" ", patterns)), Util.ioPool())
                .thenApplyAsync(file -> {
                    if (file != null) {
                        status.accept(Component.translatable("embersquesting.editor.import.reading", Path.of(file).getFileName().toString()));
                    }
                    return file;
                }, mc)
                .thenApplyAsync(file -> {
                    try {
                        return file == null ? null : PackFolder.copyMedia(PackFolder.root(), Path.of(file), video, PackFolder.FFMPEG);
                    } catch (IOException e) {
                        // The checked exception is wrapped so it can leave the lambda; the
                        // completion stage unwraps it again.
                        throw new CompletionException(e);
                    }
                }, Util.ioPool())
                .whenCompleteAsync((done, e) -> {
                    // Failures from an async stage may arrive wrapped in a CompletionException, so
                    // the cause is used when there is one; a null file with no error falls through
                    // and does nothing.
                    Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
                    if (cause instanceof PackFolder.NoFfmpeg missing) {
                        // The message goes to the clipboard; the status names the format that needs converting.
                        mc.keyboardHandler.setClipboard(missing.getMessage());
                        status.accept(Component.translatable("embersquesting.editor.import.transcode." + type, Component.translatable(missing.format.key())));
                    } else if (cause != null) {
                        Constants.LOGGER.warn("Could not import " + type, cause);
                        status.accept(Component.translatable("embersquesting.editor.import.failed", String.valueOf(cause.getMessage())));
                    } else if (done != null) {
                        invalidate();
                        onImported.accept(done.id());
                        status.accept(Component.translatable(done.converted() ? "embersquesting.editor.import.converted" : "embersquesting.editor.import.copied",
                                Component.translatable(done.format().key()), done.id(),
                                "config/embersquesting/pack/assets/" + done.id().replace(':', '/')));
                    }
                }, mc);
    }

    /**
     * A loaded {@code .srt}: its file name and the cues it holds.
     */
    private record Srt(String name, List<Cue> cues) {}

    static void importSrt(Consumer<List<Cue>> onLoaded, Consumer<Component> status) {
        String title = Component.translatable("embersquesting.editor.cues.import").getString();
        // Both the read and the parse run on the IO pool; only the result handling moves to the
        // client thread.
        CompletableFuture.supplyAsync(() -> {
            String file = chooseFile(title, List.of("*.srt"), "SubRip (*.srt)");
            try {
                return file == null ? null
                        : new Srt(Path.of(file).getFileName().toString(), Cue.srt(
                        new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.ioPool()).whenCompleteAsync((srt, e) -> {
            if (e != null) {
                // The cause is shown when there is one, because the wrapper around it carries the
                // wrapped message.
                status.accept(Component.translatable("embersquesting.editor.import.failed", String.valueOf((e.getCause() != null ? e.getCause() : e).getMessage())));
            } else if (srt != null && srt.cues().isEmpty()) {
                // A file that yields nothing gets a message, not a silent no-op that looks like a broken button.
                status.accept(Component.translatable("embersquesting.editor.cues.empty", srt.name()));
            } else if (srt != null) {
                status.accept(Component.empty());
                onLoaded.accept(srt.cues());
            }
        }, Minecraft.getInstance());
    }

    private void imported(String id) {
        // Refetches through the cache, which the import cleared, so the new file is in ids and in
        // the namespace list.
        this.ids = CACHE.computeIfAbsent(kind, ResourcePicker::list);
        namespaces.setCandidates(namespaceList());
        // Setting the search to the bare file name makes the imported entry show up among the
        // results.
        search.setText(file(id), false);
        choose(id);
        dirty = true;
    }

    /**
     * Replace the search text and refilter on the next tick.
     */
    public void search(String text) {
        search.setText(text, false);
        dirty = true;
    }

    private void rebuild() {
        dirty = false;
        List<String> found = kind.filter(ids, namespace, search.getText());
        // The grid is a list of rows; a flex row does not wrap, so the width has to be budgeted here.
        List<List<String>> rows = new ArrayList<>();
        // Rows are views into found, cut into slices of columns entries; the last row may be
        // shorter, for example 30 results in 14 columns give rows of 14, 14 and 2.
        for (int i = 0; i < found.size(); i += columns) {
            rows.add(found.subList(i, Math.min(found.size(), i + columns)));
        }
        // Cleared before setItems, because highlight would otherwise remove the class from an
        // element that is no longer shown. entry sets it again when the selected id is rendered.
        selectedSlot = null;   // the entries are rebuilt, so the old element is gone
        grid.setItems(rows);
        total.setText(RefPicker.count("embersquesting.editor.count.results", found.size()));
        grid.setDisplay(!found.isEmpty());
        empty.setDisplay(found.isEmpty());
    }

    /**
     * One grid row: a slot for textures (a row of them holds {@link #columns} of them), the plain button for a list.
     */
    private UIElement row(List<String> entries) {
        if (kind != Kind.TEXTURE) {
            String id = entries.getFirst();
            // The icon depends only on the kind: a structure block for NBT, a palette icon for
            // media, and paper for XML.
            IGuiTexture icon = new ItemStackTexture(kind == Kind.NBT ? new ItemStack(Items.STRUCTURE_BLOCK) :
                    kind == Kind.VIDEO || kind == Kind.AUDIO ? BlockPalette.icon(kind.name().toLowerCase(Locale.ROOT)) : new ItemStack(Items.PAPER));
            return entry(RefPicker.row(icon, Component.literal(file(id)), Component.empty(), id), id);
        }
        UIElement row = new UIElement().addClass("eq_slot_row");
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        for (String id : entries) {
            ItemSlot slot = new ItemSlot();
            // Decoded formats and textures with an `.mcmeta` may animate; the rest are plain sprites.
            boolean animated = decoded(id) || resources.getResource(Identifier.parse(id + ".mcmeta")).isPresent();
            slot.addChild(ItemPicker.cover(1).style(s -> s.background(animated ? animated(id) : sprite(id))));
            // The tooltip shows the full id.
            slot.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(List.of(Component.literal(id)), null, null, null, null));
            row.addChild(entry(slot, id));
        }
        return row;
    }

    private UIElement entry(UIElement element, String id) {
        // Rows are rebuilt on every refilter, so the selected entry is highlighted again here when
        // it is shown.
        if (id.equals(selected)) {
            highlight(element);
        }
        element.addEventListener("mouseClick", e -> {
            choose(id);
            highlight(element);
        });
        element.addEventListener("doubleClick", e -> use(id));
        return element;
    }

    private void highlight(UIElement element) {
        if (selectedSlot != null) {
            selectedSlot.removeClass("eq_selected");
        }
        selectedSlot = element;
        element.addClass("eq_selected");
    }

    private void choose(String id) {
        selected = id;
        if (kind == Kind.TEXTURE) {
            image.style(s -> s.background(animated(id)));
        }
        name.setText(Component.literal(file(id)));
        path.setText(Component.literal(id));
        use.setActive(true);
    }

    private void use(String id) {
        // Close this layer, then hand the id back.
        pop();
        onPick.accept(id);
    }

    private SpriteTexture sprite(String id) {
        Identifier rl = Identifier.parse(id);
        // A texture the manager does not hold yet will be loaded by this preview, so it is
        // recorded and later released by close.
        if (!((TextureManagerAccessor) Minecraft.getInstance().getTextureManager()).getByPath().containsKey(rl)) {
            loaded.add(rl);
        }
        return SpriteTexture.of(id);
    }

    /**
     * The decoded texture when it is a GIF/WebP or has more than one frame, otherwise the plain sprite.
     */
    private IGuiTexture animated(String id) {
        Animated animated = Images.get(Identifier.parse(id));
        // A single-frame result is treated as a plain sprite unless it is a GIF or WebP, which
        // always use the decoded texture; no decoded result at all also falls back to the sprite.
        return animated == null || animated.frames() == 1 && !decoded(id) ? sprite(id) : animated.asTexture();
    }

    private static boolean decoded(String id) {
        return id.endsWith(".gif") || id.endsWith(".webp");
    }

    private static String file(String id) {
        // Takes the last path segment and cuts the extension, so "ns:textures/gui/arrow.png" shows
        // as "arrow"; a name without a dot is kept as is.
        String file = id.substring(id.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        return dot < 0 ? file : file.substring(0, dot);
    }

    private static List<String> list(Kind kind) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        // Each root is listed on its own and the results are merged, then sorted by the full id
        // string.
        return kind.roots.stream()
                .flatMap(root -> resources.listResources(root, rl -> kind.accepts(rl.getPath())).keySet().stream())
                .map(Identifier::toString).sorted().toList();
    }
}
