// Stand-in for REI's CategoryIdentifier: a display category's id, typed by its displays.
package me.shedaniel.rei.api.common.category;

import me.shedaniel.rei.api.common.display.Display;

import net.minecraft.resources.Identifier;

public record CategoryIdentifier<D extends Display>(Identifier id) {
    public static <D extends Display> CategoryIdentifier<D> of(Identifier id) {
        return new CategoryIdentifier<>(id);
    }

    public Identifier getIdentifier() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <O extends Display> CategoryIdentifier<O> cast() {
        return (CategoryIdentifier<O>) this;
    }
}
