package dev.pellatec.embersquesting.fabric.compat;

import dev.pellatec.embersquesting.Constants;

import java.lang.reflect.Field;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.Rect2i;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the area the FTB Library sidebar last drew to, so inventory entries can avoid
 * overlapping it. {@code SidebarGroupGuiButton}'s field is looked up by reflection, only when
 * FTB Library is loaded, and only once.
 */
public final class FtbSidebarRect {
    @Nullable private static Field field;
    private static boolean resolved;

    private FtbSidebarRect() {}

    public static Optional<Rect2i> get() {
        // Resolution is tried once even if it fails, so a missing class is not looked up every
        // frame.
        if (!resolved) {
            resolved = true;
            if (FabricLoader.getInstance().isModLoaded("ftblibrary")) {
                try {
                    // lastDrawnArea is read as a public static field, hence get(null).
                    field = Class.forName("dev.ftb.mods.ftblibrary.sidebar.SidebarGroupGuiButton")
                            .getField("lastDrawnArea");
                } catch (ReflectiveOperationException e) {
                    Constants.LOGGER.warn("Could not find the FTB Library sidebar area, inventory entries may overlap it", e);
                }
            }
        }
        if (field == null) {
            return Optional.empty();
        }
        try {
            // Zero-sized areas are treated as absent, covering a sidebar that has not drawn yet.
            return field.get(null) instanceof Rect2i area && area.getWidth() > 0 && area.getHeight() > 0
                    ? Optional.of(area) : Optional.empty();
        } catch (ReflectiveOperationException e) {
            field = null; // One broken query should not be attempted again every frame.
            return Optional.empty();
        }
    }
}
