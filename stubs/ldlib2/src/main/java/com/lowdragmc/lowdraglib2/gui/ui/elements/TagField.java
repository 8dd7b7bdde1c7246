// Stand-in for LDLib2's TagField: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;
import net.minecraft.nbt.Tag;
import org.jetbrains.annotations.Nullable;

/** An editor for one NBT tag. */
public class TagField extends UIElement {
    @Nullable private Tag value;
    @Nullable private Consumer<Tag> responder;

    @Nullable
    public Tag getValue() {
        return value;
    }

    /** With notify unset the responder isn't called. */
    public TagField setValue(@Nullable Tag value, boolean notify) {
        this.value = value;
        if (notify && responder != null) responder.accept(value);
        return this;
    }

    public TagField setTagResponder(Consumer<Tag> responder) {
        this.responder = responder;
        return this;
    }
}
