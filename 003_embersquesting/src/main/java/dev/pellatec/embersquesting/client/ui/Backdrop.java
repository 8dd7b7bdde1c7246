package dev.pellatec.embersquesting.client.ui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.pellatec.embersquesting.client.ClientSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** Freezes the level behind the quest screen: one frame is copied and replayed instead of rendering the level again. */
public final class Backdrop {
    @Nullable
    private static RenderTarget frozen;
    @Nullable
    private static Screen owner;

    private Backdrop() {}

    /**
     * The freeze applies only while a quest screen is open over a loaded level with the freeze
     * setting on.
     */
    private static boolean wanted(Minecraft mc) {
        return mc.gui.screen() instanceof QuestScreen && mc.level != null && ClientSettings.get().map().freezeBackdrop();
    }

    /**
     * Whether the vanilla level should render now. The level is still what every frozen frame is copied from, so it renders whenever a fresh freeze is being taken
     * - the frame on which it lands is the frame that gets frozen
     */
    public static boolean renderLevel(boolean original) {
        Minecraft mc = Minecraft.getInstance();
        // The level renders when no freeze is wanted, when the screen has changed since the last
        // copy, or when the window size no longer matches the copy; any of these makes frame()
        // take a new copy from this frame.
        return original && (!wanted(mc) || owner != mc.gui.screen() || !fits(mc));
    }

    /** Per frame: replays the frozen frame into the main target, or takes a fresh one. */
    public static void frame() {
        Minecraft mc = Minecraft.getInstance();
        // When no freeze is wanted, the copy's buffers are released and the owner is cleared, so
        // the next quest screen takes a fresh copy.
        if (!wanted(mc)) {
            if (frozen != null) {
                frozen.destroyBuffers();
                frozen = null;
            }
            owner = null;
            return;
        }

        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Same screen and same size means the frozen copy is drawn over the main target in place
        // of the level.
        if (owner == mc.gui.screen() && fits(mc)) {
            encoder.copyTextureToTexture(frozen.getColorTexture(), main.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
            return;
        }

        // The copy target is rebuilt only when it is missing or the window size changed; otherwise
        // the existing buffers are reused for the recopy.
        if (frozen == null || !fits(mc)) {
            if (frozen != null) {
                frozen.destroyBuffers();
            }
            frozen = new TextureTarget("Ember's Questing backdrop", main.width, main.height, false, main.getColorTexture().getFormat());
        }
        encoder.copyTextureToTexture(main.getColorTexture(), frozen.getColorTexture(), 0, 0, 0, 0, 0, main.width, main.height);
        // Recording the screen makes later frames replay the copy until the screen or the size
        // changes.
        owner = mc.gui.screen();
    }

    private static boolean fits(Minecraft mc) {
        Window window = mc.getWindow();

        // Compares against the window size, so a resize makes the copy stale and forces a recopy.
        return frozen != null && frozen.width == window.getWidth() && frozen.height == window.getHeight();
    }
}
