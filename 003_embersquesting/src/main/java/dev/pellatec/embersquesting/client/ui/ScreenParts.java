package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.QuestToasts;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A screen's page blanks, parsed once when the layout loads.
 * <p>
 * Each part names one node in the screen layout (a {@code #id}); that node is taken out of the UI entirely -
 * so it never affects layout, never renders, and never receives input - and kept as a template to
 * {@link #make clone} and {@link #data(TemplatePart) serialise}.
 */
final class ScreenParts {

    private final Map<TemplatePart, UIElement> parts = new EnumMap<>(TemplatePart.class);

    /** Pull every page part out of this screen's tree, keeping each as a template. */
    static ScreenParts take(UIElement root) {
        var found = new ScreenParts();
        // A part whose id is absent is simply left out, so make and data return null for it.
        for (var part : TemplatePart.values()) root
                .selectId(part.id).findFirst().ifPresent(template -> {
                    // Off the layout tree for good.
                    if (template.getParent() != null) template.getParent().removeChild(template);
                    found.parts.put(part, template);
                });
        return found;
    }

    /**
     * A detached copy of this part, stripped of its template id and given the part's class.
     */
    @Nullable
    UIElement make(TemplatePart part) {
        var template = parts.get(part);
        // The id is cleared so the copy does not match the template selector again.
        return template == null ? null : template.copy().setId("").addClass(part.cls);
    }

    /// Serialise a part template's current data. Returns {@code null} for a missing part.
    @Nullable
    CompoundTag data(TemplatePart part) {
        var template = parts.get(part);
        if (template == null) return null;
        // Problems found while serialising are logged, and the collector is closed when the block
        // ends.
        try (var reporter = new ProblemReporter.ScopedCollector(Constants.LOGGER)) {
            var out = TagValueOutput.createWithContext(reporter, Platform.getFrozenRegistry());
            template.serialize(out);
            return out.buildResult();
        }
    }

    // The element with this class, or a new detached one if the layout has none.
    static UIElement hook(UIElement root, String cls) {
        // A fallback element is never attached, so whatever is put in it stays invisible.
        return root.select("." + cls).findFirst().orElseGet(UIElement::new);
    }

    static Label label(UIElement root, String cls) {
        return root.select("." + cls, Label.class).findFirst().orElseGet(() -> {
            var label = new Label();
            // Unlike hook, a missing label is created and appended to the root.
            root.addChild(label.addClass(cls));
            return label;
        });
    }

    // The label with this class, if the layout has one.
    @Nullable
    static Label optional(UIElement root, String cls) {
        return root.select("." + cls, Label.class).findFirst().orElse(null);
    }

    // A button runs the action through its own click; any other element runs it on a left click, with the click sound.
    static void onClick(UIElement element, Runnable action) {
        // A Button's own click handler runs the action for it, so this branch adds no click sound.
        if (element instanceof Button button) button.setOnClick(e -> action.run());
        else element.addEventListener("mouseDown", e -> {
            if (e.button == 0) {
                QuestToasts.click();
                action.run();
            }
        });
    }
}
