package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.DynamicTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;

import dev.pellatec.embersquesting.client.content.Cycle;

import java.util.List;

import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A texture that steps through its frames, one step every 50 ms.
 */
public final class CycleTexture extends DynamicTexture {
    private CycleTexture(IGuiTexture[] frames) {
        // With 50 ms steps, Util.getMillis() 1234 gives step 24, which Cycle.index maps onto a
        // frame.
        super(() -> frames[Cycle.index(Util.getMillis() / 50L, frames.length)]);
    }

    /** How to draw a list: nothing, a static image, or the sequence itself. */
    public static IGuiTexture of(List<IGuiTexture> frames) {
        // A single frame is returned as itself instead of being wrapped in a cycle.
        return frames.isEmpty() ? IGuiTexture.EMPTY : frames.size() == 1 ? frames.getFirst() : new CycleTexture(frames.toArray(IGuiTexture[]::new));
    }

    /**
     * A {@code #tag} cycling through its items — or null for anything that isn't a tag, or a tag with no items.
     */
    @Nullable
    public static CycleTexture of(final String id) {
        if (!id.startsWith("#")) {
            return null;
        }

        // Returns null for an empty tag, so callers can fall back to something else.
        List<ItemStack> stacks = Cycle.stacks(id, 1);
        return stacks.isEmpty() ? null
                : new CycleTexture(
                        stacks.stream().map(stack -> new ItemStackTexture(stack)).toArray(IGuiTexture[]::new));
    }
}
