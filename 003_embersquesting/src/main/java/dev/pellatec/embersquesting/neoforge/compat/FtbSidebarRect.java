package dev.pellatec.embersquesting.neoforge.compat;

import dev.pellatec.embersquesting.Constants;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.client.renderer.Rect2i;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the on-screen area FTB Library's sidebar button last drew, so inventory entries can avoid overlapping it. The field is looked up by reflection on first
 * use rather than a compile-time reference, so a missing mod or field only yields an empty result.
 */
public final class FtbSidebarRect {

    @Nullable
    private static Field field;
    private static boolean resolved;

    private FtbSidebarRect() {}

    public static Optional<Rect2i> get() {
        // Resolution runs once; after a failed lookup, later calls return empty at once without
        // retrying or logging again.
        if (!resolved) {
            resolved = true;
            if (ModList.get().isLoaded("ftblibrary")) {
                try {
                    field = Class.forName("dev.ftb.mods.ftblibrary.sidebar.SidebarGroupGuiButton")
                        .getField("lastDrawnArea");
                } catch (ReflectiveOperationException e) {
                    Constants.LOGGER.warn(
                        "Could not find the FTB Library sidebar area, inventory entries may overlap it",
                        e);
                }
            }
        }
        // A field that was never found or was dropped after a failed read means no area is known.
        if (field == null) return Optional.empty();
        try {
            // Reads a static field, hence the null receiver; a value that is not a Rect2i, or one
            // with zero or negative width or height, counts as no area.
            return field.get(null) instanceof Rect2i rect && rect.getWidth() > 0 && rect.getHeight() > 0
                ? Optional.of(rect)
                : Optional.empty();
        } catch (ReflectiveOperationException e) {
            // A failed read clears the field, so every later call returns empty without reflecting
            // again.
            field = null;
            return Optional.empty();
        }
    }
}
