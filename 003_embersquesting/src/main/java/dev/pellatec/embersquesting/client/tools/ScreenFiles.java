package dev.pellatec.embersquesting.client.tools;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UITemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * The {@code .ui.nbt} screen template files: a compressed compound holding the element tree, the
 * template's own LSS and the stylesheets it names, read from the resources or a pack folder and
 * written back by the tools.
 */
public final class ScreenFiles {

    private ScreenFiles() {
    }

    /** The template at {@code id} in the loaded resources, or empty when no pack has it. */
    public static Optional<UITemplate> template(ResourceManager manager, Identifier id) throws IOException {
        var resource = manager.getResource(id);
        // Only a missing resource gives empty; a failing read still throws.
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (InputStream in = resource.get().open()) {
            // The try block closes the stream. The read has no size cap.
            return Optional.of(decode(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
        }
    }

    /** A template file on disk, as the editor opens it. */
    public static UITemplate read(Path file) throws IOException {
        return decode(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
    }

    /** The file form of a template. */
    public static byte[] bytes(UITemplate template) {
        CompoundTag tag = new CompoundTag();
        // These key names must match the ones decode() reads back.
        tag.put("root", template.getData());
        tag.putString("lss", template.getLss());
        ListTag sheets = new ListTag();
        template.getStylesheets().forEach(sheet -> sheets.add(StringTag.valueOf(sheet.toString())));
        tag.put("stylesheets", sheets);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            NbtIo.writeCompressed(tag, out);
        } catch (IOException e) {
            // A byte array stream never fails to write.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static UITemplate decode(CompoundTag tag) {
        // A sheet name that no longer parses is dropped rather than failing the whole screen.
        Identifier[] sheets = tag.getListOrEmpty("stylesheets").stream()
                .map(sheet -> sheet.asString().map(Identifier::tryParse).orElse(null))
                .filter(Objects::nonNull)
                .toArray(Identifier[]::new);
        // Missing keys give an empty tree, empty LSS and no sheets instead of failing.
        return UITemplate.of(tag.getCompoundOrEmpty("root"), tag.getStringOr("lss", ""), sheets);
    }

    /** What the checks need from a template: its ids with their tags, its sheets and its LSS. */
    public static ScreenCheck.Loaded loaded(UITemplate template) {
        // A fresh holder takes the template's elements as its children; the holder's own id is
        // never collected.
        UIElement root = new UIElement();
        template.initUI(root);
        Map<String, List<String>> ids = new LinkedHashMap<>();
        collect(root, ids);
        return new ScreenCheck.Loaded(ids, List.copyOf(template.getStylesheets()), template.getLss());
    }

    private static void collect(UIElement element, Map<String, List<String>> ids) {
        // Only children are visited, so the holder itself is not in the map.
        for (UIElement child : element.getChildren()) {
            // Every use of an id is kept, so the check can tell a repeated id.
            if (!child.getId().isEmpty()) {
                // Ids map to element names in tree order. E.g. two elements with id "x" give x ->
                // [name, name].
                ids.computeIfAbsent(child.getId(), id -> new ArrayList<>()).add(child.getElementName());
            }
            collect(child, ids);
        }
    }

    /**
     * The file behind {@code id} in the first pack folder that holds it, or null when it comes
     * from a zip, the mod or nowhere.
     */
    @Nullable
    public static Path find(List<Path> packs, Identifier id) {
        // Folders are tried in list order, and the first match wins.
        for (Path pack : packs) {
            // The id's path is used as is, extension and all. E.g. ns:ui/a.ui.nbt in folder P
            // resolves to P/assets/ns/ui/a.ui.nbt.
            Path file = pack.resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            // A directory with that name does not count.
            if (Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }
}
